/*
 * Creates a four-digit PIN by asking for it twice. A single EditText takes the digits, and each
 * change mirrors its length onto four placeholder TextViews. After four digits the first entry is
 * stored in mPin, the field is cleared, and the asterisk row slides out and back in before the
 * title switches to verify. A matching second entry returns the PIN under RESULT_CODE with
 * RESULT_OK; a mismatch clears mPin and shows an error, restarting from the first entry. The
 * forgot-password link returns RESULT_FORGOT_PASSWORD and is shown only when logged in with the
 * pin_required pref false.
 */
package com.albelia.ui.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.utils.FontUtils;
import com.albelia.utils.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

public class RegEnterPasswordDialog extends DialogActivity {

    /**
     * Defaults to true when absent, so the close button hides only if the extra is explicitly
     * false.
     */
    public static final String SHOULD_SHOW_X_BTN = "should_show_x_btn";
    public static final String RESULT_CODE = "code";
    public static final String EXTRA_TITLE = "title";
    /**
     * Values below RESULT_OK (-1), so they clash with neither RESULT_OK nor RESULT_CANCELED (0).
     */
    public static final int RESULT_NOT_REGISTERED = -2;
    public static final int RESULT_WRONG_PASSWORD = -3;
    public static final int RESULT_FORGOT_PASSWORD = -4;


    /**
     * initNums fills this in order num0 to num3, and it must run before translateToNums, which
     * indexes 0 to 3.
     */
    private List<TextView> mNums = new ArrayList<>(4);
    private TextView mTitle;

    private EditText mPassword;

    /**
     * An empty or null mPin marks the first-entry phase; after it is set, the next four digits are
     * compared against it.
     */
    private String mPin, mPinRetype;

    private View mAstrikes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_enter_password);

        boolean shouldShowXBtn = getIntent().getBooleanExtra(SHOULD_SHOW_X_BTN, true);
        if (!shouldShowXBtn)
            findViewById(R.id.close_dialog).setVisibility(View.GONE);

        FontUtils.setFontForChilds((ViewGroup) findViewById(R.id.dialog), FontUtils.Font.PROXIMA_BOLD);
        mTitle = (TextView) findViewById(R.id.title);
        // Default title; EXTRA_TITLE replaces it further down, and the slide-in listener later
        // replaces either one with verify_pin.
        mTitle.setText(getResources().getString(R.string.create_four_digit_pin_title));
        TextView text = (TextView) findViewById(R.id.text);

        mAstrikes = findViewById(R.id.astrikes);

        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out);
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in);
        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs after every slide-in, so any EXTRA_TITLE or error title is replaced once
                // the first PIN is stored.
                mTitle.setText(getString(R.string.verify_pin));

            }
        });

        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Chains the two animations: the row slides out, then slides back in for the
                // second entry.
                mAstrikes.startAnimation(slideInAnimation);
            }
        });

        initNums();


        mPassword = (EditText) findViewById(R.id.password);
        mPassword.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_REGULAR));
        mPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String numberAsString = s.toString();
                // For example "12" shows "*", "*", "-", "-"; input longer than four shows four
                // stars.
                translateToNums(numberAsString);
                // Acts only at exactly four characters, so a fifth character triggers nothing.
                if (numberAsString.length() == 4) {

                    if (TextUtils.isEmpty(mPin)) {
                        // Stored before the field is cleared, because setText("") re-enters this
                        // watcher with an empty string, which only resets the placeholders.
                        mPin = mPassword.getText().toString();
                        mPassword.setText("");
                        mAstrikes.startAnimation(slideOutAnimation);
                    } else {
                        mPinRetype = mPassword.getText().toString();
                        if (mPin.equals(mPinRetype))
                            onContinue();
                        else {

                            // Clearing mPin sends the next four digits back to the first-entry
                            // branch, and the error title stays until the next slide-in ends.
                            mPin = "";
                            mTitle.setText(getString(R.string.password_match_error));
                            mPassword.setText("");
                        }
                    }

                }
            }

        });
        setTextFont(mTitle, FontUtils.Font.PROXIMA_REGULAR);
        if (getIntent().hasExtra(EXTRA_TITLE)) {
            mTitle.setText(getIntent().getStringExtra(EXTRA_TITLE));
        }
        setTextFont(text, FontUtils.Font.PROXIMA_REGULAR);
        setTextFont((TextView) findViewById(R.id.forgot_password), FontUtils.Font.PROXIMA_REGULAR);
        FontUtils.setUnderlineText((TextView) findViewById(R.id.forgot_password), getString(R.string.forgot_password));
        findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The forgot link shows only for a logged-in user whose pin_required pref is false;
        // otherwise it is removed from the layout.
        if (APIMethod.isLoggedIn() && !Pref.getPrefBoolean("pin_required"))
            findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setResult(RESULT_FORGOT_PASSWORD);
                    finish();
                }
            });
        else
            findViewById(R.id.forgot_password).setVisibility(View.GONE);
        // Default result, so the close button and back return RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    /**
     * Reached only after a match, so mPin is normally non-empty; the else branch cancels if it is
     * not.
     */
    private void onContinue() {
        KeyboardUtils.hideKeyboard(mPassword);
        if (!TextUtils.isEmpty(mPin)) {
            Intent data = new Intent();
            data.putExtra(RESULT_CODE, mPin);
            setResult(RESULT_OK, data);
            finish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Both are assigned in onCreate before any listener that uses them can fire.
     */
    Animation slideInAnimation;
    Animation slideOutAnimation;

    private void initNums() {
        TextView num0 = (TextView) findViewById(R.id.num0);
        TextView num1 = (TextView) findViewById(R.id.num1);
        TextView num2 = (TextView) findViewById(R.id.num2);
        TextView num3 = (TextView) findViewById(R.id.num3);
        mNums.add(num0);
        mNums.add(num1);
        mNums.add(num2);
        mNums.add(num3);
        for (int i = 0; i < mNums.size(); i++) {
            setTextFont(mNums.get(i), FontUtils.Font.MENLO_REGULAR);
        }
    }

    /**
     * Always sets all four placeholders, which relies on initNums having added four views.
     */
    private void translateToNums(String number) {
        for (int i = 0; i < 4; i++) {
            TextView currChar = mNums.get(i);
            if (i < number.length()) {
                currChar.setText("*");
            } else {
                currChar.setText("-");
            }
        }
    }
}
