/*
 * Shows the FAQ in a web view whose URL is the "Faq" page-content value, using the frag_faq
 * layout. handleRedirect logs each redirect URL, flips mInAnswer, and returns false for every URL.
 */
package com.albelia.ui.fragments.profile;

import android.os.Bundle;

import com.albelia.Logger;
import com.albelia.R;
import com.albelia.ui.fragments.WebViewFragment;

public class FAQFragment extends WebViewFragment {

	private boolean mInAnswer;

	public static FAQFragment newInstance() {
		FAQFragment fragment = new FAQFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public boolean handleBackPressed() {
		return super.handleBackPressed();
	}

	@Override
	public boolean shouldShowOpenTableBubble() {
		return true;
	}

	@Override
	protected String getURL() {
		return getPageContentValue("Faq");
	}

	@Override
	protected boolean handleRedirect(final String url) {

		Logger.l("handleRedirect: " + url);

		mInAnswer = !mInAnswer;
		return false;
	}

	@Override
	protected int getLayout() {
		return R.layout.frag_faq;
	}
}
