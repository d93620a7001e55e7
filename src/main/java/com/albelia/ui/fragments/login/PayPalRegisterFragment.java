/*
 * Runs the PayPal login, billing or payment page in the web view and watches its redirects. A
 * redirect to the marker host is parsed into query parameters. A result of "0" passes name, email
 * and token to the listener. Any other result shows an error dialog, whose OK either goes back or
 * restarts a fresh copy of this fragment. The "paypal_exit_result" preference carries the
 * back-or-restart choice from handleRedirect to the dialog and to onActivityResult. The stored
 * login password and time are backed up in onCreateView and written back in onActivityResult.
 */
package com.albelia.ui.fragments.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.OnDialogClickListener;
import com.albelia.ui.fragments.WebViewFragment;
import com.albelia.utils.KeyboardUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class PayPalRegisterFragment extends WebViewFragment {

	/**
	 * Path values that getURL appends after the PayPal login URL; onCreateView compares against
	 * URI_REGISTER and URI_PAYPAL.
	 */
	public static final String URI_PAYMENT = "mpi";
	public static final String URI_REGISTER = "paypalBilling";
	public static final String URI_PAYPAL = "paypal";

	/**
	 * Argument key for that path, read by onCreateView, getURL and both restart paths.
	 */
	protected static final String ARG_URI = "uri";
	protected boolean mAddCardFinished = false;
	private boolean cancelRedirect = false;

	private int mTitleRes;
	private OnAddCardFinishedListener mListener;
	// Paypal API calls WebView result codes
	public static final String EXIT_RESULT_CODE = "10417";
	/**
	 * Request code given to ErrorDialog.show; onActivityResult acts only on this code.
	 */
	public static final int REQUEST_ERROR = 555;

	/**
	 * The uri is kept in the arguments so a restarted copy can be built from it alone.
	 */
	public static PayPalRegisterFragment newInstance(String uri) {
		PayPalRegisterFragment fragment = new PayPalRegisterFragment();
		Bundle args = new Bundle();
		args.putString(ARG_URI, uri);
		fragment.setArguments(args);

		return fragment;
	}


	/**
	 * Snapshot of the saved login; mCredentialsBackedUp guards the restore so values that were
	 * never read are never written back.
	 */
	private String mBackedUpPassword;
	private long mBackedUpTime;
	private boolean mCredentialsBackedUp = false;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// save user credentials so they can be restored when returning from the web view
		String uri = getArguments().getString(ARG_URI);
		// Credentials are backed up only for a non-empty uri other than URI_REGISTER or
		// URI_PAYPAL, compared case-insensitively. For those two, nothing is backed up and
		// onActivityResult leaves the saved login as it is.
		if (!TextUtils.isEmpty(uri) && !uri.equalsIgnoreCase(PayPalRegisterFragment.URI_REGISTER) && !uri.equalsIgnoreCase(PayPalRegisterFragment.URI_PAYPAL)) {
			mBackedUpTime = Pref.getPrefLong("time_logged_in");
			mBackedUpPassword = Pref.getPrefString("login_password");
			mCredentialsBackedUp = true;
		}

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.handleCreateView(inflater, container, savedInstanceState);
		if (getActivity() != null) {
			KeyboardUtils.hideKeyboardWitoutView(getActivity());
		}

		return view;
	}

	@Override
	protected void updateHeader() {
		if (getHeader() != null) {
			getHeader().setVisibility(View.VISIBLE);
			getHeader().setTitle(R.string.paypal);
			getHeader().showHomeButton(false);
			// The header back button just forwards to the activity's back press.
			getHeader().showBackButton(true, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(getActivity() != null) {
						getActivity().onBackPressed();
					}
				}
			});
		}
	}


	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// restore user credentials
		if (mCredentialsBackedUp) {
			// Writes the snapshot back, replacing any login values stored while the web page was
			// open.
			Pref.setPrefString("login_password", mBackedUpPassword);
			Pref.setPrefLong("time_logged_in", mBackedUpTime);
		}

		// Same choice as the dialog's onYesDefaultClick: with the exit flag set, clear it and go
		// back; otherwise replace this fragment with a new one that has the same uri, title and
		// listener.
		if(REQUEST_ERROR == requestCode) {
			if (Pref.getPrefBoolean("paypal_exit_result")) {
				Pref.setPrefBoolean("paypal_exit_result", false);
				getActivity().onBackPressed();
			} else {
				String uri = getArguments().getString(ARG_URI);
				PayPalRegisterFragment fragment = newInstance(uri);
				// A title of 0 means setTitle was never called, so none is copied.
				if (mTitleRes != 0) {
					fragment.setTitle(mTitleRes);
				}
				fragment.setOnAddCardFinishedListener(mListener);
				switchFragment(fragment);
			}
		}
	}
	@Override
	protected boolean canGoBack() {
		// Always allows going back, and from then on handleRedirect returns false without parsing
		// any URL.
		cancelRedirect = true;
		return true;
	}

	public void setTitle(int title) {
		mTitleRes = title;
	}

	public void setOnAddCardFinishedListener(OnAddCardFinishedListener listener) {
		mListener = listener;
	}

	@Override
	protected int getLayout() {
		return R.layout.frag_paypal_webview;
	}

	@Override
	protected String getURL() {
		// Base from APIMethod.onRelevantServer plus PAYPAL_LOGIN_URL, then the path and a fixed
		// query; for example, a uri of "mpi" ends in "mpi?appType=Ledo&userLocale=US".
		return APIMethod.onRelevantServer(APIMethod.PAYPAL_LOGIN_URL) + getArguments().getString(ARG_URI) + "?appType=Ledo" + "&userLocale=" + "us".toUpperCase();
	}

	@Override
	protected boolean handleRedirect(String url) {
		if (cancelRedirect) {
			return false;
		} else {
			// Null when the URL is not a marker redirect or has no query.
			HashMap<String, String> params = parseRedirect(url);
			if (params != null) {
				String result = params.get("result");
				// Default message, kept when there is no error parameter or decoding throws.
				String error = "error";
				try {
					String errorParam = params.get("error");
					if (errorParam != null) {
						// parseRedirect only turns "%20" into spaces, so the full URL decoding
						// happens here; for example "a%2Cb" becomes "a,b".
						error = URLDecoder.decode(errorParam, "UTF-8");
					}
				} catch (UnsupportedEncodingException e) {
					Logger.l(e);
				}
				// Only a result of exactly "0" counts as success; the listener also gets the error
				// text, which is "error" when none was sent. A missing result goes to the error
				// dialog.
				if (!TextUtils.isEmpty(result) && result.equals("0")) {
					String firstName = params.get("fname");
					String lastName = params.get("lname");
					String email = params.get("email");
					String token = params.get("token");
					if (mListener != null) {
						mListener.onAddCardFinished(PayPalRegisterFragment.this, firstName, lastName, email, token, error);
					}
				} else {
					if (EXIT_RESULT_CODE.equals(result)) {
						// The exit code sets the flag, so OK goes back instead of retrying.
						Pref.setPrefBoolean("paypal_exit_result", true);
					}
					OnDialogClickListener listener = new OnDialogClickListener() {
						@Override
						public void onYesDefaultClick() {
							if (Pref.getPrefBoolean("paypal_exit_result")) {
								Pref.setPrefBoolean("paypal_exit_result", false);
								getActivity().onBackPressed();
							} else {
								String uri = getArguments().getString(ARG_URI);
								PayPalRegisterFragment fragment = newInstance(uri);
								if (mTitleRes != 0) {
									fragment.setTitle(mTitleRes);
								}
								fragment.setOnAddCardFinishedListener(mListener);
								switchFragment(fragment);
							}
						}
					};
					ErrorDialog.show(REQUEST_ERROR, getActivity(), "ERROR", error, "OK", listener);
				}

				// True for any parsed marker redirect, success or error; false when the URL was
				// not one.
				return true;
			} else {
				cancelRedirect = false;
			}
		}

		return false;
	}

	private HashMap<String, String> parseRedirect(String url) {
		HashMap<String, String> retVal = null;
		if (url.contains("www.bogus.com")) {
			int startIndex = url.indexOf('?');
			if (-1 != startIndex) {
				String[] params = url.substring(startIndex + 1).split("&");

				retVal = new HashMap<String, String>();

				for (int i = 0; i < params.length; i++) {
					String[] nameValue = params[i].split("=");

					if (2 == nameValue.length) {
						String value = nameValue[1].replace("%20", " ");

						retVal.put(nameValue[0], value);
					}
				}
			}
		}

		return retVal;
	}

	/**
	 * Receives the parsed values, any of which may be null; error is the decoded text or "error".
	 */
	public interface OnAddCardFinishedListener {
		void onAddCardFinished(PayPalRegisterFragment fragment, String firstName, String lastName,
							   String email, String token, String error);
	}

}
