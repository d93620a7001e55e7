/*
 * Shows the bill fragment built from the payment methods in EXTRA_PAYMENT_METHODS. Its container
 * is first stretched to the screen size from ViewUtils, then the fragment replaces the container's
 * content, and activity results are passed on to the fragment.
 */
package com.albelia.ui;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.albelia.ObjectBuilder;
import com.albelia.R;
import com.albelia.data.PaymentMethod;
import com.albelia.ui.fragments.table.BillFloatFragment;
import com.albelia.utils.ViewUtils;

import java.util.ArrayList;

public class FloatingBillActivity extends MainActivity {
	public static final String EXTRA_ORDER_DETAILS = "od";
	public static final String EXTRA_PAYMENT_METHODS = "methods";
	private BillFloatFragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_float_bill);
		ArrayList<PaymentMethod> methods = getIntent().getParcelableArrayListExtra(EXTRA_PAYMENT_METHODS);
		mFragment = (BillFloatFragment) ObjectBuilder.buildBillFloatFragment(methods);
		Point size = ViewUtils.getScreenSize(this);
		
		ViewGroup container = (ViewGroup) findViewById(R.id.container);
		// The cast requires the container's layout params to be FrameLayout params; width and
		// height take the x and y of the screen size.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
		lp.width = size.x;
		lp.height = size.y;
		container.setLayoutParams(lp);
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The fragment is not added to the back stack or to FragmentStackActivity's local stack,
		// so back navigation does not track it.
		ft.replace(R.id.container, mFragment);
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * Back is ignored, so the bill screen can only be closed from inside the fragment.
	 */
	@Override
	public void onBackPressed() {}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mFragment.onActivityResult(requestCode, resultCode, data);
	}
}
