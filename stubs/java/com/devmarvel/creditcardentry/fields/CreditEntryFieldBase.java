// Stand-in for the card-entry library's CreditEntryFieldBase (com.devmarvel.creditcardentry), written from this app's
// callers (CreditCardPtType, CreditCardForm): a one-line EditText that watches its own text. A field
// marked invalid turns red and shows an asterisk; editing it clears both.
package com.devmarvel.creditcardentry.fields;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class CreditEntryFieldBase extends EditText implements TextWatcher {
    private static final int INVALID_COLOR = 0xFFC62828;

    private int mTextColor;

    public CreditEntryFieldBase(Context context) {
        super(context);
        setUp();
    }

    public CreditEntryFieldBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public CreditEntryFieldBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp();
    }

    private void setUp() {
        mTextColor = getCurrentTextColor();
        setSingleLine();
        addTextChangedListener(this);
    }

    /** For subclasses to set themselves up; they call it from their constructors. */
    public void init() {
    }

    public void hideAsteriks() {
        setError(null);
    }

    public void setValid(boolean valid) {
        setTextColor(valid ? mTextColor : INVALID_COLOR);
        if (!valid) {
            setError("*");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        hideAsteriks();
        setValid(true);
    }
}
