/*
 * MainActivity hosts one content container and picks its first screen from the EXTRA_START_SCREEN
 * int in loadContent, which runs from onPostCreate. Each show or load method builds a fragment,
 * sometimes after fetching data on a worker thread or a CustomAsyncTask, and hands it to
 * onLoadContentDone, which puts it in the container. For an open table order, loadOrder starts the
 * shared OrderStatusChecker through startOrderTracker, and onPause and onResume are forwarded to
 * it. When TableController reports the order cancelled or closed, closeOrder runs on the UI thread
 * and the tracker is stopped. closeOrder then shows a receipt loader, a transparent confirmation
 * activity or a ConfirmationFragment, depending on boolean resources.
 */
package com.albelia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.albelia.Logger;
import com.albelia.MCApp;
import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.table.DoPostCategoriesDetails;
import com.albelia.api.methods.table.GetOrderDetails;
import com.albelia.api.methods.user.GetPaymentMethods;
import com.albelia.api.methods.user.GetPreviousOrderDetails;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.Business;
import com.albelia.data.Categories;
import com.albelia.data.OrderDetails;
import com.albelia.data.PaymentMethod;
import com.albelia.data.Reward;
import com.albelia.data.RewardStatus;
import com.albelia.data.SpecialOffer;
import com.albelia.data.TableController;
import com.albelia.data.UserDetails;
import com.albelia.stats.Analytics;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.PageContentFragment;
import com.albelia.ui.fragments.WebViewFragment;
import com.albelia.ui.fragments.biz.BusinessListFragment;
import com.albelia.ui.fragments.biz.BusinessListPagerFragment;
import com.albelia.ui.fragments.dinein.CodeFragment;
import com.albelia.ui.fragments.dinein.QuickPayCodeFragment;
import com.albelia.ui.fragments.home.MenuBrowseAppFragment;
import com.albelia.ui.fragments.home.OrderAheadFragment;
import com.albelia.ui.fragments.home.PageContentWebView;
import com.albelia.ui.fragments.profile.EditAccountFragment;
import com.albelia.ui.fragments.profile.EditPaymentFragment;
import com.albelia.ui.fragments.profile.UserDetailsFragmentBase;
import com.albelia.ui.fragments.rewards.RewardsFragments;
import com.albelia.ui.fragments.rewards.RewardsStatusFragments;
import com.albelia.ui.fragments.table.ConfirmationFragment;
import com.albelia.ui.fragments.table.OpenTableMenuFragment;
import com.albelia.utils.KeyboardUtils;
import com.albelia.utils.OrderStatusChecker;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements OrderTrackerController {

	/**
	 * Request code for the confirmation FloatingActivity; onActivityResult answers it by sending
	 * the header home, whatever the result code.
	 */
	private static final int REQUEST_CONFIRM = 154;
	/**
	 * Int extra read by loadContent. An absent extra yields -1, which, like any value outside the
	 * SCREEN constants, matches no case, so no fragment is placed.
	 */
	public static final String EXTRA_START_SCREEN = "start_screen";
	/**
	 * Its content depends on the screen: a UserDetails parcelable for edit account and add
	 * payment, a Business for pickup, a Bundle for code, rewards and rewards status. It is also
	 * the result key for added payment methods and the params key in the confirmation intent.
	 */
	public static final String EXTRA_PARAMS = "params";

	/**
	 * Start-screen values matched one-to-one by the switch in loadContent.
	 */
	public static final int SCREEN_PROFILE = 0;
	public static final int SCREEN_MENU = 1;
	public static final int SCREEN_CODE = 2;
	public static final int SCREEN_LOCATIONS = 3;
	public static final int SCREEN_TABLE = 4;
	public static final int SCREEN_ORDER = 5;
	public static final int SCREEN_ADD_PAYMENT_METHOD = 6;
	public static final int SCREEN_REWARDS = 7;
	public static final int SCREEN_ORDER_AHEAD = 8;
	public static final int SCREEN_REWARDS_STATUS = 9;
	public static final int SCREEN_DELIVERY = 10;
	public static final int SCREEN_WIDGET_INFORMATION = 11;
	public static final int BROWSE_APP_MENU_SCREEN = 12;
	public static final int SCREEN_RESERVATION = 13;
	public static final int SCREEN_CUSTOM = 14;
	public static final int SCREEN_PICKUP = 15;
	public static final int SCREEN_EDIT_ACCOUNT = 16;

	public static final int SPLIT_RETURN_CODE = 987;
	
	/**
	 * Kept so onActivityResult can forward BusinessListFragment.RETURN_CODE_NO_SEARCH_RESULT to
	 * the pager.
	 */
	protected BusinessListPagerFragment businessListPagerFragment;
	private UserDetailsFragmentBase mUserDetailsFragment;
	/**
	 * Static, so it is shared by every MainActivity instance. loadMenu builds it once with the URL
	 * read at that time and reuses it afterwards, even if the Menu URL changes.
	 */
	private static PageContentFragment menuFragment;
	private MenuBrowseAppFragment menuBrowseAppFragment;
	private PageContentFragment informationFragment;
	/**
	 * True between onResume and onPause; closeOrder only changes what is on screen while it is
	 * true.
	 */
	private boolean isActivityRunning;
	private ImageView mScreenBackground; 
	private OrderStatusChecker mOrderChecker;
	private OrderStatusChecker.OnOrderItemsChangeListener mOnOrderItemsChangeListener;
	
	/**
	 * One-shot switch: when true, the next startOrderTracker call clears it and returns without
	 * starting the tracker.
	 */
	private boolean mBlockNextOrderStatusStart;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		((MCApp)getApplication()).getGoogleManager().onCreate(this);
		mScreenBackground = (ImageView)findViewById(R.id.screen_bg);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Content loads here, after onCreate has set the layout and mScreenBackground.
		loadContent();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActivityRunning = false;
		if (mOrderChecker != null) {
			mOrderChecker.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActivityRunning = true;
		if (mOrderChecker != null) {
			mOrderChecker.onResume();
		}
	}

    @Override
    protected void onDestroy() {
		Analytics.onDestroy();
        super.onDestroy();
    }

	@Override
	public void onBackPressed() {
		// A current fragment whose canGoBack is false handles back itself and the activity stays.
		// Otherwise the default back runs, with the slide-in/fade-out animation unless the
		// fragment has its own.
		MyBaseFragment fragment = getCurrFragment();
		if (null != fragment && !fragment.canGoBack()) {
			fragment.onBackPressed();
			return;
		} else {
			super.onBackPressed();
			if ((fragment == null) || (!fragment.hasCustomAnimOnBackPressed())) {
				overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_fade_out);
			}
		}
	}


	/** Set focus to non edit text, so keyboard will not be displayed */
	public void releaseFocus() {
		// The focus_grabber EditText takes focus so no visible field keeps it, then the keyboard
		// is hidden against it.
		EditText edit = (EditText) findViewById(R.id.focus_grabber);
		edit.requestFocus();
		KeyboardUtils.hideKeyboard(edit);
	}
	
	public void setScreenBackground(int imageRes){
		// A resource id of 0 hides the background view; any other id shows it with that image.
		if (imageRes == 0){
			mScreenBackground.setVisibility(View.GONE);
		} else{
			mScreenBackground.setVisibility(View.VISIBLE);
			mScreenBackground.setImageResource(imageRes);
		}
	}

	@Override
	public int getOrderId(){
		// Returns 0 when no tracker has been started yet in this activity.
		return mOrderChecker != null ? mOrderChecker.getOrderId() : 0;
	}
	
	@Override
	public OrderDetails getOrderDetails(){
		// Null until startOrderTracker has assigned the checker.
		return mOrderChecker != null ? mOrderChecker.getOrderDetails() : null;
	}

	@Override
	public boolean isOrderOpen() {
		// status 0 means the order is open
		return mOrderChecker!=null && (mOrderChecker.getOrderStatus() == 0);
	}
	
	@Override
	public void setOnItemsUpdateListener(OrderStatusChecker.OnOrderItemsChangeListener listener) {
		mOnOrderItemsChangeListener = listener;
	}
	
	@Override
	public void startOrderTracker() {
		// The skip happens before the checker is assigned, so getOrderId and isOrderOpen keep
		// reporting on any earlier checker, or 0 and false.
		if (mBlockNextOrderStatusStart){
			Logger.l("block order tracker start");
			mBlockNextOrderStatusStart = false;
			return;
		}
		Logger.l("startOrderTracker");
		// staticInstance returns a checker shared through the application context, so it may
		// already be running from an earlier call.
		mOrderChecker = OrderStatusChecker.staticInstance(getApplicationContext());
		registerCheckerStatus();
		// The wrapper reads mOnOrderItemsChangeListener on each event, so a listener set later
		// through setOnItemsUpdateListener takes effect without registering again; with none set,
		// events are dropped.
		mOrderChecker.setOnOrderItemsChangeListener(new OrderStatusChecker.OnOrderItemsChangeListener() {
			@Override
			public void onOrderItemsChanged() {
				if (mOnOrderItemsChangeListener != null){
					mOnOrderItemsChangeListener.onOrderItemsChanged();
				}
			}

			@Override
			public void enterReorderItemMode(boolean isLockMode) {
				if (mOnOrderItemsChangeListener != null){
					mOnOrderItemsChangeListener.enterReorderItemMode(isLockMode);
				}
			}
		});
		// start is called only when isAlive is false; onResume below runs in both cases.
		if (mOrderChecker != null && mOrderChecker.isAlive() == false) {
			mOrderChecker.start();
		}
		mOrderChecker.onResume();
	}
	
	public void registerCheckerStatus() {
		mOrderChecker.setListener(new OrderStatusChecker.OnOrderStatusChangedListener() {
			@Override
			public void onOrderStatusChanged() {
				// The status comes from TableController's order details, not from the checker
				// itself.
				int status = TableController.getInstance().getOrderDetails().getStatus();
				// cancelled and closed statuses end the order
				if(OrderDetails.STATUS_CANCELLED == status || OrderDetails.STATUS_CLOSED == status)
				{
					// closeOrder is posted to the UI thread because it changes views and
					// fragments, while stopOrderTracker runs at once on the calling thread, so the
					// tracker may stop before closeOrder runs.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							closeOrder();
						}
					});
					stopOrderTracker();
				}
			}
		});
	}
	
	@Override
	public void stopOrderTracker() {
		Logger.l("stopOrderTracker");
		if (mOrderChecker != null) {
			// Both cancel and stopChecker are called; the checker object stays assigned, so
			// getOrderId still reads from it.
			mOrderChecker.cancel();
			mOrderChecker.stopChecker();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// These two codes go to their fragments only when those fragments exist. Otherwise the
		// request falls through to the current fragment below.
		if (requestCode == BusinessListFragment.RETURN_CODE_NO_SEARCH_RESULT
				&& businessListPagerFragment != null) {
			businessListPagerFragment.onActivityResult(requestCode, resultCode, data);
		}else if (requestCode == EditAccountFragment.SHOW_UPDATE_DONE_DIALOG_REQUEST_CODE
				&& mUserDetailsFragment != null) {
			mUserDetailsFragment.onActivityResult(requestCode, resultCode, data);
		} else if (REQUEST_CONFIRM == requestCode) {
			// Sent by startTransparentConfirmationActivity; this branch is reached only when
			// neither request code above matched with its fragment present.
			getHeader().gotoHome();
		} else if(getCurrFragment()!=null) {
			getCurrFragment().onActivityResult(requestCode, resultCode, data);
		}
	}

	public OrderStatusChecker getOrderStatusChecker() {
		return mOrderChecker;
	}

	@Override
	protected void onFragmentChanged(String currFragmentName) {
		Logger.l("----- onFragmentChanged:  " + currFragmentName + " ------");
	}

	protected void closeOrder() {
		// Stays false when reading the feedback flag throws; the exception is only logged.
		boolean showConfirmation = false;
		String userId = Pref.getPrefString("mycheck_user_id");
		try {
			// Read before TableController.closeOrder below, while the order details are still
			// those of the open order.
			showConfirmation = TableController.getInstance().getOrderDetails().showFeedback();
		} catch (Exception e) {
			Logger.l(e);
		}
		// The order is closed in TableController even when the activity is not running; only the
		// screen change depends on isActivityRunning.
		TableController.getInstance().closeOrder();
		if (isActivityRunning) {
			
			// Three outcomes: the receipt loader for the stored order_id; the transparent
			// confirmation activity, with the remaining balance fetched first when that resource
			// is set; or a ConfirmationFragment in the container.
			if(getResources().getBoolean(R.bool.should_show_receipt_when_table_closed)){
				LoadPastPaymentDetailsLoader loader = new LoadPastPaymentDetailsLoader(MainActivity.this, Pref.getPrefInt("order_id"));
				loader.show();
			} else {
				
				// first hide the floating fragment if shown
	            if(findViewById(R.id.floating_container).getVisibility() == View.VISIBLE){
	                hideFloatingFragment();
	            }
    			Business b = Pref.getCheckedInBusiness();
    			if (getResources().getBoolean(R.bool.should_use_transparent_confirmation_fragment)) {
    				if (getResources().getBoolean(R.bool.should_show_remaining_balance_on_confirmation_page)) {
    					callOrderDetails(b, userId, showConfirmation, true);
    				} else {
						startTransparentConfirmationActivity(b, userId, showConfirmation, 0f, true);
					}
    			} else {
    				// The default transition is TRANS_SLIDE. The string resource "fade" (any case) switches
    				// it to TRANS_ON_TOP.
    				int animationType = TRANS_SLIDE;
            		String tranTypeStr = getResources().getString(R.string.payment_confirmed_transition);
            		if (tranTypeStr!=null && tranTypeStr.equalsIgnoreCase("fade")) {
            			animationType = TRANS_ON_TOP;
            		}
    				// The header text comes from the payment_confirmed_header string and the
    				// business is the checked-in one from Pref.
    				ConfirmationFragment cf = ObjectBuilder. 
            				buildConfirmationFragment(getResources().getString(R.string.payment_confirmed_header),
            						b, userId, false);
            		// Rating completion sends the header home.
            		cf.setOnRateDoneListener(new ConfirmationFragment.OnRateDoneListener() {
            			@Override
            			public void onRateDone() {
            				getHeader().gotoHome();
            			}
            		});
            		switchFragment(cf, R.id.container, animationType);
    			}
			}
		}
		// The close time and checkout are recorded whether or not the screen changed.
		Pref.setPrefLong("last_table_close_time", System.currentTimeMillis());
		Pref.setCheckoutBiz();

	}

	protected void loadContent() {
		// Screens that show content call onLoadContentDone, which hides this loader again.
		showLoader(true);

		// take start screen from intent
		int type = getIntent().getIntExtra(EXTRA_START_SCREEN, -1);
		switch (type) {
		case SCREEN_PROFILE:
			showAccountFragment();
			break;
		case SCREEN_MENU:
			loadMenu();
			break;
		case SCREEN_CODE:
			showCodeFragment();
			break;
		case SCREEN_LOCATIONS:
			showLocations();
			break;
		case SCREEN_TABLE:
			showTable();
			break;
		case SCREEN_ORDER:
			loadOrder();
			break;
		case SCREEN_ADD_PAYMENT_METHOD:
			onAddPaymentMethod();
			break;
		case SCREEN_REWARDS:
			showRewardsScreen();
			break;
		case SCREEN_ORDER_AHEAD:
			showOrderAheadScreen();
			break;
		case SCREEN_REWARDS_STATUS:
			showRewardsStausScreen();
			break;
		case SCREEN_DELIVERY:
			showDeliveryScreen();
			break;
		case SCREEN_WIDGET_INFORMATION:
			showInformationScreen();
			break;
		case BROWSE_APP_MENU_SCREEN:
			showBrowseAppMenuScreen();
			break;
		case SCREEN_RESERVATION:
			showReservationScreen();
			break;
		case SCREEN_CUSTOM:
			showCustomScreen();
			break;
		case SCREEN_PICKUP:
			showPickupScreen();
			break;
		case SCREEN_EDIT_ACCOUNT:
			showEditAccount();
			break;
		}
	}

	private void showEditAccount() {
		// EXTRA_PARAMS holds a UserDetails parcelable here.
		UserDetails userDetails = getIntent().getParcelableExtra(MainActivity.EXTRA_PARAMS);
		EditAccountFragment editAccountFragment = ObjectBuilder.buildEditAccountFragment(userDetails);
		onLoadContentDone(editAccountFragment);
	}

	private void showPickupScreen() {
		final String url = getPageContentValue("pickup");
		// With the resource set and a Business passed, the page also gets the business id as a
		// string, for example id 42 becomes "42"; otherwise only the URL is passed.
		if (getResources().getBoolean(R.bool.should_load_pickup_on_item_clicked)) {
			Business business = getIntent().getParcelableExtra(EXTRA_PARAMS);
        	WebViewFragment fragment = null;
			fragment = PageContentWebView.newInstance(url);
			if (business != null){
				String id = String.valueOf(business.getId());
				fragment = PageContentWebView.newInstance(url, id, false);
			}
			onLoadContentDone(fragment);
		}else{
			WebViewFragment fragment  = PageContentWebView.newInstance(url);
			onLoadContentDone(fragment);
		}
	}

	private void initMenuWebCategories() {
		// The business id comes from the order details that loadOrder fetched just before.
		int bizId = TableController.getInstance().getOrderDetails().getBizId();
		DoPostCategoriesDetails apiPostMethod = new DoPostCategoriesDetails(this, bizId);
		try {
			new CustomAsyncTask(apiPostMethod, new CustomAsyncTask.DoneListener() {
				@Override
				public void onDone(APIMethod result) {
					Categories categories = null;
					// A non-zero error code leaves categories null, and the menu fragment is still
					// shown with null.
					if (result.getErrorCode() == 0){
						DoPostCategoriesDetails details = (DoPostCategoriesDetails) result;
						categories = details.getCategories();
					}
					showLoader(false);
					onLoadContentDone(OpenTableMenuFragment.newInstance(categories));
				}
			}).execute();
		} catch (Exception e1) {
			// If building or starting the task throws, the same fallback is used: a menu fragment
			// with no categories.
			showLoader(false);
			onLoadContentDone(OpenTableMenuFragment.newInstance(null));
		}	
	}

	private void showBrowseAppMenuScreen() {
		// Cached per activity instance and reused on later calls.
		if (menuBrowseAppFragment == null){
			menuBrowseAppFragment = MenuBrowseAppFragment.newInstance();
		}
		onLoadContentDone(menuBrowseAppFragment);
	}
	
	private void showCustomScreen() {
		// The fragment must be registered on the application beforehand
		BaseFragment fragment = (BaseFragment) ((MCApp)getApplication()).getObject("customFragment", true);
		if (fragment != null) {
			onLoadContentDone(fragment);
		}
	}

	private void showInformationScreen() {
		final String url = getPageContentValue("Info");
		// The URL is read on every call but only used the first time; later calls reuse the cached
		// fragment.
		if (informationFragment == null){
			informationFragment = PageContentFragment.newInstance(url, getString(R.string.widget_information_title));
		}
		onLoadContentDone(informationFragment);
	}

	private void showDeliveryScreen() {
		final String url = getPageContentValue("delivery");
		WebViewFragment fragment = PageContentWebView.newInstance(url);
		onLoadContentDone(fragment);
	}

	private void showReservationScreen() {
		final String url = getPageContentValue("Reservation");
		// One resource drives both the header flag and the extra arguments. The title and home
		// flag are added to the fragment's arguments before it is attached.
		WebViewFragment fragment = PageContentWebView.newInstance(url, null, getResources().getBoolean(R.bool.show_reservation_header));
		if(getResources().getBoolean(R.bool.show_reservation_header)){
			fragment.getArguments().putString("title", getString(R.string.reservation_button));
			fragment.getArguments().putBoolean("show_home_in_header", true);
		}
		onLoadContentDone(fragment);
	}

	private void showRewardsStausScreen() {
		showLoader(false);
		// EXTRA_PARAMS is a Bundle here, with the list under param_rewards_status_list.
		ArrayList<RewardStatus> rewardsStatusList = getIntent().getBundleExtra(MainActivity.EXTRA_PARAMS).
				getParcelableArrayList("param_rewards_status_list");
		RewardsStatusFragments fragment = RewardsStatusFragments.newInstance(rewardsStatusList);
		onLoadContentDone(fragment);
	}

	private void showOrderAheadScreen() {
		showLoader(false);
		OrderAheadFragment fragment = OrderAheadFragment.newInstance();
		onLoadContentDone(fragment);
	}

	private void showRewardsScreen() {
		showLoader(false);
		// EXTRA_PARAMS is a Bundle here, with the list under param_rewards_list.
		ArrayList<SpecialOffer> rewardsList = getIntent().getBundleExtra(MainActivity.EXTRA_PARAMS).
				getParcelableArrayList("param_rewards_list");
		RewardsFragments fragment = RewardsFragments.newInstance(rewardsList);
		onLoadContentDone(fragment);
	}

	protected void showCodeFragment() {
		showLoader(false);
		// The Bundle carries business, code, rewards, show_change and came_from_home, plus the
		// is_quick_pay and pickup flags read in getCodeFragment.
		Bundle params = getIntent().getBundleExtra(EXTRA_PARAMS);
		final Business b = params.getParcelable("business");
		String code = params.getString("code");
		ArrayList<Reward> rewards = params.getParcelableArrayList("rewards");
		boolean showChange = params.getBoolean("show_change");
		boolean isCameFromHomeScreen = params.getBoolean("came_from_home");
		CodeFragment fragment = getCodeFragment(params, b, code, rewards, showChange, isCameFromHomeScreen);
		// Quick pay shows its fragment once its payment methods load; with no network it shows the
		// no-network error instead.
		if (fragment != null) {
			onLoadContentDone(fragment);
		} else {
			APIMethod.showNetworkNotAvailError(this);
		}
	}

	protected CodeFragment getCodeFragment(Bundle params, final Business b,	final String code, 
			final ArrayList<Reward> rewards, final boolean showChange, final boolean isCameFromHomeScreen){
		CodeFragment fragment = null;
		
		// Quick pay is on if either the params flag or the business says so. The pickup branch
		// applies only when quick pay is off. With quick pay this method returns null: with network
		// the worker thread shows the fragment itself.
		boolean isQuickPay = params.getBoolean("is_quick_pay") || b.getIsQuickPay();
		// Example: pickup true with is_quick_pay false but a quick pay business gives isQuickPay
		// true, so neither CodeFragment branch runs.
		if(params.getBoolean("pickup") && !isQuickPay){
			fragment = CodeFragment.newInstance(code, isCameFromHomeScreen, rewards, showChange, b,b.getPhone());
		} else if(!isQuickPay){
			fragment = CodeFragment.newInstance(code, isCameFromHomeScreen, rewards, showChange, b);
		} else if(isQuickPay && APIMethod.isNetworkAvail(MainActivity.this)){
			// Filled on the worker thread and read only in the runnable posted afterwards to the
			// UI thread.
			final ArrayList<PaymentMethod> methods=  new ArrayList<PaymentMethod>();
			// load payment methods on a worker thread, then show the fragment on the UI thread
			showLoader(true);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					GetPaymentMethods paymentMethods = new GetPaymentMethods(MainActivity.this, 0, true,  b.getId());
					// call runs synchronously on this worker thread; its result is added to the
					// list in one step.
					paymentMethods.call();
					methods.addAll(paymentMethods.getResult());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Skips the fragment transaction if the activity was destroyed while
							// the payment methods were loading.
							if (!isDestroyed()) {
								onLoadContentDone(QuickPayCodeFragment.newInstance(code, isCameFromHomeScreen, rewards, showChange, b, methods));
							}
						}
					});
				}
			});
			thread.start();
		}
		return fragment;
	}

	private void showLocations() {
		showLoader(false);
		// A new pager is built on each call and kept so onActivityResult can reach it.
		businessListPagerFragment = BusinessListPagerFragment.newInstance();
		onLoadContentDone(businessListPagerFragment);
	}

	private void loadMenu() {
		final String url = getPageContentValue("Menu");
		if (menuFragment == null){
			menuFragment = PageContentFragment.newInstance(url, "Menu");
		} 
		onLoadContentDone(menuFragment);
	}

	protected void loadOrder() {
		// Fetches the order for the stored order_id on a worker thread. Nothing is posted if the
		// activity is paused when the call returns, so no screen is shown then.
		Thread thread = new Thread(new Runnable() {
			private GetOrderDetails mMethod;
			
			@Override
			public void run() {
				mMethod = new GetOrderDetails(MainActivity.this, Pref.getPrefInt("order_id"), 0L);
				mMethod.call();
				if (!isPaused()){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mMethod.getErrorCode() == 0){
								if (getResources().getBoolean(R.bool.is_open_table_menu_exist)) {
									// The menu categories load asynchronously, and that callback
									// shows the fragment.
									initMenuWebCategories();
								} else {
									showLoader(false);
									BaseFragment fragment = ObjectBuilder.buildOrderDetailsItemFragment();
									onLoadContentDone(fragment);
								}
								// The tracker starts right away, even while the menu categories
								// may still be loading.
								startOrderTracker();
							} else {
								showLoader(false);
								// A failed fetch marks the table as not open before going home.
								Pref.setPrefBoolean("is_table_open", false);
								getHeader().gotoHome();
							}
						}
					});
				}
			}
		});
		thread.start();
	}

	protected void onLoadContentDone(BaseFragment fragment) {
		showLoader(false);
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.container, fragment);
		// Allows the commit after the state was saved, which async callbacks here may hit; such a
		// transaction can be lost if the activity is restored.
		transaction.commitAllowingStateLoss();
		setRootFragment(fragment);
		
        // show tip bubble for the screen
        showBubble(fragment);
	}

	private void showAccountFragment() {
		// Kept so onActivityResult can forward SHOW_UPDATE_DONE_DIALOG_REQUEST_CODE to it.
		mUserDetailsFragment = ObjectBuilder.buildUserDetailsFragment();
		onLoadContentDone(mUserDetailsFragment);
	}

	private void onAddPaymentMethod() {
		UserDetails userDetails = getIntent().getParcelableExtra(EXTRA_PARAMS);
		// Starts with an empty payment method list; EXTRA_PARAMS holds a UserDetails here.
		EditPaymentFragment fragment = EditPaymentFragment.newInstance(userDetails, new ArrayList<PaymentMethod>());
		fragment.setOnAddCardListener(new EditPaymentFragment.OnAddCardListener() {
			@Override
			public void onCardAdded(ArrayList<PaymentMethod> pm) {
				Intent data = new Intent();
				// The caller gets the added methods under EXTRA_PARAMS with RESULT_OK, and this
				// activity then finishes.
				data.putParcelableArrayListExtra(EXTRA_PARAMS, pm);
				setResult(RESULT_OK, data);
				finish();
				overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
			}
		});
		fragment.setIsFromCheckIn(true);
		onLoadContentDone(fragment);
	}

	// Quick pay businesses show past payment details, others the order items
	protected void showTable() {
		showLoader(false);
		BaseFragment fragment;
		// The quick pay flag comes from Pref, not from the intent.
		boolean isQuickPay = Pref.getPrefBoolean("checked_in_biz_quick_pay", false);
		if (isQuickPay) {
			fragment = ObjectBuilder.buildPastPaymentDetailsFragment(false);
			// Any running tracker is stopped for quick pay businesses.
			stopOrderTracker();
		} else {
			fragment = ObjectBuilder.buildOrderDetailsItemFragment();
		}
		onLoadContentDone(fragment);
	}
	
	/**
	 * Loads the closed order's details through GetPreviousOrderDetails and shows the result only
	 * while the loader is still showing.
	 */
	private class LoadPastPaymentDetailsLoader extends BaseLoader{

		private GetPreviousOrderDetails mMethod;

		public LoadPastPaymentDetailsLoader(Context context, int orderId) {
			super(context);
			mMethod = new GetPreviousOrderDetails(context, orderId);
		}
		@Override
		public void cancel() {
			// A failure while cancelling the request is only logged.
			try{
				mMethod.cancel();
			}catch(Exception e){
				Logger.l(e);
			}
		}
		@Override
		protected void doInBackground() {
			mMethod.call();
			// A loader dismissed before the call returns shows nothing.
			if(isShowing()){
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						OrderDetails od = mMethod.getResult();
						if(od == null){
							// A null result with error code 0 gets the generic unexpected error;
							// otherwise the server's return string is shown.
							if (mMethod.getErrorCode() == 0){
								ErrorDialog.show(MainActivity.this, getString(R.string.error), 
										getString(R.string.unexpect_error),getString(R.string.ok), null);
							} else {
								ErrorDialog.show(MainActivity.this, getString(R.string.error), 
										mMethod.getReturnString(),getString(R.string.ok), null);
							}
						} else{

							// Checked by simple class name, so the past payment details replace
							// the container only when neither of these fragments is already
							// current.
							if (!getCurrFragment().getClass().getSimpleName().equals("ConfirmationFragment")
									&& !getCurrFragment().getClass().getSimpleName().equals("PastPaymentDetailsFragment")){
								replaceFragment(R.id.container, ObjectBuilder.buildPastPaymentDetailsFragment(false), TRANS_SLIDE);
							}
						}
					}
				});
			}
		}
	}
		
	/**
	 * Fetches the stored order before opening the confirmation activity, so it can show the
	 * remaining balance.
	 */
	private void callOrderDetails(final Business business, final String userId, final boolean showFeedback,
			final boolean cameFromCloseTable) {
		new CustomAsyncTask(new GetOrderDetails(this, Pref.getPrefInt("order_id"), 0L), new CustomAsyncTask.DoneListener() {
			@Override
			public void onDone(APIMethod result) {
				// The remaining balance is taken from the result and handed to the confirmation
				// screen. It stays 0 when the order details could not be fetched.
				OrderDetails od = ((GetOrderDetails) result).getResult();
				// Example: details with a balance of 12.5 pass 12.5; a null result passes 0.
				float totalBalance = od != null ? od.getTotalBalance() : 0f;
				startTransparentConfirmationActivity(business, userId, showFeedback, totalBalance, cameFromCloseTable);
			}
		}).execute();
	}

	private void startTransparentConfirmationActivity(Business business, String userId, boolean showFeedback,
			float totalBalance, boolean cameFromCloseTable) {
		// Opens FloatingActivity in confirm mode with a params Bundle and the close_table flag.
		// Its result returns as REQUEST_CONFIRM, and the 0, 0 transition turns off the switch
		// animation.
		Intent intent = new Intent(this, FloatingActivity.class);
		intent.putExtra("code", FloatingActivity.CODE_CONFIRM);
		Bundle params = new Bundle();
		params.putParcelable("biz", business);
		params.putString("userId", userId);
		params.putBoolean("showFeedback", showFeedback);
		params.putFloat("remainingBalance", totalBalance);
		params.putBoolean("cameFromCloseTable", cameFromCloseTable);
		intent.putExtra(EXTRA_PARAMS, params);
		intent.putExtra("close_table", true);
		startActivityForResult(intent, REQUEST_CONFIRM);
		overridePendingTransition(0, 0);
	}
}
