/*
 * Shows the web page whose URL is passed to newInstance. The header is titled with the menu string
 * and has a back button that acts like the system back key. handleRedirect returns false for every
 * URL, so this fragment claims no link as handled.
 */
package com.albelia.ui.fragments;

import android.os.Bundle;
import android.view.View;

import com.albelia.R;

public class BenfitFragment extends WebViewFragment
{
	private static final String ARG_URL = "url";
	
	public static BenfitFragment newInstance(String url)
	{
		BenfitFragment retVal = new BenfitFragment();
		Bundle args = new Bundle();
		args.putString(ARG_URL, url);
		retVal.setArguments(args);
		return retVal;
	}
	
	@Override
	protected void updateHeader()
	{
		getHeader().clear();
		getHeader().setTitle(R.string.menu);
		getHeader().showBackButton(true, new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				getActivity().onBackPressed();
			}
		});
	}
	
	@Override
	protected String getURL()
	{
		return getArguments().getString(ARG_URL);
	}
	
	@Override
	protected boolean handleRedirect(String url)
	{
		return false;
	}
}
