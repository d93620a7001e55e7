/*
 * Runs a subclass's doLoading on a new thread each time the fragment resumes, shows a full-screen
 * loading layout meanwhile, and marks the work cancelled on pause. Results come back on the UI
 * thread. A returned fragment goes to the listener, or else replaces or switches the current
 * fragment. Subclasses that return null report through their own dialogs and handleError.
 * mCancelled and mLoadingThread are shared between the UI thread and loading threads, hence
 * volatile.
 */
package com.albelia.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.ui.dialogs.ErrorDialog;

public class BaseLoadingFragment extends BaseFragment
{
	protected static final String ARG_TITLE = "title";
	private volatile boolean mCancelled;
	private volatile LoadingThread mLoadingThread;
	
	private OnLoadingDoneListener mOnLoadingDoneListener;
	private boolean mToSwitch = false;
	
	public interface OnLoadingDoneListener
	{
		void onLoadingDone(BaseFragment f);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View retVal = inflater.inflate(R.layout.frag_loading, container, false);
		// The click listener makes the loading screen take taps, so they do not reach views
		// beneath it.
		retVal.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Do nothing
			}
		});
		return retVal;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The new thread is stored before mCancelled is cleared, so an older thread that is still
		// running fails isCancelled by identity even though the flag is now false.
		LoadingThread loading = new LoadingThread();
		mLoadingThread = loading;
		mCancelled = false;
		loading.start();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		mCancelled = true;
		cancelLoading();
	}
	
	public void setOnLoadingDoneListener(OnLoadingDoneListener listener)
	{
		this.mOnLoadingDoneListener = listener;
	}
	
	public void setSwitchToFragment(boolean toSwitch)
	{
		this.mToSwitch = toSwitch;
	}
	
	protected BaseFragment doLoading()
	{
		return null;
	}
	
	protected void cancelLoading()
	{
		// Do nothing
	}
	
	protected boolean isCancelled()
	{
		Thread current = Thread.currentThread();
		// Example: pause sets the flag, then resume starts thread B and clears it; thread A, still
		// inside doLoading, gets true because it is no longer mLoadingThread. Calls from the UI
		// thread depend on the flag alone.
		return mCancelled || (current instanceof LoadingThread && current != mLoadingThread);
	}
	
	/**
	 * Does nothing for a cancelled method. A not-logged-in error becomes a sign-in prompt; any
	 * other error pops this fragment and shows the server's message, or a generic one when that
	 * message is empty.
	 */
	protected void handleError(APIMethod method)
	{
		if(method.isCancelled())
		{
			return;
		}
		if(!handleNotLoggedIn(method.getErrorCode()))
		{
			popMe();
			String error = method.getReturnString();
			if(TextUtils.isEmpty(error))
				error = getString(R.string.unexpect_error);
			
			ErrorDialog.show(getActivity(), getString(R.string.error), error, getString(R.string.ok), null);
		}
	}
	
	/**
	 * Check for the not-logged-in error code (17)
	 * 
	 * @return true if not logged in
	 */
	private boolean handleNotLoggedIn(int error)
	{
		boolean retVal = false;
		if(APIMethod.ERROR_NOT_LOGGED_IN == error)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				
				@Override
				public void run()
				{
					popMe();
					ErrorDialog.show(getActivity(), getString(R.string.error), getString(R.string.please_sign_in), getString(R.string.ok),
							null);
				}
			});
			retVal = true;
		}
		return retVal;
	}
	
	private boolean isNetworkAvail()
	{
		ConnectivityManager connMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}
	
	private class LoadingThread extends Thread
	{
		private BaseFragment mFragment;
		
		@Override
		public void run()
		{
			// The connectivity check is posted to the UI thread, and doLoading starts on this
			// thread without waiting for it.
			getActivity().runOnUiThread(new Runnable()
			{
				
				@Override
				public void run()
				{
					if(!isCancelled() && LoadingThread.this == mLoadingThread)
					{
						if(!isNetworkAvail())
						{
							popMe();
							ErrorDialog.show(getActivity(), getString(R.string.error), getString(R.string.unexpect_error), getString(R.string.ok),
									null);
							return;
						}
					}
				}
			});
			
			mFragment = doLoading();
			// A resume since then started a new load, which delivers instead of this one.
			if(LoadingThread.this != mLoadingThread)
				return;
			final Activity activity = getActivity();
			if(mFragment != null && activity != null)
			{
				activity.runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						if(mOnLoadingDoneListener != null)
						{
							mOnLoadingDoneListener.onLoadingDone(mFragment);
						}
						else
						{
							if(mToSwitch)
								switchFragment(mFragment);
							else
								replaceFragment(mFragment);
						}
					}
				});
			}
			else
			{
				// With no fragment or no activity, the listener is still called, on this loading
				// thread rather than the UI thread, and may receive null.
				if(mOnLoadingDoneListener != null)
				{
					mOnLoadingDoneListener.onLoadingDone(mFragment);
				}
			}
		}
	}
}
