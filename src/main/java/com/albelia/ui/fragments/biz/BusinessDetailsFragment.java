/*
 * Shows one business's detail screen: an optional map, an image pager, name, address, hours and
 * description, call and directions actions, and dine-in and pickup buttons, with most parts
 * switched on or off by boolean resources. The factories first try a reflective "staticInstance"
 * method on a configured class, and otherwise build this class with the business in its arguments.
 * Dine-in runs from onCheckIn or onPickUp through checkIn, verifyPassword and onPasswordRetreived,
 * then an optional wallet step, to startDineIn. Its loader then either launches the code screen or
 * sends the user to add a payment method, which comes back through onActivityResult and
 * continuePostVerifiedPayment. mCanGoBack is cleared while this chain runs and set again on most
 * of its exits.
 */
package com.albelia.ui.fragments.biz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.albelia.Constants;
import com.albelia.Logger;
import com.albelia.MCApp;
import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.table.GetAddressForDeliveryValidation;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.Business;
import com.albelia.data.Location;
import com.albelia.data.Reward;
import com.albelia.data.TableController;
import com.albelia.stats.Analytics;
import com.albelia.ui.FragmentStackActivity;
import com.albelia.ui.MainActivity;
import com.albelia.ui.WebViewActivity;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.ui.dialogs.EnterPasswordDialog;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.TakeAwayFragment;
import com.albelia.ui.fragments.dinein.CodeScreenLauncher;
import com.albelia.ui.fragments.home.MenuBrowseAppFragment;
import com.albelia.ui.fragments.home.PageContentWebView;
import com.albelia.ui.fragments.login.ForgotPasswordLoader;
import com.albelia.ui.fragments.table.OrderDetailsLoader;
import com.albelia.ui.gw.GoogleManager;
import com.albelia.ui.views.IndicatorsView;
import com.albelia.utils.CancelableThread;
import com.albelia.utils.FontUtils;
import com.albelia.utils.FontUtils.Font;
import com.albelia.utils.SafeOnClickListener;
import com.albelia.utils.ViewUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BusinessDetailsFragment extends BaseFragment {

    /**
     * Request code for EnterPasswordDialog. checkInBiz also passes it straight to onActivityResult
     * when a password is already stored.
     */
    protected final static int REQUEST_PASSWORD = 0;

    /**
     * Request code for the add-payment screen. That screen is started through the host activity,
     * not through this fragment.
     */
    private final static int REQEUST_ADD_PAYMENT = 2;
    /**
     * onActivityResult handles this code the same way as REQUEST_PASSWORD.
     */
    private final static int REQUEST_CHANGE_TO_PIN = 3;

    /**
     * Argument keys read back in handleCreateView; the skip and self-order flags default to false
     * when a factory leaves them out.
     */
    protected final static String ARG_PLACE = "place";
    protected final static String ARG_SKIP_TO_CODE = "arg_skip_to_code";
    protected final static String ARG_GOTO_SELF_ORDER = "arg_goto_self_order";

    /**
     * Set by onPickUp (true) or onCheckIn (false) just before checkIn, and later passed to the
     * code screen launcher.
     */
    private boolean mIsPickup;

    /**
     * Consumed once in onResume, so returning to the fragment does not start check-in a second
     * time.
     */
    private boolean mSkipToCode = false;
    /**
     * When true, onResume starts checkInBiz even if the business supports quick pay or shows a
     * benefit.
     */
    private boolean mClickedSelfOrder = false;

    /**
     * Holds whichever loader is running at the moment, either an OrderDetailsLoader or a
     * BusinessDineInLoader; startDineIn casts it back to add its listener.
     */
    private BaseLoader mDialog;
    private SupportMapFragment mMapFragment;


    /**
     * Returned by canGoBack. It is cleared while a password or dine-in request is in progress so
     * that back navigation is blocked until the flow ends.
     */
    protected boolean mCanGoBack;
    /**
     * Password taken by onPasswordRetreived, passed to the dine-in loader and cached as the pin
     * once a code comes back.
     */
    private String mCode;
    /**
     * Remembers whether the current verification should prepare the wallet before dine-in; it
     * survives a deferred retry in onResume.
     */
    private boolean mHasGoogleWallet;
    /**
     * Set when continuePostVerifiedPayment fires while the fragment is detached; onResume then
     * runs the verification and clears it.
     */
    private boolean mPendingVerifiedPayment;
    protected Business mBusiness;

    /**
     * getDeclaredMethod only matches exact parameter types, so the factory must take the
     * business's runtime class. A null class, a missing method or a non-static method throws. The
     * catch logs the exception and the plain instance below is built instead.
     */
    public static BusinessDetailsFragment newInstance(Business business) {
		BusinessDetailsFragment fragment = null;

		// look up a static factory on the configured fragment class
		Class<?> cls = ObjectBuilder.getBusinessDetailsFragmentClass();
		try {
			Method m = cls.getDeclaredMethod("staticInstance", business.getClass());
			fragment = (BusinessDetailsFragment) m.invoke(cls, business);
		} catch (Exception e) {
			Logger.l(e);
		} 
		
		//default
		if(fragment == null) {
			fragment = new BusinessDetailsFragment();
			Bundle args = new Bundle();
			args.putParcelable(ARG_PLACE, business);
			fragment.setArguments(args);
		}
		return fragment;
	}

	/**
	 * Same lookup as the one-argument factory, except the reflective method must declare a Boolean
	 * (boxed) second parameter. invoke autoboxes skipToCodeFragment to match it.
	 */
	public static BusinessDetailsFragment newInstance(Business business, boolean skipToCodeFragment) {
		BusinessDetailsFragment fragment = null;

		// look up a static factory on the configured fragment class
		Class<?> cls = ObjectBuilder.getBusinessDetailsFragmentClass();
		
		if(cls != null) {
			try {
				Method m = cls.getDeclaredMethod("staticInstance", business.getClass(), Boolean.class);
				fragment = (BusinessDetailsFragment) m.invoke(cls, business, skipToCodeFragment);
			} catch (Exception e) {
				Logger.l(e);
			} 
		}		
		
		//default
		if(fragment == null) {
			fragment = new BusinessDetailsFragment();
			Bundle args = new Bundle();
			args.putBoolean(ARG_SKIP_TO_CODE, skipToCodeFragment);
			args.putParcelable(ARG_PLACE, business);
			fragment.setArguments(args);
		}
		return fragment;
	}
	
	/**
	 * Three-argument variant. The reflective method must declare two Boolean parameters, and the
	 * default instance stores both flags under ARG_SKIP_TO_CODE and ARG_GOTO_SELF_ORDER.
	 */
	public static BusinessDetailsFragment newInstance(Business business, boolean skipToCodeFragment, boolean gotoSelfOrder) {
		BusinessDetailsFragment fragment = null;

		// look up a static factory on the configured fragment class
		Class<?> cls = ObjectBuilder.getBusinessDetailsFragmentClass();
		
		if(cls != null) {
			try {
				Method m = cls.getDeclaredMethod("staticInstance", business.getClass(), Boolean.class, Boolean.class);
				fragment = (BusinessDetailsFragment) m.invoke(cls, business, skipToCodeFragment, gotoSelfOrder);
			} catch (Exception e) {
				Logger.l(e);
			} 
		}		
		
		//default
		if(fragment == null) {
			fragment = new BusinessDetailsFragment();
			Bundle args = new Bundle();
			args.putBoolean(ARG_SKIP_TO_CODE, skipToCodeFragment);
			args.putBoolean(ARG_GOTO_SELF_ORDER, gotoSelfOrder);
			args.putParcelable(ARG_PLACE, business);
			fragment.setArguments(args);
		}
		return fragment;
	}

	/**
	 * Reads the business and flags from the arguments before any init step runs, because every
	 * init method reads mBusiness. getArguments must therefore be set, as the factories do.
	 */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View handleCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.frag_place_details, container, false);

		FontUtils.setFontForChilds(view, Font.PROXIMA_REGULAR);

		mCanGoBack = true;

		mBusiness = (Business) getArguments().getParcelable(ARG_PLACE);
		mSkipToCode = getArguments().getBoolean(ARG_SKIP_TO_CODE);
		mClickedSelfOrder = getArguments().getBoolean(ARG_GOTO_SELF_ORDER);

		initLayoutsSize(view);

		initMap(view);

		initImagesPager(view);

		initDetails(view);
		
		initActions(view);

		initButtons(view);
		
		initSecondLineButtonsIfNeed(view);
		
		initDescriptionField(view);
		
		return view;
	}

	/**
	 * Buttons found by resource name through ViewUtils. Each opens the page content URL stored
	 * under "pickup" or "delivery" in an in-app web view fragment.
	 */
	private void initSecondLineButtonsIfNeed(final ViewGroup view) {
		if(getResources().getBoolean(R.bool.should_show_business_details_second_line_buttons)) {
			view.findViewById(ViewUtils.findViewById(getActivity(), "second_line_button")).setVisibility(View.VISIBLE);
			view.findViewById(ViewUtils.findViewById(getActivity(), "pickup_btn_second_line")).setOnClickListener(new SafeOnClickListener() {
				@Override
				public void handleOnClick(View v) {
					String url = getPageContentValue("pickup");
					moveToWebView(url);
				}
			});
			view.findViewById(ViewUtils.findViewById(getActivity(), "delivery_btn_second_line")).setOnClickListener(new SafeOnClickListener() {
				
				@Override
				public void handleOnClick(View v) {
					String url = getPageContentValue("delivery");
					moveToWebView(url);
				}
			});
		}
		
	}

	/**
	 * Both views' parents must be LinearLayouts for these casts. The weights from Constants split
	 * the space between the map area and the description area.
	 */
	private void initLayoutsSize(final ViewGroup view) {
		View mapLayout = view.findViewById(R.id.business_map_layout);		
			
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mapLayout.getLayoutParams();
		
		params.weight = Constants.MAP_LAYOUT_WEIGHT;
		
		mapLayout.setLayoutParams(params);
		
        View descLayout = view.findViewById(R.id.business_descrition_layout);          
		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) descLayout.getLayoutParams();
		params2.weight = Constants.DESCRIPTION_LAYOUT_WEIGHT;		
		descLayout.setLayoutParams(params2);	
	}

	/**
	 * The size is captured in a final local so the page listener can redraw the dots. For example,
	 * three images give three dots, while a single image adds no dots and leaves the pager with
	 * one page.
	 */
	private void initImagesPager(final ViewGroup view) {
		if(getResources().getBoolean(R.bool.should_show_images_pager)) {			
			view.findViewById(R.id.image_pager_layout).setVisibility(View.VISIBLE);
			
			
			ViewPager imagePager = (ViewPager) view.findViewById(R.id.images_pager);
			
			List<String> imagesList = mBusiness.getImagesList();
			
			final int imagesListSize = imagesList.size();
			
			
			if(imagesListSize>1) {
				LinearLayout indicatorDotsView = (LinearLayout)view.findViewById(R.id.indicator_dots);
				
				IndicatorsView.setIndicators(getActivity(), view, indicatorDotsView, imagesListSize, R.drawable.guide_dot1, R.drawable.guide_dot2);
			}
			
			BusinessImagesAdapter businessImageAdapter = new BusinessImagesAdapter(getActivity(), imagesList);
			imagePager.setAdapter(businessImageAdapter);
			
			
			imagePager.setOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageSelected(int position) {
					
					IndicatorsView.onPageSelected(view, imagesListSize, position, R.drawable.guide_dot1, R.drawable.guide_dot2);
				}
			});
		}else {
			view.findViewById(R.id.image_pager_layout).setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Pager over image URLs. Each page inflates an item layout and loads its URL into the
	 * ImageView with Glide.
	 */
	private class BusinessImagesAdapter extends PagerAdapter {
		
		Context mContext;
		LayoutInflater mLayoutInflater;

		List<String> mImageList;

		public BusinessImagesAdapter(Context context, List<String> imageList){
			mContext = context;
			mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mImageList = imageList;
		}

		@Override
		public int getCount() {
			return mImageList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the inflated page view itself as the key, so an identity
			// check is enough here.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View itemView = mLayoutInflater.inflate(R.layout.item_pager_business_image, container, false);
			final ImageView imageView = (ImageView) itemView.findViewById(R.id.business_image_item);
			Glide.with(getActivity()).load(mImageList.get(position)).into(imageView);
			container.addView(itemView);
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view that instantiateItem added and returned as the key.
			container.removeView((ImageView) object);
		}
	}


	/**
	 * The map fragment is an anonymous subclass because the map is only available after
	 * onActivityCreated. At that point it gets a marker unless getMap returns null or a subclass's
	 * hasMap returns false. commitAllowingStateLoss lets the add go through even if state was
	 * already saved.
	 */
	@SuppressLint("ValidFragment")
	private void initMap(final ViewGroup view) {

		if (getResources().getBoolean(R.bool.should_show_map)) {				
			mMapFragment = new SupportMapFragment() {
				@Override
				public void onActivityCreated(Bundle savedInstanceState) {
					super.onActivityCreated(savedInstanceState);

					GoogleMap map = mMapFragment.getMap();

					if (map != null && hasMap()) {
						loadMap(map);
					}
				}
			};

			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.map_container, mMapFragment).commitAllowingStateLoss();
		}else {
			view.findViewById(R.id.map_container).setVisibility(View.GONE);
		}
	}

	
	/**
	 * The deferred payment verification runs first. The skip flag is then cleared before checking,
	 * so this happens at most once. Because && binds tighter than ||, check-in starts when the
	 * business has neither quick pay nor a benefit, or whenever self-order was requested.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if(mPendingVerifiedPayment && getActivity() != null) {
			mPendingVerifiedPayment = false;
			verifyPassword(mHasGoogleWallet);
		}
		
		if(mSkipToCode) {
			mSkipToCode = false;
			if(!mBusiness.isQuickPaySupported() && !mBusiness.showBenefit()
				|| mClickedSelfOrder) {
				checkInBiz();
			}
		}
	}
	
	/**
	 * The title comes from "RegionName" of the business in the arguments, not from mBusiness,
	 * which setBusiness can replace.
	 */
	@Override
	protected void updateHeader() {
		if (getHeader() != null) {
			getHeader().showHeader();
			getActivity().findViewById(R.id.activity_main_ll).setBackgroundColor(getResources().getColor(R.color.header));

			getHeader().clear();


			final String title = ((Business)getArguments().getParcelable(ARG_PLACE)).getString("RegionName");
	        getHeader().setTitle(title);
	        
			getHeader().showBackButton(true, new OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		}
	}

	@Override
	protected boolean canGoBack() {
		return mCanGoBack;
	}

	/**
	 * Result -3 shows a wrong-password error, and -4 starts a password reset for the saved
	 * "email". RESULT_OK shows the loader and continues with the "code" extra. For the add-payment
	 * request, any result except RESULT_CANCELED starts verification again without the wallet
	 * step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_PASSWORD || requestCode == REQUEST_CHANGE_TO_PIN) {
			if (Activity.RESULT_OK == resultCode) {
				showLoader(true);

				String password = data.getStringExtra("code");
				onPasswordRetreived(password);
			} else if (-3 == resultCode) {
				ErrorDialog.show(getActivity(), getString(R.string.error), getString(R.string.wrong_password), getString(R.string.ok), null);
			}else if (-4 == resultCode) {
				String email = Pref.getPrefString("email");
				new ForgotPasswordLoader(getActivity(), email);
			} 
		} else if (requestCode == REQEUST_ADD_PAYMENT) {
			if (Activity.RESULT_CANCELED != resultCode) {
				continuePostVerifiedPayment(false);
			}
		} 
	}

	protected void setBusiness(Business place) {
		mBusiness = place;
	}
	/**
	 * Hook that subclasses can override to keep the map empty; the default always allows the
	 * marker.
	 */
	protected boolean hasMap() {
		return true;
	}

	/**
	 * initDetails already calls this, so handleCreateView runs it a second time.
	 */
	private void initDescriptionField(final View view) {	
		
		if(!getResources().getBoolean(R.bool.should_show_business_description)) {
			view.findViewById(R.id.business_descrition_layout).setVisibility(View.GONE);
		}else {
        
            final TextView desc = (TextView) view.findViewById(R.id.desc);
            desc.setTypeface(FontUtils.getFont(getActivity(), Font.PROXIMA_REGULAR));
            
            if(getResources().getBoolean(R.bool.should_show_business_description_title)) {
            	 TextView businessDescTitle = (TextView) view.findViewById(ViewUtils.findViewById(getActivity(), "business_descrition_title")); 
            	 setTextFont(businessDescTitle, Font.PROXIMA_REGULAR);
            	 
            	 businessDescTitle.setVisibility(View.VISIBLE);
            }
            
            if(getResources().getBoolean(R.bool.should_calculate_description_lines)) {            
                view.post(new Runnable() {
					@Override
					public void run() {
						final int height = desc.getHeight();
						final int scrollY = desc.getScrollY();
						
						final int lastVisibleLineNumber = desc.getLayout().getLineForVertical(scrollY + height);

						if((lastVisibleLineNumber < desc.getLayout().getLineCount()) && (lastVisibleLineNumber > 2)){
							desc.setLines(lastVisibleLineNumber + getResources().getInteger(R.integer.line_to_add_in_business_description));
						}
					}
				});
            }     
            
            // The delivery-area mode has no "more" link; the about mode adds a link that shows the
            // full text.
            if(getResources().getBoolean(R.bool.should_show_business_description_delivery_field)) {            	
    			desc.setText(mBusiness.getDeliveryArea());
    			
    			view.findViewById(R.id.more_tv).setVisibility(View.GONE);
            }else {
	            desc.setText(mBusiness.getAbout());
    			
    			initDescMoreInformation(view);
            }
		}
	}
	
	/**
	 * The name is optionally upper-cased, fitted to at most 32 and made bold. With address A, city
	 * C, state S and postal P, the address reads "A, C, S P", or "A, S P" when the city is
	 * switched off.
	 */
	private void initDetails(View v) {
		TextView bizName = (TextView) v.findViewById(R.id.place_name);


		String bizNameText = mBusiness.getString("LocationName");

		if(getResources().getBoolean(R.bool.uppercase_biz_name)) {
			bizNameText = bizNameText.toUpperCase();
		}
		
		bizName.setText(bizNameText);
		
		if(getResources().getBoolean(R.bool.fit_biz_name_text_size)) {
			FontUtils.fitTextSize(bizName, 32);
		}

		if(getResources().getBoolean(R.bool.bold_biz_name)) {
			bizName.setTypeface(FontUtils.getFont(getActivity(),Font.PROXIMA_BOLD));
		}

		TextView address = (TextView) v.findViewById(R.id.address);
		String city = "";

		if(getBooleanRes(R.bool.show_city_in_address)) {
			city = mBusiness.getCity() + ", ";				
		}

		String addressText = mBusiness.getAddress() + ", " + city + mBusiness.getState() + " " + mBusiness.getPostal();		

		
		address.setText(addressText);
		address.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));

		if(getResources().getBoolean(R.bool.bold_biz_open_hours)) {
			setTextFont((TextView)v.findViewById(R.id.open_hours_title),Font.PROXIMA_BOLD);
		}

		initDescriptionField(v);

		TextView hours = (TextView) v.findViewById(R.id.hours);
		// Hours text comes straight from the "open_text" field, with its font picked by the same
		// bold flag as the hours title.
		String hoursText = mBusiness.getString("open_text");
		
		

		hours.setText(hoursText);		
		hours.setTypeface(FontUtils.getFont(getActivity(), getResources().getBoolean(R.bool.bold_biz_open_hours) ? Font.PROXIMA_BOLD : FontUtils.Font.PROXIMA_REGULAR));

		TextView days = (TextView) v.findViewById(R.id.days);
		if(getResources().getBoolean(R.bool.should_show_days_details)) {
			String daysText = mBusiness.getOpenDays();			
			days.setText(daysText);
			days.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
		}else {
			days.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * The link is hidden when the about text is empty. Tapping it shows the whole text in an
	 * ErrorDialog with an empty title.
	 */
	private void initDescMoreInformation(View v) {
		final TextView moreInformation = (TextView) v.findViewById(R.id.more_tv);
		moreInformation.setTypeface(null, Typeface.ITALIC);			
		moreInformation.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));

		final String descText = mBusiness.getAbout();

		if(descText.isEmpty()) {
			moreInformation.setVisibility(View.GONE);
		}
		moreInformation.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
                ErrorDialog.show(getActivity(), "", descText, getString(R.string.ok), null);
			}
		});
	}

	/**
	 * The call button is hidden when there is no phone number. ACTION_CALL dials at once, and any
	 * exception from starting it, such as a missing permission, is logged rather than thrown.
	 */
	private void initActions(View v) {
		String number = mBusiness.getPhone();
		View callButton = v.findViewById(R.id.call);

		if (!TextUtils.isEmpty(number)) {
			callButton.setOnClickListener(new SafeOnClickListener() {

				@Override
				public void handleOnClick(View v) {
					try {
						Analytics.sendEvent("Call now");
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + mBusiness.getPhone()));
						startActivity(callIntent);
					} catch (Exception e) {
						Logger.l(e);
					}
				}
			});
		} else {
			callButton.setVisibility(View.GONE);
		}

		View navButton = v.findViewById(R.id.navigate);

		// A latitude of 0 or -1 is treated as no location and hides the navigate button. Otherwise
		// latitude 40.1 and longitude -3.2 build "geo:0,0?q=40.1,-3.2" for a maps app.
		if (mBusiness.getLat() == 0 || mBusiness.getLat() == -1) {
			navButton.setVisibility(View.GONE);
		} else {
			navButton.setOnClickListener(new SafeOnClickListener() {
				@Override
				public void handleOnClick(View v) {
					try {
						Analytics.sendEvent("Get directions");
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + mBusiness.getLat() + "," + mBusiness.getLng()));
						startActivity(intent);
					} catch (Exception e) {
						Logger.l(e);
					}
				}
			});
		}
	}

	/**
	 * A stored login password is passed straight to onActivityResult as if EnterPasswordDialog had
	 * returned RESULT_OK, so both cases take one path. Without one, the dialog is opened.
	 */
	protected void checkInBiz() {
		Intent data = new Intent();
		if (!TextUtils.isEmpty(Pref.getPrefString("login_password"))) {
			data.putExtra("code", Pref.getPrefString("login_password"));
			onActivityResult(REQUEST_PASSWORD, Activity.RESULT_OK, data);
		} else {
			startActivityForResult(new Intent(getActivity(), EnterPasswordDialog.class), REQUEST_PASSWORD);
		}		
	}

	/**
	 * Dine-in always calls onCheckIn. The pickup button appears only when the to-go resource is
	 * set and then calls onPickUp.
	 */
	private void initButtons(View v) {
		v.findViewById(R.id.mycheck_in).setOnClickListener(new SafeOnClickListener() {

			@Override
			public void handleOnClick(View v) {
				Analytics.sendEvent("Dine in button");
				onCheckIn();
			}
		});
		
		setTextFont(v, R.id.mycheck_in,Font.PROXIMA_REGULAR);
		
		TextView pickup = (TextView) v.findViewById(R.id.pickup);
		

		if(getResources().getBoolean(R.bool.should_show_business_to_go_button)) {
			pickup.setTypeface(FontUtils.getFont(getActivity(), Font.PROXIMA_REGULAR));
			pickup.setOnClickListener(new SafeOnClickListener() {
				@Override
				public void handleOnClick(View v) {
					onPickUp();
				}
			});
		
		}else {
			pickup.setVisibility(View.GONE);
		}
	}

	/**
	 * Coming from the browse app, unless pickup loads on item click, goes to the browse menu
	 * fragment or to the splash screen, depending on a flag. Otherwise either web-view flag opens
	 * the pickup page. Only when none apply does it run the normal check-in as pickup.
	 */
	protected void onPickUp() {		
		if(Pref.getPrefBoolean("came_from_browse_app") && !getBooleanRes(R.bool.should_load_pickup_on_item_clicked)) {
			if(getResources().getBoolean(R.bool.check_came_from_browse_for_pickup)) {
				moveToWebViewBrowseAppOnPickupClicked();
			}else {
				moveToSplashActivity();
			}
		}else if(getBooleanRes(R.bool.should_move_to_web_view_on_pickup_clicked) || getBooleanRes(R.bool.should_load_pickup_on_item_clicked)) {
			moveToWebViewOnPickupClicked();
		}else {
			mIsPickup = true;
			checkIn();
		}
	}

	/**
	 * Nothing happens when showNetworkNotAvailError reports no network.
	 */
	private void moveToWebViewBrowseAppOnPickupClicked() {
		if(!APIMethod.showNetworkNotAvailError(getActivity())) {
			switchFragment(MenuBrowseAppFragment.newInstance(), FragmentStackActivity.TRANS_FADE);	
		}
	}

	/**
	 * Appends the business id to the stored pickup page URL, for example id 42 adds "&BID=42". The
	 * page opens in WebViewActivity with its header hidden.
	 */
	private void moveToWebViewOnPickupClicked() {
		if(!APIMethod.showNetworkNotAvailError(getActivity())) {
			final String URL = getPageContentValue("pickup") + "&BID=" + mBusiness.getId();
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra("url", URL);
			intent.putExtra("hide_header", true);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}
	
	/**
	 * Opens the URL in a PageContentWebView fragment together with the business id as a string,
	 * but only when the network check passes.
	 */
	private void moveToWebView(String url) {
		if(!APIMethod.showNetworkNotAvailError(getActivity())) {
			switchFragment(PageContentWebView.newInstance(url, Integer.toString(mBusiness.getId()), false), FragmentStackActivity.TRANS_FADE);	
		}
	}

	/**
	 * With a table already open, it loads the order details. A null or empty order shows an error;
	 * otherwise MainActivity opens on the table screen. Without an open table, the password flow
	 * starts without the wallet step.
	 */
	private void checkIn() {
		if (Pref.getPrefBoolean("is_table_open")) {
			mDialog = new OrderDetailsLoader(getActivity());

			((OrderDetailsLoader)mDialog).setOnOrderDetailsLoadedListener(new OrderDetailsLoader.OnOrderDetailsLoadedListener() {
				@Override
				public void onOrderDetailsLoaded() {
					if (TableController.getInstance().getOrderDetails() == null || TableController.getInstance().getOrderDetails().getItems().isEmpty()) {
						showOrderDetailsLoadError();
					} else {
						Intent intent = ObjectBuilder.getMainActivityIntent(getActivity());
						intent.putExtra("start_screen", MainActivity.SCREEN_TABLE);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
					}
				}

			});

			mDialog.show();
		} else {
			verifyPassword(false);
		}	
	}


	/**
	 * Dine-in from the browse app goes to the splash screen; otherwise it is a check-in with the
	 * pickup flag cleared.
	 */
	protected void onCheckIn() {		
		if(Pref.getPrefBoolean("came_from_browse_app")) {
			moveToSplashActivity();
		}else {
			mIsPickup = false;
			checkIn();
		}		
	}
	
	


	/**
	 * The message comes from the app string "NullOrder"; the dialog title is empty.
	 */
	private void showOrderDetailsLoadError() {
		String text = getAppStringValue("NullOrder");
		
		ErrorDialog.show(getActivity(), "", text, getString(R.string.ok), "");
	}

	/**
	 * Centres the camera on the business at zoom 16 with one marker and the zoom buttons hidden.
	 */
	private void loadMap(GoogleMap googleMap){
		LatLng businessLocation = new LatLng(mBusiness.getLat(),mBusiness.getLng());

		googleMap.addMarker(new MarkerOptions().position(businessLocation));

		CameraPosition cameraPosition = new CameraPosition.Builder()
		.target(businessLocation).zoom(16).build();

		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	/**
	 * The loader comes from an overridable factory and its callbacks are switched onto the UI
	 * thread. Both callbacks set mCanGoBack again. A no-payment-methods error goes to payment
	 * setup, which hides the loader itself. onCodeRetrieved caches mCode as the pin and launches
	 * the code screen with the pickup flag.
	 */
	private void startDineIn(){
		Logger.l("startDineIn");
		mDialog = getBusinessDineInLoader(getActivity(), mBusiness, mCode);
		
		((BusinessDineInLoader) mDialog).setOnDineInResultListener(new BusinessDineInLoader.OnDineInResultListener() {

			@Override
			public void onError(int errorCode, final String errorMessage) {
				if (errorCode == BusinessDineInLoader.NO_PAYMENT_METHODS_ERROR) {
					moveToEditPaymentFragment();
				} else if(getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showLoader(false);
							ErrorDialog.show(getActivity(), getString(R.string.error), errorMessage, getString(R.string.ok), null);
						}
					});

				}
				mCanGoBack = true;
			}

			@Override
			public void onCodeRetrieved(final Business business, final String code, final boolean payFull, final ArrayList<Reward> rewards) {
				Pref.cachedPin(mCode);
				if(getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {							
							showLoader(false);
							
							CodeScreenLauncher launcher = ObjectBuilder.buildCodeScreenLauncher(business, code, rewards, false, mIsPickup, false, 0);
							launcher.launch(getActivity());
						}
					});

				}
				mCanGoBack = true;
			}
		});

		mDialog.show();
	}

	/**
	 * Hook for subclasses to supply their own dine-in loader; startDineIn relies on the
	 * BusinessDineInLoader type for its listener.
	 */
	@NonNull
	protected BusinessDineInLoader getBusinessDineInLoader(Context context, Business place, String code) {
		return new BusinessDineInLoader(context, place, code);
	}

	/**
	 * Fetches the user details first. On error code 0, MainActivity opens on the add-payment
	 * screen with those details as "params", started from the activity with REQEUST_ADD_PAYMENT.
	 * On any other code it only hides the loader and allows going back.
	 */
	private void moveToEditPaymentFragment() {
		if (getActivity() != null) {
			final CustomAsyncTask getUserDetailsTask = new CustomAsyncTask(new GetUserDetails(getActivity()), new CustomAsyncTask.DoneListener() {
				@Override
				public void onDone(APIMethod result) {
					if (getActivity() != null) {
						mCanGoBack = true;

						showLoader(false);

						if (result.getErrorCode() == 0) {
							final Intent i = ObjectBuilder.getMainActivityIntent(getActivity());

							i.putExtra("start_screen", MainActivity.SCREEN_ADD_PAYMENT_METHOD);

							i.putExtra("params", ((GetUserDetails)result).getResult());

							getActivity().startActivityForResult(i, REQEUST_ADD_PAYMENT);

							getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
						}						
					}
				}
			});

			getUserDetailsTask.execute(new String[0]);
		}
	}

	/**
	 * Waits 1000 ms before verifying again. If the fragment is detached by then, the wallet flag
	 * and a pending marker are stored so onResume can finish the job.
	 */
	private void continuePostVerifiedPayment(final boolean hasGoogleWallet) {
		// verifies the password again once the fragment is attached and resumed
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(getActivity() == null) {
					mHasGoogleWallet = hasGoogleWallet;
					mPendingVerifiedPayment = true;
				}else {
					verifyPassword(hasGoogleWallet);
				}

			}
		}, 1000);
	}

	/**
	 * Quick-pay businesses stop here with the loader hidden and back allowed. Otherwise a cached
	 * pin goes straight to onPasswordRetreived, and a missing one opens EnterPasswordDialog.
	 */
	private void verifyPassword(boolean withPaymentProvider){
		showLoader(true);
		mCanGoBack = false;
		mHasGoogleWallet = withPaymentProvider;
		if (mBusiness.isQuickPaySupported()) {
			mCanGoBack = true;
			showLoader(false);
		} else {
			String password = Pref.getCachedPin();
			
			if (TextUtils.isEmpty(password)) {
				mCanGoBack = true;
				startActivityForResult(new Intent(getActivity(), EnterPasswordDialog.class), REQUEST_PASSWORD);
				showLoader(false);
			} else {
				onPasswordRetreived(password);
			}
		}
	}

	/**
	 * Saving the code as "login_password" lets later checkInBiz calls skip the dialog. With the
	 * wallet flag set, dine-in waits for the wallet to be ready, and a failed preparation only
	 * allows going back again.
	 */
	private void onPasswordRetreived(String password) {
		mCanGoBack = false;

		mCode = password;

		Pref.setPrefString("login_password", mCode);

		if (mHasGoogleWallet) {
			((MCApp) getActivity().getApplication()).getGoogleManager().prepareWallet(new GoogleManager.OnWalletPreparedListener() {
				@Override
				public void onWalletPrepared(boolean succeeded) {
					if (succeeded) {
						startDineInFromUIThread();
					} else {
						mCanGoBack = true;
					}
				}
			});
		} else {			
			startDineInFromUIThread();
		}
	}
	
	/**
	 * Callers may be off the UI thread, for example the wallet callback. If the fragment is
	 * detached, it only allows going back.
	 */
	private void startDineInFromUIThread() {		
		if(getActivity() !=null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startDineIn();
				}
			});
		}else {
			mCanGoBack = true;
		}
	}
	/**
	 * Copies the address and coordinates from the Location when it is built. run calls the
	 * validation synchronously on this thread, then checks cancellation before touching the UI.
	 */
	public class ValidateAdressForDeliveryThread extends CancelableThread {
		private GetAddressForDeliveryValidation mGetAddressForDeliveryValidationMethod;
		private String mBizUrl;
		private String mAddress;
		private float mLat;
		private float mLng;

		public ValidateAdressForDeliveryThread(Context context, Location loc) {
			super(context, true);
			mAddress = loc.getAddress();
			mLat = loc.getLat();
			mLng = loc.getLng();
		}



		@Override
		public void run() {		
			// On error code 0, the UI switches to TakeAwayFragment with the business name and the
			// returned business URL. Otherwise the method's return string is shown in an error
			// dialog. super.run is called last in every case.
			mGetAddressForDeliveryValidationMethod = new GetAddressForDeliveryValidation(getActivity(), mAddress, mLat, mLng, mBusiness.getId());
			mGetAddressForDeliveryValidationMethod.call();

			if (!isCancelled()) {
				if (mGetAddressForDeliveryValidationMethod.getErrorCode() == 0) {	

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mBizUrl = mGetAddressForDeliveryValidationMethod.getBizUrl();
							switchFragment(TakeAwayFragment.newInstance(mBusiness.getName(), mBizUrl));
						}
					});
				} else {						
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ErrorDialog.show(getActivity(), getString(R.string.error), mGetAddressForDeliveryValidationMethod.getReturnString(), getString(R.string.ok), null);
						}
					});

				}
			}			
			super.run();
		}
	}

}
