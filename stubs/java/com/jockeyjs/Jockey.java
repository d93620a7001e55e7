// Stand-in for the Jockey bridge (com.jockeyjs.Jockey), written from this app's callers
// (WebViewFragment, MasterPassWebViewFragment): events between a page in a WebView and the app, by
// name, with a JSON payload. JockeyImpl describes how a page sends and receives them.
package com.jockeyjs;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public interface Jockey {
    /** Puts the bridge between the WebView and the client given to setWebViewClient. */
    void configure(WebView webView);

    /** Adds a handler for the page's events of this name. */
    void on(String type, JockeyHandler handler);

    void setWebViewClient(WebViewClient client);

    /** Sends an event to the page (not called by the app yet). */
    void send(String type, WebView webView, Object payload);
}
