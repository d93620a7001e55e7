/*
 * Loads the user's balance during the loading step and returns an AccountBalanceFragment built
 * from it. doLoading checks cancellation before and after the GetUserBalance call and returns null
 * when cancelled or on an error. Errors go to handleError on the UI thread.
 */
package com.albelia.ui.fragments.profile;

import android.os.Bundle;

import com.albelia.Logger;
import com.albelia.api.methods.user.GetUserBalance;
import com.albelia.data.UserBalance;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.BaseLoadingFragment;

public class LoadAccountBalanceFragment extends BaseLoadingFragment {
	private GetUserBalance mMethod;

	public static LoadAccountBalanceFragment newInstance() {
		LoadAccountBalanceFragment fragment = new LoadAccountBalanceFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected BaseFragment doLoading() {
		BaseFragment retVal = null;
		if (!isCancelled()) {
			mMethod = new GetUserBalance(getActivity());
			mMethod.call();
			// A cancel arriving during the call discards its result even if it succeeded.
			if (!isCancelled()) {
				if (mMethod.getErrorCode() == 0) {
					UserBalance ub = mMethod.getResult();
					retVal = AccountBalanceFragment.newInstance(ub);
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
		return retVal;
	}

	@Override
	protected void cancelLoading() {
		// Any exception from cancel is caught and logged, including when mMethod is still null
		// because loading never began.
		try {
			mMethod.cancel();
		} catch (Exception e) {
			Logger.l(e);
		}
	}

}
