/*
 * Dialog-styled activity that asks for one value, showing a message, an edit box and two buttons,
 * all set up from intent extras. The input type extra picks plain text, a decimal number guarded
 * by a regex with rollback, or a money field reformatted on every keystroke into digits with a dot
 * before the last two. On confirm the value is returned through setResult under EXTRA_VALUE, as a
 * String or, for numeric types with a max length, as a float; cancel and back return
 * RESULT_CANCELED. For money input an OrderStatusChecker runs between onResume and onPause and can
 * open the order screen or finish the dialog.
 */
package com.albelia.ui.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albelia.Logger;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.data.OrderDetails;
import com.albelia.data.TableController;
import com.albelia.ui.MainActivity;
import com.albelia.utils.FontUtils;
import com.albelia.utils.KeyboardUtils;
import com.albelia.utils.OrderStatusChecker;
import com.albelia.utils.ViewUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditTextDialog extends DialogActivity implements OrderStatusChecker.OnOrderItemsChangeListener,
        OrderStatusChecker.OnOrderStatusChangedListener {

    public static final String EXTRA_MESSAGE = "message";

    /**
     * Optional hint from EXTRA_HINT; it must be read before initEditText, which hides the hint
     * view when this is null or empty.
     */
    private String hint;

    public static final String EXTRA_RIGHT_BUTTON = "right_button";

    public static final String EXTRA_LEFT_BUTTON = "left_button";

    public static final String EXTRA_HINT = "hint";

    public static final String EXTRA_INPUT_TYPE = "input_type";

    /**
     * Int extra; when present it adds a LengthFilter and a fixed width, and makes numeric results
     * be returned as floats instead of strings.
     */
    public static final String EXTRA_MAX_LENGTH = "max_length";

    public static final int INPUT_TYPE_TEXT = 1;

    public static final int INPUT_TYPE_NUMBER_MONEY = 2;

    public static final int INPUT_TYPE_NUMBER = 3;

    public static final String EXTRA_VALUE = "value";

    private EditText editText;

    private OrderStatusChecker mOrderChecker;

    /**
     * Money digits without dot or spaces, e.g. "1234" for "12.34"; its length drives the limits in
     * the money watcher.
     */
    private String mUnformattedNumber;

    /**
     * Formatted money text last written to the field, written back when the five-digit limit is
     * exceeded.
     */
    private String mCurrentNumber;

    /**
     * In number mode, the text and cursor position saved before each user edit, so an invalid edit
     * can be rolled back.
     */
    private String mPreviousValue;

    /**
     * Set while restorePreviousValue rewrites the field, so the watcher neither saves nor
     * validates the text it writes back.
     */
    private boolean mRestoringPreviousValueFlag;

    private int mCursorPosition;

    /**
     * Toggled so that the money watcher's own setText, which re-enters afterTextChanged, is
     * skipped once.
     */
    private boolean mIgnoreIteration;

    private int mInputType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout depends only on the use_material_dialogs resource flag.
        setContentView(getLayout(getIntent().getBooleanExtra(EXTRA_ISHOME, false)));
        FontUtils.setFontForChilds((ViewGroup) findViewById(R.id.dialog), FontUtils.Font.PROXIMA_BOLD);

        // getExtras() is dereferenced directly, so the dialog must be started with at least one
        // extra.
        hint = getIntent().getExtras().getString(EXTRA_HINT);

        String messageText = getIntent().getStringExtra(EXTRA_MESSAGE);
        TextView message = (TextView) findViewById(R.id.message);
        if (!TextUtils.isEmpty(messageText)) {
            if (getResources().getBoolean(R.bool.should_message_be_bold)) {
                message.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_BOLD));
            } else {
                message.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_REGULAR));
            }

            message.setText(messageText);
        } else {
            message.setVisibility(View.GONE);
        }

        setTextFont(((TextView) findViewById(R.id.ok_btn)), FontUtils.Font.BUTTON_FONT);
        TextView yes = (TextView) findViewById(R.id.ok_btn);
        yes.setText(getIntent().getStringExtra(EXTRA_RIGHT_BUTTON));
        yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onDone();
            }
        });

        setTextFont(((TextView) findViewById(R.id.cancel_btn)), FontUtils.Font.BUTTON_FONT);
        TextView no = (TextView) findViewById(R.id.cancel_btn);
        no.setText(getIntent().getStringExtra(EXTRA_LEFT_BUTTON));
        no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finishMe();
            }
        });

        initEditText();

        if (getResources().getBoolean(R.bool.bold_buttons)) {
            yes.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_BOLD));
            no.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_BOLD));
        }

        // Default result, so any finish that sets no other result reports cancellation, including
        // onOrderStatusChanged.
        setResult(RESULT_CANCELED);

        if (getResources().getBoolean(R.bool.use_material_dialogs)) {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
        }
        KeyboardUtils.showKeyboardWitoutView(this);

        final View dialogBox = findViewById(R.id.dialog_box);
        if (dialogBox != null) {
            dialogBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom));
        }
    }

    private void registerChecker() {
        // Only money input watches the order; other input types never create a checker.
        if (mInputType == INPUT_TYPE_NUMBER_MONEY) {
            mOrderChecker = new OrderStatusChecker(getApplicationContext());
            mOrderChecker.setOnOrderItemsChangeListener(this);
            mOrderChecker.setListener(this);
            if (!mOrderChecker.isAlive()) {
                mOrderChecker.start();
            }
        }
    }

    private void onDone() {
        // Nothing happens while showNetworkNotAvailError returns true.
        if (!APIMethod.showNetworkNotAvailError(this)) {
            if (getResources().getBoolean(R.bool.should_show_popup_when_empty_input)) {
                // In money mode the watcher leaves "." in an emptied field, so that text counts as
                // empty here.
                if (editText.getText().toString().isEmpty() || (mInputType == INPUT_TYPE_NUMBER_MONEY
                        && editText.getText().toString().equals("."))) {
                    showEmptyErrorDialog();
                } else {
                    Intent intent = new Intent();
                    // A missing or unknown input type still returns RESULT_OK, but with no
                    // EXTRA_VALUE.
                    int inputType = getIntent().getIntExtra(EXTRA_INPUT_TYPE, -1);
                    if (inputType == INPUT_TYPE_NUMBER) {
                        getNumberValue(intent);
                    } else if (inputType == INPUT_TYPE_NUMBER_MONEY) {
                        getMoneyValue(intent);
                    } else if (inputType == INPUT_TYPE_TEXT) {
                        String string = editText.getText().toString();
                        intent.putExtra(EXTRA_VALUE, string);
                    }
                    setResult(RESULT_OK, intent);
                    finishMe();
                }
            } else {
                // With the popup flag off, empty input is accepted: an empty number field with a
                // max length returns 0f from getTextFromEditText.
                Intent intent = new Intent();
                int inputType = getIntent().getIntExtra(EXTRA_INPUT_TYPE, -1);
                if (inputType == INPUT_TYPE_NUMBER) {
                    getNumberValue(intent);
                } else if (inputType == INPUT_TYPE_NUMBER_MONEY) {
                    getMoneyValue(intent);
                } else if (inputType == INPUT_TYPE_TEXT) {
                    String string = editText.getText().toString();
                    intent.putExtra(EXTRA_VALUE, string);
                }
                setResult(RESULT_OK, intent);
                finishMe();
            }
        }
    }

    /**
     * With a max length the parsed float is returned, 0 for empty or unparsable text; otherwise
     * the raw string is returned.
     */
    private void getNumberValue(Intent intent) {
        int maxLength = getIntent().getIntExtra(EXTRA_MAX_LENGTH, -1);
        if (maxLength != -1) {
            float value = getTextFromEditText();
            intent.putExtra(EXTRA_VALUE, value);
        } else {
            String string = editText.getText().toString();
            intent.putExtra(EXTRA_VALUE, string);
        }
    }

    private void getMoneyValue(Intent intent) {
        int maxLength = getIntent().getIntExtra(EXTRA_MAX_LENGTH, -1);
        if (maxLength != -1) {
            String text = editText.getText().toString();
            float value = getTextFromEditText();
            // A two-character text is divided by ten: ".5" parses to 0.5 and becomes 0.05, the
            // same value that ". 5" yields.
            if (text.length() == 2) {
                value /= 10;
            }
            intent.putExtra(EXTRA_VALUE, value);
        } else {
            String string = editText.getText().toString();
            intent.putExtra(EXTRA_VALUE, string);
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves the same as the cancel button.
        setResult(RESULT_CANCELED);
        finishMe();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerChecker();
    }

    @Override
    protected void onPause() {
        if (getResources().getBoolean(R.bool.use_material_dialogs)) {
            KeyboardUtils.hideKeyboard(editText);
        } else {
            KeyboardUtils.hideKeyboardWitoutView(this);
        }
        super.onPause();
        // The checker is stopped and dropped on every pause, and onResume builds a new one, so it
        // runs only while the dialog is in the foreground.
        if (mOrderChecker != null) {
            mOrderChecker.setOnOrderItemsChangeListener(null);
            mOrderChecker.cancel();
            mOrderChecker = null;
        }
    }

    @Override
    public void finishMe() {
        final View dialogBox = findViewById(R.id.dialog_box);
        if (dialogBox != null) {
            // The slide-out animation is started, and finish is called right away without waiting
            // for it.
            dialogBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_bottom));
        }
        finish();
    }

    private void showEmptyErrorDialog() {
        String message = getString(R.string.edit_text_dialog_empty_input_for_number);

        int inputType = getIntent().getIntExtra(EXTRA_INPUT_TYPE, -1);
        if (inputType == INPUT_TYPE_TEXT) {
            message = getString(R.string.edit_text_dialog_empty_input_for_text);
        } else if (inputType == INPUT_TYPE_NUMBER_MONEY) {
            message = getString(R.string.edit_text_dialog_empty_input_for_number_money);
        }

        // Empty title and no click listener; the dialog stays open so the user can correct the
        // input.
        ErrorDialog.show(this, "", message, getString(R.string.ok), null);
    }

    private float getTextFromEditText() {
        String valueString = editText.getText().toString();
        float value = 0;
        if (!valueString.isEmpty()) {
            // The one-digit money format is ". d"; replacing the space turns ". 5" into ".05",
            // which parses as 0.05, not 5.
            if (valueString.length() == 3 && getIntent().getIntExtra(EXTRA_INPUT_TYPE, -1) == INPUT_TYPE_NUMBER_MONEY && valueString.contains(" ")) {
                valueString = valueString.replace(" ", "0");
            }
            try {
                // The comma is swapped for a dot because isValid also accepts comma decimals, e.g.
                // "3,5" parses as 3.5; on failure the error is logged and 0 is returned.
                value = Float.parseFloat(valueString.replace(',', '.'));
            } catch (NumberFormatException ex) {
                Logger.l(ex);
            }
        }
        return value;
    }

    private void initEditText() {
        editText = ((EditText) findViewById(R.id.edit_box));

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onDone();
                    handled = true;
                }
                return handled;
            }
        });

        // In material mode the message is used as both the hint and the floating label.
        if (getResources().getBoolean(R.bool.use_material_dialogs)) {
            String message = getIntent().getStringExtra(EXTRA_MESSAGE);
            editText.setHint(message);
            if (editText instanceof MaterialEditText) {
                ((MaterialEditText) editText).setFloatingLabelText(message);
                boolean labelAlwaysShown = getResources().getBoolean(R.bool.dialog_is_floating_label_always_shown);
                ((MaterialEditText) editText).setFloatingLabelAlwaysShown(labelAlwaysShown);
            }
        }

        editText.setWidth(editText.getWidth());
        // The field is cleared before any watcher is added, so this change triggers none of them.
        editText.setText("");

        TextView hintTextView = ((TextView) findViewById(R.id.hint));
        editText.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_REGULAR));
        hintTextView.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_REGULAR));

        if (getResources().getBoolean(R.bool.bold_buttons)) {
            if (!getResources().getBoolean(R.bool.use_material_dialogs)) {
                editText.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_BOLD));
                hintTextView.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_BOLD));
            }
        }

        if (hint != null && !hint.equals("")) {
            hintTextView.setText(hint);
        } else {
            hintTextView.setVisibility(View.GONE);
            // Copies the bottom and right paddings onto all four sides, e.g. bottom 8 and right 12
            // give 12 horizontally and 8 vertically.
            setEditTextPaddings();
        }

        setEditTextMaxLength();

        // Read after the field is cleared; registerChecker and the empty check in onDone depend on
        // it.
        mInputType = getIntent().getIntExtra(EXTRA_INPUT_TYPE, -1);

        if (mInputType == INPUT_TYPE_TEXT) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            setEditTextMaxLength();
        } else if (mInputType == INPUT_TYPE_NUMBER) {
            addTextWatcherForNumber();
        } else if (mInputType == INPUT_TYPE_NUMBER_MONEY) {
            addTextWatcherForMoney();
        }
    }

    private void addTextWatcherForMoney() {
        // The "." hint matches what the watcher writes back whenever the content is cleared.
        editText.setHint(".");
        // Numeric keypad only; the dot and spaces come solely from the watcher's formatting.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        mUnformattedNumber = "";
        mCurrentNumber = "";

        // The hidden cursor and the click handler keep the caret at the end, so each typed digit
        // is appended where the reformatting expects it.
        editText.setCursorVisible(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setSelection(editText.length());
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (!mIgnoreIteration) {
                    mIgnoreIteration = true;

                    // Spaces are removed, e.g. ". 5" becomes ".5"; the dot stays until the parse
                    // below.
                    String rawString = s.toString().replace(" ", "");

                    // A lone "0" is written back as is, and mUnformattedNumber is left unchanged.
                    if (rawString.length() == 1 && rawString.equals("0")) {
                        editText.setText("0");
                        editText.setSelection(editText.length());
                    } else if (rawString.equals(".") || rawString.equals("")) {
                        editText.setText(".");
                        editText.setSelection(editText.length());
                    } else {
                        // Caps the amount at five digits: "123.45" is six raw characters with five
                        // digits, and typing another digit gives "123.456" of length 7, so the
                        // previous text is restored.
                        if (rawString.length() > 6 && mUnformattedNumber.length() == 5) {
                            editText.setText(mCurrentNumber);
                            editText.setSelection(editText.length());
                        } else {
                            // The digits are read as one integer, which drops leading zeros, e.g.
                            // ".05" becomes 5 and "1.234" becomes 1234.
                            int intNumber = Integer.parseInt(rawString.replace(".", ""));

                            // Raw "120", with at most three digits held before, is above 99 and
                            // ends in 0, so it becomes 12 and is shown as ".12".
                            if (rawString.length() == 3 && mUnformattedNumber.length() <= 3) {
                                if (intNumber % 10 == 0 && intNumber > 99) {
                                    intNumber = intNumber / 10;
                                }
                            }

                            // A zero amount is shown as "0", and mUnformattedNumber is not
                            // updated.
                            if (intNumber == 0) {
                                editText.setText("0");
                                editText.setSelection(editText.length());
                            } else {

                                // For example 1234 is shown as "12.34" and 5 as ". 5".
                                mUnformattedNumber = String.valueOf(intNumber);
                                mCurrentNumber = addCurrencySign(mUnformattedNumber);

                                editText.setText(mCurrentNumber);
                                editText.setSelection(editText.length());
                            }
                        }
                    }
                } else {
                    mIgnoreIteration = false;
                }
            }
        });
    }

    private void addTextWatcherForNumber() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // Only user edits are recorded; the rollback's own setText is not saved over them.
                if (!mRestoringPreviousValueFlag) {
                    mPreviousValue = s.toString();
                    mCursorPosition = editText.getSelectionStart();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mRestoringPreviousValueFlag) {
                    // Invalid text is reverted; the restore's setText re-enters afterTextChanged,
                    // which only clears the flag.
                    if (!isValid(s.toString())) {
                        mRestoringPreviousValueFlag = true;
                        restorePreviousValue();
                    }
                } else {
                    mRestoringPreviousValueFlag = false;
                }
            }
        });
    }

    /**
     * Puts a dot before the last two digits, e.g. "1234" gives "12.34", two digits "45" give
     * ".45", and one digit "5" gives ". 5" with a space; zero gives an empty string.
     */
    private String addCurrencySign(String digits) {
        String string = "";
        if (Integer.parseInt(digits) == 0) {
            string = "";
        } else if (digits.length() > 2) {
            String pound = digits.substring(0, digits.length() - 2);
            String pence = digits.substring(digits.length() - 2);
            string += pound + "." + pence;
        } else if (digits.length() == 1) {
            string += ". " + digits;
        } else {
            string += ".";
            string += digits;
        }
        return string;
    }

    private void setEditTextPaddings() {
        int paddingVertical = editText.getPaddingBottom();
        int paddingHorizintal = editText.getPaddingRight();
        editText.setPadding(paddingHorizintal, paddingVertical, paddingHorizintal, paddingVertical);
    }

    /**
     * Reached only when a max length is set; in the non-material layout it centres the edit area
     * with 15dp vertical margins and a fixed 150dp field width.
     */
    private void setEditTextSize() {

        if (!getResources().getBoolean(R.bool.use_material_dialogs)) {
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lparams.gravity = Gravity.CENTER;
            int margin = ViewUtils.dpToPixels(this, 15);
            lparams.topMargin = margin;
            lparams.bottomMargin = margin;
            findViewById(R.id.edit_text_layout).setLayoutParams(lparams);
            LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                    .WRAP_CONTENT);
            int margin2 = ViewUtils.dpToPixels(this, 150);
            editTextParams.width = margin2;
            editText.setLayoutParams(editTextParams);
        }
    }

    private void setEditTextMaxLength() {
        int maxLength = getIntent().getExtras().getInt(EXTRA_MAX_LENGTH, -1);
        if (maxLength != -1) {
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(maxLength);
            editText.setFilters(fArray);
            setEditTextSize();
        }
    }

    protected boolean isValid(String s) {
        // Either pattern accepts digits followed by an optional separator and up to two decimals,
        // or empty text: "12.5", "12.", ".25" and "3,5" pass, while "12.345" and "1.2,3" fail.
        Pattern patternWithDot = Pattern.compile("[0-9]*((\\.[0-9]{0,2})?)||(\\.)?"); // you can match for 2 decimal places
        Pattern patternWithComma = Pattern.compile("[0-9]*((,[0-9]{0,2})?)||(,)?"); // you can match for 2 decimal places
        Matcher matcherDot = patternWithDot.matcher(s);
        Matcher matcherComa = patternWithComma.matcher(s);
        return matcherDot.matches() || matcherComa.matches();
    }

    private int getLayout(boolean isHomeFragment) {
        int layout = R.layout.dialog_edit_text;

        if (getResources().getBoolean(R.bool.use_material_dialogs)) {
            layout = R.layout.dialog_edit_text_material;
        }

        return layout;
    }

    private void restorePreviousValue() {
        editText.setText(mPreviousValue);
        editText.setSelection(mCursorPosition);
    }

    /**
     * Opens the order screen in MainActivity; this dialog is not finished here.
     */
    private void closeToOrderPage() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("start_screen", MainActivity.SCREEN_ORDER);
        startActivity(intent);
    }

    @Override
    public void onOrderItemsChanged() {
        closeToOrderPage();
    }

    @Override
    public void enterReorderItemMode(boolean isLockMode) {
        //don't need to implement, we handle only onOrderItemsChanged
    }

    @Override
    public void onOrderStatusChanged() {
        // A cancelled or closed order finishes the dialog without a new result, so the caller
        // receives the RESULT_CANCELED set in onCreate.
        int status = TableController.getInstance().getOrderDetails().getStatus();
        if (OrderDetails.STATUS_CANCELLED == status || OrderDetails.STATUS_CLOSED == status) {
            finish();
        }
    }
}
