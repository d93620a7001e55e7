/*
 * Looks up businesses near the device and reports the first one, together with a stored code
 * string. Location updates from GPS and network providers are requested while the loader is
 * attached to a window, and the first fix unregisters them. doInBackground then settles a
 * position: it waits briefly for a fix, then tries recent last-known locations, then older ones,
 * then fixed coordinates. It queries GetBusinessList with the default radius and posts a not-found
 * message when the list is empty or the call fails. It then calls onBusinessFound with mBusiness
 * and the code.
 */
package com.albelia.ui.fragments.dinein;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.albelia.Constants;
import com.albelia.Logger;
import com.albelia.R;
import com.albelia.api.methods.biz.GetBusinessList;
import com.albelia.api.methods.biz.GetBusinessListBase;
import com.albelia.data.Business;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.utils.database.DatabaseHelper;

public class NearbyBusinessLoader extends BaseLoader implements LocationListener
{
	private GetBusinessListBase mMethod;

	private LocationManager mLocationManager;

	private float mLat;
	private float mLng;
	private String mCode;

	private OnBusinessSearchResultListener mOnBusinessSearchResultListener;

	private Business mBusiness;
	
	public NearbyBusinessLoader(Context context, String password)
	{
		super(context, false);
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The code is not used here; it is only passed on unchanged to onBusinessFound.
		mCode = password;
	}

	public void setOnBusinessSearchResultListener(
			OnBusinessSearchResultListener onBusinessSearchResultListener)
	{
		mOnBusinessSearchResultListener = onBusinessSearchResultListener;
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// In the Android API, 1000 and 10 are the minimum time (ms) and distance (m) between
			// updates.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, this);
		}
		if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10,
					this);
		}
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Unregisters the listener so the LocationManager no longer holds this loader after
		// detach.
		mLocationManager.removeUpdates(this);
	}

	public void cancel()
	{
		super.cancel();
		if (mMethod != null) {
			mMethod.cancel();
			mMethod = null;
		}
	}

	protected void doInBackground()
	{
		// findLocation returns false only when GPS is off, and in that case it has already
		// reported not-found.
		if (!findLocation() || !isShowing())
			return;

		mMethod = new GetBusinessList(getContext(), mLat, mLng, Constants.DEFAULT_RADIUS, false);
		mMethod.call();
		if (!isShowing())
			return;
		if (mMethod.getErrorCode() == 0) {
			if (mMethod.getResult().isEmpty()) {
				showNoPlacesMessage();
			}
		} else {
			showNoPlacesMessage();
		}

		// The first business in the result is taken as the match, and any others are ignored.
		if (mMethod != null && mMethod.getResult() != null && !mMethod.getResult().isEmpty())
			mBusiness = mMethod.getResult().get(0);

		// This call is made even after a not-found message was posted. Subclasses must accept
		// whatever mBusiness then holds.
		if (mOnBusinessSearchResultListener != null) {
			mOnBusinessSearchResultListener.onBusinessFound(mBusiness, mCode);
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
		mLat = (float) location.getLatitude();
		mLng = (float) location.getLongitude();
		// Removing updates after the first fix makes location tracking one-shot per attach.
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		Logger.l("onProviderDisabled: " + provider);
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		Logger.l("onProviderEnabled: " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		Logger.l("onStatusChanged: " + provider + ", status=" + status);
	}

	private void showNoPlacesMessage()
	{
		if (mOnBusinessSearchResultListener != null) {
			String errorMessage = DatabaseHelper.getInstance(getContext()).getAppStringRepo()
					.getDataByAppStringKey("NoPlaces");
			// The text stored under "NoPlaces" wins, and the built-in string is used only when the
			// stored one is empty.
			if (errorMessage.isEmpty()) {
				errorMessage = getContext().getString(R.string.no_location_found);
			}
			final String finalErrorMessage = errorMessage;
			post(new Runnable()
			{
				@Override
				public void run()
				{
					mOnBusinessSearchResultListener.onBusinessNotFound(finalErrorMessage);
				}
			});
		}
	}

	private boolean findLocation()
	{
		boolean gpsOn = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (!gpsOn) {
			if (mOnBusinessSearchResultListener != null)
				mOnBusinessSearchResultListener.onBusinessNotFound(getContext().getString(
						R.string.no_gps_message));
			return false;
		} else {
			// A latitude of 0 or -1 counts as "no fix yet". The loop polls every 100 ms for at
			// most 1000 ms, about ten checks, and stops early if the loader is dismissed.
			if (mLat == 0 || mLat == -1) {
				long startTime = System.currentTimeMillis();
				while (isShowing() && mLat <= 0
						&& System.currentTimeMillis() - startTime < 1000) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						Logger.l(e);
					}
				}
			}

			if (mLat == 0 || mLat == -1) {
				// last known locations older than this are only used as a fallback
				long maxTime = 4 * 60 * 60 * 1000;
				// These fixed coordinates are used only if neither provider has any last-known
				// location.
				float bestLat = 38.917957f;
				float bestLng = -77.037620f;
				Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (loc != null) {
					// A fix younger than four hours is used at once. An older one only replaces
					// the fallback. For example, with a 5-hour-old GPS fix and a 6-hour-old
					// network fix, the network coordinates win because they are checked second and
					// overwrite bestLat.
					if (System.currentTimeMillis() - loc.getTime() < maxTime) {
						mLat = (float) loc.getLatitude();
						mLng = (float) loc.getLongitude();
					} else {
						bestLat = (float) loc.getLatitude();
						bestLng = (float) loc.getLongitude();
					}
				}
				if (mLat == 0 || mLat == -1) {
					loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (loc != null) {
						if (System.currentTimeMillis() - loc.getTime() < maxTime) {
							mLat = (float) loc.getLatitude();
							mLng = (float) loc.getLongitude();
						} else {
							bestLat = (float) loc.getLatitude();
							bestLng = (float) loc.getLongitude();
						}
					}
				}
				if (mLat == 0 || mLat == -1) {
					Logger.l("use last location");
					mLat = bestLat;
					mLng = bestLng;
				}
			}
		}

		// This returns true even when the position is stale or the fixed fallback, so the search
		// always runs once GPS is enabled.
		return true;
	}

	public interface OnBusinessSearchResultListener
	{
		public void onBusinessFound(Business b, String code);

		public void onBusinessNotFound(String message);
	}
}
