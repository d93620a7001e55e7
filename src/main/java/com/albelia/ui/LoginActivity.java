package com.albelia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.EditText;

import com.facebook.CallbackManager;
import com.albelia.MCApp;
import com.albelia.ObjectBuilder;
import com.albelia.R;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.KeyboardUtils;

/**
 * Sign-in or register screen, chosen by EXTRA_TYPE. Activity results go to the Facebook callback
 * manager set by the social fragments and, through super, to the GoogleManager.
 */
public class LoginActivity extends BaseActivity {

	public static final String EXTRA_TYPE = "type";

	public static final int TYPE_SIGN_IN = 0;
	public static final int TYPE_REGISTER = 1;

	private CallbackManager mFacebookCallbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// Google sign-in resolves its errors through this activity.
		((MCApp)getApplication()).getGoogleManager().onCreate(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Added once the header is known, so the fragment's updateHeader reaches it.
		BaseFragment frag;
		if (TYPE_REGISTER == getIntent().getIntExtra(EXTRA_TYPE, TYPE_SIGN_IN)) {
			frag = ObjectBuilder.buildRegisterFragment("", "", "", "");
		} else {
			frag = ObjectBuilder.buildSignInFragment();
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.container, frag);
		ft.commitAllowingStateLoss();

		setRootFragment(frag);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (null != mFacebookCallbackManager) {
			mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void setFacebookCallbackManager(CallbackManager callbackManager) {
		mFacebookCallbackManager = callbackManager;
	}

	/** Set focus to non edit text, so keyboard will not be displayed */
	public void releaseFocus() {
		EditText edit = (EditText) findViewById(R.id.focus_grabber);
		edit.requestFocus();
		KeyboardUtils.hideKeyboard(edit);
	}
}
