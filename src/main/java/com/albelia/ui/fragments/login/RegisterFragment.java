/*
 * A registration form built on BaseRegisterFragment and prefilled from name and email arguments,
 * with no PIN step. Once registration completes, it marks the guide as shown and replaces the
 * whole task with HomeActivity.
 */
package com.albelia.ui.fragments.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albelia.Pref;
import com.albelia.R;
import com.albelia.ui.HomeActivity;
import com.albelia.utils.FontUtils;

public class RegisterFragment extends BaseRegisterFragment {

	/**
	 * Arguments are stored under first_name, last_name and email; any of them may be null.
	 */
	public static RegisterFragment newInstance(String firstName, String lastName, String email) {

		Bundle args = new Bundle();
		args.putString("first_name", firstName);
		args.putString("last_name", lastName);
		args.putString("email", email);
		RegisterFragment fragment = new RegisterFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) super.handleCreateView(inflater, container, savedInstanceState);
		// Applies the regular font to every child after the base class has inflated the form.
		FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

		return view;
	}

	@Override
	protected void updateHeader() {
		getHeader().clear();
		getHeader().setTitle(R.string.register);
		getHeader().showBackButton(true, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().onBackPressed();
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.frag_register;
	}

	@Override
	protected boolean isPINRequired() {
		return false;
	}

	@Override
	protected void onRegisterDone() {
		Pref.setPrefBoolean("guide_shown", true);
		if (getActivity() != null) {
			Intent i = new Intent(getActivity(), HomeActivity.class);
			// CLEAR_TASK together with NEW_TASK removes the activities already in the task, so
			// HomeActivity becomes its root; this activity is finished and a fade is used in both
			// directions.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(i);
			getActivity().finish();
			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
}
