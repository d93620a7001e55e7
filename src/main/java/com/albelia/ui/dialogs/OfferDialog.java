/*
 * Lays out the dialog, wires the x button to finish, and in onPostCreate puts an
 * OfferDetailsFragment built from the business name and URL extras into the container.
 */
package com.albelia.ui.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.albelia.R;
import com.albelia.ui.fragments.OfferDetailsFragment;

/**
 * Dialog-styled activity showing a benefit page. The page closes it through
 * app://close.address (OfferDetailsFragment.RESULT_OK) or app://close.address2
 * (OfferDetailsFragment.RESULT_PASSWORD); the x button closes it with no result.
 */
public class OfferDialog extends DialogActivity {

	public static final String EXTRA_BIZ_NAME = "bizName";
	public static final String EXTRA_URL = "url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_offer);

		findViewById(R.id.header_x).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult leaves the caller's result as cancelled.
				finish();
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Built in onPostCreate, after onCreate has set the layout, so R.id.container exists when
		// the transaction runs.
		OfferDetailsFragment frag = OfferDetailsFragment.newInstance(
				getIntent().getStringExtra(EXTRA_BIZ_NAME), getIntent().getStringExtra(EXTRA_URL), false);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.container, frag);
		// Allowing state loss keeps the commit from throwing if the activity state has already
		// been saved.
		ft.commitAllowingStateLoss();
		setRootFragment(frag);
	}
}
