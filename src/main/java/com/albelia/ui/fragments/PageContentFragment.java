/*
 * Shows one page in the web view, taking its URL and header title from the arguments newInstance
 * stores. Pressing back closes the hosting activity instead of walking page history, and no URL is
 * intercepted as a redirect.
 */
package com.albelia.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;

public class PageContentFragment extends WebViewFragment {
    private static final String ARG_URL = "url";
    // PDF links are opened through the embedded Google Docs viewer
    private static final Object PDF_URL_PREFIX = "https://docs.google.com/gview?embedded=true&url=";

    public static PageContentFragment newInstance(String url, String title) {
        PageContentFragment fragment = new PageContentFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void updateHeader() {
        if (getHeader() != null) {
            getHeader().clear();
            getHeader().setTitle(getArguments().getString("title"));
            getHeader().showHomeButton(true);
        }
    }

    /**
     * Reloads the page, then finishes the whole activity, and returns true so the back press
     * counts as handled.
     */
    @Override
    public boolean onBackPressed() {
        reload();
        getActivity().finish();
        return true;
    }

    @Override
    protected boolean canGoBack() {
        return false;
    }

    @Override
    protected String getURL() {
        String url = getArguments().getString(ARG_URL);
        // Null or empty URLs skip the PDF check and are returned unchanged.
        if (!TextUtils.isEmpty(url)) {
            int size = url.length();
            // Only the last four characters are compared, and case matters. For example, "a/b.pdf"
            // becomes the viewer prefix followed by "a/b.pdf", while "a/b.PDF" loads as it is.
            if (url.substring(size - 4, size).equals(".pdf")) {
                url = PDF_URL_PREFIX + url;
            }
        }

        return url;
    }

    @Override
    protected boolean handleRedirect(String url) {
        return false;
    }
}
