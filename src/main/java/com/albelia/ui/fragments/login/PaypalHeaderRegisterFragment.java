/*
 * Shows the same PayPal web flow, but hides the shared app header and uses the header inside the
 * layout instead. Its title says register or sign in, depending on the argument. Its case and font
 * follow boolean resources, and its back button calls the activity's back press.
 */
package com.albelia.ui.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.utils.FontUtils;
import com.albelia.utils.ViewUtils;

public class PaypalHeaderRegisterFragment extends PayPalRegisterFragment {

	private static final String ARG_IS_REGISTER = "arg_is_register";

	/**
	 * Reuses the parent's uri key and adds the register flag; a missing flag reads as false, which
	 * gives the sign-in title.
	 */
	public static PayPalRegisterFragment newInstance(String uri, boolean isRegister) {
		PayPalRegisterFragment fragment = new PaypalHeaderRegisterFragment();
		Bundle args = new Bundle();
		args.putString(ARG_URI, uri);
		args.putBoolean(ARG_IS_REGISTER, isRegister);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected void updateHeader() {
		// Hides the shared header; initHeader makes the layout's own header visible instead.
		getHeader().setVisibility(View.GONE);
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =  super.handleCreateView(inflater, container, savedInstanceState);
		initHeader(view);
		return view;
	}

	private void initHeader(View view) {
		RelativeLayout header = (RelativeLayout) view.findViewById(R.id.webview_header);
		header.setVisibility(View.VISIBLE);
		// Top padding equal to the status bar height keeps the header below the status bar.
		header.setPadding(0, ViewUtils.getStatusBarHeight(getActivity()), 0, 0);

		TextView title = (TextView) view.findViewById(R.id.header_title);
		boolean isRegister = getArguments().getBoolean(ARG_IS_REGISTER, false);
		if (isRegister) {
			title.setText(R.string.register);
		} else {
			title.setText(R.string.sign_in);
		}

		// Uppercases whatever text was just set, so it works for either title.
		if (getBooleanRes(R.bool.toupper_header)) {
			title.setText(title.getText().toString().toUpperCase());
		}
		if (getBooleanRes(R.bool.bold_header)) {
			title.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
		} else {
			title.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
		}

		View backButton = view.findViewById(R.id.header_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().onBackPressed();
			}
		});
	}


}
