/*
 * Registers a user and then logs them in on a background thread, reporting one result to a
 * listener on the UI thread. The constructor picks the requests: email sign-up builds a Register
 * call plus a Login call, while the Facebook, Google and PayPal types leave the register call null
 * and put a social register call in the login slot. run() skips registration once the
 * "is_registered" preference is set; otherwise it calls Register, stores the flag and goes on to
 * the login call. Each step first becomes the thread's cancelable method, and a cancelled thread
 * posts no result.
 */
package com.albelia.ui.fragments.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.albelia.Pref;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.login.Login;
import com.albelia.api.methods.login.Register;
import com.albelia.api.methods.login.RegisterFacebook;
import com.albelia.api.methods.login.RegisterGoogle;
import com.albelia.api.methods.login.RegisterPayPal;
import com.albelia.utils.CancelableThread;

public class RegisterThread extends CancelableThread {

	/**
	 * Receives either the failing register call's code and message, or the login call's code and
	 * message.
	 */
	public interface RegisterListener {
		void onRegisterDone(int errorCode, String returnString);
	}

	private Register mRegisterMethod;
	private APIMethod mLoginMethod;
	private RegisterListener mRegisterListener;
	private Activity mActivity;

	public RegisterThread(Activity activity, String firstName, String lastName, String email, String password, String dob, int authType, String authToken) {
		this(activity, firstName, lastName, email, password, dob, authType, authToken, null);
	}

	public RegisterThread(Activity activity, String firstName, String lastName, String email, String password, String dob, int authType, String authToken, String phone) {
		this(activity, firstName, lastName, email, password, dob, authType, authToken, phone, null);
	}

	/**
	 * Starts from a plain Login request, which the social cases below replace. An authType
	 * matching no case leaves mRegisterMethod null, so run() goes straight to that Login.
	 */
	public RegisterThread(Activity activity, String firstName, String lastName, String email, String password, String dob, int authType, String authToken, String phone, Bundle extraParams) {
		super(activity, false);
		mActivity = activity;
		mLoginMethod = new Login(activity, email, password);
		Pref.cachedPin(password);

		// initParams runs before the switch, so an override can read the extras before the
		// request-building hooks below are called.
		if (extraParams != null) {
			initParams(extraParams);
		}

		switch (authType) {
			case BaseSocialFragment.AUTH_TYPE_NONE:
				mRegisterMethod = getRegister(mActivity, firstName, lastName, email, password, dob, phone);
				break;
			case BaseSocialFragment.AUTH_TYPE_FACEBOOK:
				// Social sign-up has no separate register call: run() treats the null register
				// method as done and sends this social request through startLogin.
				mRegisterMethod = null;
				mLoginMethod = getRegisterFacebook(mActivity, firstName, lastName, email, authToken);
				break;
			case BaseSocialFragment.AUTH_TYPE_GOOGLE:
				mRegisterMethod = null;
				mLoginMethod = getRegisterGoogle(mActivity, firstName, lastName, email, authToken);
				break;
			case BaseSocialFragment.AUTH_TYPE_PAYPAL:
				mRegisterMethod = null;
				mLoginMethod = getRegisterPayPal(mActivity, firstName, lastName, email, authToken);
				break;
		}

		// This is null for the social types; startLogin later swaps in the login method.
		setCancelableMethod(mRegisterMethod);
	}

	/**
	 * Hook for subclasses; the base ignores the extras.
	 */
	protected void initParams(Bundle extraParams) {

	}

	@NonNull
	protected RegisterPayPal getRegisterPayPal(Context context, String firstName, String lastName, String email, String authToken) {
		return new RegisterPayPal(context, firstName, lastName, email, authToken);
	}

	@NonNull
	protected RegisterGoogle getRegisterGoogle(Context context, String firstName, String lastName, String email, String authToken) {
		return new RegisterGoogle(context, firstName, lastName, email, authToken);
	}

	@NonNull
	protected RegisterFacebook getRegisterFacebook(Context context, String firstName, String lastName, String email, String token) {
		// Passes email ahead of the names, unlike the other builders.
		return new RegisterFacebook(context, email, firstName, lastName, token);
	}

	@NonNull
	protected Register getRegister(Context context, String firstName, String lastName, String email, String password, String dob, String phone) {
		return new Register(context, firstName, lastName, email, password, dob, phone);
	}

	/**
	 * The listener is read when the posted Runnable runs on the UI thread, and a null listener
	 * drops the result.
	 */
	public void setRegisterListener(RegisterListener registerListener) {
		this.mRegisterListener = registerListener;
	}

	@Override
	public void run() {
		// Once any earlier run has stored the flag, a retry goes straight to login without
		// registering again.
		if (Pref.getPrefBoolean("is_registered")) {
			startLogin();
		} else {
			if(mRegisterMethod != null) {
				mRegisterMethod.call();
			}

			// A cancelled thread neither reports a register result nor logs in.
			if (!isCancelled()) {
				// error code 108 still counts as registered; its message is kept to be shown on login
				if ((mRegisterMethod != null && mRegisterMethod.getErrorCode() != 0) && 108 != mRegisterMethod.getErrorCode()) {
					// Any code other than 0 and 108 ends the run here: the register error is
					// reported and login is skipped. For example, code 5 posts (5, message), while
					// code 108 falls to the else branch.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mRegisterListener != null) {
								mRegisterListener.onRegisterDone(mRegisterMethod.getErrorCode(), mRegisterMethod.getReturnString());
							}
						}
					});
				} else {
					// Reached on code 0, on code 108, or when there is no register method.
					if(mRegisterMethod != null && mRegisterMethod.getErrorCode() == 108) {
						Pref.setPrefString("show_pop_up_on_login", mRegisterMethod.getReturnString());
					}
					Pref.setPrefBoolean("is_registered", true);
					startLogin();

				}
			}
		}
		// The base run is called last, after the requests and after any result has been posted.
		super.run();
	}

	private void startLogin() {
		setCancelableMethod(mLoginMethod);
		mLoginMethod.call();
		if (!isCancelled()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mRegisterListener != null) {
						mRegisterListener.onRegisterDone(mLoginMethod.getErrorCode(), mLoginMethod.getReturnString());
					}
				}
			});
		}
	}
}
