/*
 * Shows a list of businesses in one of four modes (nearby, recent, cities, or the businesses of
 * one city), chosen by the type argument. Data is fetched on a RefreshItemsThread and passed on
 * the UI thread to updateList, which builds the adapter. Tapping a row either loads a city's
 * businesses through CityDetailsLoader, which switches the mode to TYPE_CITY, or loads one
 * business through BusinessDetailsLoader, which then checks in or opens the details screen. A
 * location listener is registered in onResume and removed in onPause, and a static pickup flag is
 * shared by all instances.
 */
package com.albelia.ui.fragments.biz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.albelia.Constants;
import com.albelia.Logger;
import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.biz.GetBusinessDetails;
import com.albelia.api.methods.biz.GetBusinessList;
import com.albelia.api.methods.biz.GetBusinessListBase;
import com.albelia.api.methods.biz.GetBusinessListCity;
import com.albelia.api.methods.biz.GetCities;
import com.albelia.data.Business;
import com.albelia.stats.Analytics;
import com.albelia.ui.activities.HelperActivity;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.OnDialogClickListener;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.views.Header;
import com.albelia.utils.CancelableThread;
import com.albelia.utils.GPSUtil;
import com.albelia.utils.KeyboardUtils;
import com.albelia.utils.SwipePullToRefresh;

import java.util.ArrayList;

/**
 * Implements LocationListener to pick up a coordinate fix, and BusinessListAdapter.BizInfo so the
 * adapter can call goToBizInfo when updateList hands it this fragment.
 */
public class BusinessListFragment extends BusinessCheckInFragment
		implements LocationListener, BusinessListAdapter.BizInfo {
	/**
	 * Used by mDialogListener: confirming the no-search-result dialog calls resetHeaders on the
	 * instance given to newInstance or setResetHeaders.
	 */
	public interface ResetHeaderEmptySearch {
		public void resetHeaders();
	}

	protected BusinessListAdapter mAdapter;
	protected ListView mScroller;

	/**
	 * Written by onLocationChanged, then overwritten by RefreshItemsThread before each fetch with
	 * either fallback values or the GPSUtil fix.
	 */
	protected float mLat, mLng;

	protected static final String ARG_TYPE = "type";

	public static final int TYPE_NEARBY = 0, TYPE_RECENT = 1, TYPE_CITIES = 2,
			TYPE_CITY = 3;

	/**
	 * Request code passed to ErrorDialog for every no-search-result dialog shown by this class.
	 */
	public static final int RETURN_CODE_NO_SEARCH_RESULT = 100;

	/**
	 * The type of business list, can be one of TYPE_ consts defined above
	 */
	protected int mListType;

	/**
	 * The current city selected by the user
	 */
	protected String mCity;

	private LocationManager mLocationManager;

	protected View mProgress;

	protected SwipeRefreshLayout mPullToRefreshLayout;

	private RefreshItemsThread mRefreshItemsThread;

	/**
	 * Static, so a value set through setPickupMode applies to every instance; it is read when a
	 * row is tapped and when a business details load completes.
	 */
	private static boolean sIsPickupMode;

	/**
	 * Reset in onResume and handleCreateView and set in showPopUpNearBy.
	 */
	private boolean mIsNoNearbyPopupShown;

	protected OnDialogClickListener mDialogListener;

	private ResetHeaderEmptySearch mResetHeaders;

	public static BusinessListFragment newInstance(int type,
			ResetHeaderEmptySearch resetHeader) {
		BusinessListFragment fragment = newInstance(type);
		fragment.setResetHeaders(resetHeader);
		return fragment;
	}

	/**
	 * The type goes into the arguments Bundle so handleCreateView can read it back after the
	 * fragment is recreated.
	 */
	public static BusinessListFragment newInstance(int type) {
		BusinessListFragment fragment = new BusinessListFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TYPE, type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set once here; onResume calls it without a null check, so onCreate must run first.
		mLocationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registers both GPS and network providers at 1000 ms and 10 m. Any exception from the
		// location service, such as a SecurityException, is logged rather than thrown.
		try {
			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 1000, 10f, this);
			}
			if (mLocationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 1000, 10f, this);
			}
		} catch (Exception e) {
			Logger.l(e);
		}
		mIsNoNearbyPopupShown = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		getHeader().hideSearchPanel();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Balances the registration done in onResume.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}

		// Cancelling the thread makes its run method return before posting, so no result reaches a
		// paused fragment.
		if (mRefreshItemsThread != null) {
			mRefreshItemsThread.cancel();
			mRefreshItemsThread = null;
		}

		if (mPullToRefreshLayout != null) {
			if (mPullToRefreshLayout.isRefreshing()) {
				mPullToRefreshLayout.setRefreshing(false);
			}
		}
	}

	@Override
	public View handleCreateView(LayoutInflater in, ViewGroup container,
			Bundle savedInstanceState) {
		final View layout = in.inflate(R.layout.frag_place_list, container,
				false);

		// Clears the tap guard so a rebuilt view accepts the first row click.
		mIsNoNearbyPopupShown = false;

		setItemListClicked(false);

		// Starts from the argument, but later switches to TYPE_CITY when a city loads and back to
		// TYPE_CITIES through resetCitiesFragment.
		mListType = getArguments().getInt(ARG_TYPE);
		mPullToRefreshLayout = (SwipeRefreshLayout) layout
				.findViewById(R.id.pull_to_refresh_layout);
		SwipePullToRefresh.customizePullToRefresh(getActivity(),
				mPullToRefreshLayout);
		mScroller = (ListView) layout.findViewById(R.id.list);
		/* Refresh by swipe support */
		mPullToRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// In city mode a pull reloads the current city. Otherwise
						// refreshItems(true) bypasses the cached items and fetches again.
						if (mListType != TYPE_CITY) {
							refreshItems(true);
						} else {
							refreshItems(mCity);
						}
					}
				});
		// isInfoRequested decides whether a finished details load in pickup mode checks in (false)
		// or opens the details screen (true).
		isInfoRequested = false;

		mScroller.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position,
					long id) {
				Business b = (Business) l.getItemAtPosition(position);
				onScrollerItemClicked(b);
			}
		});

		mProgress = layout.findViewById(R.id.progress);

		// The first load runs only with a network connection. Otherwise the spinner is hidden and
		// the list stays empty until a pull.
		if (APIMethod.isNetworkAvail(getActivity())) {
			mProgress.setVisibility(View.VISIBLE);
			refreshItems();

		} else {
			mProgress.setVisibility(View.GONE);
		}

		mDialogListener = new OnDialogClickListener() {

			@Override
			public void onYesDefaultClick() {
				if (mResetHeaders != null)
					mResetHeaders.resetHeaders();
			}
		};
		return layout;
	}

	protected void onScrollerItemClicked(Business b) {

		if (TYPE_CITIES == mListType) {

			// Continues only when showNetworkNotAvailError returns false.
			if (!APIMethod.showNetworkNotAvailError(getActivity())) {

				mCity = b.getName();
				CityDetailsLoader dialog = new CityDetailsLoader(getActivity(),
						b.getName());
				dialog.show();
			}

		} else {

			if (sIsPickupMode) {
				// In pickup mode, when the came_from_browse_app pref is set and the resource flag
				// is false, the tap goes to the splash activity instead of selecting the business.
				if (Pref.getPrefBoolean("came_from_browse_app")
						&& !getBooleanRes(R.bool.should_load_pickup_on_item_clicked)) {
					moveToSplashActivity();
					return;
				}
				setBusiness(b);
				setPickup(true);
			}

			// Guard against repeated taps; it is set here and cleared by the loader, by
			// updateList, or by the delayed runnable in switchToBusinessDetails.
			if (!isItemListClicked()) {

				setItemListClicked(true);

				KeyboardUtils.hideKeyboard(getActivity());

				loadBusinessDetails(b);

				Analytics.sendEvent("Select a location");

			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {

		mLat = (float) location.getLatitude();
		mLng = (float) location.getLongitude();

		// Updates stop after the first fix, so each resume yields at most one coordinate pair.
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * When parent fragment requests a header update make sure we are in the
	 * correct mode (city fragment)
	 */
	public void handleParentUpdateHeader() {
		// Only in city mode with a known city is the header rebuilt; other modes leave the
		// parent's header untouched.
		if (mListType == TYPE_CITY && mCity != null) {
			updateHeader(mCity);
		}
	}

	public void filter(String filter) {
		filter(filter, false);
	}

	public void filter(String filter, boolean shouldShowSearchPopup) {
		// Does nothing before the first updateList has built an adapter, or for a null filter.
		if (mAdapter != null && filter != null) {
			mAdapter.filter(filter, shouldShowSearchPopup,
					new Runnable() {

						@Override
						public void run() {
							ErrorDialog
									.show(getActivity(), RETURN_CODE_NO_SEARCH_RESULT,
											"",
											getAppStringValue("nosearchFound"),
											getResources().getString(R.string.ok),
											null, mDialogListener);
						}
					});
		}
	}

	public void setResetHeaders(ResetHeaderEmptySearch resetHeaders) {
		this.mResetHeaders = resetHeaders;
	}

	public static void setPickupMode(boolean isPickupMode) {
		sIsPickupMode = isPickupMode;
	}

	public static boolean getPickupMode() {
		return sIsPickupMode;
	}

	public int getListType() {
		return mListType;
	}

	/**
	 * Example: cities load, so items holds the cities. A tap switches to TYPE_CITY without
	 * touching items, and this method then makes refreshItems redraw the cached cities with no
	 * network call. It does nothing when already in TYPE_CITIES.
	 */
	public void resetCitiesFragment() {
		if (mListType != TYPE_CITIES) {
			mProgress.setVisibility(View.VISIBLE);
			mListType = TYPE_CITIES;
			refreshItems();
		}
	}

	public void resetNearByFragment() {
		try {
			// Refetches only when a cached list exists and is empty and the GPS check passes; a
			// NullPointerException from this path is logged.
			if (items != null && items.isEmpty()) {
				if (getActivity() != null && GPSUtil.checkGPS(getActivity(),
						false))
					refreshItems(null);
			}
		} catch (NullPointerException ignore) {
			Logger.l(ignore);
		}
	}

	protected void resetHeader() {
		getHeader().clear();
		getHeader().setTitle(R.string.participating_locations);
		getHeader().showHomeButton(true);
		getHeader().showSearchButton(new Header.SearchListener() {
			@Override
			public void doSearch(String filterStr) {
				// Plain search filters the adapter and shows the no-result dialog through the
				// supplied runnable.
				mAdapter.filter(filterStr, new Runnable() {

					@Override
					public void run() {
						ErrorDialog.show(getActivity(), RETURN_CODE_NO_SEARCH_RESULT,
										 "",
										 getAppStringValue("nosearchFound"),
										 getResources().getString(R.string.ok),
										 null, mDialogListener);
					}
				});
			}

			@Override
			public void onSearchCancelled() {
				// Cancelling search filters the adapter with an empty string.
				mAdapter.filter("", new Runnable() {

					@Override
					public void run() {
						ErrorDialog.show(getActivity(), RETURN_CODE_NO_SEARCH_RESULT,
								"",
								getAppStringValue("nosearchFound"), getResources()
										.getString(R.string.ok), null,
								mDialogListener);
					}
				});
			}
		});
	}

	protected void refreshItems() {
		refreshItems(false);
	}

	/**
	 * The flag decides between the cached list and a new fetch with no city. On a pull that passes
	 * the nearby GPS check with nothing cached, the no-nearby popup is shown before fetching.
	 */
	private void refreshItems(boolean FromPullToRefresh) {
		if(FromPullToRefresh)
		{
			// For the nearby list, when checkGPS(..., true) returns false, a pull does not reload
			// anything here and the refresh indicator is cleared.
			if ((mListType == TYPE_NEARBY)
					&& !GPSUtil.checkGPS(getActivity(), true)) {
				mPullToRefreshLayout.setRefreshing(false);
				return;
			} else if(items==null)
				showPopUpNearBy();
		}
		
		// A cached list is reused only for non-pull calls; it is posted to the list view's queue
		// instead of being set inline. A pull or an empty cache always fetches.
		if (items != null && !FromPullToRefresh) {
			mScroller.post(new Runnable() {
				@Override
				public void run() {
					updateList(items);

				}
			});
		} else
			refreshItems(null);

	}

	/**
	 * Any running fetch is cancelled first, so only one RefreshItemsThread is in flight. A
	 * non-null city also resets the header to that city.
	 */
	private void refreshItems(String city) {
		if (city != null) {
			updateHeader(city);
		}

		if (mRefreshItemsThread != null) {
			mRefreshItemsThread.cancel();
			mRefreshItemsThread = null;
		}

		// The recent list is never fetched when the user came from the browse app; the spinner and
		// refresh indicator are just cleared.
		if (mListType == TYPE_RECENT
				&& Pref.getPrefBoolean("came_from_browse_app")) {
			mProgress.setVisibility(View.GONE);
			mPullToRefreshLayout.setRefreshing(false);
		} else {
			mRefreshItemsThread = new RefreshItemsThread(getActivity(), city);
			mRefreshItemsThread.start();
		}
	}

	/**
	 * Does nothing if the fragment is detached. An empty result still installs an adapter, so old
	 * rows disappear, and in nearby mode with GPS on it shows the no-nearby popup. Both branches
	 * clear the tap guard.
	 */
	protected void updateList(ArrayList<Business> places) {
		if(getActivity()!=null)
		{
			if (!places.isEmpty()) {
				sortPlaces(places);
				mAdapter = ObjectBuilder.buildBusinessListAdapter(getActivity(),
						places, mListType, mScroller);

				// The adapter gets this fragment as BizInfo only when the
				// should_load_pickup_on_item_clicked resource is true, and only on the non-empty
				// path.
				if (getBooleanRes(R.bool.should_load_pickup_on_item_clicked)) {
					mAdapter.setBizInfo(BusinessListFragment.this);
				}
				mProgress.setVisibility(View.GONE);
				mScroller.setAdapter(mAdapter);
			}
			else
			{
				mAdapter = ObjectBuilder.buildBusinessListAdapter(getActivity(),
						places, mListType, mScroller);

				mProgress.setVisibility(View.GONE);
				mScroller.setAdapter(mAdapter);
				if(mListType==TYPE_NEARBY && GPSUtil.checkGPS(getActivity(), false))
					showPopUpNearBy();
			}
			setItemListClicked(false);
		}


	}

	/**
	 * Hook for subclasses to order results before the adapter is built; it leaves the order
	 * unchanged here.
	 */
	protected void sortPlaces(ArrayList<Business> places) {

	}

	/**
	 * Last result of a fetch with no city. City results never land here, so it keeps the base list
	 * for the cache path in refreshItems and the empty check in resetNearByFragment.
	 */
	private ArrayList<Business> items;

	/**
	 * Background fetch: it resolves coordinates, picks the API method from the city or mListType,
	 * calls it off the UI thread, then hands the result to updateList on the UI thread.
	 */
	private class RefreshItemsThread extends CancelableThread {

		private String city;

		private GetBusinessListBase mMethod;

		public RefreshItemsThread(Context context, String city) {
			super(context, false);
			this.city = city;
		}

		@Override
		public void run() {

			// Fallback coordinates used when the GPS check fails; they are replaced by the GPSUtil
			// fix otherwise.
			mLat = 38.917957f;
			mLng = -77.03762f;

			boolean isGpsAvailable = GPSUtil.checkGPS(getActivity(), false);

			if (isGpsAvailable) {
				GPSUtil.findMyLocation(getActivity());

				mLat = GPSUtil.mLat;
				mLng = GPSUtil.mLng;
			}

			// Checked again after the location lookup, which may take time, so a cancelled or
			// detached fetch makes no API call.
			if (isCancelled() || getActivity() == null) {

				return;
			}

			// A non-null city always selects the city request. With no city, TYPE_CITY matches no
			// case, mMethod stays null, and the run only clears the refresh indicator.
			final boolean isBusinessListCityRequest = city != null;

			if (isBusinessListCityRequest) {
				mMethod = new GetBusinessListCity(getActivity(), city);
			} else {
				switch (mListType) {
				case TYPE_NEARBY:
					mMethod = getGetBusinessList(getActivity(), mLat, mLng,
							false);
					break;
				case TYPE_RECENT:
					mMethod = getGetBusinessList(getActivity(), mLat, mLng,
							true);
					break;
				case TYPE_CITIES:
					mMethod = getCitiesApiMethod(getActivity(), mLat, mLng);
					break;
				}
			}

			setCancelableMethod(mMethod);

			// shouldSkipRefresh lets subclasses suppress both the call and the list update while
			// the indicator is still cleared.
			if (mMethod != null && !shouldSkipRefresh()) {
				mMethod.call();
			}

			// Checked again after the network call, because the fragment may have been paused or
			// detached meanwhile.
			final Activity activity = getActivity();
			if (isCancelled() || activity == null) {
				return;
			}

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (mMethod != null && !shouldSkipRefresh()) {

						if (!isBusinessListCityRequest) {
							items = mMethod.getResult();
						}

						updateList(mMethod.getResult());
					}
					// Runs whether or not a method ran, so the pull indicator never stays spinning
					// after a fetch.
					mPullToRefreshLayout.setRefreshing(false);
				}
			});
		}
	}

	/**
	 * Subclass hook; returning true here keeps the current list untouched on refresh.
	 */
	protected boolean shouldSkipRefresh() {
		return false;
	}

	/**
	 * Factory hook so subclasses can supply a different nearby or recent request; the recent flag
	 * separates the two list types.
	 */
	@NonNull
	protected GetBusinessListBase getGetBusinessList(final Context context,
			final float lat, final float lng, final boolean recent) {
		return new GetBusinessList(context, lat, lng, Constants.DEFAULT_RADIUS, recent);
	}

	/**
	 * Factory hook for the cities request, built from the same coordinates and default radius.
	 */
	@NonNull
	protected GetBusinessListBase getCitiesApiMethod(final Context context,
			final float lat, final float lng) {
		return new GetCities(context, lat, lng, Constants.DEFAULT_RADIUS);
	}

	/**
	 * The popup appears only when attached, when the network is available, and when the
	 * biz_list_last_click pref is 0. The message is looked up through the app string whose key
	 * comes from R.string.key_nonearby.
	 */
	protected void showPopUpNearBy() {
		if (getActivity() != null)
			if (!APIMethod.showNetworkNotAvailError(getActivity())
					&& Pref.getPrefInt("biz_list_last_click") == 0) {
				String strNearBy = getStringRes(R.string.key_nonearby);
				String noNearbyTextMsg = getAppStringValue(strNearBy);

				mIsNoNearbyPopupShown = true;
				ErrorDialog
						.show(getActivity(), "",
								noNearbyTextMsg,
								getResources().getString(R.string.ok), null);
			}

	}

	/**
	 * Puts the header into city mode: the city as title, a back button that returns to the cities
	 * list, and search wired to filter. The search key path passes true so the adapter may show
	 * its search popup.
	 */
	protected void updateHeader(String city) {
		if (getHeader() != null) {
			getHeader().clear();
			getHeader().setTitle(city);
			getHeader().showBackButton(true, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					resetCitiesFragment();
					resetHeader();
				}
			});

			getHeader().showSearchButton(new Header.SearchListener() {
				@Override
				public void doSearch(String filterStr) {
					if (filterStr != null)
						filter(filterStr);
				}
				@Override
				public void onSearchCancelled() {
					filter("");
				}
			});

			getHeader().setOnSearchButtonPressed(new Header.SearchButtonListener() {
				@Override
				public void searchButtonPressed(String inputString) {
					if (inputString != null)
						mAdapter.filter(inputString, true,
								new Runnable() {

									@Override
									public void run() {
										ErrorDialog
												.show(getActivity(),
														RETURN_CODE_NO_SEARCH_RESULT,
														"",
														getAppStringValue("nosearchFound"),
														getResources().getString(
																R.string.ok),
														null, mDialogListener);
									}
								});
				}
			});
		}
	}

	/**
	 * Without a network the tap guard is cleared at once so the user can tap again.
	 */
	protected
	void loadBusinessDetails(Business b) {
		if (!APIMethod.showNetworkNotAvailError(getActivity())) {

			BusinessDetailsLoader dialog = new BusinessDetailsLoader(
					getActivity(), b);
			dialog.show();

		} else {
			setItemListClicked(false);
		}
	}

	/**
	 * The new-style details fragment opens in HelperActivity with the business as an extra; any
	 * other fragment replaces this one in place.
	 */
	private void switchToBusinessDetails(Business result) {
		BaseFragment frag = ObjectBuilder.buildBusinessDetails(result);

		if (frag instanceof BusinessDetailsNewFragment) {
			if (getActivity() != null) {
				Intent intent = new Intent(getActivity(), HelperActivity.class);
				intent.putExtra("should_show_header", false);
				intent.putExtra("screen", HelperActivity.SCREEN_NEW_BUSINESS_DETAILS);
				intent.putExtra("extra_param", result);
				startActivity(intent);

				// animate open
				getActivity().overridePendingTransition(R.anim.slide_in,
						R.anim.slide_out);
			}
		} else {
			switchFragment(frag);
		}

		// The tap guard is cleared only after 1000 ms, so taps during the transition are ignored.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setItemListClicked(false);
			}
		}, 1000);

		// Reset so the next pickup-mode load defaults to check-in unless goToBizInfo sets it
		// again.
		isInfoRequested = false;
	}

	/**
	 * Progress dialog that fetches one business's details in doInBackground and acts on the result
	 * only if the dialog is still showing.
	 */
	private class BusinessDetailsLoader extends BaseLoader {

		private GetBusinessDetails mMethod;
		private Business mBusiness;

		public BusinessDetailsLoader(Context context, Business b) {
			super(context);

			mBusiness = b;
		}

		@Override
		public void cancel() {
			super.cancel();

			// Clears the tap guard and cancels the request only if doInBackground has already
			// created it.
			if (mMethod != null) {
				setItemListClicked(false);
				mMethod.cancel();
				mMethod = null;
			}
		}

		@Override
		protected void doInBackground() {
			// Load the method
			mMethod = new GetBusinessDetails(getContext(), mBusiness);
			mMethod.call();

			// If the dialog was dismissed during the call, the result is dropped and the tap guard
			// cleared.
			if (isShowing()) {
				post(new Runnable() {
					@Override
					public void run() {
						// mMethod is checked again because cancel may have nulled it between the
						// call and this posted runnable.
						if (mMethod != null && mMethod.getErrorCode() == 0) {

							// Pickup mode checks in directly unless the load came from
							// goToBizInfo, which always opens the details screen.
							if (sIsPickupMode && !isInfoRequested) {
								onCheckIn(mMethod.getResult());

							} else {

								if (!Logger.isNull(getActivity()))
									KeyboardUtils.hideKeyboard(getActivity());

								switchToBusinessDetails(mMethod.getResult());
							}
						} else {
							setItemListClicked(false);
						}
					}
				});
			} else {
				setItemListClicked(false);
			}
		}

	}

	/**
	 * Same flow as a row tap, but isInfoRequested is set first so pickup mode opens details
	 * instead of checking in. It skips the browse-app redirect and the analytics event.
	 */
	@Override
	public void goToBizInfo(Business b) {
		isInfoRequested = true;
		if (TYPE_CITIES == mListType) {

			if (!APIMethod.showNetworkNotAvailError(getActivity())) {

				mCity = b.getName();
				CityDetailsLoader dialog = new CityDetailsLoader(getActivity(),
						b.getName());
				dialog.show();
			}
		} else {
			if (sIsPickupMode) {
				setBusiness(b);
				setPickup(true);
			}

			if (!isItemListClicked()) {
				setItemListClicked(true);

				KeyboardUtils.hideKeyboard(getActivity());

				loadBusinessDetails(b);

			}
		}
	}

	/**
	 * Progress dialog that loads one city's businesses and, on success, switches the fragment into
	 * city mode with the matching header.
	 */
	protected class CityDetailsLoader extends BaseLoader {

		private GetBusinessListCity mMethod;

		private String mCity;

		public CityDetailsLoader(Context context, String city) {
			super(context);

			mCity = city;
		}

		@Override
		public void cancel() {
			super.cancel();

			if (mMethod != null) {
				setItemListClicked(false);
				mMethod.cancel();
				mMethod = null;
			}
		}

		@Override
		protected void doInBackground() {
			// Load the method
			mMethod = getBusinessListCity(getContext(), mCity);
			mMethod.call();

			if (isShowing()) {
				post(new Runnable() {
					@Override
					public void run() {
						// On error nothing changes: the mode, list and header stay as they were.
						if (mMethod != null && mMethod.getErrorCode() == 0) {
							mListType = TYPE_CITY;
							updateList(mMethod.getResult());
							updateHeader(mCity);
							if (!Logger.isNull(getActivity()))
								KeyboardUtils.hideKeyboard(getActivity());
						}
					}
				});
			}
		}

	}

	/**
	 * Factory hook so subclasses can supply their own city request.
	 */
	@NonNull
	protected GetBusinessListCity getBusinessListCity(Context context,
			String city) {
		return new GetBusinessListCity(context, city);
	}

}
