/*
 * Offers a coupon code field with next, no_code and close actions. Next returns the typed text
 * under RESULT_CODE with RESULT_OK. No_code and close just finish, leaving the activity's default
 * RESULT_CANCELED.
 */
package com.albelia.ui.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.utils.FontUtils;
import com.albelia.utils.KeyboardUtils;

public class RegisterCouponDialog extends DialogActivity {

    public static final String RESULT_CODE = "code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_register_coupon);
        FontUtils.setFontForChilds((ViewGroup) findViewById(R.id.dialog), FontUtils.Font.PROXIMA_BOLD);
        // Adjusts the dialog to the on-screen keyboard, as the coupon redeem dialog does.
        KeyboardUtils.fitDialogToKeyboard(this);
        TextView message = (TextView) findViewById(R.id.message);
        message.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_REGULAR));
        EditText code = (EditText) findViewById(R.id.code);
        code.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_REGULAR));
        setTextFont((TextView) findViewById(R.id.next), FontUtils.Font.BUTTON_FONT);
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishAndReturnCode();
            }
        });
        setTextFont((TextView) findViewById(R.id.no_code), FontUtils.Font.BUTTON_FONT);
        findViewById(R.id.no_code).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Behaves exactly like the close button, with no result data.
                finish();
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void finishAndReturnCode() {
        EditText code = (EditText) findViewById(R.id.code);
        Intent data = new Intent();
        // Empty text is returned as is, so the caller must handle an empty code.
        data.putExtra(RESULT_CODE, code.getText().toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
