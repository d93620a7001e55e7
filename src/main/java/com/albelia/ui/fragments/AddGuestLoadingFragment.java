/*
 * Redeems a join code on a background thread and reports the outcome. The code given to
 * newInstance is read back from the arguments in doLoading and sent through JoinCode. Error code 0
 * shows a success dialog against the caller's activity, using the request code given to setCaller;
 * any other code goes to the shared handleError on the UI thread. doLoading returns null, so the
 * base class never replaces the current fragment once loading ends.
 */
package com.albelia.ui.fragments;

import android.os.Bundle;

import com.albelia.Logger;
import com.albelia.R;
import com.albelia.api.methods.table.JoinCode;
import com.albelia.ui.dialogs.MessageDialog;

public class AddGuestLoadingFragment extends BaseLoadingFragment
{
	private static final String ARG_CODE = "code";
	
	private BaseFragment mCaller;
	private int mCallerRequestCode;
	
	private JoinCode mMethod;
	
	public static AddGuestLoadingFragment newInstance(String code)
	{
		AddGuestLoadingFragment retVal = new AddGuestLoadingFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CODE, code);
		retVal.setArguments(args);
		return retVal;
	}
	
	/**
	 * Needed before a successful load finishes, because the success dialog reads mCaller's
	 * activity and request code.
	 */
	public void setCaller(BaseFragment f, int requestCode)
	{
		mCaller = f;
		mCallerRequestCode = requestCode;
	}
	
	@Override
	protected BaseFragment doLoading()
	{
		if(!isCancelled())
		{
			String code = getArguments().getString(ARG_CODE);
			mMethod = new JoinCode(getActivity(), code);
			mMethod.call();
			// Checked again after the blocking call, so a pause or a newer load during the request
			// shows nothing.
			if(!isCancelled())
			{
				if(mMethod.getErrorCode() == 0)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						
						@Override
						public void run()
						{
							MessageDialog.showMessageDialog(mCaller.getActivity(), mCallerRequestCode, "", getString(R.string.friend_added_successfully),
									getString(R.string.ok));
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
