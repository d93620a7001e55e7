/*
 * Loads the payment methods available for an order on a loading thread. It passes the order id,
 * quick-business flag and business id stored by newInstance to GetPaymentMethods. On success it
 * pops itself and hands the result list to the listener set by setListener; on failure handleError
 * runs on the UI thread. Nothing is delivered when the fragment is paused or replaced by a newer
 * load before or after the call.
 */
package com.albelia.ui.fragments;

import android.os.Bundle;

import com.albelia.Logger;
import com.albelia.api.methods.user.GetPaymentMethods;
import com.albelia.data.PaymentMethod;

import java.util.ArrayList;

public class GetPaymentMethodsFragment extends BaseLoadingFragment
{
	public interface OnGetPaymentMethodsDoneListener
	{
		void onGetPaymentMethodsDone(ArrayList<PaymentMethod> result);
	}
	
	public static final String ARG_ORDER_ID = "order_id";
	public static final String ARG_QUICK_BIZ = "quick_biz";
	public static final String ARG_BIZ_ID = "biz_id";
	
	private GetPaymentMethods mMethod;
	private OnGetPaymentMethodsDoneListener mListener;
	
	/**
	 * Plain orders use a quick-business flag of false and a business id of 0.
	 */
	public static GetPaymentMethodsFragment newInstance(int orderId)
	{
		return newInstance(orderId, false, 0);
	}
	
	public static GetPaymentMethodsFragment newInstance(int orderId, boolean isQuickBiz, int bizId)
	{
		GetPaymentMethodsFragment retVal = new GetPaymentMethodsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_ORDER_ID, orderId);
		args.putBoolean(ARG_QUICK_BIZ, isQuickBiz);
		args.putInt(ARG_BIZ_ID, bizId);
		retVal.setArguments(args);
		
		return retVal;
	}
	
	public void setListener(OnGetPaymentMethodsDoneListener listener)
	{
		mListener = listener;
	}
	
	@Override
	protected BaseFragment doLoading()
	{
		if(!isCancelled())
		{
			int orderId = getArguments().getInt(ARG_ORDER_ID, 0);
			boolean isQuickBiz = getArguments().getBoolean(ARG_QUICK_BIZ);
			int bizId = getArguments().getInt(ARG_BIZ_ID);
			mMethod = new GetPaymentMethods(getActivity(), orderId, isQuickBiz, bizId);
			mMethod.call();
			// Checked again after the blocking call, because otherwise a pause during the request
			// would still pop and notify.
			if(!isCancelled())
			{
				if(mMethod.getErrorCode() == 0)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Pops itself first, then notifies; with no listener set, the result
							// is dropped.
							popMe();
							if(mListener != null)
							{
								mListener.onGetPaymentMethodsDone(mMethod.getResult());
							}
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
