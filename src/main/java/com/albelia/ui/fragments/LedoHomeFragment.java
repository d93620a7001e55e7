/*
 * Home screen variant that shows text labels for check-in. The label found in the inflated view
 * switches between the check-in string and the back-to-order string. Tapping check-in shows a
 * coming-home message in place of the base class behaviour.
 */
package com.albelia.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.Logger;
import com.albelia.R;
import com.albelia.data.UserDetails;
import com.albelia.ui.dialogs.MessageDialog;

public class LedoHomeFragment extends HomeFragment
{
	private TextView mCheckInText;
	
	public static HomeFragment newInstance(UserDetails ud, String progress)
	{
		HomeFragment retVal = new LedoHomeFragment();
		Bundle args = new Bundle();
		args.putParcelable("user_details", ud);
		args.putString("user_progress", progress);
		retVal.setArguments(args);
		
		return retVal;
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View retVal = super.handleCreateView(inflater, container, savedInstanceState);
		// Looked up after the parent class builds the view; the null checks below cover layouts
		// that lack this label.
		mCheckInText = (TextView)retVal.findViewById(R.id.home_check_in_text);
		
		return retVal;
	}

	@Override
	protected void showCheckInImage(View checkInBtn)
	{
		if(mCheckInText != null)
		{
			mCheckInText.setText(getStringRes(R.string.home_check_in));
		}
	}

	@Override
	protected void showBackToHomeImage(View checkInBtn)
	{
		if(mCheckInText != null)
		{
			mCheckInText.setText(getStringRes(R.string.home_back_to_order));
		}
	}
	
	@Override
	protected void onCheckIn()
	{
		if(!Logger.isNull(getActivity()))
			MessageDialog.showMessageDialog(getActivity(), "", getStringRes(R.string.home_coming_home), getStringRes(R.string.material_dialog_ok), null);
	}
}
