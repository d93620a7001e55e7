/*
 * Hosts a WebView that loads either inline HTML or a URL taken from the fragment arguments, and
 * turns in-page navigations to app-defined URLs into native actions. reload builds a
 * WebViewClient, installs it through Jockey, and starts the load. That client sends each started
 * or overridden URL through handleRedirect and then handleOpenExternalBrowser, records the outcome
 * in mRedirected, and arms or clears a page-load timeout. Back presses go to the activity when
 * mCanGoBack is set; otherwise they go to the page's handleBackButton script, whose failure
 * navigates to the exceptionGoBack URL. Close and home URLs can first confirm the login through an
 * async user-details call before the caller's listener runs. Contact picking round-trips through
 * onActivityResult and reports back to the page via applySelectedEmail.
 */
package com.albelia.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jockeyjs.Jockey;
import com.jockeyjs.JockeyImpl;
import com.albelia.CallApiMehods;
import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.UserDetails;
import com.albelia.ui.BaseActivity;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.OnDialogClickListener;
import com.albelia.ui.dialogs.YesNoDialog;
import com.albelia.ui.views.progressbar.ProgressBarCircularIndeterminate;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.apache.http.cookie.Cookie;

/**
 * Subclasses customise the page through the protected hooks setJockeyEvents, setWebViewBackground,
 * setExtraProperties, getURL, getLayout and handleRedirect, all of which are called from
 * handleCreateView or reload.
 */
public class WebViewFragment extends BaseFragment {

	public static final String TAG = "webview";

	public static final String IS_HOME_FRAG = "is_home_frag";

	public static final String ARG_TITLE = "title";
	public static final String ARG_URL = "uri";
	public static final String ARG_HTML = "html";
	/**
	 * When true, the header shows a home button; otherwise it shows a back button that forwards to
	 * the activity.
	 */
	public static final String ARG_HOME_IN_HEADER = "show_home_in_header";
	/**
	 * Read only on a home URL carrying backType=back, to choose between the slide-in-bottom and
	 * slide-back transitions.
	 */
	public static final String ARG_CAME_FROM_HOME = "is_came_from_home";

	/**
	 * These markers are matched with contains rather than equality, so query parameters such as
	 * isLoggedIn=true or backType=back may follow them.
	 */
	public static final String BACK_TO_HOME = "app://gohome";
	public static final String CLOSE_VIEW = "app5://closeView";
	private static final String EXCEPTION_GO_BACK = "app://exceptionGoBack";

	/**
	 * Distinguishes the contact picker result from CODE_TIMEOUT_DIALOG in onActivityResult.
	 */
	private static final int PICK_CONTACT_RESULT = 7154;

	protected Jockey mJockey;

	/**
	 * Passed to ErrorDialog.show as its code, and also handled in onActivityResult, where it
	 * triggers the same back navigation as the dialog's OK button.
	 */
	public static final int CODE_TIMEOUT_DIALOG = 6463;

	private ProgressBarCircularIndeterminate mProgress;
	protected WebView mWebView;
	/**
	 * Set to true once a URL in the current load has been consumed by native handling, and reset
	 * by reload; while it is true, onPageStarted skips the redirect checks.
	 */
	private boolean mRedirected;
	private Handler mTimeoutHandler;

	/**
	 * True when a title argument was supplied, or after an exceptionGoBack or goBack URL; decides
	 * whether onBackPressed goes to the activity or to the page script.
	 */
	protected boolean mCanGoBack;

	/**
	 * A null title makes mCanGoBack false, so back presses are first offered to the page's
	 * handleBackButton script.
	 */
	public static WebViewFragment newInstance(String argUrl) {
		return newInstance(null, argUrl);
	}

	public static WebViewFragment newInstance(String argTitle, String argUrl) {
		WebViewFragment frag = new WebViewFragment();
		Bundle b = new Bundle();
		b.putString(ARG_URL, argUrl);
		b.putString(ARG_TITLE, argTitle);
		frag.setArguments(b);
		return frag;
	}

    @Override
    public boolean handleBackPressed() {
        boolean handled = false;
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            handled = true;
        }
        return handled;
    }

    @Override
	protected boolean canGoBack() {
		return mCanGoBack;
	}

	@Override
	public boolean onBackPressed() {
		if (mCanGoBack) {
			if (getActivity() != null) {
				getActivity().onBackPressed();
			}
		} else {
			mWebView.loadUrl("javascript:try { handleBackButton(); } catch ( e ) { "
					+ "window.location='app://exceptionGoBack'; }");
		}
		return true;
	}

	@Override
	public boolean shouldShowOpenTableBubble() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.l("CookieSyncManager.createInstance()");
		// The sync manager has to exist before setCookies calls
		// CookieSyncManager.getInstance().sync() during view creation.
		CookieSyncManager.createInstance(getActivity().getApplicationContext());
	}

	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters here: Jockey is configured before setJockeyEvents so subclasses can
		// register handlers, and setCookies runs before reload so the first request carries the
		// API cookies.
		super.handleCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(getLayout(), container, false);

		mTimeoutHandler = new Handler();
		mCanGoBack = getArguments().getString(ARG_TITLE) != null;
		mProgress = (ProgressBarCircularIndeterminate) v.findViewById(R.id.progress);
		mWebView = (WebView) v.findViewById(R.id.webview);

		mJockey = JockeyImpl.getDefault();
		setWebViewBackground();
		// This must precede reload, because reload installs its client through
		// mJockey.setWebViewClient.
		mJockey.configure(mWebView);

		setJockeyEvents();

		mWebView.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= 11) {
			mWebView.getSettings().setAllowContentAccess(true);
		}
		mWebView.getSettings().setAllowFileAccess(true);
		// The file-URL access setters exist only from API 16, so older devices keep the platform
		// defaults.
		if (Build.VERSION.SDK_INT >= 16) {
			mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setSupportMultipleWindows(true);

		mWebView.setWebChromeClient(new WebChromeClient());
		setCookies(mWebView);

		mWebView.requestFocus(View.FOCUS_DOWN);
		// Refocuses the WebView on touch down or up if it lost focus; returning false leaves the
		// event to the WebView's own handling.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);

		setExtraProperties(mWebView);
		reload();
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A timeout dialog result leads back whatever its resultCode; a contact pick reads the
		// contact on RESULT_OK and otherwise reports failure code 1 to the page.
		switch (requestCode) {
		case CODE_TIMEOUT_DIALOG:
            onTimeoutDialogClosed();
			break;
		case PICK_CONTACT_RESULT:
			if (resultCode == Activity.RESULT_OK) {
				onContactSelected(data);
			} else {
				applySelectedEmailFailed();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing pending callbacks keeps the timeout dialog from appearing while the fragment is
		// paused.
		stopTimer();
	}

	protected void setJockeyEvents() { }

	protected void setWebViewBackground() {
        mWebView.setBackgroundColor(getColorRes(R.color.webview_background_before_loading));
    }

	protected void setExtraProperties(View v) { }

	protected String getURL() {
		return getArguments().getString(ARG_URL);
	}

	protected boolean handleRedirect(String url) {
		boolean handled = true;
		if (url.contains(EXCEPTION_GO_BACK)) {
			mCanGoBack = true;
			if (getActivity() != null) {
				getActivity().onBackPressed();
			}
		} else if (url.contains("app://goback.takeaway") || url.contains(CLOSE_VIEW)) {
			goBack(url, new CheckUserLogInListener() {
				@Override
				public void onCheckUserDone() {
					if (!Logger.isNull(getActivity()) && (isAdded())) {
						getActivity().onBackPressed();
					}
				}
			});
		} else if (url.contains(BACK_TO_HOME) || url.contains("app://gohome.takeaway")) {
			// With backType=back the activity is popped with a transition; otherwise the activity,
			// cast to BaseActivity, is sent home.
			final boolean shouldGoback = url.contains("backType=back");
			goBack(url, new CheckUserLogInListener() {
				@Override
				public void onCheckUserDone() {
					if (getActivity() != null) {
						if (shouldGoback) {
							if (!Logger.isNull(getActivity()) && (isAdded())) {
								getActivity().onBackPressed();
							}

							// The pending transition set right after onBackPressed picks the
							// animation for that pop.
							boolean isCameFromHome = getArguments().getBoolean(ARG_CAME_FROM_HOME);
							if (isCameFromHome) {
                                getActivity().overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_fade_out);
							} else {
								getActivity().overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
							}
						} else {
							((BaseActivity) getActivity()).gotoHome();
						}
					}
				}
			});
		} else if (url.contains("app://getContactsEmail")) {
			openContactList();
		} else if (url.contains("mailto:")) {
			// mailto URLs go through a chooser; tel URLs open the dialer with the number filled
			// in, since ACTION_DIAL does not place the call.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
					Uri.parse(url));
			startActivity(Intent.createChooser(emailIntent, "Choose"));
		} else if (url.contains("tel:")) {
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse(url));
			startActivity(callIntent);
		} else {
			handled = false;
		}
		return handled;
	}

	private void openContactList() {
		// Setting the Email content type makes the picker return the URI of an email data row,
		// which onContactSelected then queries.
		final Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
		startActivityForResult(intent, PICK_CONTACT_RESULT);
	}

	/**
	 * Reads the first row of the picked URI, taking the email (DATA1) and the display name, and
	 * calls applySelectedEmail(0, name, email) with both escaped. An empty email reports failure
	 * code 1. Any exception, including one from a null cursor or a missing column, is only logged.
	 */
	private void onContactSelected(Intent data) {
		Cursor c = null;
		try {
			final Uri selectedEmail = data.getData();
			if (getActivity() == null) {
				return;
			}
			c = getActivity().getContentResolver().query(selectedEmail, null, null, null, null);
			c.moveToFirst();
			String email = c.getString(c
					.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA1));
			String name = c.getString(c
					.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			if (!email.isEmpty()) {
				mWebView.loadUrl("javascript:applySelectedEmail(0,'" + escapeJsString(name) + "','"
						+ escapeJsString(email) + "')");
			} else {
				applySelectedEmailFailed();
			}
		} catch (Exception e) {
			Logger.l(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	// Escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are escaped first so the backslashes added before quotes are not doubled;
		// for example, O'Brien becomes O\'Brien. A null value stays null and prints as null in the
		// script.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	private void applySelectedEmailFailed() {
		mWebView.loadUrl("javascript:applySelectedEmail(1)");
	}

	/**
	 * Sets mCanGoBack first, so a later onBackPressed here goes to the activity rather than the
	 * page script. With isLoggedIn=true the listener runs after the async user check; otherwise it
	 * runs at once.
	 */
	private void goBack(String url, final CheckUserLogInListener listener) {
		mCanGoBack = true;
		CheckUserLogInListener checkUserLogInListener = new CheckUserLogInListener() {
			@Override
			public void onCheckUserDone() {
				listener.onCheckUserDone();
			}
		};

		if (url.contains("isLoggedIn=true")) {
			checkIfUserLoggedIng(checkUserLogInListener);
		} else {
			checkUserLogInListener.onCheckUserDone();
		}
	}

	@Override
	protected void updateHeader() {
		if (getHeader() != null) {
			getHeader().clear();

			String title = getArguments().getString(ARG_TITLE);
			if (title != null) {
				if (title.equalsIgnoreCase(getStringRes(R.string.app_faq))) {
					getHeader().setTitle(title, true);
				} else {
					getHeader().setTitle(title);
				}

				getHeader().showHeader();
			}
			if (getArguments().getBoolean(ARG_HOME_IN_HEADER, false)) {
				getHeader().showHomeButton(true);
			} else {
				getHeader().showBackButton(true, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getActivity() != null) {
							getActivity().onBackPressed();
						}
					}
				});
			}
		}
	}

	protected int getLayout() {
		return R.layout.frag_webview;
	}

	/**
	 * Builds a fresh client on each call, resets mRedirected, and loads the HTML argument in
	 * preference to the URL. The progress view stays visible until onPageFinished.
	 */
	public void reload() {
		Logger.l("reload");
		WebViewClient webViewClient = new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// To create timeout message for the page loading
				initTimer();

				Logger.l("onPageStarted: " + url);

				// Stop bogus pages and show an empty page instead
				if (!TextUtils.isEmpty(url) && url.contains("bogus.com")) {
					Logger.l("page started with bogus - cleanup");
					// Swapping in a plain WebViewClient means this fragment's handlers no longer
					// fire for the blank page or any later load until reload runs again.
					mWebView.stopLoading();
					mWebView.setWebViewClient(new WebViewClient());
					mWebView.loadData("<html></html>", "text/html", "utf-8");
				}

				// After one URL has been consumed, later page starts in the same load skip the
				// handlers; shouldOverrideUrlLoading recomputes the flag on each navigation.
				if (!mRedirected) {
					mRedirected = handleRedirect(url);
					if (!mRedirected) {
						mRedirected = handleOpenExternalBrowser(url);
					}
				}
				if (mRedirected) {
					stopTimer();
				}

				mWebView.setVisibility(View.VISIBLE);

				// Handle unexpected errors
				if (!TextUtils.isEmpty(url) && url.contains("site/login")) {
					// A login-page URL hides the view, shows the unexpected-error dialog, detaches
					// this client, and loads an empty document.
					mWebView.setVisibility(View.INVISIBLE);
					if (getActivity() != null) {
						ErrorDialog.show(getActivity(), "", getStringRes(R.string.unexpect_error),
								getStringRes(R.string.ok), null);
					}
					mWebView.stopLoading();
					mWebView.setWebViewClient(new WebViewClient());
					mWebView.loadData("", "text/html", "utf-8");
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Stop the time-out message
				stopTimer();

				Logger.l("onPageFinished: " + url);
				mProgress.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				mRedirected = handleRedirect(url);
				if (!mRedirected) {
					mRedirected = handleOpenExternalBrowser(url);
				}
				if (mRedirected) {
					stopTimer();
				}
				// Returning true stops the WebView from loading a URL that was already handled
				// natively.
				return mRedirected;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				Logger.l("onLoadResource: " + url);
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler,
					SslError error) {
				// Starts from a generic message, replaces it by the primary error type, and
				// appends the continue question; Yes proceeds with the load and No cancels it.
				String message = "SSL Certificate error.";
				switch (error.getPrimaryError()) {
					case SslError.SSL_NOTYETVALID:
						message = getStringRes(R.string.ssl_no_yet_valid);
						break;
					case SslError.SSL_EXPIRED:
						message = getStringRes(R.string.ssl_expired);
						break;
					case SslError.SSL_IDMISMATCH:
						message = getStringRes(R.string.ssl_id_mismatch);
						break;
					case SslError.SSL_UNTRUSTED:
						message = getStringRes(R.string.ssl_untrusted);
						break;
				}
				message += " " + getStringRes(R.string.ssl_continue);

				if (!Logger.isNull(getActivity())) {
					YesNoDialog.show(getActivity(), 0, "", message, getStringRes(R.string.yes),
							getStringRes(R.string.no), new OnDialogClickListener() {
								@Override
								public void onYesDefaultClick() {
									handler.proceed();
								}

								@Override
								public void onNoClick() {
									handler.cancel();
								}
							});
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {

				// Either error dialog's OK button leaves the screen through the activity's back
				// press.
				OnDialogClickListener listener = new OnDialogClickListener() {
					@Override
					public void onYesDefaultClick() {
						if (getActivity() != null) {
							getActivity().onBackPressed();
						}
					}
				};

				// Without a network, the no_network dialog is shown whatever URL failed.
				if (!APIMethod.isNetworkAvail(getActivity())) {
					if (getActivity() != null) {
						ErrorDialog.show(getActivity(), 0, "",
								getStringRes(R.string.no_network), getStringRes(R.string.ok), "",
								listener);
					}
				} else {
					// Failures of bogus and internal app URLs are ignored
					if (failingUrl == null || (!failingUrl.contains("bogus.com")
							&& !failingUrl.contains(BACK_TO_HOME)
							&& !failingUrl.contains("app://goback.takeaway"))) {
						Logger.l("onReceivedError: " + errorCode + ", " + description + ", "
								+ failingUrl);
						mWebView.setVisibility(View.INVISIBLE);
						if (getActivity() != null) {
							ErrorDialog.show(getActivity(), 0, "",
									getStringRes(R.string.unexpect_error),
									getStringRes(R.string.ok), "", listener);
						}
					}
				}
			}
		};
		mJockey.setWebViewClient(webViewClient);

		mRedirected = false;

		String html = getArguments().getString(ARG_HTML);
		if (!TextUtils.isEmpty(html)) {
			// Relative links and resources in the inline HTML resolve against this base URL.
			mWebView.loadDataWithBaseURL("http://www.payapp.example", html, "text/html", "utf-8", null);
		} else {
			HashMap<String, String> extraHeaders = new HashMap<String, String>();
			// Sends the app's API User-Agent as a request header on the URL load.
			extraHeaders.put("User-Agent", APIMethod.getUserAgent(getActivity()));
			mWebView.loadUrl(getURL(), extraHeaders);
		}

		mWebView.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.VISIBLE);
	}

	protected void setCookies(WebView wv) {
		Logger.l("setCookies");

		CookieManager cookieManager = CookieManager.getInstance();
		if (cookieManager != null) {
			List<Cookie> cookies = APIMethod.getCookies();
			if (cookies != null) {
				ListIterator<Cookie> iter = cookies.listIterator();
				while (iter.hasNext()) {
					Cookie c = iter.next();

                    // For example, a cookie named sid with value 42 and domain .example.com is
                    // stored as "sid=42; domain=.example.com", keyed by its domain.
                    String browserCookie = c.getName() + "=" + c.getValue() + "; domain=" + c.getDomain();
					cookieManager.setCookie(c.getDomain(), browserCookie);
					Logger.l("setBrowserCookie: " + c.getDomain() + ": "
							+ c.getName());
				}
			}
			Logger.l("setCookies done - CookieSyncManager.getInstance().sync()");
			// Flushes the cookies just set so the WebView's first request can see them.
			CookieSyncManager.getInstance().sync();
		}
	}

	private void initTimer() {
		// TimeoutSeconds is converted to milliseconds, so "30" gives 30000. An empty value leaves
		// -1 and arms no timer; a non-numeric value is logged and nothing is armed; zero or a
		// negative value also arms nothing.
		String secondsString = getAppStringValue("TimeoutSeconds");
		final String timeoutMessage = getAppStringValue("timeoutMessage");

		long timeoutSeconds = -1;
		if (!TextUtils.isEmpty(secondsString)) {
			try {
				timeoutSeconds = Long.parseLong(secondsString) * 1000;
			} catch (NumberFormatException e) {
				Logger.l(e);
				return;
			}
		}

		if (timeoutSeconds > 0) {
			if (mTimeoutHandler == null) {
				mTimeoutHandler = new Handler();
			}
			// When it fires, this shows timeoutMessage with CODE_TIMEOUT_DIALOG, and OK leaves the
			// screen via onTimeoutDialogClosed.
			mTimeoutHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ErrorDialog.show(getActivity(), CODE_TIMEOUT_DIALOG, "", timeoutMessage,
							getStringRes(R.string.ok), "", new OnDialogClickListener() {
								@Override
								public void onYesDefaultClick() {
                                    // Going back
                                    onTimeoutDialogClosed();
								}
							});
				}
			}, timeoutSeconds);
		}
	}

	private void stopTimer() {
		if (mTimeoutHandler != null) {
			// A null token removes every pending callback and message on this handler, not only
			// the timeout runnable.
			mTimeoutHandler.removeCallbacksAndMessages(null);
		}
	}

    /**
     * Posts the back press to the UI thread and checks the activity again inside, because it can
     * detach before the runnable executes.
     */
    private void onTimeoutDialogClosed() {
        if (!Logger.isNull(getActivity())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!Logger.isNull(getActivity())) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }
    }

    class MyJavaScriptInterface {
		@JavascriptInterface
		public void processHTML(String html) {
			Logger.l(html);
		}
	}

    /**
     * Saves the WebView cookies for the current URL under the "cookies" preference before
     * GetUserDetails runs. An error code of 0 logs the user in, and the listener is called
     * whatever the result.
     */
    private void checkIfUserLoggedIng(final CheckUserLogInListener listener) {
		showLoader(true);

		String cookies = CookieManager.getInstance().getCookie(mWebView.getUrl());
		Pref.setPrefString("cookies", cookies);

		if (getActivity() != null) {
			new CustomAsyncTask(new GetUserDetails(getActivity()), new CustomAsyncTask.DoneListener() {
				@Override
				public void onDone(APIMethod apim) {
					showLoader(false);
					GetUserDetails getUserDetails = (GetUserDetails) apim;
					UserDetails userDetails = getUserDetails.getResult();
					if (apim.getErrorCode() == 0) {
						logInToApp(userDetails);
					}
					listener.onCheckUserDone();
				}
			}).execute();
		}
	}

	private void logInToApp(UserDetails userDetails) {
		// The nikoovim counters are reset when the fragment is detached, or when it is attached
		// and the should_load_nikoovim resource is true.
		if (isAdded()) {
			if (getBooleanRes(R.bool.should_load_nikoovim)) {
				Pref.setPrefInt("nikoovim_quantity", 10);
				Pref.setPrefInt("nikoovim_count", 0);
				Pref.setPrefBoolean("is_nikoovim_load_after_payment", false);
			}
		} else {
			Pref.setPrefInt("nikoovim_quantity", 10);
			Pref.setPrefInt("nikoovim_count", 0);
			Pref.setPrefBoolean("is_nikoovim_load_after_payment", false);
		}

		// These preferences mark the session as logged in under the returned username before
		// callAllMethod runs with the application context.
		Pref.setPrefBoolean("is_looged_in", true);
		Pref.setPrefString("email", userDetails.getUsername());
		Pref.setPrefBoolean("should_show_insert_code_pin", true);
		Pref.setPrefBoolean("should_init_mix_panel_notifications", true);
		Pref.setPrefString("last_used_logCK_CAME_FROM_SELECT_ITEMS_TOTALin_email", userDetails.getUsername());
		Pref.setPrefBoolean("guide_shown", true);
		Pref.setPrefBoolean("came_from_browse_app", false);
		if (getActivity() != null) {
			CallApiMehods.callAllMethod(getActivity().getApplicationContext(), false);
		}
	}

	private boolean handleOpenExternalBrowser(String url) {
		if (url != null) {
			String lowerCaseUrl = url.toLowerCase();
			if (lowerCaseUrl.startsWith("openineexternalbrowser")) {
				String externalUrl = url.replaceAll("(?i)openineexternalbrowser:", "");
				Intent i= new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(externalUrl));
				startActivity(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Called once the optional login check has finished, so navigation can proceed.
	 */
	interface CheckUserLogInListener {
		void onCheckUserDone();
	}
}
