/*
 * Hosts one floating fragment chosen by the integer under EXTRA_CODE. CODE_BILL builds the bill
 * fragment from the payment methods in EXTRA_PARAMS, and CODE_CONFIRM builds a confirmation
 * fragment from the business, user id, feedback flag, remaining balance and close-table flag. A
 * missing code finishes the activity at once, and so does an unknown code when no fragment was
 * restored. Activity results are passed on to the hosted fragment.
 */
package com.albelia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.albelia.ObjectBuilder;
import com.albelia.R;
import com.albelia.data.Business;
import com.albelia.data.PaymentMethod;
import com.albelia.ui.fragments.table.ConfirmationFragment;

import java.util.ArrayList;

public class FloatingActivity extends MainActivity {
	public static final String EXTRA_CODE = "code";
	public static final String EXTRA_PARAMS = "params";
	public static final String EXTRA_CLOSE_TABLE = "close_table";
	
	public static final int CODE_BILL = 1;
	public static final int CODE_CONFIRM = 2;
	
	public static final String PARAM_BIZ = "biz";
	public static final String PARAM_USER_ID = "userId";
	public static final String PARAM_SHOW_FEEDBACK = "showFeedback";
	public static final String PARAM_REMAINING_BALCNCE = "remainingBalance";
	public static final String PARAM_CAME_FROM_CLOSE_TABLE = "cameFromCloseTable";
	private MyBaseFragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_float);
		final int code = getIntent().getIntExtra(EXTRA_CODE, -1);
		if (-1 == code) {
			finish();
		} else {
			// After recreation the fragment manager has already restored the hosted fragment.
			if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyBaseFragment) {
				mFragment = (MyBaseFragment) getSupportFragmentManager().findFragmentById(R.id.container);
			}
			// When a fragment was restored, each case reuses it, and the add transaction below is
			// skipped so a second copy is not stacked in the container.
			final boolean restored = null != mFragment;
			switch(code) {
				case CODE_BILL: {
					ArrayList<PaymentMethod> methods = getIntent().getBundleExtra(EXTRA_PARAMS).getParcelableArrayList("methods");
					mFragment = restored ? mFragment : ObjectBuilder.buildBillFloatFragment(methods);
					break;
				}
				case CODE_CONFIRM: {
					Bundle params = getIntent().getBundleExtra(EXTRA_PARAMS);
					final Business b = params.getParcelable(PARAM_BIZ);
					final String userId = params.getString(PARAM_USER_ID);
					final boolean showFeedback = params.getBoolean(PARAM_SHOW_FEEDBACK);
					final float totalBalance = params.getFloat(PARAM_REMAINING_BALCNCE);
					final boolean camFromCloseTable = params.getBoolean(PARAM_CAME_FROM_CLOSE_TABLE);
					// A new fragment is built only when none was restored, but the rate-done
					// listener is attached in both cases, because a recreated fragment instance
					// does not carry a listener set on the old one. Rating ends the activity with
					// RESULT_OK.
					mFragment = restored ? mFragment : ConfirmationFragment.newInstance(getResources().getString(R.string.payment_confirmed_header), b, userId, showFeedback, totalBalance, camFromCloseTable);
					((ConfirmationFragment) mFragment).setOnRateDoneListener(new ConfirmationFragment.OnRateDoneListener() {
						@Override
						public void onRateDone() {
							setResult(RESULT_OK, null);
							finish();
						}
					});
					break;
				}
			}
			// An unknown code with nothing restored leaves mFragment null, so the activity closes.
			if (null == mFragment) {
				finish();
			} else {
				if (!restored) {
					FragmentTransaction ft = getSupportFragmentManager()
							.beginTransaction();
					ft.add(R.id.container, mFragment);
					ft.addToBackStack(null);
					// commitAllowingStateLoss lets the add go through even if the activity's state
					// has already been saved.
					ft.commitAllowingStateLoss();
				}
				// Hides the bubble for now; onResume in the base class decides again through
				// showBubble.
				hideBubble();	
			}
		}
	}
	
	/**
	 * Back is ignored; the screen closes through its fragment, for example through the rate-done
	 * callback.
	 */
	@Override
	public void onBackPressed() {}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mFragment.onActivityResult(requestCode, resultCode, data);
	}
}
