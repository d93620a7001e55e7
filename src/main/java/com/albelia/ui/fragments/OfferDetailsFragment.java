package com.albelia.ui.fragments;

import android.os.Bundle;

import com.albelia.Logger;
import com.albelia.ui.MainActivity;

public class OfferDetailsFragment extends WebViewFragment
{
	public static final int REQUEST_OFFER = 421;
	
	public static final int RESULT_OK = 1;
	public static final int RESULT_PASSWORD = 2;
	
	public static final String ARG_BIZ_NAME = "biz_name";
	
	/**
	 * Stays 0 until a close address is seen.
	 */
	private int mResultCode;
	
	public static OfferDetailsFragment newInstance(String bizName, String uri, boolean isHomeFragment)
	{
		OfferDetailsFragment retVal = new OfferDetailsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_BIZ_NAME, bizName);
		args.putString("uri", uri);
		args.putBoolean("is_home_frag", isHomeFragment);
		retVal.setArguments(args);
		
		return retVal;
	}
	
	public int getResult()
	{
		return mResultCode;
	}
	
	@Override
	protected String getURL()
	{
		return getArguments().getString("uri");
	}
	
	@Override
	protected boolean handleRedirect(String url)
	{
		Logger.l("========================================== url: " + url);
		boolean retVal = true;
		if(url.equals("app://close.address"))
		{
			mResultCode = RESULT_OK;
			if(getActivity() instanceof MainActivity)
			{
				popMe();
			}
			else
			{
				getActivity().setResult(RESULT_OK);
				getActivity().finish();
			}
		}
		else if(url.equals("app://close.address2"))
		{
			mResultCode = RESULT_PASSWORD;
			if(getActivity() instanceof MainActivity)
			{
				popMe();
			}
			else
			{
				getActivity().setResult(RESULT_PASSWORD);
				getActivity().finish();
			}
		}
		else
		{
			// URLs must match exactly: any other URL returns false, including a close address with
			// extra characters added.
			retVal = false;
		}
		return retVal;
	}
}
