/*
 * A registration form that slides up when a field gains focus and slides back when focus is
 * released. The mScrolled flag links the focus listeners to releaseFocus. With no auth type,
 * registering first checks the email on a background thread and then opens the verification
 * screen. With an auth type, it defers to the base class and clears the fields each time the
 * fragment is shown again. After registration it opens HomeActivity, or a verification screen when
 * the "pin_required" preference is set.
 */
package com.albelia.ui.fragments.login;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.methods.app.CheckEmail;
import com.albelia.ui.HomeActivity;
import com.albelia.ui.LoginActivity;
import com.albelia.ui.MyBaseFragment;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.views.CustomEditText;
import com.albelia.utils.FontUtils;
import com.albelia.utils.ViewUtils;

public class RegisterFragmentNew extends BaseRegisterFragment {

	/**
	 * mScrollSize is measured after inflation; mScrolled is true while the form is shifted up.
	 */
	private View mScrollContainer;
	private int mScrollSize;
	protected boolean mScrolled;
	/**
	 * Stays null until initPhoneNumber runs, so every reader checks it for null.
	 */
	protected EditText mPhoneNumberTv;

	/**
	 * The birthday is stored under the key "BOD".
	 */
	public static RegisterFragmentNew newInstance(String firstName, String lastName, String email, String birthday) {

		Bundle args = new Bundle();
		args.putString("first_name", firstName);
		args.putString("last_name", lastName);
		args.putString("email", email);
		args.putString("BOD", birthday);

		RegisterFragmentNew fragment = new RegisterFragmentNew();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) super.handleCreateView(inflater, container, savedInstanceState);
		FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

		TextView register = (TextView) view.findViewById(R.id.register_btn);
		register.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.BUTTON_FONT));

		if (getBooleanRes(R.bool.should_or_need_to_be_bold_font)) {
			TextView orText = (TextView) view.findViewById(R.id.or_text);
			orText.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
		}

		mScrollContainer = view.findViewById(R.id.scroll_container);
		// Tapping the empty area releases focus, which slides the form back; the click sound is
		// turned off for this area.
		mScrollContainer.setSoundEffectsEnabled(false);
		mScrollContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				releaseFocus();
			}
		});

		// init inputs
		initEditor(view, R.id.first_name);
		// Only these three fields get the slide and keyboard handling.
		initEditor(view, R.id.last_name);
		initEditor(view, R.id.email);

		((LoginActivity) getActivity()).releaseFocus();

		// Positions are known only after inflation. The scroll distance is the first name's window
		// y minus ViewUtils.dipToPixels of 90; for example, y=700 and a result of 180 gives 520.
		setOnFragmentInflatedListener(new MyBaseFragment.OnFragmentInflatedListener() {
			@Override
			public void onFragmentInflated(View view) {
				int[] location = new int[2];
				view.findViewById(R.id.first_name).getLocationInWindow(location);
				mScrollSize = location[1] - ViewUtils.dipToPixels(getActivity(), 90);
			}
		});


		checkIfConnectWithOrIsBold(view);

		return view;
	}

	protected void initPhoneNumber(View view) {
		mPhoneNumberTv = (EditText) view.findViewById(R.id.phone_number);
		// The phone field is shown only when should_add_phone_to_register is true.
		mPhoneNumberTv.setVisibility(getBooleanRes(R.bool.should_add_phone_to_register) ?
				View.VISIBLE : View.GONE);
	}

	@Override
	protected void updateHeader() {
		if (getHeader() != null) {
			getHeader().clear();
			getHeader().setTitle(R.string.register);
			getHeader().showBackButton(true, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getActivity().onBackPressed();
				}
			});
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.frag_register_new;
	}

	@Override
	protected boolean isPINRequired() {
		return false;
	}

	@Override
	protected void handleRegister(final String firstName, final String lastName, final String email, final String birthday, final String pin) {
		releaseFocus();
		// Only AUTH_TYPE_NONE runs the email check here; every other type goes straight to the
		// base registration.
		if (getAuthType() == AUTH_TYPE_NONE) {
			showLoader(true);
			// CheckEmail.call() runs off the UI thread; the loader is shown before it and hidden
			// on the UI thread afterwards.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final CheckEmail checkEmail = new CheckEmail(getActivity(), email);
					checkEmail.call();

					// The activity is read again after the call, because the fragment may have
					// detached meanwhile; if it has, nothing is posted.
					final Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showLoader(false);

								if (checkEmail.isApproved()) {
									// An approved email opens verification with the full name and
									// false; the phone is null when there is no phone field.
									VerifyAccountRegisterFragment frag = ObjectBuilder.buildVerifyAccount(firstName + " " + lastName, false);
									String phoneNumber = null;
									if (mPhoneNumberTv != null) {
										phoneNumber = mPhoneNumberTv.getText().toString();
									}
									frag.setRegisterDetails(firstName, lastName, email, birthday, phoneNumber);
									switchFragment(frag);
								} else {
									// A rejected email shows the text returned by CheckEmail and
									// stays on the form.
									ErrorDialog.show(getActivity(), getStringRes(R.string.error), checkEmail.getReturnString(), getStringRes(R.string.ok), null);
								}
							}
						});
					}
				}
			}).start();
		} else {
			super.handleRegister(firstName, lastName, email, birthday,  pin);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);


		// Shown again with an auth type, the form is emptied; the birthday and phone fields may
		// not exist.
		if (!hidden && getAuthType() != AUTH_TYPE_NONE) {
			// clear all editors
			mFirstName.setText("");
			mLastName.setText("");
			mEmail.setText("");
			if (mBirthday != null) {
				mBirthday.setText("");
			}
			if (mPhoneNumberTv != null) {
				mPhoneNumberTv.setText("");
			}
		}
	}

	@Override
	protected void onRegisterDone() {
		Pref.setPrefBoolean("guide_shown", true);
		if (getActivity() != null) {
			// Without "pin_required" it goes straight home; otherwise the verification screen
			// opens with true, and home follows once verification is done.
			if (!Pref.getPrefBoolean("pin_required")) {
				openHomeActivity();
			} else {
				// Stored preferences come first, with the field text used as the default.
				String firstName = Pref.getPrefString("first_name", mFirstName.getText().toString());
				String lastName = Pref.getPrefString("last_name", mLastName.getText().toString());
				VerifyAccountRegisterFragment frag = ObjectBuilder.buildVerifyAccount(firstName + " " + lastName, true);
				frag.setOnVerifyDoneListener(new VerifyAccountFragment.OnVerifyDoneListener() {
					@Override
					public void onVerifyDone() {
						Pref.setPrefBoolean("guide_shown", true);
						openHomeActivity();
					}
				});

				String phoneNumber = null;
				if (mPhoneNumberTv != null) {
					phoneNumber = mPhoneNumberTv.getText().toString();
				}

				String email = Pref.getPrefString("email", mEmail.getText().toString());
				String birthday = "";
				// The birthday is sent only when should_add_birthday_to_register is set and the
				// field exists; a non-empty value goes through birthDayFormatReplace with "/" and
				// "-". Otherwise an empty string is sent.
				if (getBooleanRes(R.bool.should_add_birthday_to_register) && mBirthday != null) {
					birthday = mBirthday.getText().toString();
					if (!birthday.isEmpty()) {
						birthday = birthDayFormatReplace(birthday, "/", "-");
					}
				}
				frag.setRegisterDetails(firstName, lastName, email, birthday,  phoneNumber);
				switchFragment(frag);
			}
		}
	}

	private void openHomeActivity() {
		if (getActivity() != null) {
			Intent i = new Intent(getActivity(), HomeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(i);
			getActivity().finish();
			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	protected void gotoSignIn() {
		releaseFocus();
		// The 250 ms wait matches the slide duration, so the form is back in place before the base
		// sign-in runs.
		getView().postDelayed(new Runnable() {
			@Override
			public void run() {
				superGotoSignIn();
			}
		}, 250);
	}

	@Override
	protected void onEditDone() {
		releaseFocus();
	}

	@Override
	protected void onRegister() {
		super.onRegister();
		releaseFocus();
	}

	private void checkIfConnectWithOrIsBold(View view) {
		if (getBooleanRes(R.bool.should_or_text_be_bold)) {
			TextView or = (TextView)view.findViewById(R.id.or_text);
			or.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
		}
		if (getBooleanRes(R.bool.should_connect_with_text_be_bold)) {
			TextView connectWith = (TextView)view.findViewById(R.id.connect_with_text);
			connectWith.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
		}
	}

	/**
	 * Lets the delayed Runnable reach the base gotoSignIn; calling gotoSignIn there would run this
	 * override and post again.
	 */
	private void superGotoSignIn() {
		super.gotoSignIn();
	}

	protected void scrollContainer(int direction) {
		// -1 moves the form up by mScrollSize and 1 moves it back. The target translation is
		// absolute, so a shift that interrupts another still ends at the shifted or original place.
		mScrollContainer.animate().translationY(direction < 0 ? -mScrollSize : 0).setDuration(250).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		}).start();
	}

	protected void releaseFocus() {
		((LoginActivity) getActivity()).releaseFocus();
		if (mScrolled) {
			mScrolled = false;
			scrollContainer(1);
		}
	}

	private void initEditor(View view, int id) {
		CustomEditText editor = (CustomEditText) view.findViewById(id);
		// Closing the keyboard counts as leaving the field, so the form slides back.
		editor.setOnKeyboardHiddenListener(new CustomEditText.OnKeyboardHiddenListener() {
			@Override
			public void onKeyboardHidden() {
                releaseFocus();
			}
		});

		editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Only the first focus slides the form; moving between fields keeps it up because
				// mScrolled stays true.
				if (hasFocus && !mScrolled) {
					mScrolled = true;
					scrollContainer(-1);
				}
			}
		});

		editor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap requests focus, which triggers the focus listener above.
				view.requestFocus();
			}
		});
	}
}
