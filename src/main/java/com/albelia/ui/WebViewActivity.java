package com.albelia.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.albelia.R;
import com.albelia.ui.fragments.WebViewFragment;

/**
 * Shows one web page in a WebViewFragment. The header is hidden with EXTRA_HIDE_HEADER; the
 * fragment shows it again only when it has a title.
 */
public class WebViewActivity extends BaseActivity {

	public static final String EXTRA_URL = "url";
	public static final String EXTRA_HIDE_HEADER = "hide_header";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_SHOW_HOME_BUTTON = "show_home_button";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		if (getIntent().getBooleanExtra(EXTRA_HIDE_HEADER, false)) {
			findViewById(R.id.header).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Added once the header is known, so the fragment's updateHeader reaches it.
		WebViewFragment frag = WebViewFragment.newInstance(getIntent().getStringExtra(EXTRA_TITLE),
				getIntent().getStringExtra(EXTRA_URL));
		frag.getArguments().putBoolean(WebViewFragment.ARG_HOME_IN_HEADER,
				getIntent().getBooleanExtra(EXTRA_SHOW_HOME_BUTTON, false));

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.container, frag);
		ft.commitAllowingStateLoss();

		setRootFragment(frag);
	}
}
