/*
 * Refreshes the signed-in user's details on a loading thread and stores the first name, last name
 * and username in preferences under the keys first_name, last_name and email. doLoading returns no
 * fragment, so the base class switches nothing. Callers learn that loading is done only through
 * the loading-done listener, which then receives null.
 */
package com.albelia.ui.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.albelia.Logger;
import com.albelia.MCApp;
import com.albelia.Pref;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.data.UserDetails;

public class LoadHomeFragment extends BaseLoadingFragment
{
	private GetUserDetails mGetDetailsMethod;
	
	public static LoadHomeFragment newInstance()
	{
		LoadHomeFragment retVal = new LoadHomeFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, "");
		retVal.setArguments(args);
		return retVal;
	}
	
	@Override
	protected BaseFragment doLoading()
	{
		//benfit url
		getAppStringValue(MCApp.BLOCK_HEAD_BENEFIT_ID);
		if(!isCancelled())
		{
			mGetDetailsMethod = new GetUserDetails(getActivity());
			mGetDetailsMethod.call();
			if(! isCancelled())
			{
				// For any nonzero error code, the stored preferences stay as they were.
				if(mGetDetailsMethod.getErrorCode() == 0)
				{
					UserDetails mUserDetailsResult = mGetDetailsMethod.getResult();
					Pref.setPrefString("first_name", mUserDetailsResult.getFirstName());
					Pref.setPrefString("last_name", mUserDetailsResult.getLastName());
					Pref.setPrefString("email", mUserDetailsResult.getUsername());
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
			mGetDetailsMethod.cancel();
		}
		catch(Exception ex)
		{
			Logger.l(ex);
		}
	}
	
	private boolean isNetworkAvail()
	{
		ConnectivityManager connMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}
}
