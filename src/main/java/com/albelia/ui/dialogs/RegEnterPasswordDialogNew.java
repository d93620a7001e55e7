/*
 * Hosts a VerifyAccountFragment built from the stored first and last name, and closes with a fade
 * when the fragment reports it is done. The activity itself sets only RESULT_CANCELED.
 * releaseFocus moves focus to the focus_grabber field and hides the keyboard from it.
 */
package com.albelia.ui.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.EditText;

import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.ui.BaseActivity;
import com.albelia.ui.fragments.login.VerifyAccountFragment;
import com.albelia.utils.KeyboardUtils;

public class RegEnterPasswordDialogNew extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_enter_password_new);
        // This class sets no other result, so the caller sees RESULT_CANCELED unless other code
        // changes it.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        showLoader(false);
        // The names are joined with one space, e.g. "Ann" and "Lee" give "Ann Lee".
        VerifyAccountFragment verifyAccount =
                ObjectBuilder.buildVerifyAccount(Pref.getPrefString("first_name") +
                                " " + Pref.getPrefString("last_name"),
                        true);
        verifyAccount.setOnVerifyDoneListener(new VerifyAccountFragment.OnVerifyDoneListener() {

            @Override
            public void onVerifyDone() {
                finish();
                // Called right after finish so that the closing transition uses the fades.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, verifyAccount);
        // commitAllowingStateLoss lets the replace go through even after state is saved, at the
        // cost of possibly losing it on restore.
        transaction.commitAllowingStateLoss();
        setRootFragment(verifyAccount);
    }

    /**
     * Gives focus to focus_grabber first so the keyboard can be hidden from a focused field.
     */
    public void releaseFocus() {
        EditText edit = (EditText) findViewById(R.id.focus_grabber);
        edit.requestFocus();
        KeyboardUtils.hideKeyboard(edit);
    }
}
