/*
 * Keeps its own stack of MyBaseFragment next to the support FragmentManager back stack.
 * switchFragment adds a fragment and puts it on the back stack. replaceFragment resets the local
 * stack to one entry when it targets the main container. The floating-fragment methods push and
 * pop fragments shown in a second container. onBackStackChanged uses mSwitchAnimStarted to tell a
 * forward switch from a pop, and on a pop it removes the top fragment and pops the local stack.
 * The bubble service is bound while a table is open and the top fragment wants the bubble, and a
 * tap on the bubble opens the main activity.
 */
package com.albelia.ui;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.albelia.Logger;
import com.albelia.MCApp;
import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.WebViewFragment;
import com.albelia.ui.views.Header;

import java.util.Stack;

public class FragmentStackActivity extends FragmentActivity implements
		android.support.v4.app.FragmentManager.OnBackStackChangedListener {
	/**
	 * The top entry is the current fragment. It is kept in step with the FragmentManager by hand,
	 * so each add must push here and each removal must pop here.
	 */
	private Stack<MyBaseFragment> mStack;
	/**
	 * mSwitchAnimStarted is set by switchFragment so that the back-stack callback caused by its
	 * own commit is not taken for a pop.
	 */
	private boolean mSwitchAnimStarted, mPaused;
	private String mPrevFragmentName;
	private Header mHeader;
	private ServiceConnection mBubbleServiceConnection;
	/**
	 * While this is true, bubble taps are ignored; each showBubble resets it to false.
	 */
	private Boolean mLockBubble;
	/**
	 * A one-shot value: reading it through getResumeFragmentData clears it.
	 */
	private Object mResumeFragmentData;
	private View mLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// An exception during setup is only logged, so later code may run with no bubble
		// connection, a case hideBubble checks for.
		try {
			mStack = new Stack<MyBaseFragment>();
			getSupportFragmentManager().addOnBackStackChangedListener(this);
			super.onCreate(savedInstanceState);
			initBubbleService();
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Looked up after the subclass has set its content view; either view may be null if the
		// layout lacks it, which showLoader allows.
		mHeader = (Header) findViewById(R.id.header);
		mLoader = findViewById(R.id.loader);
		//Make sure user won't be able to click stuff while the loader is shown
		if (null != mLoader) {
			mLoader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {}
			});	
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, switchFragment, replaceFragment and showFloatingFragment refuse to change
		// fragments, with an opt-out for switchFragment.
		mPaused = true;
		((MCApp)getApplication()).getGoogleManager().onPause();
		hideBubble();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
		// Decides again whether the bubble should show for the fragment now on top.
		showBubble(getCurrFragment());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		((MCApp)getApplication()).getGoogleManager().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	

	@Override
	public void onBackPressed() {
		MyBaseFragment fragment = getCurrFragment();
		if (null != fragment) {
			// canGoBack true lets the activity go back; false hands the key to the fragment.
			if (!fragment.canGoBack()) {
				fragment.onBackPressed();
			} else {
				finishMe();
			}
		} else {
			finishMe();
		}
	}

	
	public void finishMe() {
		// Calls the framework's back handling directly, skipping the fragment check in
		// onBackPressed, then plays the reverse slide.
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
	}
	
	@Override
	public void onBackStackChanged() {
		Logger.l("onBackStackChanged");
		// A change right after switchFragment is that switch's own commit, so the flag is only
		// cleared. Any other change is taken as a pop: the top fragment is removed, mStack is
		// popped, and the fragment now on top is reported.
		if (mSwitchAnimStarted) {
			mSwitchAnimStarted = false;
		} else {
			Logger.l("comming back from previous fragment");
			MyBaseFragment currFragment = getCurrFragment();
			if (null != currFragment) {
				// Records the fragment being left, which getPrevFragmentName returns later.
				mPrevFragmentName = currFragment.getClass().getSimpleName();
				Logger.l("prev fragmnet:" + mPrevFragmentName);
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.remove(currFragment);
				ft.commitAllowingStateLoss();
				mStack.pop();
				MyBaseFragment newCurrFragment = getCurrFragment();
				if (null != newCurrFragment) {
					onFragmentChanged(newCurrFragment.getClass().getSimpleName());
				}
				
			}
		}
	}

	public boolean isPaused() {
		return mPaused;
	}

	public void showLoader(boolean show) {
		if (null != mLoader) {
			mLoader.setVisibility(show ? View.VISIBLE : View.GONE);	
		}
	}
	
	public Header getHeader() {
		return mHeader;
	}
	
	public String getPrevFragmentName() {
		return mPrevFragmentName;	
	}
	
	public boolean hasBackFragment() {
		// More than one entry means there is something under the root to return to.
		return mStack.size() > 1;	
	}

	/**
	 * Makes no transaction; only the local stack and onFragmentChanged are updated.
	 */
	public void setRootFragment(MyBaseFragment fragment) {
		mStack.clear();
		mStack.add(fragment);
		onFragmentChanged(fragment.getClass().getSimpleName());
	}

	public static final int TRANS_NONE = 0;
	public static final int TRANS_FADE = 1;
	public static final int TRANS_SLIDE = 2;
	public static final int TRANS_UP = 3;
	public static final int TRANS_SLIDE_BACK = 4;
	public static final int TRANS_ON_TOP = 5;
	/**
	 * Keep in mind the fragment that lies here will be hidden with a 'hide' transacion
	 */
	public synchronized void switchFragment(MyBaseFragment newFragment, int container,
			int transType) {
		MyBaseFragment currFragment = getCurrFragment();
		// Runs when not paused, or when paused and the current fragment allows switching; when
		// paused with an empty stack, nothing is switched.
		if ((!isPaused()) || null != currFragment && currFragment.shouldSwitchPausedFragment()) {
			Logger.l("switchFragment: " + newFragment.getClass().getSimpleName());
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			if (null != currFragment) {
				if (TRANS_SLIDE == transType) {
					ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out,
							R.anim.slide_in_back, R.anim.slide_out_back);
				} else if (TRANS_FADE == transType) {
					ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
							android.R.anim.fade_in,
							android.R.anim.fade_out);
				} else if (TRANS_UP == transType) {
					ft.setCustomAnimations(R.anim.slide_up, R.anim.no_animation,
							R.anim.slide_down,
							R.anim.no_animation);
				} else if (TRANS_SLIDE_BACK == transType) {
					ft.setCustomAnimations(R.anim.slide_in_back, R.anim.slide_out_back,
							R.anim.slide_in, R.anim.slide_out);
				} else if (TRANS_ON_TOP == transType) {
					ft.setCustomAnimations(android.R.anim.fade_in, R.anim.no_animation,
							R.anim.no_animation, android.R.anim.fade_out);
				}
				Logger.l(currFragment.getClass().getSimpleName());
				// TRANS_ON_TOP leaves the old fragment visible so the new one draws over it; every
				// other type hides it.
				if (!(TRANS_ON_TOP == transType)) {
					ft.hide(currFragment);
				}
			}
			ft.add(container, newFragment);
			ft.addToBackStack(null);
			mStack.add(newFragment);
			// Set before the commit so the back-stack callback that follows is recognised as
			// coming from this switch.
			mSwitchAnimStarted = true;
			ft.commitAllowingStateLoss();
			onFragmentChanged(newFragment.getClass().getSimpleName());
		}
	}

	public synchronized void replaceFragment(int container,
			MyBaseFragment fragment, int transType) {
		if (!isPaused()) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			if (TRANS_SLIDE == transType) {
				ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out,
						R.anim.slide_in_back, R.anim.slide_out_back);
			} else if (TRANS_FADE == transType) {
				ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
						android.R.anim.fade_in, android.R.anim.fade_out);
			} else if (TRANS_SLIDE_BACK == transType) {
				ft.setCustomAnimations(R.anim.slide_in_back, R.anim.slide_out_back,
						R.anim.slide_in, R.anim.slide_out);
			}
			ft.replace(container, fragment);
			// Only the main container resets the local stack to this one fragment; replacing in
			// any other container leaves the stack alone. There is no addToBackStack here, so Back
			// cannot undo a replace.
			if (R.id.container == container) {
				mStack.clear();
				mSwitchAnimStarted = false;
				mStack.add(fragment);
			}
			ft.commitAllowingStateLoss();
			onFragmentChanged(fragment.getClass().getSimpleName());
		}
	}

	public void showFloatingFragment(BaseFragment newFragment) {
		if (!isPaused()) {
			Logger.l("showFloatingFragment: " + newFragment.getClass().getSimpleName());
			findViewById(R.id.floating_container).setVisibility(View.VISIBLE);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
			// Pushed onto mStack but not onto the FragmentManager back stack, so it has to be
			// removed with hideFloatingFragment.
			ft.replace(R.id.floating_container, newFragment);
			mStack.add(newFragment);
			ft.commitAllowingStateLoss();
			onFragmentChanged(newFragment.getClass().getSimpleName());
		}
	}
	
	public void showFloatingFragment(BaseFragment newFragment, int trans) {
		if (!isPaused()) {
			Logger.l("showFloatingFragment: " + newFragment.getClass().getSimpleName());
			findViewById(R.id.floating_container).setVisibility(View.VISIBLE);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			addTransition(ft, trans);
			ft.replace(R.id.floating_container, newFragment);
			mStack.add(newFragment);
			ft.commitAllowingStateLoss();
			onFragmentChanged(newFragment.getClass().getSimpleName());
		}
	}
	
	/**
	 * TRANS_UP, TRANS_ON_TOP, TRANS_NONE and unknown values add no animation here.
	 */
	private void addTransition(FragmentTransaction ft, int transType) {
		if (transType == TRANS_SLIDE) {
			ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out,
					R.anim.slide_in_back, R.anim.slide_out_back);
		} else if (transType == TRANS_FADE) {
			ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
					android.R.anim.fade_in,
					android.R.anim.fade_out);
		} else if (transType == TRANS_SLIDE_BACK) {
			ft.setCustomAnimations(R.anim.slide_in_back, R.anim.slide_out_back,
					R.anim.slide_in, R.anim.slide_out);
		}
	}
	
	public void hideFloatingFragment() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		// Removes whatever is on top of mStack; on an empty stack, pop throws EmptyStackException.
		transaction.remove(mStack.pop());
		transaction.commitAllowingStateLoss();
		// Notify the fragment underneath that it is visible again
		if (null != mStack && !mStack.isEmpty()) {
			mStack.peek().onHiddenChanged(false);
		}
	}
	
	public void hideFloatingFragment(int transType) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		addTransition(transaction, transType);
		transaction.remove(mStack.pop());
		transaction.commitAllowingStateLoss();
		// Notify the fragment underneath that it is visible again
		if (null != mStack && !mStack.isEmpty()) {
			mStack.peek().onHiddenChanged(false);
		}
	}

	/**
	 * Hook called with the simple class name of the new top fragment after each switch, replace,
	 * floating show, root change or pop; it does nothing here.
	 */
	protected void onFragmentChanged(String currFragmentName) {}
	
	protected void restartApp() {
		Intent intent = new Intent(this, SplashActivity.class);
		// CLEAR_TASK together with NEW_TASK starts the splash screen in a fresh task with every
		// earlier activity cleared.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	protected boolean handleFragmentBackPressed() {
		MyBaseFragment currFragment = getCurrFragment();
		if (null != currFragment) {
			// Returns the fragment's own answer, or false when no fragment is on top.
			return currFragment.onBackPressed();
		}
		
		return false;
	}

	protected MyBaseFragment getCurrFragment() {
		return (!mStack.isEmpty() ? mStack.peek() : null);
	}

	protected int getStackSize() {
		return mStack.size();
	}
	
	protected void setResumeFragmentData(Object data) {
		mResumeFragmentData = data;
	}
	
	protected Object getResumeFragmentData() {
		Object retVal = mResumeFragmentData;
		mResumeFragmentData = null;
		return retVal;
	}
	
	protected void showBubble(MyBaseFragment f) {
		// The bubble shows only while the "is_table_open" preference is set and isBubbleFragment
		// agrees. BIND_AUTO_CREATE starts the service if needed, and the tap listener is attached
		// in onServiceConnected.
		if (Pref.getPrefBoolean("is_table_open") && isBubbleFragment(f)) {
			mLockBubble = false;
			Intent i = new Intent(getApplicationContext(), BubbleService.class);
			getApplicationContext().bindService(i, mBubbleServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			hideBubble();
		}
	}

	public void lockBubble(Boolean lock) {
		mLockBubble = lock;
	}
	private void initBubbleService() {
		mLockBubble = false;
		mBubbleServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				BubbleService.MyBinder b = (BubbleService.MyBinder) binder;
				BubbleService bs = b.getService();
				bs.setListener(new BubbleService.BubbleListener() {
					@Override
					public void onBubbleClick() {
						if (!mLockBubble) {
							//Check for network
							if (!APIMethod.showNetworkNotAvailError(FragmentStackActivity.this)) {
								hideBubble();
								Intent intent = ObjectBuilder.getMainActivityIntent(FragmentStackActivity.this);

								// The "checked_in_biz_quick_pay" preference opens the main
								// activity on the table screen; otherwise it opens on the order
								// screen, and this activity then finishes.
								if (Pref.getPrefBoolean("checked_in_biz_quick_pay", false)) {
									intent.putExtra("start_screen", MainActivity.SCREEN_TABLE);
								} else {
									intent.putExtra("start_screen", MainActivity.SCREEN_ORDER);
								}
								FragmentStackActivity.this.startActivity(intent);
								overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
								finish();
							}
						}
					}
				});
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				getApplicationContext().unbindService(mBubbleServiceConnection);
			}
		};

		// A second back-stack listener, alongside the activity's own, checks the bubble again
		// after every back-stack change.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			 @Override
			 public void onBackStackChanged(){
				 Logger.l("new fragment: " + getCurrFragment());
				 showBubble(getCurrFragment());
			 }
		});
	}
	
	private boolean isBubbleFragment(MyBaseFragment fragment){
		if (getResources().getBoolean(R.bool.show_floating_bubble)) {
			// On the splash screen only the "from_help" extra decides. A WebViewFragment inside
			// WebViewActivity never shows the bubble, and every other fragment decides for itself.
			if (this instanceof SplashActivity) {
				return getIntent().getBooleanExtra("from_help", false);
			} else if (null == fragment || fragment instanceof WebViewFragment && this instanceof WebViewActivity) {
				return false;
			} else {
				return fragment.shouldShowOpenTableBubble();
			}
		} else {
			return false;
		}
	}
	protected void hideBubble(){
		// Does nothing when initBubbleService never got to create the connection.
		if (null != mBubbleServiceConnection) {
			getApplicationContext().bindService(new Intent(getApplicationContext(), Service.class) , mBubbleServiceConnection, Context.BIND_AUTO_CREATE);
			getApplicationContext().unbindService(mBubbleServiceConnection);
		}
	}
}
