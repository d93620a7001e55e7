/*
 * Opens a web page in a dialog-styled activity, passing the string from the "html" extra to
 * loadUrl. Before loading, setCookies copies the cookies held by APIMethod into the WebView
 * CookieManager, so requests from the page carry the same cookies. The WebViewClient logs page
 * events and finishes the activity when a URL contains a close marker, and the header X button
 * also finishes it.
 */
package com.albelia.ui.dialogs;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.albelia.Logger;
import com.albelia.R;
import com.albelia.api.APIMethod;

import java.util.List;
import java.util.ListIterator;

public class WebViewDialog extends DialogActivity {
	public static final String EXTRA_HTML = "html";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_webview);

		// CookieSyncManager must be created before setCookies calls
		// CookieSyncManager.getInstance(), which throws if no instance exists.
		CookieSyncManager.createInstance(getApplicationContext());

		String html = getIntent().getStringExtra(EXTRA_HTML);

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// setAllowContentAccess exists from API 11 and the file-URL settings below from API 16, so
		// each is set only on those versions.
		if (Build.VERSION.SDK_INT >= 11) {
			webView.getSettings().setAllowContentAccess(true);
		}
		webView.getSettings().setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= 16) {
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		setCookies(webView); // sets all http cookies onto webview

		findViewById(R.id.header_x).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					finish();
				}
			});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Logger.l("onPageStarted: " + url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Logger.l("onPageFinished: " + url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.l("shouldOverrideUrlLoading: " + url);
				// Plain substring match: any URL containing either marker closes the dialog, and
				// returning true stops the WebView from loading it; returning false lets the
				// WebView load every other URL itself.
				if (url.contains("close.address") || url.contains("app5://closeView")) {
					finish();
					return true;
				}
				return false;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				Logger.l("onLoadResource: " + url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Logger.l("onReceivedError: " + errorCode + ", " + description + ", " + failingUrl);
			}
		});
		webView.loadUrl(html);

		// RESULT_OK is set up front, so the caller gets it however the dialog is closed.
		setResult(RESULT_OK);
	}

	/**
	 * Each cookie is written as "name=value; domain=" plus its domain and stored under that
	 * domain. A null manager skips everything, a null list skips only the copy, and sync() then
	 * writes the cookie store to persistent storage.
	 */
	private void setCookies(WebView webView) {
		Logger.l("setCookies");
		CookieManager cookieManager = CookieManager.getInstance();
		if (cookieManager != null) {
			List<org.apache.http.cookie.Cookie> cookies = APIMethod.getCookies();
			if (cookies != null) {
				for (ListIterator<org.apache.http.cookie.Cookie> iter = cookies.listIterator(); iter.hasNext(); ) {
					org.apache.http.cookie.Cookie cookie = iter.next();
					final String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
					cookieManager.setCookie(cookie.getDomain(), cookieString);
					// log only the cookie name, never its value
					Logger.l("setBrowserCookie: " + cookie.getDomain() + ": " + cookie.getName());
				}
			}
			Logger.l("setCookies done - CookieSyncManager.getInstance().sync()");
			CookieSyncManager.getInstance().sync();
		}
	}
}
