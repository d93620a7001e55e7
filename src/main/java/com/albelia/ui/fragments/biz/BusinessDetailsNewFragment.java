/*
 * Builds a detail screen for one Business, where each section (logo, name and address, metro, open
 * hours, about text, services, action buttons, pickup and reservation buttons, inline map) is
 * shown or hidden by whether its constant is in mAppMode. handleCreateView reads the business from
 * the fragment arguments and sets mAppMode before running the init helpers, because every helper
 * reads both. A tap on the inline map or its marker slides up a second, gesture-enabled map and
 * switches mScreenMode. onBackPressed and the close button read that mode to either close the big
 * map or leave the screen. The fragment forwards resume, destroy and low-memory calls to the
 * MapViews it created.
 */
package com.albelia.ui.fragments.biz;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.albelia.Constants;
import com.albelia.Logger;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.data.Business;
import com.albelia.stats.Analytics;
import com.albelia.ui.WebViewActivity;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.ImageFullScreenDialogFragment;
import com.albelia.ui.fragments.WebViewFragment;
import com.albelia.ui.views.IndicatorsView;
import com.albelia.ui.views.adapters.BusinessImagesPageAdapter;
import com.albelia.utils.FontUtils;
import com.albelia.utils.KeyboardUtils;
import com.albelia.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends BusinessDetailsFragment, which supplies mBusiness, mCanGoBack, getHeader,
 * switchFragment, onCheckIn and the resource and app-value helpers used here.
 */
public class BusinessDetailsNewFragment extends BusinessDetailsFragment {

	/**
	 * Limit on services in the first row; initServices puts the third and every later recognised
	 * service in the second row.
	 */
	private static final int MAX_SERVICES_PER_ROW = 2;
	/**
	 * Container of the full-screen map, found in initFullScreenMap and slid in and out by
	 * showFullScreenMap and hideFullScreenMap.
	 */
	private ViewGroup mFullScreenMapLayout;
	/**
	 * Remains null if initMap throws, because initFullScreenMap is then skipped; the lifecycle
	 * methods check for that.
	 */
	private MapView mMapViewFullScreen;
	protected static final String ARG_BUSINESS = "business";

	/**
	 * Service codes that initServices recognises; any other code in the business's service list is
	 * skipped and takes no slot.
	 */
	private static final String IS_OUTSIDE_SERVICE = "is_outside";
	private static final String IS_WIFI_SERVICE = "is_wifi";
	private static final String IS_BREAKFAST_SERVICE = "is_breakfast";

	/**
	 * Inline preview map; onCreate is called on it only when MAP is enabled, and lifecycle calls
	 * are forwarded only in that case.
	 */
	private MapView mMapView;
	/**
	 * Sections enabled for this screen, taken from Constants.BUSINESS_DETAILS_NEW; set in
	 * handleCreateView and read by every init helper and lifecycle method.
	 */
	private List<BusinessDetailsNew> mAppMode;
	/**
	 * Which layer is showing; onBackPressed uses it to choose between leaving the screen and
	 * closing the full-screen map.
	 */
	private ScreenMode mScreenMode;

	/**
	 * The business goes into the argument bundle, which the fragment keeps when it is recreated;
	 * handleCreateView reads it back under ARG_BUSINESS.
	 */
	public static BusinessDetailsNewFragment newInstance(Business business) {
		BusinessDetailsNewFragment frag = new BusinessDetailsNewFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_BUSINESS, business);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View handleCreateView(LayoutInflater inflater,
	        ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching, because the fragment framework adds the returned view to the
		// container.
		ViewGroup view = (ViewGroup) inflater.inflate(
		        R.layout.frag_business_details_new, container, false);
		// Applies the regular font to every child first; later helpers set bold on particular
		// titles and buttons on top of it.
		FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);
		if (!Logger.isNull(getActivity()))
			KeyboardUtils.hideKeyboard(getActivity());

		// Must be set before the init calls below, since each of them checks this list.
		mAppMode = Constants.BUSINESS_DETAILS_NEW;

		// Expects the fragment to come from newInstance; with no arguments getArguments() is null
		// and this line throws.
		mBusiness = getArguments().getParcelable(ARG_BUSINESS);
		// Set to true only in onBackPressed, just before the activity's back handling is
		// triggered.
		mCanGoBack = false;
		mScreenMode = ScreenMode.BUSINESS_DETAILS_MODE;

		initImagesPager(view);
		initBackBtn(view);
		// If setting up a map throws, the error is logged and the rest of the screen is still
		// built. A failure in initMap skips initFullScreenMap, so mMapViewFullScreen stays null.
		try {
			initMap(view, savedInstanceState);
			initFullScreenMap(view, savedInstanceState);
		} catch (Exception e) {
			Logger.l(e);
		}

		initViews(view);
		initButtons(view);
		initDoneButton(view);
		initBoldTitles(view);
		initButtonsNew(view);

		return view;
	}

	@Override
	public boolean onBackPressed() {
		// In details mode, back is passed on to the activity after mCanGoBack is set. In
		// full-screen map mode, back only closes the map. It returns true in both cases, so the
		// event counts as handled here.
		if (mScreenMode == ScreenMode.BUSINESS_DETAILS_MODE) {
			mCanGoBack = true;
			getActivity().onBackPressed();
		} else {
			hideFullScreenMap();
			mScreenMode = ScreenMode.BUSINESS_DETAILS_MODE;
		}
		return true;
	}

	@Override
	protected void updateHeader() {
		// Hides the header when it is visible or invisible; a header that is already GONE, or
		// null, is left as is.
		if (getHeader() != null
		        && (getHeader().getVisibility() == View.VISIBLE || getHeader()
		                .getVisibility() == View.INVISIBLE))
			getHeader().setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		if (mAppMode.contains(BusinessDetailsNew.MAP)) {
			mMapView.onResume();
			// Null when the map setup failed before the full-screen map was made.
			if (mMapViewFullScreen != null) {
				mMapViewFullScreen.onResume();
			}
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Unlike onResume and onLowMemory, this releases the full-screen map even when MAP is off.
		super.onDestroy();
		if (mAppMode.contains(BusinessDetailsNew.MAP)) {
			mMapView.onDestroy();
		}
		// The full-screen map is made even when MAP is off, so it is released either way.
		if (mMapViewFullScreen != null) {
			mMapViewFullScreen.onDestroy();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// The full-screen map gets the low-memory call only when MAP is enabled.
		if (mAppMode.contains(BusinessDetailsNew.MAP)) {
			mMapView.onLowMemory();
			if (mMapViewFullScreen != null) {
				mMapViewFullScreen.onLowMemory();
			}
		}
	}

	/**
	 * Opens the URL in WebViewActivity with a slide transition. Nothing opens when
	 * showNetworkNotAvailError returns true.
	 */
	protected void moveToWebViewFragment(String url) {
		if (!APIMethod.showNetworkNotAvailError(getActivity())) {
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			// Passes the URL and a flag under string keys that the target activity reads.
			intent.putExtra("url", url);
			intent.putExtra("hide_header", true);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in,
			        R.anim.slide_out);
		}
	}

	/**
	 * Turns on bold for the directions, open hours and services titles when the boolean resource
	 * is set; otherwise they keep the regular font applied in handleCreateView.
	 */
	private void initBoldTitles(View view) {
		if (getBooleanRes(R.bool.business_screen_bold_titles)) {
			TextView dierctionTitle = (TextView) view
			        .findViewById(R.id.direction_title);
			dierctionTitle.setTypeface(FontUtils.getFont(getActivity(),
			        FontUtils.Font.PROXIMA_BOLD));
			TextView openHoursTitle = (TextView) view
			        .findViewById(R.id.open_hours_title);
			openHoursTitle.setTypeface(FontUtils.getFont(getActivity(),
			        FontUtils.Font.PROXIMA_BOLD));
			TextView serviceTitle = (TextView) view
			        .findViewById(R.id.services_title);
			serviceTitle.setTypeface(FontUtils.getFont(getActivity(),
			        FontUtils.Font.PROXIMA_BOLD));
		}
	}

	private void initDoneButton(View view) {
		TextView bottomBtn = (TextView) view.findViewById(R.id.bottom_btn);
		// The bold flag only changes the font; the click handling below is set up either way.
		if (getBooleanRes(R.bool.bold_buttons))
			bottomBtn.setTypeface(FontUtils.getFont(getActivity(),
			        FontUtils.Font.PROXIMA_BOLD));
		bottomBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logs the analytics event before calling onCheckIn.
				Analytics.sendEvent("Dine in button");
				onCheckIn();
			}
		});
	}

	/**
	 * Finds the container by resource name, so layouts that lack it skip this block. It is shown
	 * only when PICKUP or RESERVATION is enabled, and then gets one new horizontal row holding
	 * those buttons.
	 */
	private void initButtonsNew(View view) {
		LinearLayout buttonsLayout = (LinearLayout) view
		        .findViewById(ViewUtils.findViewById(getActivity(),
		                "buttons_business_details_new_layout"));
		if (buttonsLayout != null) {
			if (mAppMode.contains(BusinessDetailsNew.RESERVATION)
			        || mAppMode.contains(BusinessDetailsNew.PICKUP)) {
				buttonsLayout.setVisibility(View.VISIBLE);

				LinearLayout firstButtonsRow = new LinearLayout(getActivity());
				firstButtonsRow.setOrientation(LinearLayout.HORIZONTAL);

				LayoutInflater inflater = getActivity()
				        .getLayoutInflater();
				// Zero width with weight 1 makes the buttons split the row equally. The same
				// params object is given to both buttons, so they share their margins.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f);
				int sideMargin = getResources()
				        .getDimensionPixelSize(
				                R.dimen.business_details_button_side_margin);
				params.setMargins(sideMargin, 0, sideMargin, 0);
				int minHeightBtn = getResources().getDimensionPixelSize(
				        R.dimen.business_details_button_min_height);

				// Pickup is added before reservation, so it sits on the left when both are
				// enabled.
				if (mAppMode.contains(BusinessDetailsNew.PICKUP)) {
					View pickupView = inflater.inflate(
					        R.layout.button_business_details_new, null);
					initPickupButton(params, minHeightBtn, pickupView);
					firstButtonsRow.addView(pickupView);
				}

				if (mAppMode.contains(BusinessDetailsNew.RESERVATION)) {
					View reservationView = inflater.inflate(
					        R.layout.button_business_details_new, null);
					initReservationButton(params, minHeightBtn,
					        reservationView);
					firstButtonsRow.addView(reservationView);
				}

				buttonsLayout.addView(firstButtonsRow);
			} else {
				buttonsLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets up the pickup button's font, text and optional icon. On click it opens the pickup web
	 * page, or shows a dialog when the app value disables pickup.
	 */
	private void initPickupButton(LinearLayout.LayoutParams params,
            int minHeightBtn, View pickupView) {
	    TextView tv = (TextView) pickupView.findViewById(R.id.business_details_button_tv);
	    tv.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.BUTTON_FONT));
	    tv.setText(getString(R.string.business_pickup));
        if (getBooleanRes(R.bool.business_new_include_icons_in_buttons)) {
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.business_pickup_small, 0,
                    0, 0);
            tv.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(
                    R.dimen.business_details_button_drawable_padding));
        }
        pickupView.setLayoutParams(params);
        pickupView.setMinimumHeight(minHeightBtn);
        pickupView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!APIMethod.showNetworkNotAvailError(getActivity())) {
                    // The page content value for "pickup" gets the business id appended as a BID
                    // parameter. For example, id 42 adds "&BID=42" to the end.
                    String url = getPageContentValue("pickup") + "&BID="
                            + mBusiness.getId();
                    // Starts as allowed. Only a parsed value of exactly 1 keeps it allowed, and 0
                    // or 2 disables it. A missing or non-numeric value makes parseInt throw; that
                    // is logged and pickup stays allowed.
                    boolean pickupAvailable = true;
                    try {
                        if (Integer.parseInt(getAppStringValue("PickupAvailable")) == 1) {
                            pickupAvailable = true;
                        } else {
                            pickupAvailable = false;
                        }
                    } catch (Exception e) {
                        Logger.l(e);
                    }
                    if (pickupAvailable) {
                        Intent intent = new Intent(getActivity(),
                                WebViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("hide_header", true);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in,
                                R.anim.slide_out);
                    } else {
                        ErrorDialog
                                .show(getActivity(),
                                        "",
                                        getString(R.string.pickup_not_available_popup_text),
                                        getString(R.string.ok), null);
                    }
                }
            }
        });
    }

    /**
     * Sets up the reservation button's text, font and optional icon. On click it opens the
     * business website in a WebViewFragment titled with the reservation string, through
     * switchFragment.
     */
    private void initReservationButton(LinearLayout.LayoutParams params,
	        int minHeightBtn, View reservationView) {
		TextView tv = (TextView)reservationView.findViewById(R.id.business_details_button_tv);
		tv.setText(getString(R.string.business_reservation));
		tv.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.BUTTON_FONT));
        if (getBooleanRes(R.bool.business_new_include_icons_in_buttons)) {
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.business_reservation_small, 0,
                    0, 0);
            tv.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(
                    R.dimen.business_details_button_drawable_padding));
        }
        reservationView.setLayoutParams(params);
        reservationView.setMinimumHeight(minHeightBtn);
        // The website URL is read once, when the button is built, and the click listener captures
        // it.
        final String url = mBusiness.getWebsite();
        reservationView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!APIMethod.showNetworkNotAvailError(getActivity()))
                    switchFragment(WebViewFragment.newInstance(
                            getString(R.string.business_reservation), url));
            }
        });
    }

    /**
     * Fills the text and image sections; each helper hides its own section when its constant is
     * missing from mAppMode.
     */
    private void initViews(View view) {
		initNameAddressMetro(view);
		initLogo(view);
		initOpenHours(view);
		initDirectionAbout(view);
		initServices(view);

	}

	/**
	 * Only touched when LOGO is enabled; otherwise the image keeps whatever visibility the layout
	 * gives it. The view is looked up by resource name.
	 */
	private void initLogo(View view) {
		if (mAppMode.contains(BusinessDetailsNew.LOGO)) {
			ImageView imageView = (ImageView) view
			        .findViewById(ViewUtils.findViewById(getActivity(),
			                "business_details_new_logo"));
			imageView.setVisibility(View.VISIBLE);
			String url = mBusiness.getLogoURL();
			Glide.with(getActivity()).load(url).into(imageView);
		}

	}

	/**
	 * Hides the whole open-hours block when OPEN_HOURS is off. Otherwise it fills days, hours and
	 * the comment line.
	 */
	private void initOpenHours(View view) {
		if (!mAppMode.contains(BusinessDetailsNew.OPEN_HOURS)) {
			View openHoursLayout = view.findViewById(R.id.open_hours_layout);
			openHoursLayout.setVisibility(View.GONE);
		} else {
			TextView openDays = (TextView) view.findViewById(R.id.days);
			TextView openHours = (TextView) view.findViewById(R.id.hours);
			TextView openHoursComments = (TextView) view
			        .findViewById(R.id.open_hours_comment);

			openDays.setText(mBusiness.getOpenDays());
			openHours.setText(mBusiness.getOpenHours());
			String openHoursBold = mBusiness.getOpenHoursBold();
			openHoursComments.setText(openHoursBold);
			// The comment line is shown only for a non-null, non-empty value, so an empty comment
			// takes no space.
			if (openHoursBold != null && !openHoursBold.equals(""))
				openHoursComments.setVisibility(View.VISIBLE);
			else
				openHoursComments.setVisibility(View.GONE);
		}
	}

	private void initDirectionAbout(View view) {
		if (!mAppMode.contains(BusinessDetailsNew.ABOUT_DIRECTIONS)) {
			view.findViewById(R.id.directions_about_layout).setVisibility(
			        View.GONE);
		} else {
			TextView businessDirection = (TextView) view
			        .findViewById(R.id.direction_description);
			businessDirection.setText(mBusiness.getAbout());
		}
	}

	/**
	 * The name and address block is hidden only when both NAME_ADDRESS and METRO are off. The name
	 * and address are still filled in either way.
	 */
	private void initNameAddressMetro(View view) {
		if ((!mAppMode.contains(BusinessDetailsNew.NAME_ADDRESS))
		        && (!mAppMode.contains(BusinessDetailsNew.METRO))) {
			View nameAddress = view.findViewById(R.id.name_address_layout);
			nameAddress.setVisibility(View.GONE);
		}
		TextView businessName = (TextView) view
		        .findViewById(R.id.business_name);
		TextView businessAddress = (TextView) view
		        .findViewById(R.id.business_address);
		// A resource flag chooses between the regular and the bold font for the business name.
		if (getBooleanRes(R.bool.regular_biz_name_new))
			businessName.setTypeface(FontUtils.getFont(getActivity(),
			        FontUtils.Font.PROXIMA_REGULAR));
		else
			businessName.setTypeface(FontUtils.getFont(getActivity(),
			        FontUtils.Font.PROXIMA_BOLD));
		businessName.setText(mBusiness.getName());
		// Joins address and city with a comma; address "X" and city "Y" give "X, Y".
		businessAddress.setText(mBusiness.getAddress() + ", "
		        + mBusiness.getCity());

		TextView businessMetro = (TextView) view
		        .findViewById(R.id.business_metro);
		// The metro line has its own visibility, so it can be hidden while the rest of the block
		// shows.
		if (mAppMode.contains(BusinessDetailsNew.METRO)) {
			businessMetro.setText(mBusiness.getNearestTubes());
			businessMetro.setVisibility(View.VISIBLE);
		} else {
			businessMetro.setVisibility(View.GONE);
		}
	}

	/**
	 * Turns each recognised service code into a TextView with an icon and places it in one of two
	 * rows.
	 */
	private void initServices(View view) {

		if (!mAppMode.contains(BusinessDetailsNew.SERVICES)) {
			view.findViewById(R.id.services_layout).setVisibility(View.GONE);
		} else {
			ArrayList<String> servicesList = mBusiness.getServices();

			LinearLayout servicesLayoutFirstLine = (LinearLayout) view
			        .findViewById(R.id.first_line_service);
			LinearLayout servicesLayoutSecondLine = (LinearLayout) view
			        .findViewById(R.id.second_line_service);

			// Counts only recognised services, so unknown codes do not use up first-row slots.
			int counterSrvices = 0;
			for (int i = 0; i < servicesList.size(); i++) {

				// -1 marks an unrecognised code, and the view for it is then not created.
				int serviceDrawable = -1;
				String textService = "";
				switch (servicesList.get(i)) {
					case IS_OUTSIDE_SERVICE:
						textService = getString(R.string.outside_service_text);
						serviceDrawable = R.drawable.business_outside;
						break;
					case IS_WIFI_SERVICE:
						textService = getString(R.string.wifi_service_text);
						serviceDrawable = R.drawable.business_wifi;
						break;
					case IS_BREAKFAST_SERVICE:
						textService = getString(R.string.breakfast_service_text);
						serviceDrawable = R.drawable.business_breakfest;
						break;
				}

				if (serviceDrawable != -1) {
					counterSrvices++;
					TextView t = new TextView(getActivity());
					t.setText(textService);
					t.setTextColor(getColorRes(R.color.business_details_services_text_color));
					t.setTextSize(
					        TypedValue.COMPLEX_UNIT_PX,
					        getResources()
					                .getDimensionPixelSize(
					                        R.dimen.business_details_subtext_size));
					t.setCompoundDrawablesWithIntrinsicBounds(serviceDrawable,
					        0, 0, 0);
					// Weight 1 with zero width spreads the first-row items evenly. The 10dp right
					// margin spaces them apart.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
					params.setMargins(0, 0,
					        ViewUtils.dpToPixels(getActivity(), 10), 0);
					t.setLayoutParams(params);
					t.setCompoundDrawablePadding(ViewUtils.dpToPixels(
					        getActivity(), 5));
					// Trace for the list [wifi, unknown, outside, breakfast]: wifi becomes count 1
					// in the first row, and unknown is skipped. Outside becomes count 2 and goes
					// into the first row with right gravity. Breakfast becomes count 3, which
					// makes the second row visible and goes into it. The second row has no limit.
					if (counterSrvices <= MAX_SERVICES_PER_ROW) {
						if (counterSrvices == MAX_SERVICES_PER_ROW) {
							params.gravity = Gravity.RIGHT;
							t.setLayoutParams(params);
						}
						servicesLayoutFirstLine.addView(t);
					} else {
						servicesLayoutSecondLine.setVisibility(View.VISIBLE);
						servicesLayoutSecondLine.addView(t);
					}
				}
			}
		}
	}

	/**
	 * Sets up four optional action buttons, each looked up by resource name. A button missing from
	 * the layout is skipped, and one whose constant is off is hidden.
	 */
	private void initButtons(View view) {

		View navigateBtn = view.findViewById(ViewUtils.findViewById(
		        getActivity(), "navigate_btn"));
		if (navigateBtn != null) {
			if (mAppMode.contains(BusinessDetailsNew.LOCATION_BTN)) {
				navigateBtn.setVisibility(View.VISIBLE);
				navigateBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						try {
							Analytics.sendEvent("Get directions");
							// Builds a geo URI that searches for the business coordinates. For
							// example, lat 51.5 and lng -0.12 give "geo:0,0?q=51.5,-0.12". Any
							// exception, such as no app handling the intent, is logged.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("geo:0,0?q="
							        + mBusiness.getLat() + ","
							        + mBusiness.getLng()));
							startActivity(intent);

						} catch (Exception e) {
							Logger.l(e);
						}
					}
				});
			} else {
				navigateBtn.setVisibility(View.GONE);
			}
		}

		View callBtn = view.findViewById(ViewUtils.findViewById(getActivity(),
		        "call_btn"));
		if (callBtn != null) {
			if (mAppMode.contains(BusinessDetailsNew.CALL_BTN)) {
				callBtn.setVisibility(View.VISIBLE);
				callBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Analytics.sendEvent("Call now");
							// ACTION_CALL dials at once without a dialer screen and needs the
							// CALL_PHONE permission. Any exception thrown is caught and logged.
							Intent callIntent = new Intent(Intent.ACTION_CALL);
							callIntent.setData(Uri.parse("tel:"
							        + mBusiness.getPhone()));
							startActivity(callIntent);

						} catch (Exception e) {
							Logger.l(e);
						}
					}
				});
			} else {
				callBtn.setVisibility(View.GONE);
			}
		}

		View menuBtn = view.findViewById(ViewUtils.findViewById(getActivity(),
		        "menu_btn"));
		if (menuBtn != null) {
			if (mAppMode.contains(BusinessDetailsNew.MENU_BTN)) {
				menuBtn.setVisibility(View.VISIBLE);
				menuBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reads the "Menu" page content URL and opens it through
						// moveToWebViewFragment, which launches WebViewActivity.
						String url = getPageContentValue("Menu");
						moveToWebViewFragment(url);
					}
				});
			} else {
				menuBtn.setVisibility(View.GONE);
			}
		}

		View mailUsBtn = view.findViewById(ViewUtils.findViewById(
		        getActivity(), "mail_us_btn"));
		if (mailUsBtn != null) {
			if (mAppMode.contains(BusinessDetailsNew.MAIL_US_BTN)) {
				mailUsBtn.setVisibility(View.VISIBLE);
				mailUsBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Address, subject and body all come from app string values. The mailto
						// intent is wrapped in a chooser, so the user picks the mail app.
						String mailAdress = getAppStringValue("SendMail");
						String subject = getAppStringValue("SendMailsub");
						String body = getAppStringValue("SendMailbody");

						Intent emailIntent = new Intent(
						        Intent.ACTION_SENDTO, Uri.fromParts("mailto",
						                mailAdress, null));
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
						emailIntent.putExtra(Intent.EXTRA_TEXT, body);
						startActivity(Intent.createChooser(emailIntent,
						        "Send email..."));

					}
				});
			} else {
				mailUsBtn.setVisibility(View.GONE);
			}
		}
	}

	private void initBackBtn(View view) {
		// The cast below expects the back button's parent to be a FrameLayout.
		View backBtn = view.findViewById(R.id.back_btn);
		// update margins
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) backBtn
		        .getLayoutParams();
		// Adds the status bar height to the existing top margin by changing the params object in
		// place.
		lp.setMargins(lp.leftMargin, lp.topMargin
		        + ViewUtils.getStatusBarHeight(getActivity()), lp.rightMargin,
		        lp.bottomMargin);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Either hides the inline map and its optional dividers, or sets it up as a static preview
	 * that opens the full-screen map on tap.
	 */
	private void initMap(View view, Bundle savedInstanceState) {

		mMapView = (MapView) view.findViewById(R.id.mapview);

		// inactive map
		if (!mAppMode.contains(BusinessDetailsNew.MAP)) {
			mMapView.setVisibility(View.GONE);
			View dividerTop = view.findViewById(ViewUtils.findViewById(
			        getActivity(), "map_divider_top"));
			if (dividerTop != null) {
				dividerTop.setVisibility(View.GONE);
			}
			View dividerBottom = view.findViewById(ViewUtils.findViewById(
			        getActivity(), "map_divider_bottom"));
			if (dividerBottom != null) {
				dividerBottom.setVisibility(View.GONE);
			}
		} else { // active map
			// MapView needs onCreate forwarded before getMapAsync. MapsInitializer is called
			// before BitmapDescriptorFactory is used in loadMap.
			mMapView.onCreate(savedInstanceState);
			MapsInitializer.initialize(getActivity());

			mMapView.getMapAsync(new OnMapReadyCallback() {

				@Override
				public void onMapReady(GoogleMap googleMap) {

					// Gestures are off here, so the small map cannot be panned; taps go to the
					// listeners below.
					loadMap(googleMap, false);

					googleMap
					        .setOnMapClickListener(new GoogleMap.OnMapClickListener() {

						        @Override
						        public void onMapClick(LatLng latLng) {
							        showFullScreenMap();
						        }
					        });
					googleMap
					        .setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

						        @Override
						        public boolean
						                onMarkerClick(Marker marker) {
							        showFullScreenMap();
							        // Returning false keeps the map's default marker behaviour
							        // after opening the full-screen map.
							        return false;
						        }
					        });
				}
			});
		}
	}

	/**
	 * Switches mode before the animation starts, so a back press during the slide already closes
	 * the map.
	 */
	private void showFullScreenMap() {
		mScreenMode = ScreenMode.FULL_SCREEN_MAP_MODE;
		mFullScreenMapLayout.setVisibility(View.VISIBLE);
		Animation a = AnimationUtils.loadAnimation(getActivity(),
		        R.anim.slide_up);
		// Fill-after keeps the layout at the slide's end position. The duration overrides whatever
		// the animation resource sets.
		a.setFillAfter(true);
		a.setDuration(600);
		mFullScreenMapLayout.startAnimation(a);
	}

	private void hideFullScreenMap() {
		Animation a = AnimationUtils.loadAnimation(getActivity(),
		        R.anim.slide_up_back);
		// The layout stays visible while it slides out and becomes GONE only in onAnimationEnd.
		a.setFillAfter(false);
		a.setDuration(600);

		a.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mFullScreenMapLayout.setVisibility(View.GONE);
			}
		});
		mFullScreenMapLayout.startAnimation(a);
	}

	/**
	 * Shared by both maps: it adds a pin at the business, turns off zoom controls and the toolbar,
	 * and jumps to zoom 16. The gesture flag is the only difference between the two maps.
	 */
	private void loadMap(GoogleMap googleMap, boolean gesturesEnabled) {
		// add marker
		LatLng businessLocation = new LatLng(mBusiness.getLat(),
		        mBusiness.getLng());
		// Uses BitmapDescriptorFactory, which needs the maps system to be set up first.
		googleMap.addMarker(new MarkerOptions()
		        .position(businessLocation)
		        .icon(BitmapDescriptorFactory
		                .fromResource(R.drawable.business_pin_map)));

		// Move the camera instantly to draw with a zoom of 16.
		CameraPosition cameraPosition = new CameraPosition.Builder()
		        .target(businessLocation).zoom(16).build();
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setAllGesturesEnabled(gesturesEnabled);
		googleMap.getUiSettings().setMapToolbarEnabled(false);

		// moveCamera jumps to the position with no animation.
		googleMap.moveCamera(CameraUpdateFactory
		        .newCameraPosition(cameraPosition));

	}

	/**
	 * The full-screen map is created and loaded even when MAP is off, with its layout hidden. That
	 * is why onDestroy releases it without checking the mode.
	 */
	private void initFullScreenMap(View view, Bundle savedInstanceState) {
		mFullScreenMapLayout = (ViewGroup) view
		        .findViewById(R.id.full_screen_map_layout);
		if (!mAppMode.contains(BusinessDetailsNew.MAP)) {
			mFullScreenMapLayout.setVisibility(View.GONE);
		}
		mFullScreenMapLayout.requestTransparentRegion(mFullScreenMapLayout);
		mMapViewFullScreen = (MapView) view
		        .findViewById(R.id.mapview_full_Screen);
		// Forwarding onCreate must come before getMapAsync for the map to load.
		mMapViewFullScreen.onCreate(savedInstanceState);
		mMapViewFullScreen.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap googleMap) {
				loadMap(googleMap, true);

			}
		});
		initXFullScreenMap(view);
	}

	/**
	 * Close button of the full-screen map. It gets the same status bar offset as the back button
	 * and calls onBackPressed, which in map mode only hides the map.
	 */
	private void initXFullScreenMap(View view) {
		View xBtn = view.findViewById(R.id.full_screen_map_x_btn);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) xBtn
		        .getLayoutParams();
		lp.setMargins(lp.leftMargin, lp.topMargin
		        + ViewUtils.getStatusBarHeight(getActivity()), lp.rightMargin,
		        lp.bottomMargin);
		xBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Fills the image pager from the business image list and shows indicator dots only when there
	 * is more than one image. For example, three images give three dots, and onPageSelected
	 * updates which dot is active.
	 */
	private void initImagesPager(final View view) {
		ViewPager imagePager = (ViewPager) view.findViewById(R.id.images_pager);
		final List<String> imagesList = mBusiness.getImagesList();
		final int imagesListSize = imagesList.size();
		if (imagesListSize > 1) {
			LinearLayout indicatorDots = (LinearLayout) view
			        .findViewById(R.id.indicator_dots);
			IndicatorsView.setIndicators(getActivity(), view, indicatorDots,
			        imagesListSize, R.drawable.guide_dot1, R.drawable.guide_dot2);
		}

		// Tapping a page opens that image in a full-screen dialog.
		BusinessImagesPageAdapter.OnImageClickListener listener = new BusinessImagesPageAdapter.OnImageClickListener() {

			@Override
			public void onImageClicked(String imageUrl) {
				showFullScreenImage(imageUrl);

			}
		};

		imagePager.setAdapter(new BusinessImagesPageAdapter(getActivity(),
		        imagesList, listener));
		imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				IndicatorsView.onPageSelected(view, imagesListSize, position,
				        R.drawable.guide_dot1, R.drawable.guide_dot2);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	private void showFullScreenImage(String imageUrl) {
		ImageFullScreenDialogFragment dialogFragment = ImageFullScreenDialogFragment
		        .newInstance(imageUrl);
		// Shown with an empty tag through the activity's support fragment manager.
		dialogFragment.show(getActivity().getSupportFragmentManager(), "");

	}

	/**
	 * Sections and buttons the screen can show; each one appears only when its constant is in
	 * mAppMode.
	 */
	public enum BusinessDetailsNew {
		MENU_BTN, CALL_BTN, MAIL_US_BTN, LOCATION_BTN, LOGO, NAME_ADDRESS, METRO, MAP, RESERVATION, PICKUP, ABOUT_DIRECTIONS, OPEN_HOURS, SERVICES
	}

	/**
	 * Details mode is set in handleCreateView and on back; full-screen mode is set in
	 * showFullScreenMap.
	 */
	private enum ScreenMode {
		FULL_SCREEN_MAP_MODE, BUSINESS_DETAILS_MODE
	}

}
