package com.albelia.ui.fragments.profile;

import android.os.Bundle;

import com.albelia.ui.fragments.WebViewFragment;

/**
 * Web view of the contact page; its URL is the page content value under the
 * R.string.profile_contuct_us_key key, passed in by the caller.
 */
public class ContactUsFragment extends WebViewFragment {

	public static ContactUsFragment newInstance(String title, String url) {
		ContactUsFragment fragment = new ContactUsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_URL, url);
		fragment.setArguments(args);
		return fragment;
	}
}
