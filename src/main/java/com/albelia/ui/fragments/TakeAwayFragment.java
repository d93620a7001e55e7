/*
 * Hosts a take-away web page whose URL and business name come from the arguments. It intercepts
 * special URLs the page navigates to. The go-home and close links set the result to RESULT_OK and
 * then either switch to the home loader or pop this fragment. A check-in link opens the password
 * screen for a result. Phone and map links go to outside apps; a missing map app shows an error
 * dialog. Any other URL is left to load, and getResult reports mResultCode.
 */
package com.albelia.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albelia.R;
import com.albelia.ui.dialogs.EnterPasswordDialog;
import com.albelia.ui.dialogs.ErrorDialog;

@SuppressLint("ValidFragment")
public class TakeAwayFragment extends WebViewFragment {
    public static final String ARG_BIZ_NAME = "biz_name";
    public static final int RESULT_OK = 1;

    private static final int REQUEST_PASSWORD = 0;


    /**
     * Starts at 0 and becomes RESULT_OK only through the go-home or close links.
     */
    private int mResultCode;

    public static TakeAwayFragment newInstance(String bizName, String url) {
        TakeAwayFragment fragment = new TakeAwayFragment();
        Bundle args = new Bundle();

        args.putString(ARG_BIZ_NAME, bizName);
        // Stored under "uri" and read back with the same key by getURL.
        args.putString("uri", url);

        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.handleCreateView(inflater, container, savedInstanceState);
    }

    public int getResult() {
        return mResultCode;
    }

    @Override
    protected String getURL() {
        return getArguments().getString("uri");
    }

    @Override
    protected boolean handleRedirect(String url) {
        // Every matched link reports the URL as handled; only the final branch returns false.
        boolean retVal = true;
        if (url.toLowerCase().contains("app://gohome.takeaway")) {
            mResultCode = RESULT_OK;
            switchFragment(LoadHomeFragment.newInstance());
        } else if (url.toLowerCase().contains("app://close.takeaway")) {
            mResultCode = RESULT_OK;
            popMe();
        } else if (url.contains("app://check.in")) {
            startActivityForResult(new Intent(getActivity(), EnterPasswordDialog.class), REQUEST_PASSWORD);
        } else if (url.startsWith("tel:")) {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            // Dialling only starts when some app resolves the intent. Otherwise the tel link is
            // consumed with no feedback, unlike geo links, which show an error.
            if (dialIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(dialIntent);
            }
        } else if (url.startsWith("geo:")) {
            Intent navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (navIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(navIntent);
            } else {
                ErrorDialog.show(getActivity(), getString(R.string.error), getString(R.string.no_nav), getString(R.string.ok), null);
            }
        } else {
            retVal = false;
        }

        return retVal;
    }
}
