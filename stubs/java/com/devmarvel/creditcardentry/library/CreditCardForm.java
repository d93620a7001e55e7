// Stand-in for the card-entry library's CreditCardForm (com.devmarvel.creditcardentry), written from this app's callers
// (EditPaymentFragment, AddCardFragment): a vertical form with a card type chooser (shown once
// setCreditCardTypesPt gives types), the card number with the brand found from its prefix, the
// expiry (MM/YY) and the security code. Submitting (the Done key on the code field, or
// addPortugueseCard) checks what was entered: the number by the Luhn check and its brand's lengths,
// the month 1-12 and not past, the code 3 digits (4 for American Express, 3 or 4 for an unknown
// brand), a type chosen when the chooser is shown. Wrong fields turn red. When all is valid the
// listener gets the values under cardNumber, expMonth (2 digits), expYear (4 digits), cvv and
// cardType (the chosen type's name, else the brand), plus cardTypeId (the chosen type's id).
package com.devmarvel.creditcardentry.library;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devmarvel.creditcardentry.R;
import com.devmarvel.creditcardentry.fields.CreditCardPtType;
import com.devmarvel.creditcardentry.fields.CreditEntryFieldBase;
import com.devmarvel.creditcardentry.internal.CardTypePt;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreditCardForm extends LinearLayout {
    public interface AddCreditCardCallback {
        void addCreditCard(Map<String, String> creditCardDetails);
    }

    private static final Pattern EXPIRY = Pattern.compile("(\\d\\d)/?(\\d\\d)");

    /** Card brands by number prefix, with their number lengths. */
    private enum Brand {
        VISA("Visa", "4", 13, 16, 19),
        MASTERCARD("MasterCard", "5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720", 16),
        AMEX("American Express", "3[47]", 15),
        DISCOVER("Discover", "6011|64[4-9]|65", 16, 19),
        DINERS("Diners Club", "30[0-5]|36|38", 14, 16);

        final String mName;
        final Pattern mPrefix;
        final int[] mLengths;

        Brand(String name, String prefix, int... lengths) {
            mName = name;
            mPrefix = Pattern.compile("^(" + prefix + ")");
            mLengths = lengths;
        }

        static Brand of(String number) {
            for (Brand brand : values()) {
                if (brand.mPrefix.matcher(number).find()) {
                    return brand;
                }
            }
            return null;
        }

        boolean fits(int length) {
            for (int l : mLengths) {
                if (l == length) {
                    return true;
                }
            }
            return false;
        }
    }

    private final CreditCardPtType mType;
    private final TextView mBrand;
    private final CreditEntryFieldBase mNumber;
    private final CreditEntryFieldBase mExpiry;
    private final CreditEntryFieldBase mCvv;
    private AddCreditCardCallback mListener;

    public CreditCardForm(Context context) {
        this(context, null);
    }

    public CreditCardForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mType = new CreditCardPtType(context);
        mType.setHint(R.string.choose_card_type);
        // a tap opens the chooser; nothing is typed into it
        mType.setFocusable(false);
        mType.setVisibility(GONE);
        addView(mType);
        mBrand = new TextView(context);
        mNumber = addField(new CreditEntryFieldBase(context) {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                Brand brand = Brand.of(s.toString());
                mBrand.setText(brand != null ? brand.mName : "");
            }
        }, R.string.card_number_hint, InputType.TYPE_CLASS_NUMBER, 19);
        addView(mBrand);
        mExpiry = addField(new CreditEntryFieldBase(context), R.string.card_expiry_hint,
                InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, 5);
        mCvv = addField(new CreditEntryFieldBase(context), R.string.card_cvv_hint,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 4);
        mCvv.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mCvv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                submit();
                return true;
            }
        });
    }

    private CreditEntryFieldBase addField(CreditEntryFieldBase field, int hint, int inputType,
            int maxLength) {
        field.setHint(hint);
        field.setInputType(inputType);
        field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    public void setListener(AddCreditCardCallback listener) {
        mListener = listener;
    }

    public void setCreditCardTypesPt(List<CardTypePt> cardTypes) {
        mType.setCardTypes(cardTypes);
        mType.setVisibility(VISIBLE);
    }

    public void addPortugueseCard() {
        submit();
    }

    public void clearCreditCardFields() {
        // init() forgets the chosen type
        mType.init();
        mType.setText("");
        mNumber.setText("");
        mExpiry.setText("");
        mCvv.setText("");
    }

    /** The field with the focus, else the card number. */
    public EditText getFocusedView() {
        View focused = findFocus();
        return focused instanceof EditText ? (EditText) focused : mNumber;
    }

    private void submit() {
        String number = mNumber.getText().toString();
        Brand brand = Brand.of(number);
        boolean numberValid = passesLuhn(number)
                && (brand != null ? brand.fits(number.length()) : number.length() >= 12);

        Matcher expiry = EXPIRY.matcher(mExpiry.getText());
        int month = expiry.matches() ? Integer.parseInt(expiry.group(1)) : 0;
        int year = expiry.matches() ? 2000 + Integer.parseInt(expiry.group(2)) : 0;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        boolean expiryValid = month >= 1 && month <= 12
                && (year > thisYear || year == thisYear && month > now.get(Calendar.MONTH));

        String cvv = mCvv.getText().toString();
        boolean cvvValid = cvv.matches(brand == Brand.AMEX ? "\\d{4}" : brand == null ? "\\d{3,4}" : "\\d{3}");

        CardTypePt type = mType.getChoosenCard();
        boolean typeValid = mType.getVisibility() != VISIBLE || type != null;

        mNumber.setValid(numberValid);
        mExpiry.setValid(expiryValid);
        mCvv.setValid(cvvValid);
        mType.setValid(typeValid);
        if (!numberValid || !expiryValid || !cvvValid || !typeValid || mListener == null) {
            return;
        }
        Map<String, String> details = new LinkedHashMap<String, String>();
        details.put("cardNumber", number);
        details.put("expMonth", String.format(Locale.US, "%02d", month));
        details.put("expYear", String.valueOf(year));
        details.put("cvv", cvv);
        details.put("cardType", type != null ? type.mName : brand != null ? brand.mName : "");
        if (type != null) {
            details.put("cardTypeId", type.mId);
        }
        mListener.addCreditCard(details);
    }

    private static boolean passesLuhn(String number) {
        if (!number.matches("\\d+")) {
            return false;
        }
        int sum = 0;
        for (int i = number.length() - 1, n = 0; i >= 0; i--, n++) {
            int digit = number.charAt(i) - '0';
            if (n % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
