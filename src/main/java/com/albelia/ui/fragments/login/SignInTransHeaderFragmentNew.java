/*
 * Sign-in screen variant that draws its own transparent header from its layout and hides the
 * shared activity header. It reuses SignInFragmentNew's view creation, then styles the in-layout
 * title and back button and attaches one focus listener to the email and password fields. While
 * either field has focus, the social-login buttons and the "or" divider fade out and the container
 * is shifted once. When neither field has focus, they fade back in. areViewsHidden records which
 * state is showing, so each fade runs only on a real change.
 */
package com.albelia.ui.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.utils.FontUtils;
import com.albelia.utils.ViewUtils;

public class SignInTransHeaderFragmentNew extends SignInFragmentNew {

    private View mSocialButtons;
    private View mOrLayout;

    public static SignInFragmentNew newInstance() {
        SignInFragmentNew frag = new SignInTransHeaderFragmentNew();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_signin_new_trans_header;
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the view first. The header and focus wiring below look up views in the
        // returned root and attach to mEmail and mPassword, so they must run after it.
        View rv = super.handleCreateView(inflater, container, savedInstanceState);
        initHeader(rv);
        initEditTextListeners(rv);
        return rv;
    }

    private void initEditTextListeners(View rv) {
        mSocialButtons = rv.findViewById(R.id.social_buttons);
        mOrLayout = rv.findViewById(R.id.or);

        // Both fades last 250 ms. The fade-in decelerates and the fade-out accelerates.
        Animation inAnim = new AlphaAnimation(0, 1);
        inAnim.setInterpolator(new DecelerateInterpolator());
        inAnim.setDuration(250);

        Animation outAnim = new AlphaAnimation(1, 0);
        outAnim.setInterpolator(new AccelerateInterpolator());
        outAnim.setDuration(250);

        // Each fade is wrapped in a set with a listener that fixes the final visibility. An alpha
        // animation alone does not change a view's visibility, so without these end callbacks the
        // views would reappear or stay hidden once the fade finished.
        AnimationSet in = new AnimationSet(false);
        in.addAnimation(inAnim);
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                mSocialButtons.setVisibility(View.VISIBLE);
                mOrLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        AnimationSet out = new AnimationSet(false);
        out.addAnimation(outAnim);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSocialButtons.setVisibility(View.INVISIBLE);
                mOrLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only the first focus gain hides the views. Moving focus from email to password
                // fires another gain with areViewsHidden already true, so no fade replays.
                if (hasFocus && !areViewsHidden) {
                    mOrLayout.startAnimation(out);
                    mSocialButtons.startAnimation(out);
                    // mScrolled stops a second upward shift while already shifted.
                    if (!mScrolled) {
                        mScrolled = true;
                        scrollContainer(-1);
                    }
                    areViewsHidden = true;
                } else if (!hasFocus && areViewsHidden && !mEmail.hasFocus() && !mPassword.hasFocus()) {
                    mOrLayout.startAnimation(in);
                    mSocialButtons.startAnimation(in);
                    areViewsHidden = false;
                }
            }
        };

        mEmail.setOnFocusChangeListener(focusListener);
        mPassword.setOnFocusChangeListener(focusListener);
    }

    /**
     * True from the fade-out until the fade-in starts. Shared by both fields through the single
     * focus listener.
     */
    private boolean areViewsHidden;

    /**
     * Lets the parent configure the shared header, then hides it, because this layout shows its
     * own transparent header instead.
     */
    @Override
    protected void updateHeader() {
        super.updateHeader();

        if (getHeader() != null) {
            getHeader().setVisibility(View.GONE);
        }
    }

    private void initHeader(View rv) {
        RelativeLayout header = (RelativeLayout) rv.findViewById(R.id.transparent_header);
        // Top padding equal to the status bar height keeps the header content below the status
        // bar.
        header.setPadding(0, ViewUtils.getStatusBarHeight(getActivity()), 0, 0);

        TextView title = (TextView) rv.findViewById(R.id.header_title);
        title.setText(R.string.sign_in);

        // Resource flags choose upper-case text and bold or regular weight. Upper-casing uses the
        // default locale.
        if (getBooleanRes(R.bool.toupper_header)) {
            title.setText(title.getText().toString().toUpperCase());
        }

        if (getBooleanRes(R.bool.bold_header)) {
            title.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
        } else {
            title.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
        }

        View backView = rv.findViewById(R.id.header_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Supplies the PayPal registration screen this variant opens, created from the given url with
     * the second argument false.
     */
    @Override
    protected PayPalRegisterFragment getPayPalRegisterFragment(String url) {
        return PaypalHeaderRegisterFragment.newInstance(url, false);
    }
}
