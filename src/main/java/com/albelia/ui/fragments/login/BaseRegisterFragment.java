/*
 * Builds the shared sign-up screen that subclasses supply a layout and onRegisterDone for. Input
 * reaches onRegister from the register button, the email field's done action, or a social sign-in
 * callback that first fills the name and email fields. onRegister reads the fields and reformats
 * the birthday; validateInput checks them; handleRegister then runs one RegisterThread, whose
 * result goes to handleRegisterDone. That method saves profile values to Pref and calls the
 * subclass hook. The inherited canGoBack flag is cleared while a request runs and set again when
 * it ends, fails or never starts.
 */
package com.albelia.ui.fragments.login;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.albelia.CallApiMehods;
import com.albelia.Logger;
import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.stats.Analytics;
import com.albelia.ui.FragmentStackActivity;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.RegEnterPasswordDialog;
import com.albelia.ui.fragments.TOCFragment;
import com.albelia.utils.KeyboardUtils;
import com.albelia.utils.SafeOnClickListener;
import com.albelia.utils.StringUtils;
import com.albelia.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public abstract class BaseRegisterFragment extends BaseSocialFragment {

    public static final String ARG_FIRST_NAME = "first_name";
    public static final String ARG_LAST_NAME = "last_name";
    public static final String ARG_EMAIL = "email";
    public static final String ARG_BIRTHDAY = "BOD";

    /**
     * Request code for the password dialog activity; onActivityResult matches on it to pick up the
     * entered code.
     */
    protected static final int REQUEST_PASSWORD = 0;

    /**
     * Tappable password field that only opens the dialog; its text is a mask, and the real code
     * lives in mPin.
     */
    private TextView mPassword;

    protected EditText mEmail;
    protected EditText mFirstName;
    protected EditText mLastName;
    protected EditText mBirthday;

    /**
     * Code returned by the password dialog; it stays null until the dialog reports RESULT_OK.
     */
    private String mPin;
    /**
     * Current registration request, kept so that a new attempt can cancel the one still running.
     */
    private RegisterThread mRegisterThread;

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
        // Back navigation starts enabled and is turned off only while a social sign-in or
        // registration is in progress.
        canGoBack = true;

        initEditors(view);
        initSocialButtons(view);

        view.findViewById(R.id.register_btn).setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                // The network check runs first, so a tap with no connection shows its error and
                // starts no request.
                if (!APIMethod.showNetworkNotAvailError(getActivity()))
                    onRegister();
            }
        });

        TextView signIn = view.findViewById(R.id.sign_in);
        signIn.setText(Html.fromHtml(getStringRes(R.string.already_have_an_account)));
        signIn.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                Analytics.sendEvent("showLoginView");
                gotoSignIn();
            }
        });
        view.findViewById(R.id.by_clicking_above).setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                if (!APIMethod.showNetworkNotAvailError(getActivity())) {
                    openTOCFragment();
                }
            }
        });

        return view;
    }

    protected void openTOCFragment() {
        switchFragment(TOCFragment.newInstance());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; a cancelled password dialog leaves mPin and the
        // field unchanged.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_PASSWORD:
                    // The dialog returns the code under the "code" extra; the field shows "****"
                    // so the code is never displayed.
                    mPin = data.getStringExtra("code");
                    mPassword.setText("****");
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onFacebookCancel() {
        showLoader(false);
    }

    @Override
    protected void onFacebookAuthDone(String firstName, String lastName, String email, String token) {
        // The provider callback can arrive after the fragment has left its activity, so without
        // the check the field writes and onRegister would run on a detached fragment.
        if (getActivity() != null) {
            showLoader(false);
            mFirstName.setText(firstName);
            mLastName.setText(lastName);
            mEmail.setText(email);
            Analytics.sendEvent("Facebook Register");
            // Registration starts at once with the provider's details; onRegister still validates
            // them and can show the missing-field dialog.
            onRegister();
        }
    }

    @Override
    protected void onGoogleAuthDone(String firstName, String lastName, String email, String token) {
        if (getActivity() != null) {
            showLoader(false);
            mFirstName.setText(firstName);
            mLastName.setText(lastName);
            mEmail.setText(email);
            Analytics.sendEvent("Google+ register");
            onRegister();
        }
    }

    @Override
    protected void onPayPalAuthDone(String firstName, String lastName, String email, String token) {
        if (getActivity() != null) {
            showLoader(false);
            mFirstName.setText(firstName);
            mLastName.setText(lastName);
            mEmail.setText(email);
            Analytics.sendEvent("payPal Register");
            onRegister();
        }
    }

    @Override
    protected void handleLoginError(String error) {
        showLoader(false);
        canGoBack = true;
        // A null or empty error only resets the loader and back flag; the Facebook onError path
        // passes null and so shows no dialog.
        if (!TextUtils.isEmpty(error))
            ErrorDialog.show(getActivity(), getStringRes(R.string.error), error, getStringRes(R.string.ok), null);
    }

    @Override
    protected boolean canGoBack() {
        // The analytics event is sent every time back is queried, whether or not going back is
        // allowed.
        Analytics.sendEvent("Back to Tutorial register");
        return canGoBack;
    }

    protected abstract void onRegisterDone();

    /**
     * Subclasses may override this to change the default of true.
     */
    protected boolean isPINRequired() {
        return true;
    }

    protected void gotoSignIn() {
        replaceFragment(ObjectBuilder.buildSignInFragment(), FragmentStackActivity.TRANS_SLIDE_BACK);
    }

    /**
     * Any earlier thread is cancelled before the new one starts, so only one registration result
     * reaches handleRegisterDone. The auth type and token come from the base class: a form-only
     * sign-up sends AUTH_TYPE_NONE and whatever token is stored.
     */
    protected void handleRegister(String firstName, String lastName, String email, String birthday, String pin) {
        showLoader(true);
        canGoBack = false;
        if (mRegisterThread != null) {
            mRegisterThread.cancel();
            mRegisterThread = null;
        }
        mRegisterThread = new RegisterThread(getActivity(), firstName, lastName, email, birthday, pin, getAuthType(), getAuthToken());
        mRegisterThread.setRegisterListener(new RegisterThread.RegisterListener() {
            @Override
            public void onRegisterDone(int status, String statusString) {
                handleRegisterDone(status, statusString);
            }
        });
        mRegisterThread.start();
    }

    /**
     * Empty hook that runs when the email field's done action fires, before the birthday or
     * register step.
     */
    protected void onEditDone() {
        // Implement in child if want to change the logic in OnEditDone event
    }

    private void initEditors(View view) {
        mFirstName = view.findViewById(R.id.first_name);
        mLastName = view.findViewById(R.id.last_name);
        mEmail = view.findViewById(R.id.email);

        // The birthday field exists only when this resource flag is set, and its view id is looked
        // up by the name "birth_day". mBirthday stays null otherwise, which is why every later use
        // checks it.
        if (getBooleanRes(R.bool.should_add_birthday_to_register)) {
            mBirthday = view.findViewById(ViewUtils.findViewById(getActivity(), "birth_day"));
            if (mBirthday != null) {
                mBirthday.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Calendar calendar = Calendar.getInstance();
                        int mYear = calendar.get(Calendar.YEAR);
                        int mMonth = calendar.get(Calendar.MONTH);
                        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                                new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        // The picker's month is zero-based, so one is added. For
                                        // example, March 5, 1990 arrives as month 2 and becomes
                                        // "5/3/1990", or "3/5/1990" with the American format flag.
                                        String birthday = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
                                        if (getBooleanRes(R.bool.birthday_american_date_format)) {
                                            birthday = ((monthOfYear + 1) + "/" + dayOfMonth + "/" + year);
                                        }
                                        mBirthday.setText(birthday);
                                    }
                                }, mYear, mMonth, mDay);
                        // Capping the picker at the current time keeps future birthdays out.
                        // Blocking descendant focus stops the keyboard from editing the spinner
                        // fields.
                        dialog.getDatePicker().setMaxDate(new Date().getTime());
                        dialog.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
                        // Must run before show so that a previously chosen birthday, not today, is
                        // preselected.
                        initDefaultDate(dialog);
                        dialog.show();
                    }
                });
            }
        }

        mEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                KeyboardUtils.hideKeyboard(v);
                onEditDone();


                // When birthday entry is enabled, done on the email field opens the date picker
                // instead of registering. Otherwise the flag decides whether to ask for the
                // password first or to register directly.
                if (getBooleanRes(R.bool.should_add_birthday_to_register) && mBirthday != null) {
                    mBirthday.callOnClick();
                } else if (getBooleanRes(R.bool.do_register_on_edit_done)) {
                    if (mPassword.getVisibility() == View.VISIBLE) {
                        Intent i = new Intent(getActivity(), RegEnterPasswordDialog.class);
                        startActivityForResult(i, REQUEST_PASSWORD);
                    } else {
                        onRegister();
                    }
                }

                // Returning false leaves the event unconsumed, so the keyboard's default handling
                // of the action still runs.
                return false;
            }
        });

        mPassword = view.findViewById(R.id.password);
        mPassword.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                Intent i = new Intent(getActivity(), RegEnterPasswordDialog.class);
                startActivityForResult(i, REQUEST_PASSWORD);
            }
        });

        // Fragment arguments must be present. Missing keys give null text, which leaves the fields
        // empty; ARG_BIRTHDAY is not read here.
        Bundle args = getArguments();
        mFirstName.setText(args.getString(ARG_FIRST_NAME));
        mLastName.setText(args.getString(ARG_LAST_NAME));
        String argEmail = args.getString(ARG_EMAIL);
        mEmail.setText(argEmail);
    }

    /**
     * Parses the field's text back into picker values using the same order the date listener
     * writes. For example, "5/3/1990" gives day 5, month 3 - 1 = 2 and year 1990. Text with fewer
     * than three parts or non-numeric parts throws, the exception is logged, and the picker keeps
     * today's date.
     */
    private void initDefaultDate(DatePickerDialog dialog) {
        if (!Logger.isNull(mBirthday) && mBirthday.getVisibility() == View.VISIBLE
                && !TextUtils.isEmpty(mBirthday.getText().toString())) {
            String date = mBirthday.getText().toString();
            String[] separated = date.split("/");
            if (separated.length == 0) {
                separated = date.split("-");
            }

            if (separated.length != 0) {
                String dayStr;
                String monthStr;
                String yearStr;

                boolean isAmericanDate = getBooleanRes(R.bool.birthday_american_date_format);

                try {
                    dayStr = (isAmericanDate ? separated[1] : separated[0]);
                    monthStr = (isAmericanDate ? separated[0] : separated[1]);
                    yearStr = separated[2];

                    int day = Integer.parseInt(dayStr);

                    // The encoding is that january is 0 ... december is 11
                    int month = Integer.parseInt(monthStr) - 1;
                    int year = Integer.parseInt(yearStr);

                    dialog.getDatePicker().updateDate(year, month, day);
                } catch (Exception ex) {
                    Logger.l(ex);
                }
            }
        }
    }

    private void initSocialButtons(View view) {
        view.findViewById(R.id.facebook_btn).setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                if (!APIMethod.showNetworkNotAvailError(getActivity()))
                    startFacebookAuth();
            }
        });
        view.findViewById(R.id.paypal_btn).setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                if (!APIMethod.showNetworkNotAvailError(getActivity()))
                    startPayPalAuth();
            }
        });
        view.findViewById(R.id.google_btn).setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                if (!APIMethod.showNetworkNotAvailError(getActivity()))
                    startGoogleAuth();
            }
        });

    }

    /**
     * Turns a day/month/year string into year first, with the order set by the format flag. For
     * example, "5/3/1990" with "/" and "-" becomes "1990-3-5"; in American mode "3/5/1990" gives
     * the same result. splitBy is a regular expression, and the input is expected to have exactly
     * three parts.
     */
    protected String birthDayFormatReplace(String birthday, String splitBy, String replaceBy) {
        String[] separated = birthday.split(splitBy);
        return getBooleanRes(R.bool.birthday_american_date_format) ?
                (separated[2] + replaceBy + separated[0] + replaceBy + separated[1]) :
                (separated[2] + replaceBy + separated[1] + replaceBy + separated[0]);
    }

    protected void onRegister() {
        String birthday = "";
        // The keyboard is hidden here because registration can be started from a button or a
        // social callback as well as from the editor action.
        KeyboardUtils.hideKeyboard(mPassword);
        String firstName = mFirstName.getText().toString();
        String lastName = mLastName.getText().toString();
        String email = mEmail.getText().toString();
        // The birthday stays empty unless the feature flag is on and the field exists; an empty
        // value is sent as is, without reformatting.
        if (getBooleanRes(R.bool.should_add_birthday_to_register) && mBirthday != null) {
            birthday = mBirthday.getText().toString();
            if (!birthday.isEmpty()) {
                birthday = birthDayFormatReplace(birthday, "/", "-");
            }
        }

        if (validateInput(firstName, lastName, email, mPin)) {
            handleRegister(firstName, lastName, email, birthday, mPin);
        } else {
            // On failed validation no thread starts, so the state set earlier by a social flow is
            // reset here.
            canGoBack = true;
            showLoader(false);
        }
    }


    private void handleRegisterDone(int code, String error) {
        showLoader(false);
        boolean isRegisterSuccess;
        // Status 0 means success. Status 108 also counts, and its message is kept under
        // show_pop_up_on_login.
        isRegisterSuccess = code == 0;
        // Code 108 counts as success; the message is kept to be shown on login
        if (108 == code) {
            Pref.setPrefString("show_pop_up_on_login", error);
            isRegisterSuccess = true;
        }

        if (isRegisterSuccess) {
            // The entered values, not the provider's, are stored, because the user may have edited
            // the fields after a social sign-in filled them.
            Pref.setPrefString("email", mEmail.getText().toString());
            Pref.setPrefString("first_name", mFirstName.getText().toString());
            Pref.setPrefString("last_name", mLastName.getText().toString());

            // This key is written only for form registration, not for social sign-ups.
            if (getAuthType() == BaseSocialFragment.AUTH_TYPE_NONE) {
                Pref.setPrefString("last_used_logCK_CAME_FROM_SELECT_ITEMS_TOTALin_email", mEmail.getText().toString());
            }
            Pref.setPrefBoolean("finished_register", true);
            Pref.setPrefBoolean("should_show_insert_code_pin", false);

            // These counters are reset only when the app's resource flag enables them.
            if (getBooleanRes(R.bool.should_load_nikoovim)) {
                Pref.setPrefInt("nikoovim_quantity", 10);
                Pref.setPrefInt("nikoovim_count", 0);
                Pref.setPrefBoolean("is_nikoovim_load_after_payment", false);
            }

            // The API calls are started before onRegisterDone, so the subclass runs after they are
            // triggered.
            CallApiMehods.callAllMethod(getActivity(), false);

            onRegisterDone();
        } else {
            ErrorDialog.show(getActivity(), "", error, getStringRes(R.string.ok), null);
        }
        // Back is re-enabled on both success and failure, ending the lock set in handleRegister.
        canGoBack = true;
    }

    /**
     * Collects a label for each problem and shows one dialog. isChanged is set only for empty name
     * or email fields. In that case every label is listed after plese_fill_in, each followed by
     * new_line. For example, an empty first name and the email "abc" list first_name and
     * valid_email_address. Without isChanged, the one-sentence email message is shown instead.
     */
    private boolean validateInput(String firstName, String lastName, String email, String password) {
        boolean result = false;
        ArrayList<String> missing = new ArrayList<>();
        boolean isChanged = false;
        if (TextUtils.isEmpty(firstName)) {
            missing.add(getStringRes(R.string.first_name));
            isChanged = true;
        }

        if (TextUtils.isEmpty(lastName)) {
            missing.add(getStringRes(R.string.last_name));
            isChanged = true;
        }

        if (TextUtils.isEmpty(email)) {
            missing.add(getStringRes(R.string.email_address));
            isChanged = true;
        } else if (!StringUtils.isEmailValid(email))
            missing.add(getStringRes(R.string.valid_email_address));

        // The password is required only while its field is visible and for form sign-ups; social
        // sign-ups pass without one.
        if (mPassword.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(password) && getAuthType() == AUTH_TYPE_NONE)
                missing.add(getStringRes(R.string.enter_password));
        }

        if (!missing.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            if (isChanged) {
                sb.append(getStringRes(R.string.plese_fill_in));
                for (int i = 0; i < missing.size(); i++) {
                    sb.append(missing.get(i));
                    sb.append(getStringRes(R.string.new_line));
                }
                // The dialog is skipped when the fragment is detached, but the method still
                // returns false.
                if (getActivity() != null) {
                    ErrorDialog.show(getActivity(), getStringRes(R.string.error), sb.toString(), getStringRes(R.string.ok), 0, 29, 1.2f);
                }
            } else {
                if (getActivity() != null) {
                    ErrorDialog.show(getActivity(), getStringRes(R.string.error), getStringRes(R.string.valid_email_address_one_sentence), getStringRes(R.string.ok), null);
                }
            }
        } else {
            result = true;
        }

        return result;
    }
}
