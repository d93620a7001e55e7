/*
 * The home screen's buttons are each wired only when a boolean resource enables them, and most
 * taps open a MainActivity screen chosen by the "start_screen" extra, while the reward taps open
 * OfferDialog. Shared preferences decide which branch a tap takes: "came_from_browse_app",
 * "is_table_open", "has_benefit" and the cached PIN. Dine-in runs verifyPassword, then
 * onPasswordRetreived, which can prepare the Google wallet first, then startDineIn on the UI
 * thread, which shows a HomeDineInLoader. A missing payment method sends the user to the
 * add-payment screen, and dine-in resumes through onActivityResult and
 * continueDineInAfterPaymentAdded. onResume registers listeners on the MCApp application that
 * refresh the widget and benefit images, and onPause clears them.
 */
package com.albelia.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.albelia.Constants;
import com.albelia.Logger;
import com.albelia.MCApp;
import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.reward.GetBenfitList;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.Business;
import com.albelia.data.PaymentMethod;
import com.albelia.data.Reward;
import com.albelia.data.RewardStatus;
import com.albelia.data.SpecialOffer;
import com.albelia.data.TableController;
import com.albelia.data.UserDetails;
import com.albelia.stats.Analytics;
import com.albelia.ui.MainActivity;
import com.albelia.ui.dialogs.EnterPasswordDialog;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.OfferDialog;
import com.albelia.ui.dialogs.OnDialogClickListener;
import com.albelia.ui.fragments.biz.BusinessListFragment;
import com.albelia.ui.fragments.dinein.CodeScreenLauncher;
import com.albelia.ui.fragments.dinein.HomeDineInLoader;
import com.albelia.ui.fragments.login.ForgotPasswordLoader;
import com.albelia.ui.fragments.table.OrderDetailsLoader;
import com.albelia.ui.gw.GoogleManager;
import com.albelia.ui.views.HomeWidgetView;
import com.albelia.utils.FontUtils;
import com.albelia.utils.GPSUtil;
import com.albelia.utils.SafeOnClickListener;
import com.albelia.utils.ViewUtils;

import java.util.ArrayList;

public class HomeFragment extends BaseFragment {
	
	public interface PopUpInterface	{
		public void showPopup(String message);
	}
	
	/**
	 * Implemented in setWidgetListener and registered on MCApp; the callback re-reads the counts
	 * from preferences through updateWidget.
	 */
	public interface WidgetUpdating	{
		public void onNikoovimChanged();
	}
	
	/**
	 * Registered on MCApp by setBenefitListener; the implementation posts its work through
	 * runOnUiThread, so the callback can arrive on any thread.
	 */
	public interface BenefitUpdating	{
		public void onBenefitChanged();
	}
		
	/**
	 * Request codes for startActivityForResult. REWARD_BROWSE, REQUEST_ADD_PAYMENT and REQUEST_PWD
	 * have cases in onActivityResult, and FORCE_CLOSE goes only to the default branch and the
	 * superclass.
	 */
	public static final int FORCE_CLOSE = 4568;
	public static final int REWARD_BROWSE = 987;
	public static final int REQUEST_ADD_PAYMENT = 111;
	public static final int REQUEST_PWD = 3214;
	
	/**
	 * Keys under which newInstance stores the user details and the progress string in the fragment
	 * arguments.
	 */
	public static final String ARG_USER_PROGRESS = "user_progress";
	public static final String ARG_USER_DETAILS = "user_details";
	
	/**
	 * Keys for the lists nested inside the "params" bundle extra for SCREEN_REWARDS and
	 * SCREEN_REWARDS_STATUS.
	 */
	public static final String PARAM_REWARDS_LIST = "param_rewards_list";
	public static final String PARAM_REWARDS_STATUS_LIST = "param_rewards_status_list";
		
	/**
	 * Read once from the "came_from_browse_app" pref in handleCreateView. While it is true, most
	 * buttons go to the browse-app menu or the splash activity instead of their normal action.
	 */
	protected boolean mIsCameFromBrowseApp;
	/**
	 * The loader dialog currently shown, either an OrderDetailsLoader or a HomeDineInLoader.
	 * onPasswordRetreived dismisses it and sets it to null when wallet preparation finishes.
	 */
	private Dialog mDialog;
	/**
	 * Written by verifyPassword and read by onPasswordRetreived. The second call can come only
	 * after the password activity returns, so the flag is kept in a field across that round trip.
	 */
	private boolean mHasGoogleWallet;
	/**
	 * PIN handed to HomeDineInLoader. It is set in onPasswordRetreived and cached again when a
	 * code is retrieved.
	 */
	private String mCode;
	/**
	 * Set to true just before the add-payment screen opens, and cleared when
	 * continueDineInAfterPaymentAdded resumes the flow.
	 */
	private boolean mWaitingForPaymentMethod;
	
	/**
	 * Stays null unless initWidget ran, which happens only when should_show_widget is true;
	 * updateWidget checks for null before using it.
	 */
	protected HomeWidgetView homeWidget;
	
	/**
	 * The details go in as a parcelable and the progress as a string, so both survive when the
	 * framework recreates the fragment from its arguments.
	 */
	public static HomeFragment newInstance(UserDetails ud, String progress) {
		HomeFragment fragment = new HomeFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_USER_DETAILS, ud);
		args.putString(ARG_USER_PROGRESS, progress);
		fragment.setArguments(args);
		return fragment;
	}
	
	
		
	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		System.gc();
		ViewGroup view;
		// If inflation throws any RuntimeException, the error is logged, the host activity is
		// finished and null is returned, so no partially built screen is used.
		try {
			view = (ViewGroup) inflater.inflate(R.layout.frag_home, container, false);
		} catch (RuntimeException e) {
			Logger.l(e);
			System.gc();
			if (getActivity() != null) {
				getActivity().finish();
			}
			return null;
		}
		// This must be read before the init calls below, because initMyAccountBtn and every click
		// handler they install consult it.
		mIsCameFromBrowseApp =  Pref.getPrefBoolean("came_from_browse_app");
		
		
		// The account and locations buttons are always wired. Each later block runs only when its
		// resource flag is true, so the layout must contain the views that method looks up.
		initMyAccountBtn(view);
		
		initHomeLocation(view);
		
		if(getResources().getBoolean(R.bool.should_show_menu_home))
			initMenuBtn(view);

		if(getResources().getBoolean(R.bool.should_show_rewards_home))
			initRewardBtn(view);
		
		if(getResources().getBoolean(R.bool.should_show_togo_home))
			initTogoBtn(view);

		// The benefit image is set here at creation and again on every resume, so a change to
		// "has_benefit" made while another screen was in front is shown on return.
		if(getResources().getBoolean(R.bool.should_load_is_benefit_match_condition_quick))			
			setAvailableBenift(view);
		
		if(getResources().getBoolean(R.bool.should_show_checkin_home))
			initCheckInBtn(view);
		
		if(getResources().getBoolean(R.bool.should_show_widget))
			initWidget(view);
		
		if(getResources().getBoolean(R.bool.should_show_order_ahead_home))
			initOrderAheadBtn(view);
		
		if(getResources().getBoolean(R.bool.should_show_delivery_home))
			initDeliveryBtn(view);
		
		if(getResources().getBoolean(R.bool.should_show_information_home))
			initInformationBtn(view);
				
		// Runs after all wiring, so the login pop-up appears above a fully built screen.
		showPopupIfNeed();
		return view;
	}

	
	@Override
	public void onResume() {
		super.onResume();
				
		// When the widget is animated it is refreshed on every resume. Otherwise initWidget
		// already did its single refresh at creation, and only the listener is registered here.
		if(getResources().getBoolean(R.bool.should_show_widget))
		{
			if(getResources().getBoolean(R.bool.is_widget_has_animation))
				updateWidget();
			setWidgetListener();	

		}
		// The listener is registered again because onPause cleared it. The image is then refreshed
		// at once to catch changes made while the fragment was paused.
		if(getResources().getBoolean(R.bool.should_load_is_benefit_match_condition_quick))
		{
			setBenefitListener(((ViewGroup)getView()));
			setAvailableBenift(((ViewGroup)getView()));
		}
		
		
		if(getResources().getBoolean(R.bool.is_my_information_include_text))
		{
			updateUserDetails(((ViewGroup)getView()));
		}
		
		// Pickup mode is reset so that a locations screen opened from here starts without it; only
		// onPickup sets it back to true.
		BusinessListFragment.setPickupMode(false);


		View checkInBtn = getView().findViewById(R.id.home_check_in);
		
		// The check-in button shows the back-to-order look only when a table is open and the user
		// did not come from the browse app. For example, is_table_open true with the browse flag
		// false gives showBackToHomeImage, and any other combination gives the check-in look.
		boolean isTableOpen = Pref.getPrefBoolean("is_table_open");
		if (isTableOpen && !mIsCameFromBrowseApp && (getView() != null)) {
			showBackToHomeImage(checkInBtn);
		} else{
			showCheckInImage(checkInBtn);
		}
		
		showPushNotificationPopupIfNeed();
	}

	/**
	 * should_move_to_web_view_on_pickup_clicked picks the route. When true, SCREEN_PICKUP opens
	 * with no result expected; when false, the locations screen opens in pickup mode with
	 * FORCE_CLOSE.
	 */
	protected void onPickup() {
		Analytics.sendEvent("Pick Up");
		
		if(getResources().getBoolean(R.bool.should_move_to_web_view_on_pickup_clicked))
		{			
			Intent intent = ObjectBuilder.getMainActivityIntent(getActivity());
			intent.putExtra("start_screen", MainActivity.SCREEN_PICKUP);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
		}
		else
		{
			// This opens the same screen, SCREEN_LOCATIONS, as onLocations. Only the pickup-mode flag differs.
			BusinessListFragment.setPickupMode(true);
			Intent intent = ObjectBuilder.getMainActivityIntent(getActivity());
			intent.putExtra("start_screen", MainActivity.SCREEN_LOCATIONS);
			startActivityForResult(intent, FORCE_CLOSE);
			getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
		}
	}
	
	
	
	/**
	 * The check-in view can be an ImageView or a TextView depending on the layout, and each gets
	 * its own resource; any other view type is left unchanged.
	 */
	protected void showCheckInImage(View checkInBtn){
		if(checkInBtn instanceof ImageView)
			((ImageView)checkInBtn).setImageResource(R.drawable.check_in);
		if(checkInBtn instanceof TextView)
			((TextView)checkInBtn).setText(getString(R.string.home_dine_in));
	}
	
	/**
	 * Counterpart of showCheckInImage, used while a table is open, with the same per-type
	 * handling.
	 */
	protected void showBackToHomeImage(View checkInBtn){
		if(checkInBtn instanceof ImageView)
			((ImageView)checkInBtn).setImageResource(R.drawable.back_to_home);
		if(checkInBtn instanceof TextView)
			((TextView)checkInBtn).setText(getString(R.string.home_back_to_order));
	}


	@Override
	public void onPause() {
		super.onPause();

		// These flags match the ones onResume checks before registering, so each listener is
		// cleared exactly when it was set, and MCApp does not call into the fragment while it is
		// paused.
		if(getResources().getBoolean(R.bool.should_show_widget))
			((MCApp) getActivity().getApplication()).setWidgetListener(null);
		if(getResources().getBoolean(R.bool.should_load_is_benefit_match_condition_quick))	
			((MCApp) getActivity().getApplication()).setBenefitListener(null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REWARD_BROWSE:
			moveToSplashActivity();
			break;
		case REQUEST_ADD_PAYMENT:
			if (Activity.RESULT_OK == resultCode){
				// On RESULT_OK the code expects the intent to carry a "params" list of
				// PaymentMethod. Google wallet counts only when a method has type "Googlewallet"
				// and is also preferred. For example, a preferred card plus a non-preferred
				// Googlewallet gives false.
				ArrayList<PaymentMethod> methods = data.getParcelableArrayListExtra("params");
				boolean hasGoogleWallet = false;
				for (PaymentMethod pm : methods) {
					if ("Googlewallet".equals(pm.getType()) && pm.isPreffered()){
						hasGoogleWallet = true;
					}
				}
				continueDineInAfterPaymentAdded(hasGoogleWallet);
			}
			break;
		case REQUEST_PWD:
			if (Activity.RESULT_OK == resultCode){
				// The loader is shown before dine-in continues, because onPasswordRetreived
				// proceeds asynchronously and the loader is hidden later by startDineIn's
				// listener.
				showLoader(true);
				onPasswordRetreived(data.getStringExtra("code"));
			}else if (-4 == resultCode){
				String email = Pref.getPrefString("email");
				new ForgotPasswordLoader(getActivity(), email);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The cake image and its click action reflect "has_benefit" at the time the button is built.
	 * setAvailableBenift can later replace both the image and the listener.
	 */
	public void initRewardBtn(ViewGroup view)
	{
		setBenefitListener(view);
		
		if(getResources().getBoolean(R.bool.is_rewards_img_shoud_change))
		{
			
			ImageView rewardBtn = (ImageView) view.findViewById(R.id.home_rewards);
			if(Pref.getPrefBoolean("has_benefit"))
			{
				rewardBtn.setImageResource(R.drawable.home_cake);
				rewardBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Analytics.sendEvent("Rewards");
						onBenfit();
					}
				});
			}
			else
			{
				rewardBtn.setImageResource(R.drawable.home_nocake);
				rewardBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Analytics.sendEvent("Rewards");
						showBenefitError();
					}
				});
			}
		
		}

		
		if(getResources().getBoolean(R.bool.should_move_to_rewards_screen))
		{
			view.findViewById(R.id.home_rewards_layout)
			.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// GetBenfitList is called with the current GPS coordinates, the default radius
					// and the default type. Only error code 0 leads to the rewards screen; any
					// other code just hides the loader.
					if (!mIsCameFromBrowseApp) {
						if (!APIMethod.showNetworkNotAvailError(getActivity())) {
							showLoader(true);

							new CustomAsyncTask(new GetBenfitList(getActivity(), GPSUtil.mLat, GPSUtil.mLng,  Constants.DEFAULT_RADIUS, Constants.DEFAULT_TYPE_FOR_NIKOOVIM), new CustomAsyncTask.DoneListener() {

								@Override
								public void onDone(APIMethod result) {
									showLoader(false);
									GetBenfitList getBenfitListMethod = (GetBenfitList)result;
									if (getBenfitListMethod.getErrorCode() == 0){
										moveToRewardsScreen(getBenfitListMethod.getResult());	
									}
								}
							}).execute();
						}
					}else{
						moveToSplashActivity();
						return;
					}
				}
			});
		}		
	}

	
	/**
	 * When returning from the add-payment screen the fragment may not be attached yet. A
	 * background thread polls getActivity every 10 ms for up to 10000 ms and, once an activity
	 * exists, posts verifyPassword to the UI thread. If there is still no activity after the wait,
	 * verifyPassword is not called.
	 */
	public void continueDineInAfterPaymentAdded(final boolean hasGoogleWallet) {
		mWaitingForPaymentMethod = false;
		showLoader(true);
		
		Thread thread = new Thread(new Runnable() {
		
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				
				while (HomeFragment.this.getActivity() == null  && System.currentTimeMillis() - startTime < 10000) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						Logger.l(e);
					}
				}
				final Activity activity = HomeFragment.this.getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							verifyPassword(hasGoogleWallet);
						}
					});
				}
			}
		});
		thread.start();
		
	}
	
	/**
	 * The view must be a TextView. The comma is added only when at least one name is non-empty,
	 * and if either name is null only the welcome string is shown. For example, first name "X"
	 * with an empty last name gives the welcome string, then ", X " with a trailing space.
	 */
	public void setWelcomeText(View view)
	{
		StringBuilder welocomeText = new StringBuilder();
		welocomeText.append(getString(R.string.home_frag_welcome));
		
		String firstName = Pref.getPrefString("first_name");
		String lastName = Pref.getPrefString("last_name");
		
		if (firstName != null && lastName != null)
		{
			if (!firstName.equals("") || !lastName.equals(""))
				welocomeText.append(", ");
			
			welocomeText.append(firstName);
			welocomeText.append(" ");
			welocomeText.append(lastName);
		}
		
		((TextView)view).setText(welocomeText.toString());
	}
	
	/**
	 * The pref is cleared before the dialog is shown, so the login message appears at most once,
	 * even when no activity is attached to show it.
	 */
	private void showPopupIfNeed(){
		String msg = Pref.getPrefString("show_pop_up_on_login", "");
		if (!msg.isEmpty()){
			Pref.setPrefString("show_pop_up_on_login", "");
			if (getActivity() != null){
				ErrorDialog.show(getActivity(), "", msg, getString(R.string.ok), null);
			}
		}
	}
	

	private void showPushNotificationPopupIfNeed(){
	}

	/**
	 * The view id is resolved from the name "home_delivery" at run time. A tap checks three cases
	 * in order: browse app goes to the browse menu, an open table shows an alert, and otherwise
	 * delivery opens. Each action runs only when showNetworkNotAvailError returns false.
	 */
	private void initDeliveryBtn(View view)
	{
		view.findViewById(ViewUtils.findViewById(getActivity(), "home_delivery")).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mIsCameFromBrowseApp)  {
					if (!APIMethod.showNetworkNotAvailError(getActivity()))	{
						moveToBrowseAppMenuScreen();
					}
				} else if (Pref.getPrefBoolean("is_table_open")) {
					ErrorDialog.show(getActivity(),"", getString(R.string.table_open_alert),getString(R.string.ok), null);
				} else {
					if (!APIMethod.showNetworkNotAvailError(getActivity())) {
						onDelivery();
					}
				}	
			}
		});
	}
	
	private void initInformationBtn(View view)
	{
		
		view.findViewById(ViewUtils.findViewById(getActivity(), "home_more_info")).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!APIMethod.showNetworkNotAvailError(getActivity())) {
					onInformation();
				}
				
			}
		});
	}

	/**
	 * The same priority as the delivery button applies: browse app first, then the open-table
	 * alert, then order ahead.
	 */
	private void initOrderAheadBtn(ViewGroup view)
	{
		view.findViewById(R.id.home_order_ahead_layout).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mIsCameFromBrowseApp)  {
					if (!APIMethod.showNetworkNotAvailError(getActivity())){
						moveToBrowseAppMenuScreen();
					}
				} else if (Pref.getPrefBoolean("is_table_open")) {
							ErrorDialog.show(getActivity(), "", getString(R.string.table_open_alert),getString(R.string.ok), null);
				} else {
					if (!APIMethod.showNetworkNotAvailError(getActivity())) {
						onOrderAhead();
					}
				}
				
			}
		});
	}
	
	protected void moveToBrowseAppMenuScreen(){
		Intent intent = ObjectBuilder.getMainActivityIntent(getActivity());
		intent.putExtra("start_screen", MainActivity.BROWSE_APP_MENU_SCREEN);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
		
	}

	
	protected boolean isCameFromBrowseApp(){
		return mIsCameFromBrowseApp;
	}
	
	/**
	 * A tap does nothing when home_should_not_open_widget is true. When the user came from the
	 * browse app, checkIfCameFromBrowseApp shows its own dialog, and the tap stops there.
	 */
	protected void initWidget(ViewGroup view)
	{
	   
		homeWidget = (HomeWidgetView)view.findViewById(R.id.home_widget);
	    homeWidget.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	if(!getBooleanRes(R.bool.home_should_not_open_widget) && !checkIfCameFromBrowseApp())
			    	{
			    		if(getResources().getBoolean(R.bool.is_rewards_status_has_screen))
			    		{
				    		onWidgetClickedWhenRewardsStatusAvailable();
				    		Analytics.sendEvent("Rewards");
			    		}
			    		else
			    		{
				    		onBenfit();
				    		Analytics.sendEvent("Rewards");
				    	}
			    	}
			    }
		});
	    
	    // Without animation the counts are drawn once here; with animation onResume handles it.
	    if(!getResources().getBoolean(R.bool.is_widget_has_animation))
	    	updateWidget();
	}
	
	/**
	 * The rewards status list is taken from the MCApp application state and passed nested in
	 * "params" under PARAM_REWARDS_STATUS_LIST.
	 */
	private void onWidgetClickedWhenRewardsStatusAvailable()
	{
		ArrayList<RewardStatus> rewardsStatusList = ((MCApp) getActivity().getApplication()).getRewardsStatus();
		Bundle params = new Bundle();
		params.putParcelableArrayList(PARAM_REWARDS_STATUS_LIST, rewardsStatusList);
		Intent intent = ObjectBuilder.getMainActivityIntent(getActivity());
		intent.putExtra("start_screen", MainActivity.SCREEN_REWARDS_STATUS);
		intent.putExtra("params", params);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
	}
	
	/**
	 * MCApp's listener can call this from any thread, so the widget update is posted to the UI
	 * thread. It reads the "nikoovim_count" and "nikoovim_quantity" prefs at the moment it runs.
	 */
	protected  void updateWidget()	{
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (homeWidget != null){
						homeWidget.setNikovim(Pref.getPrefInt("nikoovim_count"), Pref.getPrefInt("nikoovim_quantity"));
					}
				}
			});	
		}
	}
	
	private void setWidgetListener()	{
		((MCApp) getActivity().getApplication()).setWidgetListener(new WidgetUpdating() {
			
			@Override
			public void onNikoovimChanged() {
				updateWidget();
			}
		});
	}
	
	/**
	 * The listener keeps the given view and refreshes that same view each time it fires.
	 */
	private void setBenefitListener(final ViewGroup view)	{
		((MCApp) getActivity().getApplication()).setBenefitListener(new BenefitUpdating() {
			
			@Override
			public void onBenefitChanged() {
				final Activity activity = getActivity();
				if (activity != null){
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							setAvailableBenift(view);
						}
					});	
				}
			}
		});
	}
		
	/**
	 * The fetch thread is built here but started only when the user did not come from the browse
	 * app. It starts when the stored first name is null, or when it is empty while "is_looged_in"
	 * is true, or when "force_update_user_details" is set; the force flag is cleared before the
	 * thread starts.
	 */
	private void updateUserDetails(final ViewGroup view)	{
		final Activity activity = getActivity();
		Thread thread = new Thread(new Runnable() {

			private UserDetails mUserDetailsResult;
			
			@Override
			public void run() {
				// The call runs synchronously on this background thread. On error code 0 it caches
				// the names and email, initialises MixPanel notifications once by clearing their
				// flag first, and then posts the welcome text update.
				GetUserDetails getDetailsMethod = new GetUserDetails(activity);
				getDetailsMethod.call();
				if (getDetailsMethod.getErrorCode() == 0) {
					mUserDetailsResult = getDetailsMethod.getResult();
					Pref.setPrefString("last_name", mUserDetailsResult.getLastName());
					Pref.setPrefString("first_name", mUserDetailsResult.getFirstName());
					Pref.setPrefString("email", mUserDetailsResult.getUsername());
					if (Pref.getPrefBoolean("should_init_mix_panel_notifications")){
						Pref.setPrefBoolean("should_init_mix_panel_notifications",false);
						Analytics.initMixPanelNotification(mUserDetailsResult.getId(), mUserDetailsResult.getFirstName(), mUserDetailsResult.getLastName(), mUserDetailsResult.getUsername());
					}
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// The fragment may have been detached while the request ran, so the
							// text is set only while an activity is still attached.
							if (getActivity() != null)
								setWelcomeText(view.findViewById(R.id.home_welcome_text_view));
						}
					});	
								
				}
				
			}
		});
		if (!mIsCameFromBrowseApp) {
			String fName = Pref.getPrefString("first_name");
			if ( (fName == null || (fName.equals("") && Pref.getPrefBoolean("is_looged_in") || Pref.getPrefBoolean("force_update_user_details")))) {
				Pref.setPrefBoolean("force_update_user_details", false);
				thread.start();
			}
		}
	}
	
	/**
	 * The togo view is optional in the layout. For browse-app users,
	 * check_came_from_browse_for_pickup chooses between the browse menu and the normal pickup
	 * flow.
	 */
	private void initTogoBtn(ViewGroup view)
	{
		View togo = view.findViewById(R.id.home_togo);
		if(togo != null)
		{
			view.findViewById(R.id.home_togo).setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					if (mIsCameFromBrowseApp) {
						if (!APIMethod.showNetworkNotAvailError(getActivity())) {
							if(getResources().getBoolean(R.bool.check_came_from_browse_for_pickup))
								moveToBrowseAppMenuScreen();
							else
								onPickup();
						}
						
					} else if (Pref.getPrefBoolean("is_table_open")) {
						ErrorDialog.show(getActivity(), "", getString(R.string.table_open_alert),getString(R.string.ok), null);
					} else {
						if (!APIMethod.showNetworkNotAvailError(getActivity())) {
							onPickup();
						}
					}	
				}
			});
		}
		
	}
	
	private void initMenuBtn(ViewGroup view)	{
		View menu = view.findViewById(R.id.home_menu);
		if(menu != null)
		{
			view.findViewById(R.id.home_menu).setOnClickListener( new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {	
					if (!APIMethod.showNetworkNotAvailError(getActivity())) {
						onMenu();
					}
				}
			});
		}
	}
	
	/**
	 * Unlike the other buttons, the locations button has no browse-app branch; only an open table
	 * blocks it.
	 */
	private void initHomeLocation(ViewGroup view)	{
		view.findViewById(
				R.id.home_locations)
		.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Pref.getPrefBoolean("is_table_open")) {
					ErrorDialog.show(getActivity(),"", getString(R.string.table_open_alert),getString(R.string.ok), null);
				} else {
					if (!APIMethod.showNetworkNotAvailError(getActivity())) {
						onLocations();
					}
				}
			}
		});
	}
	
	/**
	 * The welcome text is filled from cached prefs here, and updateUserDetails may overwrite it
	 * later once fresh details arrive.
	 */
	private void initMyAccountBtn(ViewGroup view)
	{
		view.findViewById(R.id.my_account).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onAccountDetails();
					}
				});
		
		if (!mIsCameFromBrowseApp && getResources().getBoolean(R.bool.is_my_information_include_text)) {
			setWelcomeText(view.findViewById(R.id.home_welcome_text_view));
		}
	}
	
	/**
	 * isTableOpen is captured only to choose the initial image below; the click handler reads the
	 * pref again.
	 */
	private void initCheckInBtn(ViewGroup view)	{
		View checkInBtn = view.findViewById(R.id.home_check_in);
		if (checkInBtn instanceof TextView) {
			((TextView)checkInBtn).setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
		}
		final boolean isTableOpen = Pref.getPrefBoolean("is_table_open");
		
		checkInBtn.setOnClickListener(new SafeOnClickListener() {

			@Override
			public void handleOnClick(View v) {
				if (mIsCameFromBrowseApp)  {
					moveToSplashActivity();
				} else {
					if (getActivity() != null) {
						if (!APIMethod.showNetworkNotAvailError(getActivity())) {
						// The current pref decides, not the value read when this button was
						// built.
						if (Pref.getPrefBoolean("is_table_open")) {
							Intent intent = ObjectBuilder.getMainActivityIntent(getActivity());
							// An open table goes to SCREEN_TABLE if the check-in was quick pay,
							// otherwise to SCREEN_ORDER.
							if (Pref.getPrefBoolean("checked_in_biz_quick_pay", false)){
								intent.putExtra("start_screen", MainActivity.SCREEN_TABLE);
							}else {
								intent.putExtra("start_screen", MainActivity.SCREEN_ORDER);
							}
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
						} else {
							// Check-in starts only after GPSUtil.checkGPS passes for the attached
							// activity.
							if (getActivity() != null && GPSUtil.checkGPS(getActivity(), true)) {
								onCheckIn();
							}
						}
					}
				  }
				}
			}
		});
		if (!mIsCameFromBrowseApp && isTableOpen) {
			showBackToHomeImage(checkInBtn);
		}
	}


	/**
	 * The offers travel nested inside the "params" bundle extra under PARAM_REWARDS_LIST.
	 */
	private void moveToRewardsScreen(ArrayList<SpecialOffer> rewardsList) {
		Bundle params = new Bundle();
		params.putParcelableArrayList(PARAM_REWARDS_LIST, rewardsList);
		if (getActivity() != null){
			Intent intent = ObjectBuilder.getMainActivityIntent(getActivity());
			intent.putExtra("start_screen", MainActivity.SCREEN_REWARDS);
			intent.putExtra("params", params);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
		}
	}

	private void onAccountDetails() {
		if (getActivity() != null) {
			Intent intent = ObjectBuilder.getMainActivityIntent(getActivity());
			Analytics.sendEvent("My Account");
			intent.putExtra("start_screen", MainActivity.SCREEN_PROFILE);
			startActivityForResult(intent, FORCE_CLOSE);
			getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
		}

	}
	
	
	protected void onLocations() {
		if (getActivity() != null) {
			Intent intent = ObjectBuilder.getMainActivityIntent(getActivity());
			intent.putExtra("start_screen", MainActivity.SCREEN_LOCATIONS);
			Analytics.sendEvent("Location");
			startActivityForResult(intent,FORCE_CLOSE);
			getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
		}
	}
	
	/**
	 * This sends the same "My Account" analytics event as onAccountDetails.
	 */
	private void onInformation()	{
			Intent intent = ObjectBuilder.getMainActivityIntent(getActivity());
			intent.putExtra("start_screen", MainActivity.SCREEN_WIDGET_INFORMATION);
			Analytics.sendEvent("My Account");
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
	}
	
	private void onMenu() {
		if (getActivity() != null) {
		
			Intent intent = ObjectBuilder.getMainActivityIntent(getActivity());
			intent.putExtra("start_screen", MainActivity.SCREEN_MENU);
			Analytics.sendEvent("Menu");
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
		}
	}


	private void onOrderAhead() {
		if (getActivity() != null) {
			Intent intent = ObjectBuilder.getMainActivityIntent(getActivity());
			intent.putExtra("start_screen", MainActivity.SCREEN_ORDER_AHEAD);
			Analytics.sendEvent("Pick Up");
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
		}
	}
	
	/**
	 * The analytics event sent for delivery is named "Reservations".
	 */
	private void onDelivery() {
		if (getActivity() != null) {
			Intent intent = ObjectBuilder.getMainActivityIntent(getActivity());
			intent.putExtra("start_screen", MainActivity.SCREEN_DELIVERY);
			Analytics.sendEvent("Reservations");
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
		}
	}


	/**
	 * The offer URL is the server's BENEFIT_URL followed directly by the id from getHomeBenefitId.
	 */
	private void onBenfit() {
		if (!checkIfCameFromBrowseApp()) {
			String bid = getHomeBenefitId();
			Intent intent = new Intent(getActivity(), OfferDialog.class);
			intent.putExtra("bizName", "");
			intent.putExtra("url", APIMethod.onRelevantServer(APIMethod.BENEFIT_URL) + bid);
			// REQUEST_OFFER has no case in onActivityResult and falls to the default.
			startActivityForResult(intent, OfferDetailsFragment.REQUEST_OFFER);
		}
	}
	
	/**
	 * Subclasses can override this to use a different app string key for the benefit id.
	 */
	protected String getHomeBenefitId(){
		return getAppStringValue("HomeBenefit");
	}

	private void showBenefitError() {
		if (!checkIfCameFromBrowseApp()){
			String msg = getAppStringValue("NoReward");
			ErrorDialog.show(getActivity(), "", msg, getString(R.string.ok), null);
		}
	}
	
	
	
	/**
	 * Returns true after showing a dialog whose OK button goes to the splash activity. Callers
	 * treat true as handled and skip their own action.
	 */
	protected boolean  checkIfCameFromBrowseApp() {
		boolean handled = false;
		if (mIsCameFromBrowseApp){
			handled = true;
			OnDialogClickListener listener = new OnDialogClickListener() {
				
				@Override
				public void onYesDefaultClick() {
					moveToSplashActivity();
				}
			};
			ErrorDialog.show(getActivity(), REWARD_BROWSE, "", getAppStringValue("rewardLoggedoutMsg"), getString(R.string.ok), null, listener);
		}
		return handled;
	}
	
	/**
	 * With a table open, this loads the order details and opens the table screen. Otherwise it
	 * starts the password flow with the wallet flag set to false.
	 */
	protected void onCheckIn() {
		if (Pref.getPrefBoolean("is_table_open") && getActivity() != null) {
			// verify also that table not empty
			mDialog = new OrderDetailsLoader(getActivity());
			((OrderDetailsLoader)mDialog).setOnOrderDetailsLoadedListener(new OrderDetailsLoader.OnOrderDetailsLoadedListener() {
				@Override
				public void onOrderDetailsLoaded() {
					// A missing order, or one with no items, shows the "NullOrder" message instead
					// of opening SCREEN_TABLE.
					if (TableController.getInstance().getOrderDetails() == null || TableController.getInstance().getOrderDetails().getItems().isEmpty()) {
						showOrderDetailsLoadError();
					} else {
						Intent intent = ObjectBuilder.getMainActivityIntent(getActivity());
						intent.putExtra("start_screen", MainActivity.SCREEN_TABLE);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
					}
					
				}
			});
			mDialog.show();
		}else{
			verifyPassword(false);
			Analytics.sendEvent("Quick Check In");
		}
		
	}
	
	private void showOrderDetailsLoadError(){
		String text = getAppStringValue("NullOrder");
		ErrorDialog.show(getActivity(), "", text, getString(R.string.ok), "");
	}

	
	/**
	 * The user details are fetched again before the add-payment screen opens, and they are passed
	 * to it as "params". The loader is hidden whatever the result, and only error code 0
	 * navigates. The screen's result comes back through the REQUEST_ADD_PAYMENT case.
	 */
	private void moveToEditPaymentMethods() {
		final CustomAsyncTask task = new CustomAsyncTask(new GetUserDetails(getActivity()), new CustomAsyncTask.DoneListener() {
			
			@Override
			public void onDone(APIMethod result) {
				showLoader(false);
				if (result.getErrorCode() == 0) {
					UserDetails userDetails = ((GetUserDetails)result).getResult();
					mWaitingForPaymentMethod = true;
					Intent intent = ObjectBuilder.getMainActivityIntent(getActivity());
					intent.putExtra("start_screen", MainActivity.SCREEN_ADD_PAYMENT_METHOD);
					intent.putExtra("params", userDetails);
					startActivityForResult(intent, REQUEST_ADD_PAYMENT);
					getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
				}
				
			}
		});
		task.execute();
	}
	
	
	/**
	 * An empty cached PIN opens EnterPasswordDialog, which returns through REQUEST_PWD. Otherwise
	 * the cached PIN is used at once, without a prompt.
	 */
	private void verifyPassword(final boolean hasGoogleWallet)
	{
		showLoader(true);
		mHasGoogleWallet = hasGoogleWallet;
		
		String password = Pref.getCachedPin();
		if (TextUtils.isEmpty(password)){
			showLoader(false);
			Intent intent = new Intent(getActivity(), EnterPasswordDialog.class);
			intent.putExtra("is_home", true);
			startActivityForResult(intent, REQUEST_PWD);
		}else{
			onPasswordRetreived(password);
		}
	}
	
	private void startDineIn() {
		Logger.l("startDineIn");
		mDialog = new HomeDineInLoader(getActivity(), mCode);
		((HomeDineInLoader)mDialog).setOnDineInResultListener(new HomeDineInLoader.OnDineInResultListener() {
			
			@Override
			public void onError(int errorCode, String errorMessage) {		
				if (HomeFragment.this.getActivity() != null){
					// For the no-payment-methods error the loader stays visible, because
					// moveToEditPaymentMethods continues the flow and hides it when its request
					// finishes.
					if (errorCode != HomeDineInLoader.NO_PAYMENT_METHODS_ERROR) {
						HomeFragment.this.getActivity().runOnUiThread(new Runnable() {		
							@Override
							public void run() {
								showLoader(false);
							}
						});	
					}
					// A wrong PIN or a locked account clears the cached PIN, so the next attempt
					// prompts for the PIN again.
					if (errorCode == HomeDineInLoader.WRONG_4_DIGITS_PIN || errorCode == HomeDineInLoader.ACCOUNT_LOCKED){
						Pref.clearCachedPin();
					}
					// Only two error codes get special handling. No business nearby shows the
					// "NoNearby" app string, and any other code shows the loader's own error
					// message.
					if (errorCode == HomeDineInLoader.NO_BUSINESS_FOUND_ERROR) {
						ErrorDialog.show(getActivity(), "", getAppStringValue("NoNearby"), getResources().getString(R.string.ok), null);
					}else if (errorCode == HomeDineInLoader.NO_PAYMENT_METHODS_ERROR){
						moveToEditPaymentMethods();
					}else{
						ErrorDialog.show(getActivity(), getString(R.string.error), errorMessage, getString(R.string.ok), null);
					}
				}
			}

			@Override
			public void onCodeRetrieved(Business b, String code, boolean payFull, ArrayList<Reward> rewards) {
				showLoader(false);
				// On success the PIN that worked is cached again before the code screen launches.
				Pref.cachedPin(mCode);
				CodeScreenLauncher launcher = ObjectBuilder.buildCodeScreenLauncher(b, code, rewards, true, false, true, 0);
				launcher.launch(getActivity());
			}
		});
		mDialog.show();
	}
	
	/**
	 * When order ahead is shown, only its image changes with the benefit state. Otherwise the
	 * reward button's image and click action are replaced.
	 */
	private void setAvailableBenift(ViewGroup view)	{
		if(getResources().getBoolean(R.bool.should_show_order_ahead_home))
			checkIfShouldChangeOrderAheadImg(view, R.id.home_order_ahead_img, R.drawable.home_order_ahead_with_rewards, R.drawable.home_order_ahead);
		else
			checkIfShouldChangeRewardFunctionalty(view);
	}

	private void checkIfShouldChangeOrderAheadImg(ViewGroup view, int viewId, int drawableIdHasBenefit, int drawableIdHasNotBenefit)
	{
		ImageView imageView = (ImageView) view.findViewById(viewId);
		if(Pref.getPrefBoolean("has_benefit"))
			imageView.setImageResource(drawableIdHasBenefit);
		else
			imageView.setImageResource(drawableIdHasNotBenefit);
	}

	/**
	 * Each call sets a new click listener that replaces the previous one, so the action always
	 * matches the image set on the same call.
	 */
	private void checkIfShouldChangeRewardFunctionalty(ViewGroup view)	{
		
		ImageView cake = (ImageView) view.findViewById(R.id.home_rewards);
		if(Pref.getPrefBoolean("has_benefit"))
		{
			cake.setImageResource(R.drawable.home_cake);
			cake.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Analytics.sendEvent("Rewards");
					onBenfit();
				}
			});
		}
		else
		{
			cake.setImageResource(R.drawable.home_nocake);
			cake.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Analytics.sendEvent("Rewards");
					showBenefitError();
				}
			});
		}
	}


	/**
	 * The PIN is cached before dine-in starts. On the wallet path, dine-in waits for
	 * prepareWallet: any open loader dialog is dismissed, and dine-in starts only if preparation
	 * succeeded.
	 */
	private void onPasswordRetreived(String password){
		mCode = password;
		Pref.cachedPin(mCode);
		if (mHasGoogleWallet) {
			((MCApp)HomeFragment.this.getActivity().getApplication()).getGoogleManager().prepareWallet(new GoogleManager.OnWalletPreparedListener() {
				@Override
				public void onWalletPrepared(boolean prepared) {					
					if (mDialog != null){
						mDialog.dismiss();
						mDialog = null;
					}
					if (prepared){
						startDineInFromUIThread();
					}
				}
				
				
			});
		}else{
			startDineInFromUIThread();
		}
	}
	
	/**
	 * The wallet callback and the REQUEST_PWD result can reach this from any thread, so
	 * startDineIn is posted to the UI thread. Nothing runs when the fragment is detached.
	 */
	private void startDineInFromUIThread(){
		if (getActivity() != null){
			HomeFragment.this.getActivity().runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					startDineIn();
				}
			});	
			
		}
	}
}
