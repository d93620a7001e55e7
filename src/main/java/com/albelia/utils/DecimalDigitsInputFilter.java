package com.albelia.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits a number to digitsBeforeZero digits before the decimal point and digitsAfterZero after
 * it, with at most one point. Other characters, such as a currency sign or spaces, are not
 * counted. A change that breaks a limit is refused.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private final int mDigitsBeforeZero;
    private final int mDigitsAfterZero;

    public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
        mDigitsBeforeZero = digitsBeforeZero;
        mDigitsAfterZero = digitsAfterZero;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        int before = 0;
        int after = 0;
        boolean hasPoint = false;
        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            if (c == '.') {
                if (hasPoint) {
                    return dest.subSequence(dstart, dend);
                }
                hasPoint = true;
            } else if (Character.isDigit(c)) {
                if (hasPoint) {
                    after++;
                } else {
                    before++;
                }
            }
        }
        if (before > mDigitsBeforeZero || after > mDigitsAfterZero) {
            return dest.subSequence(dstart, dend);
        }
        // null keeps the change as typed
        return null;
    }
}
