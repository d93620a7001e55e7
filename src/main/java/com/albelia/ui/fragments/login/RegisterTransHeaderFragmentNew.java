/*
 * Shows the registration form under its own transparent header, and hides the social sign-up
 * buttons and the "or" divider while the name or email fields are being edited. When one of those
 * fields gains focus, the divider and buttons fade out over 250 ms and the form shifts up once
 * through the inherited scrollContainer and mScrolled. They fade back in only when focus leaves
 * all three fields. The shared screen header is hidden in favour of the layout's own title and
 * back button, and the PayPal and terms screens are swapped for their transparent-header variants.
 */
package com.albelia.ui.fragments.login;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.ui.fragments.TOCTransHeaderFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.ViewUtils;

public class RegisterTransHeaderFragmentNew extends RegisterFragmentNew {
	/**
	 * Both views are looked up in initEditTextListeners and are null before handleCreateView runs.
	 */
	private View mSocialButtons;
	private View mOrLayout;
	/**
	 * True between a fade-out and the next fade-in, so repeated focus events do not restart the
	 * same animation.
	 */
	private boolean areViewsHidden;

	public static RegisterFragmentNew newInstance(String firstName, String lastName, String email, String dob) {
		RegisterFragmentNew fragment = new RegisterTransHeaderFragmentNew();

		Bundle args = new Bundle();
		args.putString("first_name", firstName);
		args.putString("last_name", lastName);
		args.putString("email", email);
		args.putString("BOD", dob);


		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.frag_register_new_trans_header;
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both setup steps look up views in the tree the parent inflated, so they must follow the
		// super call.
		View view = super.handleCreateView(inflater, container, savedInstanceState);
		initHeader(view);
		initEditTextListeners(view);
		return view;
	}


	private void initEditTextListeners(View view) {
		mSocialButtons = view.findViewById(R.id.social_buttons);
		mOrLayout = view.findViewById(R.id.or);

		Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(250);

		Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(250);

		// The false flag means each animation in the set keeps its own interpolator rather than
		// sharing one.
		AnimationSet fadeInSet = new AnimationSet(false);
		fadeInSet.addAnimation(fadeIn);
		fadeInSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// An AlphaAnimation changes only how the view is drawn, not its visibility, so
				// visibility is set once the fade ends.
				mSocialButtons.setVisibility(View.VISIBLE);
				mOrLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		AnimationSet animationSet1 = new AnimationSet(false);
		animationSet1.addAnimation(fadeOut);
		animationSet1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// INVISIBLE rather than GONE keeps the space the views take, so the form does not
				// reflow when they disappear.
				mSocialButtons.setVisibility(View.INVISIBLE);
				mOrLayout.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only the first focus gain while the views are shown fades them out; later focus
				// gains leave them hidden.
				if (hasFocus && !areViewsHidden) {
					mOrLayout.startAnimation(animationSet1);
					mSocialButtons.startAnimation(animationSet1);
					// mScrolled stops a second upward shift while already shifted.
					if (!mScrolled){
						mScrolled = true;
						scrollContainer(-1);
					}
					areViewsHidden = true;

				} else if (!hasFocus && areViewsHidden && !mEmail.hasFocus() && !mFirstName.hasFocus() && !mLastName.hasFocus()) {
					// Reached only when this field has lost focus and none of the three fields
					// reports focus, so focus moving between them keeps the buttons hidden. The
					// form is not shifted back here.
					mOrLayout.startAnimation(fadeInSet);
					mSocialButtons.startAnimation(fadeInSet);
					areViewsHidden = false;
				}
			}
		};

		mEmail.setOnFocusChangeListener(listener);
		mFirstName.setOnFocusChangeListener(listener);
		mLastName.setOnFocusChangeListener(listener);

		// Enter, Next or Done on the last-name field moves focus to email and consumes the event;
		// other actions return false so the default handling runs.
		mLastName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
						actionId == EditorInfo.IME_ACTION_NEXT ||
						actionId == EditorInfo.IME_ACTION_DONE) {
					mEmail.requestFocus();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void updateHeader() {
		super.updateHeader();
		// The base update runs first, then the shared header is hidden because this layout draws
		// its own transparent header.
		if (getHeader() != null) {
			getHeader().setVisibility(View.GONE);
		}
	}

	private void initHeader(View view) {
		RelativeLayout transparentHeader = (RelativeLayout) view.findViewById(R.id.transparent_header);
		// Top padding equal to the status bar height keeps the title below the status bar.
		transparentHeader.setPadding(0, ViewUtils.getStatusBarHeight(getActivity()), 0, 0);

		TextView title = (TextView) view.findViewById(R.id.header_title);
		title.setText(R.string.register);

		// Uppercasing works on the resolved string, so it must come after setText.
		if(getBooleanRes(R.bool.toupper_header)) {
			title.setText(title.getText().toString().toUpperCase());
		}

		if (getBooleanRes(R.bool.bold_header)) {
			title.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
		} else {
			title.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
		}

		View headerBack = view.findViewById(R.id.header_back);
		headerBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
	}

	@Override
	protected PayPalRegisterFragment getPayPalRegisterFragment(String url) {
		return PaypalHeaderRegisterFragment.newInstance(url, true);
	}

	@Override
	protected void openTOCFragment() {
		switchFragment(TOCTransHeaderFragment.newInstance());
	}
}
