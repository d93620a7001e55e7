/*
 * Fetches a coupon on a loading thread. When the call succeeds and a caller fragment was set, it
 * pops itself and has the caller start the redeem dialog activity for a result, passing the amount
 * and the request code stored by newInstance. Any failure, and a success with no caller, goes to
 * handleError on the UI thread.
 */
package com.albelia.ui.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.albelia.Logger;
import com.albelia.api.methods.user.GetCoupon;
import com.albelia.ui.dialogs.RedeemCouponDialog;

public class GetCouponLoadingFragment extends BaseLoadingFragment
{
	private BaseFragment mCaller;
	private GetCoupon mMethod;
	
	private static final String ARG_REQUEST_CODE = "request_code";
	
	public static GetCouponLoadingFragment newInstance(int requestCode)
	{
		GetCouponLoadingFragment retVal = new GetCouponLoadingFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_REQUEST_CODE, requestCode);
		retVal.setArguments(args);
		
		return retVal;
	}
	
	public void setCallerFragment(BaseFragment caller)
	{
		mCaller = caller;
	}
	
	@Override
	protected BaseFragment doLoading()
	{
		// No cancellation check comes before this call, so the request is always sent once
		// doLoading runs.
		mMethod = new GetCoupon(getActivity());
		mMethod.call();
		if(!isCancelled())
		{
			if(mMethod.getErrorCode() == 0 && mCaller != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						popMe();
						Intent inte = new Intent(getActivity(), RedeemCouponDialog.class);
						inte.putExtra("amount", mMethod.getAmount());
						int requestCode = getArguments().getInt(ARG_REQUEST_CODE);
						mCaller.startActivityForResult(inte, requestCode);
					}
				});
			}
			else
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						handleError(mMethod);
					}
				});
			}
		}
		return null;
	}
	
	@Override
	protected void cancelLoading()
	{
		try
		{
			mMethod.cancel();
		}
		catch(Exception ex)
		{
			Logger.l(ex);
		}
	}
}
