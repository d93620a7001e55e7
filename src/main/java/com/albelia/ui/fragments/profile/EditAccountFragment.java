/*
 * Shows an editable form pre-filled from the UserDetails passed in the arguments, and sends the
 * changes to the server. Resource booleans decide which optional parts appear: birthday picker,
 * phone, subscription checkbox, greeting and a locked email field. Submitting first validates the
 * input, then may open EnterPasswordDialog for the current PIN; its result comes back through
 * onActivityResult into doUpdate. doUpdate starts an UpdateThread that calls SetUserDetails off
 * the UI thread and hands the result to onUpdateDone. On success, onUpdateDone caches the new
 * values in Pref and shows a notice whose confirmation leaves the screen.
 */
package com.albelia.ui.fragments.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.api.methods.user.SetUserDetails;
import com.albelia.data.UserDetails;
import com.albelia.stats.Analytics;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.ui.dialogs.EnterPasswordDialog;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.OnDialogClickListener;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.login.ForgotPasswordLoader;
import com.albelia.utils.CancelableThread;
import com.albelia.utils.FontUtils;
import com.albelia.utils.FontUtils.Font;
import com.albelia.utils.KeyboardUtils;
import com.albelia.utils.StringUtils;
import com.albelia.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class EditAccountFragment extends BaseFragment {

    /**
     * Bundle key for the Parcelable UserDetails that newInstance stores and handleCreateView reads
     * back into mUd.
     */
    protected static final String ARG_USER_DETAILS = "user_details";

    /**
     * Last known saved details; shouldAskForPin compares the form against it, and UpdateThread
     * replaces it after a successful save.
     */
    private UserDetails mUd;

    protected EditText mFirstName;
    protected EditText mLastName;
    protected EditText mEmail;
    protected EditText mPassword;
    protected LinearLayout mBirthOfDate;
    /**
     * Stays null unless the birthday field is enabled, so doUpdate and shouldAskForPin check it
     * before use.
     */
    protected TextView mBirthOfDateField;
    protected EditText mPhone;

    private TextView mBirthDayOffers;
    private TextView mBirthOfDateHint;
    /**
     * Set when the user picks a date in the picker; shouldAskForPin reads it and clears it.
     */
    private boolean mBirthdayUpdate;

    /**
     * Subscription choice sent with the update; it is loaded from mUd only when the checkbox is
     * shown, so otherwise it stays false.
     */
    private boolean mReceiveInfo;
    private TextView mUserGreeting;

    private static final int REQUEST_UPDATE_DONE = 0;
    private static final int REQUEST_PASSWORD = 1;
    /**
     * Request code passed to ErrorDialog for the success notice; onActivityResult goes back when
     * this code returns RESULT_OK.
     */
    public static final int SHOW_UPDATE_DONE_DIALOG_REQUEST_CODE = 2;

    /**
     * The save in progress, if any; doUpdate cancels it before starting another so only the latest
     * request reports back.
     */
    private UpdateThread mUpdateThread;

    /**
     * Use this factory rather than the constructor, because handleCreateView reads the details
     * from the arguments and does not check for their absence.
     */
    public static EditAccountFragment newInstance(UserDetails ud) {
        EditAccountFragment fragment = new EditAccountFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER_DETAILS, ud);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected void updateHeader() {
        if (getHeader() != null) {
            getHeader().clear();
            getHeader().setTitle(R.string.personal_details);
            // The back arrow acts like the system back key, and does nothing once the fragment is
            // detached.
            getHeader().showBackButton(true, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }
    }

    @Override
    public View handleCreateView(LayoutInflater inflateView, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the form, wires its fields and listeners, fills them from the arguments, then
        // shows only the optional parts switched on in resources.
        ViewGroup view = (ViewGroup) inflateView.inflate(R.layout.frag_profile_info, container, false);
        FontUtils.setFontForChilds(view, Font.PROXIMA_REGULAR);

        initNames(view);
        initEmailField(view);

        mPassword = ((EditText) view.findViewById(R.id.password));

        mBirthOfDate = (LinearLayout) view.findViewById(R.id.birth_of_date);
        mPhone = (EditText) view.findViewById(R.id.phone);

        // The password box may hold the new_pin placeholder text; touching it clears that text so
        // the user types into an empty field. Returning false keeps the normal touch handling, so
        // the cursor and keyboard still appear.
        mPassword.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mPassword.setCursorVisible(true);
                if (mPassword.getText().toString().equals(getString(R.string.new_pin))) {
                    mPassword.setText("");
                }
                return false;
            }
        });

        // Same placeholder clearing as the touch listener, for when focus arrives by keyboard
        // navigation rather than a touch.
        mPassword.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mPassword.setCursorVisible(true);
                    if (mPassword.getText().toString().equals(getString(R.string.new_pin))) {
                        mPassword.setText("");
                    }
                }

            }
        });

        // On Done, focus moves to the phone field or the birthday picker opens, whichever resource
        // flag is checked first and set; with neither flag, Next or Done hides the keyboard.
        // Returning false lets the IME's default action run as well.
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) &&
                        (getBooleanRes(R.bool.is_phone_field_should_receive_focus_on_password_enter))) {
                    mPhone.requestFocus();
                } else if ((actionId == EditorInfo.IME_ACTION_DONE) &&
                        (getBooleanRes(R.bool.is_birthday_field_should_receive_focus_on_password_enter))) {
                    mBirthOfDate.callOnClick();
                } else if ((actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    KeyboardUtils.hideKeyboard(mPassword);
                    mPassword.setCursorVisible(false);
                }
                return false;
            }

        });

        // Must run before the fields are filled below and before any submit, since shouldAskForPin
        // and initBirthDate read mUd.
        mUd = getArguments().getParcelable(ARG_USER_DETAILS);

        mFirstName.setText(mUd.getFirstName());
        mLastName.setText(mUd.getLastName());
        mEmail.setText(mUd.getUsername());

        // Without this flag initBirthDate never runs, so the birthday views and the picker stay
        // unset.
        if (getResources().getBoolean(R.bool.should_show_date_of_birth_field)) {
            mBirthOfDate.setVisibility(View.VISIBLE);
            initBirthDate(view, mUd);
        }

        // This local TextView shadows the field of the same name; the text comes from the app
        // string value "BdayText".
        if ((getBooleanRes(R.bool.should_show_birthday_offers_text))
                && (!Logger.isNull(getActivity()))) {
            TextView mBirthDayOffers = (TextView) view
                    .findViewById(ViewUtils.findViewById(getActivity(),
                            "birthday_offers_text"));
            if (!Logger.isNull(mBirthDayOffers)) {
                mBirthDayOffers.setText(getAppStringValue("BdayText"));
            }
        }

        // The phone text is filled only when the field is shown, yet doUpdate always sends
        // whatever mPhone holds.
        if (getResources().getBoolean(R.bool.should_show_phone_field)) {
            mPhone.setVisibility(View.VISIBLE);
            mPhone.setText(mUd.getPhone());

            // With open_birthday_on_phone_end set, Next on the phone field opens the date picker;
            // otherwise it hides the keyboard.
            if (getBooleanRes(R.bool.should_close_keyboard_on_phone_field_release_focus)) {
                mPhone.setOnEditorActionListener(new OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            if (getBooleanRes(R.bool.open_birthday_on_phone_end)) {
                                mBirthOfDate.callOnClick();
                            } else {
                                KeyboardUtils.hideKeyboard(mPhone);
                            }
                        }
                        return false;
                    }
                });
            }
        }

        // When the email cannot be edited, an info icon explains why with the "EmailBlock" app
        // string.
        if ((getBooleanRes(R.bool.is_non_editable_email_field))
                && (!Logger.isNull(getActivity()))) {
            ImageView mInfoEmail = (ImageView) view
                    .findViewById(ViewUtils.findViewById(getActivity(),
                            "info_email"));
            if (!Logger.isNull(mInfoEmail)) {
            mInfoEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Logger.isNull(getActivity())) {
                            return;
                        }
                        KeyboardUtils.hideKeyboardWitoutView(getActivity());
                        ErrorDialog.show(getActivity(), "",
                                getAppStringValue("EmailBlock"),
                                getString(R.string.ok), null);
                    }
                });
            }
        }

        TextView submitBtn = ((TextView) view.findViewById(R.id.submit));
        submitBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onUpdate();
            }
        });

        // Upper-casing uses the default locale of String.toUpperCase.
        if (getBooleanRes(R.bool.is_buttons_should_be_upper_case)) {
            String text = submitBtn.getText().toString().toUpperCase();
            submitBtn.setText(text);
        }

        // The bold font, when enabled, is applied after the button font and so replaces it.
        setTextFont(view, R.id.submit, Font.BUTTON_FONT);
        if (getResources().getBoolean(R.bool.bold_buttons)) {
            setTextFont(view, R.id.submit, Font.PROXIMA_BOLD);
        }

        // The checkbox state must be loaded before initCheckbox, which draws its first image from
        // mReceiveInfo.
        if (getResources().getBoolean(R.bool.should_show_check_box_on_my_information)) {
            mReceiveInfo = mUd.isSubscribed();
            initCheckbox(view);
        }

        if (getBooleanRes(R.bool.should_show_user_greeting)) {
            initUserGreeting(view);
        }

        Analytics.sendEvent("Personal information");
        return view;
    }

    /**
     * In locked-email mode the email field is disabled and cannot take focus, so Next on the last
     * name hides the keyboard instead.
     */
    private void initNames(ViewGroup view) {
        mFirstName = (EditText) view.findViewById(R.id.first_name);
        mLastName = (EditText) view.findViewById(R.id.last_name);

        if (getBooleanRes(R.bool.is_non_editable_email_field)) {
            mLastName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId,
                        KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        KeyboardUtils.hideKeyboard(mLastName);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * A disabled field cannot be edited; the grey colour marks it visually as well.
     */
    private void initEmailField(ViewGroup view) {
        mEmail = (EditText) view.findViewById(R.id.email);
        if (getBooleanRes(R.bool.is_non_editable_email_field)) {
            mEmail.setEnabled(false);
            mEmail.setTextColor(getColorRes(R.color.disabled_email_text));
        } else {
            mEmail.setEnabled(true);
            mEmail.setTextColor(getColorRes(R.color.main_text_color));
        }
    }

    /**
     * The greeting view is looked up by name through ViewUtils, and updateUserGreeting does
     * nothing if it is not found.
     */
    private void initUserGreeting(View view) {
        mUserGreeting = (TextView) view.findViewById(ViewUtils.findViewById(getActivity(),
                "edit_profile_username_greeting"));
        updateUserGreeting();
    }

    /**
     * Takes the names from Pref rather than the form, so it shows saved values; onUpdateDone
     * writes those keys before it is called again.
     */
    private void updateUserGreeting() {
        if (mUserGreeting != null) {
            mUserGreeting.setVisibility(View.VISIBLE);
            String firstName = Pref.getPrefString("first_name");
            String lastName = Pref.getPrefString("last_name");
            String userGreetingText = String.format(getString(R.string.edit_profile_user_greeting),
                    firstName, lastName);
            mUserGreeting.setText(userGreetingText);

            if (getBooleanRes(R.bool.should_user_greeting_be_bold)) {
                mUserGreeting.setTypeface(FontUtils.getFont(getActivity(), Font.PROXIMA_BOLD));
            }
        }
    }

    /**
     * Handles two flows: the success notice closing, and the PIN prompt from onUpdate returning.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Leaves the screen once the user confirms the saved-details notice.
        if ((requestCode == SHOW_UPDATE_DONE_DIALOG_REQUEST_CODE) && (resultCode == Activity.RESULT_OK)) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }

        if (REQUEST_PASSWORD == requestCode) {
            // On success the dialog returns the entered PIN as the "code" extra, which doUpdate
            // sends as the current password. Result code -3 shows a wrong-password error and -4
            // starts the forgot-password flow for the stored email.
            if (Activity.RESULT_OK == resultCode) {
                doUpdate(data.getStringExtra("code"));
            } else if (-3 == resultCode) {
                ErrorDialog.show(getActivity(), getString(R.string.error),
                        getString(R.string.wrong_password),
                        getString(R.string.ok), null);
            } else if (-4 == resultCode) {
                String email = Pref.getPrefString("email");
                new ForgotPasswordLoader(getActivity(), email);
            }
        }
    }

    public void swichToMyProfile(UserDetails ud) {
        UserDetailsExpandFragment mUserDetailsFragment = UserDetailsExpandFragment
                .newInstance();
        switchFragment(mUserDetailsFragment);
    }

    @Override
    public boolean shouldShowOpenTableBubble() {
        return true;
    }

    /**
     * Default parameter so we won't need to send false
     */
    protected String birthDayFormatReplace(String birthday, String splitBy,
            String replaceBy) {
        // Passes isInitFormat false, which is the direction from the displayed date to the server
        // format.
        return birthDayFormatReplace(birthday, splitBy, replaceBy, false);
    }

    /**
     * Reorders a three-part date. With isInitFormat true it turns server "1990-05-21" (split by
     * "-") into "05/21/1990" in American format or "21/05/1990" otherwise. With false it turns
     * either display form back into "1990-05-21". A value with fewer than three parts throws
     * ArrayIndexOutOfBoundsException. splitBy is a regular expression for String.split.
     */
    private String birthDayFormatReplace(String birthday, String splitBy,
            String replaceBy, boolean isInitFormat) {
        String[] separated = birthday.split(splitBy);
        return (getBooleanRes(R.bool.birthday_american_date_format)
                && !isInitFormat ? separated[2] + replaceBy + separated[0]
                + replaceBy + separated[1]
                : (getBooleanRes(R.bool.birthday_american_date_format)
                && isInitFormat ? separated[1]
                + replaceBy + separated[2] + replaceBy
                + separated[0] : separated[2]
                + replaceBy + separated[1] + replaceBy
                + separated[0]));
    }

    /**
     * With a stored birthday, the hint is hidden and the date is shown in display format;
     * otherwise only the hint shows. The click and focus listeners are wired in both cases.
     */
    private void initBirthDate(ViewGroup view, UserDetails ud) {
        mBirthOfDateField = (TextView) view
                .findViewById(R.id.birth_of_date_field);
        mBirthOfDateHint = (TextView) view
                .findViewById(R.id.birth_of_date_hint);

        String birthDay = ud.getDateOfBirth();

        if (!TextUtils.isEmpty(birthDay)) {
            mBirthOfDateHint.setVisibility(View.GONE);
            birthDay = birthDayFormatReplace(birthDay, "-", "/", true);
            mBirthOfDateField.setText(birthDay);
        } else {
            mBirthOfDateField.setVisibility(View.GONE);
            mBirthOfDateHint.setVisibility(View.VISIBLE);
        }

        initDatePicker();
    }

    private void initDatePicker() {
        // Each click builds a new dialog that defaults to today and is then moved to the shown
        // date, if any, by initDefaultDate.
        mBirthOfDate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Use the current date as the default date in the picker
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                // Create a new instance of DatePickerDialog
                DatePickerDialog d = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year,
                                    int monthOfYear, int dayOfMonth) {

                                // The picker's month is zero-based, hence +1; parts are not
                                // zero-padded, so 3 May 1990 gives "3/5/1990", or "5/3/1990" in
                                // American format.
                                String birthday = dayOfMonth + "/"
                                        + (monthOfYear + 1) + "/" + year;
                                if (getBooleanRes(
                                        R.bool.birthday_american_date_format)) {
                                    birthday = (monthOfYear + 1) + "/"
                                            + dayOfMonth + "/" + year;
                                }
                                mBirthOfDateField.setText(birthday);
                                mBirthOfDateHint.setVisibility(View.GONE);
                                mBirthOfDateField.setVisibility(View.VISIBLE);
                                // Marks the birthday as changed so the next submit asks for the
                                // PIN in details-change mode.
                                mBirthdayUpdate = true;
                            }
                        }, mYear, mMonth, mDay);

                // Birth dates later than the current moment cannot be chosen.
                d.getDatePicker().setMaxDate(new Date().getTime());
                // Blocking descendant focus keeps the picker's inner text fields from taking focus
                // and raising the keyboard, so input goes through the spinners only.
                d.getDatePicker().setDescendantFocusability(
                        DatePicker.FOCUS_BLOCK_DESCENDANTS);

                d.setOnDismissListener(new OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Forwards to the overridable hook so subclasses can react when the picker
                        // closes.
                        onBirthdayDismiss(dialog);
                    }
                });
                // Must run after the dialog is built and before show so it opens on the stored
                // date rather than today.
                initDefaultDate(d);
                d.show();
            }
        });

        // Opens the picker when the row gains focus, for example through IME Next from an earlier
        // field.
        mBirthOfDate.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mBirthOfDate.callOnClick();
                }
            }
        });
    }

    /**
     * Moves the picker to the date in the field. "05/21/1990" in American format gives day 21,
     * month 4 (zero-based) and year 1990. An unparsable or short value is logged and the picker
     * keeps today.
     */
    private void initDefaultDate(DatePickerDialog dialog) {
        if (Logger.isNull(mBirthOfDateField)
                || (mBirthOfDateField.getVisibility() != View.VISIBLE)
                || (TextUtils.isEmpty(mBirthOfDateField.getText().toString()))) {
            return;
        }

        String date = mBirthOfDateField.getText().toString();
        String[] separatedDate = date.split("/");

        if (separatedDate.length == 0) {
            separatedDate = date.split("-");
        }

        if (separatedDate.length == 0) {
            return;
        }

        boolean isAmericanDate = getBooleanRes(R.bool.birthday_american_date_format);

        try {
            String dayStr = isAmericanDate ? separatedDate[1]
                    : separatedDate[0];
            String monthStr = isAmericanDate ? separatedDate[0]
                    : separatedDate[1];
            String yearStr = separatedDate[2];

            int day = Integer.parseInt(dayStr);
            int month = Integer.parseInt(monthStr) - 1;
            int year = Integer.parseInt(yearStr);
            dialog.getDatePicker().updateDate(year, month, day);
        } catch (Exception e) {
            Logger.l(e);
        }
    }

    /**
     * For overriding
     */
    protected void onBirthdayDismiss(DialogInterface dialog) {
    }

    /**
     * Shows the subscription row, uses the "editCheckboxText" app string when it is non-empty, and
     * draws the checkbox from mReceiveInfo.
     */
    protected void initCheckbox(View view) {
        view.findViewById(R.id.retrieve_information)
                .setVisibility(View.VISIBLE);

        TextView checkBoxText = (TextView) view.findViewById(R.id.checkbox_text);
        String chkText = getAppStringValue("editCheckboxText");
        if (!(TextUtils.isEmpty(chkText)))
            checkBoxText.setText(chkText);

        ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox);
        checkbox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                ImageView check = (ImageView) view;
                // Each tap flips the flag and redraws; UpdateThread reads the flag when the update
                // is sent.
                mReceiveInfo = !mReceiveInfo;
                if (mReceiveInfo) {
                    check.setImageResource(R.drawable.checkbox_v);
                } else {
                    check.setImageResource(R.drawable.checkbox);
                }
            }
        });

        if (mReceiveInfo) {
            checkbox.setImageResource(R.drawable.checkbox_v);
        } else {
            checkbox.setImageResource(R.drawable.checkbox);
        }
    }

    /**
     * Chooses among an error, a PIN prompt before saving, or saving at once. A non-empty password
     * other than the placeholder is a new PIN, so the current PIN is requested first. Other
     * changes may need the PIN too, as decided by shouldAskForPin.
     */
    private void onUpdate() {
        KeyboardUtils.hideKeyboard(mFirstName);

        final String firstName = mFirstName.getText().toString();
        final String lastName = mLastName.getText().toString();
        final String email = mEmail.getText().toString();
        final String password = mPassword.getText().toString();

        // validateInput shows its own error dialog, so returning here is enough.
        if (!validateInput(firstName, lastName, email, password, null))
            return;

        if (!TextUtils.isEmpty(password)
                && (password.length() < 4)) {
            ErrorDialog.show(
                    getActivity(),
                    getStringRes(R.string.error),
                    getStringRes(R.string.edit_profile_pin_error),
                    getString(R.string.ok), "");
        } else if ((!TextUtils.isEmpty(password)) && (!password.equals(getString(R.string.new_pin)))) {
            Intent intent = new Intent(getActivity(), EnterPasswordDialog.class);
            intent.putExtra("title", getActivity().getResources().getString(R.string.old_4_digit));
            startActivityForResult(intent, REQUEST_PASSWORD);
            getActivity().overridePendingTransition(R.anim.slide_up, R.anim.hold);
        } else if (shouldAskForPin(firstName, lastName, email)) {
            Intent intent = new Intent(getActivity(), EnterPasswordDialog.class);
            intent.putExtra("title", getString(R.string.password_dialog_title));
            startActivityForResult(intent, REQUEST_PASSWORD);
        } else {
            // No PIN needed, so the update is sent with a null current password.
            doUpdate(null);
        }

    }

    /**
     * Returns true when the current PIN must be entered. If
     * should_ask_for_password_on_details_changed is off, only an email change asks. If it is on, a
     * phone change asks at once, and a birthday picked since the last check asks and clears the
     * flag; otherwise it asks when the email, first or last name differs from mUd. For example,
     * with the flag on, an unchanged phone and no birthday change, editing only the first name
     * returns true.
     */
    private boolean shouldAskForPin(String firstName, String lastName, String email) {
        boolean res = true;
        String currEmail = mUd.getUsername();
        if (!getBooleanRes(R.bool.should_ask_for_password_on_details_changed)) {
            if (currEmail.equals(email)) {
                res = false;
            }
        } else {
            if (mPhone != null) {
                String currPhone = mUd.getPhone();
                String newPhone = mPhone.getText().toString();
                // A null stored phone counts as changed only if the user typed something, so an
                // empty field matches null.
                if (((currPhone == null) && (newPhone.length() > 0))
                        || ((currPhone != null) && !(currPhone.equals(newPhone)))) {
                    return res;
                }
            }
            if ((mBirthOfDateField != null) && mBirthdayUpdate) {
                mBirthdayUpdate = false;
            } else {
                String currFirstName = mUd.getFirstName();
                String currLastName = mUd.getLastName();
                res = !(currEmail.equals(email) && currFirstName.equals(firstName) && currLastName.equals(lastName));
            }
        }
        return res;
    }

    /**
     * Gathers the form, converts the birthday to the server's year-month-day order, and starts a
     * background save with password as the current PIN, or null when none was asked. The password
     * field's text goes as the new password, possibly empty or the placeholder.
     */
    protected void doUpdate(String password) {

        String firstName = mFirstName.getText().toString();
        String lastName = mLastName.getText().toString();
        String email = mEmail.getText().toString();
        String newPassword = mPassword.getText().toString();
        String birthday = "";
        if (mBirthOfDateField != null) {
            birthday = mBirthOfDateField.getText().toString();
            if (!birthday.isEmpty()) {
                birthday = birthDayFormatReplace(birthday, "/", "-");
            }
        }
        String phone = mPhone.getText().toString();

        // Cancelling the previous thread stops an earlier request from delivering a late result
        // after this one.
        if (mUpdateThread != null) {
            mUpdateThread.cancel();
            mUpdateThread = null;
        }

        // A detached fragment has no Context for the thread, so nothing is sent.
        if (getActivity() != null) {
            mUpdateThread = new UpdateThread(getActivity(), firstName,
                    lastName, email, newPassword, password, birthday, phone);
            mUpdateThread.start();
        }
    }

    /**
     * Error code 0 means success; otherwise returnString is shown as the error text.
     */
    protected void onUpdateDone(int errorCode, String returnString) {
        if (errorCode == 0) {
            // The saved values are cached in Pref so screens that read them stay in step without
            // reloading.
            Pref.setPrefBoolean("force_update_user_details", true);
            Pref.setPrefString("first_name", mFirstName.getText()
                    .toString());
            Pref.setPrefString("last_name", mLastName.getText()
                    .toString());
            Pref.setPrefString("email", mEmail.getText().toString());
            Pref.setPrefString("last_used_logCK_CAME_FROM_SELECT_ITEMS_TOTALin_email", mEmail.getText().toString());
            // An empty phone field leaves the old cached number in place.
            if ((mPhone != null) && (mPhone.getText().toString().length() > 0)) {
                Pref.setPrefString("phone_number", mPhone.getText().toString());
            }
            String password = mPassword.getText().toString();
            // The placeholder text and an empty field are not PINs, so only a real new PIN is
            // cached.
            if (!password.isEmpty() && (!password.equals(getString(R.string.new_pin)))) {
                Pref.cachedPin(password);
            }

            // Shown after the Pref writes so the greeting refresh inside it reads the new names.
            showUpdateDoneDialog();
            Analytics.sendEvent("Update information");
        } else {
            ErrorDialog.show(getActivity(), getString(R.string.error),
                    returnString, getString(R.string.ok), null);
        }
    }

    /**
     * Collects every problem into one message: a heading, then each missing or invalid item
     * separated by new_line. Empty first and last names give heading, first_name, new_line,
     * last_name. Returns false after showing the dialog, true if all checks pass.
     */
    private boolean validateInput(String firstName, String lastName,
            String email, String password, String confirmPassword) {
        boolean bf = true;
        ArrayList<String> popupText = new ArrayList<String>();
        popupText.add(getString(R.string.plese_fill_in));

        if (TextUtils.isEmpty(firstName)) {
            popupText.add(getString(R.string.first_name));
            bf = false;
        }

        if (TextUtils.isEmpty(lastName)) {
            if (!bf) {
                popupText.add(getString(R.string.new_line));
            }
            popupText.add(getString(R.string.last_name));
            bf = false;
        }

        if (TextUtils.isEmpty(email)) {
            if (!bf) {
                popupText.add(getString(R.string.new_line));
            }
            popupText.add(getString(R.string.email_address));
            bf = false;
        } else if ((!StringUtils.isEmailValid(email))) {
            if (!bf) {
                popupText.add(getString(R.string.new_line));
            }
            popupText.add(getString(R.string.valid_email_address));
            bf = false;
        }

        // A non-empty PIN shorter than four characters is rejected; an empty one means no PIN
        // change.
        if (!TextUtils.isEmpty(password) && (password.length() < 4)) {
            if (!bf) {
                popupText.add(getString(R.string.new_line));
            }
            popupText.add(getString(R.string.valid_pin));
            bf = false;

        }

        if (!bf) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < popupText.size(); i++) {
                sb.append(popupText.get(i));
            }
            ErrorDialog.show(getActivity(), getString(R.string.error),
                    sb.toString(), getString(R.string.ok), 0, 29, 1.2f);
            return false;
        }

        return true;
    }

    /**
     * Sends the edited details in the background. The result is handed to the UI thread only if
     * the thread was not cancelled and the fragment is still attached.
     */
    private class UpdateThread extends CancelableThread {
        private SetUserDetails mSetMethod;
        private UserDetails mUserDetails;
        private String mNewPassword;
        private String mNewEmail;

        /**
         * Builds the request while still on the calling thread. The email counts as new only when
         * it differs from the stored "email" preference, in which case it goes as both Username
         * and the new-email argument.
         */
        public UpdateThread(Context context, String firstName,
                String lastName, String email, String newPassword,
                String userPassword, String birthdate, String phone) {
            super(context);
            mNewPassword = newPassword;

            mNewEmail = "";
            // Compares against Pref rather than mUd, so a changed login email in Pref sets the
            // baseline.
            if (!Pref.getPrefString("email").equals(email)) {
                mNewEmail = email;
            }

            JSONObject data = new JSONObject();
            try {
                data.put("FName", firstName);
                data.put("LName", lastName);
                data.put("BOD", birthdate);
                data.put("Phone", phone);
                data.put("Username", Pref.getPrefString("email"));
                if (!TextUtils.isEmpty(mNewEmail)) {
                    data.put("Username", mNewEmail);
                }
            } catch (Exception e) {
                Logger.l(e);
            }

            mUserDetails = new UserDetails(data);

            // The subscription flag is sent only when the checkbox is shown, matching where
            // mReceiveInfo is loaded.
            if (getResources().getBoolean(R.bool.should_show_check_box_on_my_information)) {
                mUserDetails.setSubscribed(mReceiveInfo);
            }

            mSetMethod = new SetUserDetails(context, mUserDetails, mNewEmail, mNewPassword, userPassword, null);
            setCancelableMethod(mSetMethod);
        }

        @Override
        public void run() {
            // Runs the request on this background thread, then posts to the UI thread only if not
            // cancelled and the fragment is still attached.
            mSetMethod.call();
            Activity activity = getActivity();
            if (!this.isCancelled() && (activity != null)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int errorCode = mSetMethod.getErrorCode();
                        if (errorCode == 0) {
                            // On success the sent details become the new baseline, so a second
                            // save without edits does not ask for the PIN.
                            mUd = mUserDetails;
                        }
                        onUpdateDone(errorCode, mSetMethod.getReturnString());
                    }
                });
            }
            // The superclass run is called after the result has been posted.
            super.run();
        }
    }

    /**
     * The listener and the request code both lead back when confirmed; the greeting refresh uses
     * the names onUpdateDone has just cached.
     */
    private void showUpdateDoneDialog() {
        OnDialogClickListener listener = new OnDialogClickListener() {
            @Override
            public void onYesDefaultClick() {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        };
        ErrorDialog.show(SHOW_UPDATE_DONE_DIALOG_REQUEST_CODE,
                getActivity(), getString(R.string.notice),
                getString(R.string.account_info_saved),
                getString(R.string.ok), listener);
        if (getBooleanRes(R.bool.should_show_user_greeting)) {
            updateUserGreeting();
        }
    }

    private class UpdateProfile extends BaseLoader {

        public UpdateProfile(Context context) {
            super(context);
        }

        @Override
        protected void doInBackground() {
            // Loads fresh details on the loader's background path and then switches to the profile
            // fragment.
            GetUserDetails mGetDetailsMethod = new GetUserDetails(getActivity());
            mGetDetailsMethod.call();
            UserDetails ud = mGetDetailsMethod.getResult();
            swichToMyProfile(ud);
        }
    }

    /**
     * A standalone date picker dialog that takes and returns dates as "yyyy-mm-dd", reporting the
     * chosen date through OnDatePickedListener.
     */
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {

        private static final String ARG_YEAR = "year";
        private static final String ARG_MONTH = "month";
        private static final String ARG_DAY = "day";

        private OnDatePickedListener mListener;

        /**
         * Parses "yyyy-mm-dd" into the arguments, defaulting to today. Parts are read in order, so
         * "1990-xx-21" keeps year 1990 but today's month and day, since the error stops parsing at
         * the month.
         */
        public static DatePickerFragment newInstance(String date) {
            DatePickerFragment fragment = new DatePickerFragment();
            Bundle args = new Bundle();

            // Default is today:
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            if (!TextUtils.isEmpty(date)) {
                String[] tokens = date.split("-");
                try {
                    year = Integer.parseInt(tokens[0]);
                    month = Integer.parseInt(tokens[1]) - 1;
                    day = Integer.parseInt(tokens[2]);
                } catch (Exception e) {
                    Logger.l(e);
                }
            }
            args.putInt(ARG_YEAR, year);
            args.putInt(ARG_MONTH, month);
            args.putInt(ARG_DAY, day);
            fragment.setArguments(args);
            return fragment;
        }

        public void setListener(OnDatePickedListener listener) {
            mListener = listener;
        }

        /**
         * Reads the arguments newInstance stored; a fragment made without newInstance would have
         * no arguments here.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the date stored in the arguments as the default date in the picker
            final int year = getArguments().getInt(ARG_YEAR);
            final int month = getArguments().getInt(ARG_MONTH);
            final int day = getArguments().getInt(ARG_DAY);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Pads month and day to two digits: monthOfYear 4, day 3, year 1990 gives "1990-05-03".
         * monthOfYear is zero-based, so below 9 means months one to nine. Without a listener the
         * choice is dropped.
         */
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            String month = String.valueOf(monthOfYear + 1);
            if (monthOfYear < 9) {
                month = "0" + month;
            }

            String day = String.valueOf(dayOfMonth);
            if (dayOfMonth < 10) {
                day = "0" + day;
            }

            if (mListener != null) {
                mListener.onDatePicked(year + "-" + month + "-" + day);
            }
        }

        public interface OnDatePickedListener {
            public void onDatePicked(String date);
        }
    }
}
