/*
 * Fetches the user's payment methods with GetPaymentMethods as the background step of a BaseLoader
 * and keeps the result for the load listener to read.
 */
package com.albelia.ui.fragments.profile;

import android.content.Context;

import com.albelia.api.methods.user.GetPaymentMethods;
import com.albelia.data.PaymentMethod;
import com.albelia.ui.dialogs.BaseLoader;

import java.util.ArrayList;

public class PaymentMethodsLoader extends BaseLoader {
	private ArrayList<PaymentMethod> mPaymentMethods;
	
	public PaymentMethodsLoader(Context context) {
		super(context);
	}

	/**
	 * Null until doInBackground has stored the call's result.
	 */
	public ArrayList<PaymentMethod> getPaymentMethods() {
		return mPaymentMethods;
	}

	@Override
	protected void doInBackground() {
		GetPaymentMethods method = new GetPaymentMethods(getContext(), 0, false, 0);
		method.call();
		mPaymentMethods = method.getResult();
	}
}
