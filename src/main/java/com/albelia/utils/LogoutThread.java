/*
 * Logs the user out on a background task after checking that the current order does not block it.
 * doLogout shows the activity's loader, looks up the current order and, if it is open, returns an
 * error message instead of calling Logout; a successful Logout clears the stored session.
 * onPostExecute then shows the message or opens the splash screen.
 */
package com.albelia.utils;

import android.content.Intent;
import android.os.AsyncTask;

import com.albelia.CallApiMehods;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.login.Logout;
import com.albelia.api.methods.table.GetOrderDetails;
import com.albelia.data.OrderDetails;
import com.albelia.stats.Analytics;
import com.albelia.ui.FragmentStackActivity;
import com.albelia.ui.SplashActivity;
import com.albelia.ui.dialogs.ErrorDialog;

public class LogoutThread {

	private FragmentStackActivity mActivity;
	private boolean				mShouldMoveToSplashScreen;
	/**
	 * Set through shouldStayOnScreen before doLogout to skip the splash screen after a successful
	 * logout.
	 */
	private boolean				mShouldStayOnScreen;

	public LogoutThread(FragmentStackActivity activity) {
		mActivity = activity;
		mShouldMoveToSplashScreen = false;
		mShouldStayOnScreen = false;
	}
	
	public void shouldStayOnScreen(boolean value) {
		mShouldStayOnScreen = value;
	}
	
	@SuppressWarnings("unchecked")
	public void doLogout() {
		mActivity.showLoader(true);
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// Order id 0 means no current order, which skips the open-order check.
				int orderId = getCurrentOrderId();
				String logOutMsg = null;
				if (orderId != 0) {
					logOutMsg = canLogout(orderId);
				}
				if (logOutMsg == null) {
					Logout logoutMethod = new Logout(mActivity);
					logoutMethod.call();
					if (logoutMethod.getErrorCode() == 0) {
						clearPref();
						// Error code 0 counts as success. When the activity is paused, null is
						// returned with the splash flag unset, so onPostExecute only hides the
						// loader; a failed logout while paused ends the same way.
						if (!mActivity.isPaused()) {
							mShouldMoveToSplashScreen = true;
						} else {
							return null;
						}
					} else {
						if (mActivity.isPaused()) {
							return null;
						}
						logOutMsg = logoutMethod.getReturnString();
					}
				}
				return logOutMsg;
			}

			@Override
			protected void onPostExecute(String msg) {
				mActivity.showLoader(false);
				if (msg != null) {
					ErrorDialog.show(mActivity, "", msg, mActivity.getString(R.string.ok), null);
				} else if (mShouldMoveToSplashScreen && !mShouldStayOnScreen) {
					startSplashScreen();
				}
			}
		}.execute();
	}

	private int getCurrentOrderId() {
		// Requests order details with id 0 and takes the returned order's id; no result gives 0.
		GetOrderDetails getOrderDetails = new GetOrderDetails(mActivity, 0, 0L);
		getOrderDetails.call();
		OrderDetails od = getOrderDetails.getResult();
		int orderId = 0;
		if (od != null) {
			orderId = od.getId();
		}
		return orderId;
	}

	private String canLogout(int orderId) {
		GetOrderDetails getOrderDetailsRequest = new GetOrderDetails(mActivity, orderId, 0L);
		getOrderDetailsRequest.call();
		OrderDetails od = getOrderDetailsRequest.getResult();
		// An open order blocks logout with sign_out_error; any other status allows it.
		return od != null && od.getStatus() == OrderDetails.STATUS_OPEN ? mActivity.getString(R.string.sign_out_error) : null;
	}

	/**
	 * Resets the stored session: cookies, login and registration flags, profile fields, cached PIN
	 * and payment token.
	 */
	private void clearPref() {
		APIMethod.clearCookies();
		Pref.setPrefString("cookies", null);
		Pref.setPrefBoolean("should_show_insert_code_pin", true);
		Pref.setPrefBoolean("is_looged_in", false);
		Pref.setPrefString("email", "");
		Pref.setPrefString("first_name", "");
		Pref.setPrefString("last_name", "");
		Pref.clearCachedPin();
		Pref.setPrefBoolean("is_registered", false);
		Pref.setPrefString("facebook_user_id", "");
		Pref.setPrefString("paypal_token", "");
		CallApiMehods.onLogout();
        Pref.setCheckoutBiz();
	}

    private void startSplashScreen() {
        Intent intent = new Intent(mActivity, SplashActivity.class);
        // CLEAR_TASK with NEW_TASK drops every activity in the task, so back cannot return to a
        // logged-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("skip_splash", true);
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        mActivity.finish();
        Analytics.sendEvent("Logout");
    }
}
