/*
 * Shows the terms and conditions page, whose URL comes from getPageContentValue under the key
 * "Terms & Conditions". The header gets the terms title and a back button that forwards to the
 * activity's back handling. Web history is allowed, and mailto links open an email chooser instead
 * of loading.
 */
package com.albelia.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.albelia.R;

public class TOCFragment extends WebViewFragment {
    public static TOCFragment newInstance() {
        TOCFragment fragment = new TOCFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void updateHeader() {
        if (getHeader() != null) {
            getHeader().clear();
            getHeader().setTitle(R.string.terms_title);
            getHeader().showBackButton(true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks that arrive after the fragment is detached do nothing.
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }
    }

    @Override
    protected String getURL() {
        return getPageContentValue("Terms & Conditions");
    }

    @Override
    protected boolean handleRedirect(String url) {
        boolean retVal = false;
        // A URL containing "mailto:" anywhere is handed to an email app and reported as handled.
        // Every other URL returns false.
        if (url.contains("mailto:")) {
            openEmail(url);
            retVal = true;
        }

        return retVal;
    }

    @Override
    protected boolean canGoBack() {
        return true;
    }

    private void openEmail(String email) {
        // The whole mailto URL becomes the ACTION_SENDTO data, and the chooser offers the apps
        // that accept it.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse(email)), "Open with"));
    }
}
