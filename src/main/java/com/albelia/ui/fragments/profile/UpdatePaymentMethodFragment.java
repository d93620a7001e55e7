/*
 * Sends an UpdatePaymentMethod call for the type and id of the method passed to newInstance, as
 * the loading step of a BaseLoadingFragment. doLoading makes the call; unless loading was
 * cancelled, it then pops this fragment on the UI thread for error code 0, or passes the call to
 * handleError otherwise. It always returns null.
 */
package com.albelia.ui.fragments.profile;

import android.os.Bundle;

import com.albelia.Logger;
import com.albelia.api.methods.user.UpdatePaymentMethod;
import com.albelia.data.PaymentMethod;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.BaseLoadingFragment;

public class UpdatePaymentMethodFragment extends BaseLoadingFragment {
	private static final String ARG_PAYMENT_METHOD = "method";
	private UpdatePaymentMethod mMethod;
	
	public static UpdatePaymentMethodFragment newInstance(PaymentMethod method) {
		UpdatePaymentMethodFragment f = new UpdatePaymentMethodFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_PAYMENT_METHOD, method);
		f.setArguments(args);
		return f;
	}

	@Override
	protected BaseFragment doLoading() {
		if (!isCancelled()) {
			PaymentMethod paymentMethod = getArguments().getParcelable(ARG_PAYMENT_METHOD);
			mMethod = new UpdatePaymentMethod(getActivity(), paymentMethod.getType(), paymentMethod.getId());
			mMethod.call();
			// Cancellation is checked again after the call, so a cancelled load neither pops the
			// fragment nor shows an error.
			if (!isCancelled()) {
				if (mMethod.getErrorCode() == 0) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							popMe();
						}
					});
				} else {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							handleError(mMethod);
						}
					});
				}
			}
		}
		return null;
	}

	@Override
	protected void cancelLoading() {
		// mMethod is null if cancellation comes before doLoading creates it; the exception that
		// follows is caught and logged.
		try {
			mMethod.cancel();
		} catch (Exception e) {
			Logger.l(e);
		}
	}
}
