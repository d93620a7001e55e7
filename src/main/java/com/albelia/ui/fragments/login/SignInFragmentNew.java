/*
 * Runs the sign-in screen and the steps that follow a successful login. After the base class
 * reports that login is done, user details are fetched asynchronously and the names and VIP flag
 * are saved in preferences. The user then goes either to account verification, after a social
 * login with a PIN required, or to HomeActivity as the only activity in a new task. Focusing the
 * email or password field shifts the form container up by mScrollSize once, tracked by mScrolled.
 * releaseFocus undoes the shift, and navigation to register or forgot-password waits 250 ms for
 * that shift back to finish.
 */
package com.albelia.ui.fragments.login;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.UserDetails;
import com.albelia.stats.Analytics;
import com.albelia.ui.HomeActivity;
import com.albelia.ui.LoginActivity;
import com.albelia.ui.MyBaseFragment;
import com.albelia.ui.views.CustomEditText;
import com.albelia.utils.FontUtils;
import com.albelia.utils.ViewUtils;

public class SignInFragmentNew extends BaseLoginFragment {

	private View mScrollContainer;
	/**
	 * Pixels to move the container up. It stays 0 until the inflated callback measures the email
	 * field, so an earlier shift has no visible effect.
	 */
	private int mScrollSize;
	/**
	 * True while the container is shifted up; it is protected so subclasses follow the same
	 * one-shift rule.
	 */
	protected boolean mScrolled;

	@Override
	protected void onLoginDone() {
		loadUserDetails();
	}

	@Override
	protected void gotoRegister() {
		releaseFocus();
		// The 250 ms delay matches the scroll-back duration, so the next screen opens after the
		// form has settled.
		getView().postDelayed(new Runnable() {
			@Override
			public void run() {
				superGotoRegister();
			}
		}, 250);
	}

	/**
	 * Lets the delayed Runnable call the base implementation rather than this override, which
	 * would post again.
	 */
	private void superGotoRegister() {
		super.gotoRegister();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.frag_signin_new;
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) super.handleCreateView(inflater, container, savedInstanceState);
		FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

		TextView button = (TextView) view.findViewById(R.id.login_btn);
		button.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.BUTTON_FONT));

		// This flag and should_or_text_be_bold in checkIfConnectWithOrIsBold can each make or_text
		// bold.
		if (getBooleanRes(R.bool.should_or_need_to_be_bold_font)) {
			TextView orText = (TextView) view.findViewById(R.id.or_text);
			orText.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
		}

		mScrollContainer = view.findViewById(R.id.scroll_container);
		// Tapping the space around the fields drops focus and shifts the form back; the click
		// sound for this is turned off.
		mScrollContainer.setSoundEffectsEnabled(false);
		mScrollContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				releaseFocus();
			}
		});
		initEditor(view, R.id.email);
		initEditor(view, R.id.password);
		((LoginActivity) getActivity()).releaseFocus();
		setOnFragmentInflatedListener(new MyBaseFragment.OnFragmentInflatedListener() {
			@Override
			public void onFragmentInflated(View v) {
				// Runs once the layout is in the window, when positions are known. mScrollSize is
				// the email field's top in the window minus 90 dp. With the field at 500 px and 90
				// dp equal to 180 px at density 2, the form moves up 320 px and the field ends 180
				// px from the top.
				int[] location = new int[2];
				v.findViewById(R.id.email).getLocationInWindow(location);
				mScrollSize = location[1] - ViewUtils.dipToPixels(getActivity(), 90);
			}
		});

		checkIfConnectWithOrIsBold(view);

		return view;
	}

	@Override
	protected void updateHeader() {
		if (getHeader() != null) {
			getHeader().clear();
			getHeader().setTitle(R.string.sign_in_header);
			getHeader().showBackButton(true, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		}
	}

	private void checkIfConnectWithOrIsBold(View view) {
		if (getBooleanRes(R.bool.should_or_text_be_bold)) {
			TextView or = (TextView) view.findViewById(R.id.or_text);
			or.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
		}

		if (getBooleanRes(R.bool.should_connect_with_text_be_bold)) {
			TextView connectWithText = (TextView) view.findViewById(R.id.connect_with_text);
			connectWithText.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
		}
	}

	@Override
	protected void onForgotPassword() {
		releaseFocus();
		getView().postDelayed(new Runnable() {
			@Override
			public void run() {
				superOnForgotPassword();
			}
		}, 250);
	}

	private void superOnForgotPassword() {
		super.onForgotPassword();
	}

	/**
	 * Direction is -1 to move up and 1 to move back. The target translation is absolute, so a
	 * shift that interrupts another still ends at the shifted or original place.
	 */
	protected void scrollContainer(int direction) {
		// View.animate() returns the view's single ViewPropertyAnimator, so setting this empty
		// listener replaces any listener left from an earlier animation.
		mScrollContainer.animate()
				.translationY(direction < 0 ? -mScrollSize : 0)
				.setDuration(250)
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				})
				.start();
	}

	@Override
	protected void onEditDone() {
		releaseFocus();
	}

	/**
	 * mScrolled is reset before the animation starts, so focus gained afterwards triggers a fresh
	 * upward shift.
	 */
	private void releaseFocus() {
		((LoginActivity) getActivity()).releaseFocus();
		if (mScrolled) {
			mScrolled = false;
			scrollContainer(1);
		}
	}

	private void initEditor(View descriptionContainer, int id) {
		CustomEditText editor = (CustomEditText) descriptionContainer.findViewById(id);

		// Closing the keyboard counts as leaving the field, so the form shifts back.
		editor.setOnKeyboardHiddenListener(new CustomEditText.OnKeyboardHiddenListener() {
			@Override
			public void onKeyboardHidden() {
				releaseFocus();
			}
		});
		editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The flag keeps a focus move from email to password from shifting the form a
				// second time.
				if (hasFocus && !mScrolled) {
					mScrolled = true;
					scrollContainer(-1);
				}
			}
		});
		editor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click also requests focus, so tapping a field that lacks focus runs the focus
				// listener's shift.
				v.requestFocus();
			}
		});
	}

	private void loadUserDetails() {
		showLoader(true);
		// The DoneListener goes on to navigation even when no details came back; the names are
		// then whatever the preferences already held.
		new CustomAsyncTask(new GetUserDetails(getActivity()), new CustomAsyncTask.DoneListener() {
			@Override
			public void onDone(APIMethod aMethod) {
				GetUserDetails getUserDetails = (GetUserDetails) aMethod;
				UserDetails userDetails = getUserDetails.getResult();
				if (userDetails != null) {
					Pref.setPrefString("first_name", userDetails.getFirstName());
					Pref.setPrefString("last_name", userDetails.getLastName());
					Pref.setPrefBoolean("is_user_vip", userDetails.isVip());

					// Analytics is set up with the fresh details only when the preference asks for
					// it.
					if (Pref.getPrefBoolean("should_init_mix_panel_notifications")) {
						Analytics.initMixPanelNotification(userDetails.getId(), userDetails.getFirstName(), userDetails.getLastName(), userDetails.getUsername());
					}
				}

				onLoadUserDetailsDone();
			}
		}).execute();
	}

	private void onLoadUserDetailsDone() {
		// This is set before the activity check, so it is stored even if the fragment has
		// detached.
		Pref.setPrefBoolean("guide_shown", true);
		// The request finishes asynchronously, and the fragment may no longer be attached by then.
		if (getActivity() != null) {
			// Verification is shown only after a social login with "pin_required" set; every other
			// case goes straight to HomeActivity.
			if (getAuthType() != AUTH_TYPE_NONE && Pref.getPrefBoolean("pin_required")) {
				String firstName = Pref.getPrefString("first_name");
				String lastName = Pref.getPrefString("last_name");

				// The full name is joined with a space. Both names come from preferences, so they
				// hold the values that loadUserDetails just saved when details arrived.
				VerifyAccountRegisterFragment verifyAccountFragment = ObjectBuilder.buildVerifyAccount(firstName + " " + lastName, true);

				verifyAccountFragment.setOnVerifyDoneListener(new VerifyAccountFragment.OnVerifyDoneListener() {
					@Override
					public void onVerifyDone() {
						Pref.setPrefBoolean("guide_shown", true);
						if (getActivity() != null) {
							Intent i = new Intent(getActivity(), HomeActivity.class);
							// CLEAR_TASK together with NEW_TASK leaves HomeActivity as the only
							// activity, so Back does not return to the login screens.
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivity().startActivity(i);
							getActivity().finish();
							getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						}
					}
				});

				// Reads the stored "email" preference, passing the email field's text as the
				// second argument.
				String email = Pref.getPrefString("email", mEmail.getText().toString());

				verifyAccountFragment.setRegisterDetails(firstName, lastName, email, "", "");

				// The loader is hidden here, before the verification screen takes over.
				showLoader(false);
				switchFragment(verifyAccountFragment);
			} else {
				Intent i = new Intent(getActivity(), HomeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(i);
				getActivity().finish();
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}
	}

	public static SignInFragmentNew newInstance() {
		SignInFragmentNew fragment = new SignInFragmentNew();

		Bundle args = new Bundle();

		// An empty arguments bundle, because this screen takes no parameters.
		fragment.setArguments(args);

		return fragment;
	}
}
