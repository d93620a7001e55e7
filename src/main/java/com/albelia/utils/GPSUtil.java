package com.albelia.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.albelia.Constants;
import com.albelia.Logger;
import com.albelia.R;
import com.albelia.ui.dialogs.ErrorDialog;

/**
 * Keeps the last known position in static fields. mLat and mLng hold a fixed default until a fix
 * is read.
 */
public class GPSUtil {
	private static LocationManager mLocationManager;
	public static float mLat = Constants.DEFAULT_LAT_LOCATION;
	public static float mLng = Constants.DEFAULT_LNG_LOCATION;
	
	/**
	 * Check if GPS is turned ON on device
	 */
	public static boolean checkGPS(Context context, boolean showError) {
		// The manager is fetched once from the first context passed in and reused afterwards.
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}

		boolean isGPSOn = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (!isGPSOn && showError) {
			ErrorDialog.show(context, "", context.getString(R.string.no_gps_message), context.getString(R.string.ok), null);
		}

		return isGPSOn;
	}

	/**
	 * Reads only cached last-known fixes and never requests updates. Any exception, such as a
	 * missing location permission, is logged and leaves the coordinates unchanged.
	 */
	public static void findMyLocation(Context context) {
		try {
			if (mLocationManager == null) {
				mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			}
			boolean gps_enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			Location net_loc = null, gps_loc = null, finalLoc = null;

			if (gps_enabled)
				gps_loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (network_enabled)
				net_loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// if there are both values choose one by accuracy
			if (gps_enabled || network_enabled) {

				if (gps_loc != null && net_loc != null) {
					// GPS wins when its accuracy value is less than or equal to the network
					// one, so ties go to GPS.
					if (gps_loc.getAccuracy() <= net_loc.getAccuracy())
						finalLoc = gps_loc;
					else
						finalLoc = net_loc;
				}

				// if only one value is there, use it
				else {
					if (gps_loc != null) {
						finalLoc = gps_loc;
					}
					else if (net_loc != null) {
						finalLoc = net_loc;
					}
				}
				if (finalLoc != null) {
					// Narrowed from double to float.
					mLat = (float) finalLoc.getLatitude();
					mLng = (float) finalLoc.getLongitude();
				}

			}
		} catch (Exception e) {
			Logger.l(e);
		}

	}
}
