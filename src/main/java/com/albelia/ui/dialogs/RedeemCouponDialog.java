/*
 * Asks for a coupon code while showing the coupon balance passed in EXTRA_AMOUNT. The done button
 * and any editor action on the code field both return the typed text under RESULT_CODE with
 * RESULT_OK. The close view finishes with the RESULT_CANCELED set at the end of onCreate.
 */
package com.albelia.ui.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.utils.FontUtils;
import com.albelia.utils.KeyboardUtils;
import com.albelia.utils.StringUtils;

public class RedeemCouponDialog extends DialogActivity {

    public static final String EXTRA_AMOUNT = "amount";
    public static final String RESULT_CODE = "code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_redeem_coupon);
        FontUtils.setFontForChilds((ViewGroup) findViewById(R.id.dialog), FontUtils.Font.PROXIMA_REGULAR);
        KeyboardUtils.fitDialogToKeyboard(this);
        String amountValue = getIntent().getStringExtra(EXTRA_AMOUNT);
        TextView amount = (TextView) findViewById(R.id.coupon_amount);
        // String.replace swaps every literal capital "X" in the template, e.g. an amount of "5"
        // puts the currency string followed by "5" in its place.
        amount.setText(getString(R.string.coupon_balance_x).replace("X", StringUtils.getCurrency() + amountValue));
        amount.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_REGULAR));
        EditText code = (EditText) findViewById(R.id.code);
        code.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_REGULAR));
        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs for every editor action, not only done, and returning false lets the
                // default action handling continue.
                onDone();
                return false;
            }
        });
        setTextFont((TextView) findViewById(R.id.btn_done), FontUtils.Font.BUTTON_FONT);
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onDone();
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Default result, so close or back yields RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
    }

    private void onDone() {
        EditText codeView = (EditText) findViewById(R.id.code);
        // The text is returned as typed, empty text included; no check is made here.
        String code = codeView.getText().toString();
        Intent data = new Intent();
        data.putExtra(RESULT_CODE, code);
        setResult(RESULT_OK, data);
        finish();
    }
}
