// Stand-in for the Jockey bridge's JockeyImpl, written from this app's callers (WebViewFragment,
// MasterPassWebViewFragment). The protocol of this stand-in:
// - page to app: the page navigates to jockey://event/<id>?<URL-encoded JSON> where the JSON is
//   {"type": "<event name>", "payload": {...}}; the bridge's WebViewClient takes the URL, hands the
//   payload to each handler of that name and answers with Jockey.triggerCallback("<id>") if the page
//   defines it. Every other URL goes to the app's own WebViewClient.
// - app to page: send(type, webView, payload) evaluates Jockey.trigger("<type>", <payload JSON>).
package com.jockeyjs;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JockeyImpl implements Jockey {
    private final Map<String, List<JockeyHandler>> mHandlers = new HashMap<String, List<JockeyHandler>>();
    private final WebViewClient mBridgeClient = new BridgeClient();
    private WebViewClient mClient = new WebViewClient();
    private WebView mWebView;

    /** A new bridge each time, so each page has only its own handlers. */
    public static Jockey getDefault() {
        return new JockeyImpl();
    }

    @Override
    public void configure(WebView webView) {
        mWebView = webView;
        webView.setWebViewClient(mBridgeClient);
    }

    @Override
    public void on(String type, JockeyHandler handler) {
        List<JockeyHandler> handlers = mHandlers.get(type);
        if (handlers == null) {
            handlers = new ArrayList<JockeyHandler>();
            mHandlers.put(type, handlers);
        }
        handlers.add(handler);
    }

    /** The client sees every URL but the bridge's own; it is put back even if replaced meanwhile. */
    @Override
    public void setWebViewClient(WebViewClient client) {
        mClient = client;
        if (mWebView != null) {
            mWebView.setWebViewClient(mBridgeClient);
        }
    }

    @Override
    public void send(String type, WebView webView, Object payload) {
        webView.evaluateJavascript("Jockey.trigger(" + JSONObject.quote(type) + ","
                + JSONObject.wrap(payload) + ")", null);
    }

    private void receive(WebView view, Uri uri) {
        String id = uri.getLastPathSegment();
        String query = uri.getEncodedQuery();
        try {
            JSONObject event = new JSONObject(query == null ? "{}" : URLDecoder.decode(query, "UTF-8"));
            JSONObject payload = event.optJSONObject("payload");
            Map<Object, Object> map = payload != null ? toMap(payload) : new HashMap<Object, Object>();
            List<JockeyHandler> handlers = mHandlers.get(event.optString("type"));
            if (handlers != null) {
                for (JockeyHandler handler : handlers) {
                    handler.doPerform(map);
                }
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            android.util.Log.w("Jockey", "bad event " + uri, e);
        }
        view.evaluateJavascript("window.Jockey&&Jockey.triggerCallback&&Jockey.triggerCallback("
                + JSONObject.quote(id) + ")", null);
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static Map<Object, Object> toMap(JSONObject object) throws JSONException {
        Map<Object, Object> map = new HashMap<Object, Object>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    /** Takes the bridge's URLs and passes everything that the app's client listens to on to it. */
    private class BridgeClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && url.startsWith("jockey:")) {
                receive(view, Uri.parse(url));
                return true;
            }
            return mClient.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mClient.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mClient.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            mClient.onLoadResource(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            mClient.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            mClient.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
