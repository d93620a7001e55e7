/*
 * Screen where the user chooses a four-digit PIN by typing it twice, then submits it. A
 * CustomEditText takes the input. A text watcher mirrors its length onto four digit slots and
 * passes each complete entry to onPasswordEntered. That method stores the first entry in mPin and
 * compares the second against it. A match reveals the Done button, whose click caches the PIN and
 * sends it with PassToPin on a background thread. On success the pin_required preference is
 * cleared, the subscription flag is pushed in another thread, and the listener is notified or the
 * screen goes back. Pressing back logs the user out.
 */
package com.albelia.ui.fragments.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.api.methods.user.PassToPin;
import com.albelia.api.methods.user.SetUserDetails;
import com.albelia.data.UserDetails;
import com.albelia.stats.Analytics;
import com.albelia.ui.FragmentStackActivity;
import com.albelia.ui.LoginActivity;
import com.albelia.ui.MainActivity;
import com.albelia.ui.MyBaseFragment;
import com.albelia.ui.dialogs.RegEnterPasswordDialogNew;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.TOCFragment;
import com.albelia.ui.views.CustomEditText;
import com.albelia.utils.FontUtils;
import com.albelia.utils.KeyboardUtils;
import com.albelia.utils.LogoutThread;
import com.albelia.utils.SafeOnClickListener;
import com.albelia.utils.ViewUtils;

public class VerifyAccountFragment extends BaseFragment {

    public interface OnVerifyDoneListener {
        void onVerifyDone();
    }

    protected static final String USE_EXTERNAL_REGISTER = "use_external_register";
    protected static final String ARG_USERNAME = "username";

    private TextView mTitle;
    private View mAstrikes;
    /**
     * Four slots, one per PIN digit. The text watcher loops over this array and treats length 4 as
     * a complete entry.
     */
    private TextView[] mDigits;
    private CustomEditText mPassword;
    private Animation mShakeAnim;
    private Animation mSlideOutAnimation;
    private Animation mSlideInAnimation;
    private ImageView mCheckbox;
    /**
     * Holds the first PIN entry. While it is empty or null, the next full entry counts as the
     * first; once it is set, the next full entry is the confirmation.
     */
    private String mPin;
    /**
     * Read from the arguments when the view is created. When true, back press passes it to the
     * logout and also finishes the activity.
     */
    protected boolean mUseExternalRegister;
    private OnVerifyDoneListener mOnVerifyDoneListener;
    private TextView mDoneButton;
    private TextView termsAndConditions;
    protected boolean mVerified;

    public static VerifyAccountFragment newInstance(String userName, boolean useExternalRegister) {
        VerifyAccountFragment rv = new VerifyAccountFragment();
        Bundle args = new Bundle();

        args.putBoolean(USE_EXTERNAL_REGISTER, useExternalRegister);
        args.putString(ARG_USERNAME, userName);

        rv.setArguments(args);

        return rv;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) setHeader();
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rv = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
        FontUtils.setFontForChilds(rv, FontUtils.Font.PROXIMA_REGULAR);

        // getArguments() is read without a null check, so the fragment has to be created through
        // newInstance.
        mUseExternalRegister = getArguments().getBoolean(USE_EXTERNAL_REGISTER);
        String userName = getArguments().getString(ARG_USERNAME);

        TextView welcome = (TextView) rv.findViewById(R.id.welcome);
        // The greeting is the hi string, a space and the user name, with "!" appended when the
        // resource flag is set.
        String welcomeText = getStringRes(R.string.hi) + " " + userName;

        if (getBooleanRes(R.bool.is_welcome_title_should_end_with_exclamation_mark)) {
            welcomeText += "!";
        }
        welcome.setText(welcomeText);

        if (getBooleanRes(R.bool.is_welcome_title_should_be_bold)) {
            welcome.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
        }

        mTitle = (TextView) rv.findViewById(R.id.text);

        if (getBooleanRes(R.bool.should_select_pin_text_be_bold)) {
            mTitle.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
        }

        mAstrikes = rv.findViewById(R.id.astrikes);

        mDigits = new TextView[4];
        mDigits[0] = (TextView) rv.findViewById(R.id.num0);
        mDigits[1] = (TextView) rv.findViewById(R.id.num1);
        mDigits[2] = (TextView) rv.findViewById(R.id.num2);
        mDigits[3] = (TextView) rv.findViewById(R.id.num3);

        for (int i = 0; i < mDigits.length; i++) {
            mDigits[i].setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
        }

        initAnimations();
        initCheckBoxLayout(rv);

        mDoneButton = (TextView) rv.findViewById(R.id.done);

        if (getBooleanRes(R.bool.bold_buttons)) {
            mDoneButton.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
        }

        mDoneButton.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                // Clicks are ignored when the fragment is detached or the network-unavailable
                // error was shown. The loader shown here is switched off again at the start of
                // onDone.
                if (getActivity() != null && !APIMethod.showNetworkNotAvailError(getActivity())) {
                    showLoader(true);
                    onDone();
                }
            }
        });

        // Done and the terms line stay hidden until a matching second PIN is entered.
        // onKeyboardHidden reveals them.
        mDoneButton.setVisibility(View.INVISIBLE);

        termsAndConditions = (TextView) rv.findViewById(R.id.by_clicking_above);
        termsAndConditions.setVisibility(View.INVISIBLE);

        String termsText = getStringRes(R.string.by_clicking_above);
        if (getBooleanRes(R.bool.use_html_text_for_terms)) {
            termsAndConditions.setText(Html.fromHtml(termsText));
        }

        termsAndConditions.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                if (!APIMethod.showNetworkNotAvailError(getActivity())) {
                    openTOCFragment();
                }
            }
        });

        initPassword(rv);
        // Once the view is inflated, the PIN field takes focus and the keyboard opens, so typing
        // can start at once.
        setOnFragmentInflatedListener(new MyBaseFragment.OnFragmentInflatedListener() {
            @Override
            public void onFragmentInflated(View rv) {
                mPassword.requestFocus();
                ViewUtils.showKeyboard(mPassword);
            }
        });
        return rv;
    }

    protected void openTOCFragment() {
        switchFragment(TOCFragment.newInstance());
    }

    protected int getLayoutId() {
        return R.layout.frag_verify_account;
    }

    protected void initCheckBoxLayout(ViewGroup rv) {
        try {
            if (getBooleanRes(R.bool.should_show_check_box_on_verification_account)) {
                String chkText = getAppStringValue("registerCheckboxText");

                TextView checkBoxText = (TextView) rv.findViewById(R.id.checkbox_text);
                checkBoxText.setText(chkText);

                initCheckbox(rv);
            } else {
                // When the checkbox is not shown, mCheckbox stays null and isSubscribed reports
                // true.
                rv.findViewById(ViewUtils.findViewById(getActivity(), "checkbox_layout")).setVisibility(View.GONE);

            }
        } catch (NullPointerException ex) {
            Logger.l(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewUtils.hideKeyboard(mPassword);
    }

    @Override
    protected void updateHeader() {
        setHeader();
    }

    @Override
    public boolean onBackPressed() {
        if (getActivity() != null) {
            // Leaving this screen logs the user out. With external registration, the activity is
            // finished as well.
            LogoutThread logoutThread = new LogoutThread((FragmentStackActivity) getActivity());
            logoutThread.shouldStayOnScreen(mUseExternalRegister);
            logoutThread.doLogout();

            if (mUseExternalRegister) {
                ((FragmentStackActivity) getActivity()).finishMe();
            }
        }

        return false;
    }

    public void setOnVerifyDoneListener(OnVerifyDoneListener listener) {
        mOnVerifyDoneListener = listener;
    }

    @Override
    protected boolean canGoBack() {
        return mVerified;
    }

    protected boolean isSubscribed() {
        // The checkbox tag holds a Boolean that starts false and is flipped on each click. With no
        // checkbox shown, the user counts as subscribed.
        return mCheckbox == null ? true : (boolean) mCheckbox.getTag();
    }

    protected String getPassword() {
        return mPin;
    }

    /**
     * Turns off the loader shown by the Done click. sendPINToServer then turns it on again for the
     * request. An empty PIN sends nothing and leaves the loader off.
     */
    protected void onDone() {
        showLoader(false);

        String pin = getPassword();

        if (!TextUtils.isEmpty(pin)) {
            // The PIN is cached locally before the server call, so it is stored whatever the
            // request returns.
            Pref.cachedPin(pin);
            sendPINToServer(pin);
        }
    }

    protected void updateUserDetails(final Context context, final boolean subscribed) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Keep requesting until the user details are available
                UserDetails ud = null;
                // Repeats GetUserDetails until it returns a result. Analytics are set up with that
                // first non-null result.
                while (ud == null) {
                    GetUserDetails getUserDetails = new GetUserDetails(context);
                    getUserDetails.call();
                    ud = getUserDetails.getResult();
                    if (ud != null) {
                        Analytics.initMixPanelNotification(ud.getId(), ud.getFirstName(), ud.getLastName(),
                                ud.getUsername());
                    }
                }

                // Only the subscription flag is changed before the details are sent back with
                // SetUserDetails.
                ud.setSubscribed(subscribed);

                SetUserDetails set = getSetUserDetails(ud, context);
                set.call();
            }
        }).start();
    }

    @NonNull
    protected SetUserDetails getSetUserDetails(UserDetails ud, final Context context) {
        return new SetUserDetails(context, ud, null, null, null, null);
    }

    private void setHeader() {
        if (getHeader() != null) {
            // Clears whatever is on the shared header before setting this screen's title and a
            // back button that triggers the activity's back handling.
            getHeader().clear();
            getHeader().setTitle(R.string.verify_account);
            getHeader().showBackButton(true, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
    }

    private void initAnimations() {
        // Two chained animations: slide_out on the asterisks row starts slide_in when it ends. The
        // title changes to verify_pin only after slide_in ends. onPasswordEntered starts this
        // chain after the first PIN is entered.
        mSlideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);
        mSlideInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTitle.setText(getStringRes(R.string.verify_pin));
            }
        });

        mSlideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out);
        mSlideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAstrikes.startAnimation(mSlideInAnimation);
            }
        });
    }

    protected void initCheckbox(View rv) {
        mCheckbox = (ImageView) rv.findViewById(R.id.checkbox);
        // The tag starts false, so the user is unsubscribed until the box is ticked. Each click
        // flips the tag and swaps the drawable to match.
        mCheckbox.setTag(false);
        mCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean value = (Boolean)v.getTag();
                value = !value;
                if (value) {
                    ((ImageView) v).setImageResource(R.drawable.checkbox_verfiy_account_v);
                } else {
                    ((ImageView) v).setImageResource(R.drawable.checkbox_verfiy_account);
                }

                v.setTag(value);
            }
        });
    }

    private void initPassword(View rv) {
        mPassword = (CustomEditText) rv.findViewById(R.id.password);
        mPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
            }

            @Override
            public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any new input stops a running mismatch shake.
                if (mShakeAnim != null) {
                    mShakeAnim.cancel();
                    mShakeAnim = null;
                }

                int len = s.length();

                // Slots below the current length show a dot drawable and no text, and the rest
                // show "_". For example, a length of 2 fills slots 0 and 1 and leaves slots 2 and
                // 3 as underscores.
                for (int i = 0; i < mDigits.length; i++) {
                    if (i < len) {
                        mDigits[i].setText("");
                        mDigits[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.circle_main_color_15);
                    } else {
                        mDigits[i].setText("_");
                        mDigits[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }

                // A full PIN is handled right away. onPasswordEntered clears the field, which runs
                // this watcher again with length 0 and resets all four slots.
                if (4 == len) {
                    onPasswordEntered();
                }
            }
        });

        mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    mDoneButton.setVisibility(View.INVISIBLE);
                    termsAndConditions.setVisibility(View.INVISIBLE);

                    String retypedPIN = mPassword.getText().toString();
                    // Refocusing the field after a stored first PIN and a non-empty second entry
                    // starts over from the first entry. Done and the terms line are hidden again.
                    if (!TextUtils.isEmpty(mPin) && !TextUtils.isEmpty(retypedPIN)) {
                        mPin = "";
                        mTitle.setText(getStringRes(R.string.register_pin_code_text));
                        mPassword.setText("");

                        for (int i = 0; i < mDigits.length; i++) {
                            mDigits[i].setText("_");
                            mDigits[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    }
                }
            }
        });

        // This callback reveals only the terms line. Done appears only through onKeyboardHidden
        // after a matching PIN.
        mPassword.setOnKeyboardHiddenListener(new CustomEditText.OnKeyboardHiddenListener() {
            @Override
            public void onKeyboardHidden() {
                termsAndConditions.setVisibility(View.VISIBLE);
                KeyboardUtils.hideKeyboard(mPassword);
            }
        });
    }

    private void onKeyboardHidden() {
        mDoneButton.setVisibility(View.VISIBLE);
        termsAndConditions.setVisibility(View.VISIBLE);

        // Focus is released through whichever of the three listed activity types hosts the
        // fragment. Other hosts skip this step.
        if (getActivity() instanceof LoginActivity) {
            ((LoginActivity)getActivity()).releaseFocus();
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).releaseFocus();
        } else if (getActivity() instanceof RegEnterPasswordDialogNew) {
            ((RegEnterPasswordDialogNew)getActivity()).releaseFocus();
        }
    }

    private void onPasswordEntered() {
        // First entry: store it, clear the field, and play the slide chain that retitles the
        // screen for the confirmation.
        if (TextUtils.isEmpty(mPin)) {
            mPin = mPassword.getText().toString();
            mPassword.setText("");
            mAstrikes.startAnimation(mSlideOutAnimation);
        } else {
            String retypedPIN = mPassword.getText().toString();

            // For example, 1234 followed by 1234 hides the keyboard and shows Done. 1234 followed
            // by 1243 clears mPin, shows the mismatch title and shakes the row, so the user starts
            // again from the first entry.
            if (mPin.equals(retypedPIN)) {
                ViewUtils.hideKeyboard(mPassword);
                onKeyboardHidden();
            }else {
                mPin = "";
                mTitle.setText(getStringRes(R.string.password_match_error));
                mPassword.setText("");
                mShakeAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                mAstrikes.startAnimation(mShakeAnim);
            }
        }
    }

    private void sendPINToServer(final String pin) {
        showLoader(true);

        // PassToPin runs off the UI thread. Its result is handled on the UI thread only if the
        // fragment still has an activity; otherwise nothing further happens.
        new Thread(new Runnable() {

            // Kept as a field so the UI-thread runnable can read the finished call's error code
            // and message.
            private PassToPin mMethod;

            @Override
            public void run() {
                mMethod = new PassToPin(getActivity(), pin);
                mMethod.call();
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showLoader(false);

                            // An error code of 0 is treated as success: pin_required is cleared
                            // and user details are updated in the background before the listener
                            // runs or the screen goes back. Any other code shows the server's
                            // return string in a toast.
                            if (mMethod.getErrorCode() == 0) {
                                Pref.setPrefBoolean("pin_required", false);

                                updateUserDetails(getActivity(), isSubscribed());
                                if (mOnVerifyDoneListener != null) {
                                    mOnVerifyDoneListener.onVerifyDone();
                                } else {
                                    getActivity().onBackPressed();
                                }
                            } else {
                                Toast.makeText(getActivity(), mMethod.getReturnString(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
