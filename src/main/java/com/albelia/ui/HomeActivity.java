/*
 * Runs the app's home screen. onCreate sets up the Google manager and may first open MainActivity
 * on top, at a start screen chosen from a preference. It then installs the home fragment and, when
 * the network is available, checks for popups. If a PIN is required, a password dialog activity is
 * opened; otherwise a one-time survey popup may appear. A PIN returned from the password dialog is
 * cached and sent to the server on a worker thread. Success clears the pin_required flag. Failure
 * re-opens the dialog, or closes the screen if it is paused. Pressing back asks for confirmation
 * before finishing.
 */
package com.albelia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.albelia.MCApp;
import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.PassToPin;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.OnDialogClickListener;
import com.albelia.ui.dialogs.RegEnterPasswordDialog;
import com.albelia.ui.dialogs.RegEnterPasswordDialogNew;
import com.albelia.ui.dialogs.YesNoDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.HomeFragment;

public class HomeActivity extends BaseActivity {
	
    /**
     * Boolean extra. When it is true, onCreate immediately opens MainActivity on top of this
     * screen.
     */
    public static final String EXTRA_GOTO_ORDER = "goto_order";
    
    /**
     * REQUEST_EXIT goes with the exit confirmation dialog and REQUEST_PASSWORD with the password
     * dialog. Both are matched in onActivityResult.
     */
    private static final int REQUEST_EXIT = 0;
    private static final int REQUEST_PASSWORD = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        
        ((MCApp)getApplication()).getGoogleManager().onCreate(this);

        // The quick-pay preference picks SCREEN_TABLE, otherwise SCREEN_ORDER.
        // overridePendingTransition(0,0) switches without animation, and this activity stays
        // underneath.
        if (getIntent().getBooleanExtra(EXTRA_GOTO_ORDER, false)) {
            Intent i = new Intent(this, MainActivity.class);
        	if (Pref.getPrefBoolean("checked_in_biz_quick_pay", false))
        		i.putExtra("start_screen", MainActivity.SCREEN_TABLE);
        	else
        		i.putExtra("start_screen", MainActivity.SCREEN_ORDER);
            startActivity(i);
            overridePendingTransition(0,0);
        }
        
        ((MCApp)getApplication()).getGoogleManager().updateActivity(this);

        // The home fragment is built before loadContent may start a password dialog activity, and
        // it is committed with commitAllowingStateLoss so the commit is not rejected if state was
        // already saved.
        BaseFragment frag = ObjectBuilder.buildHomeFragment(null,null);
        loadContent();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.replace(R.id.container, frag);
        ft.commitAllowingStateLoss();

        setRootFragment(frag);
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branch order matters: FORCE_CLOSE finishes for any request code, and a REWARD_BROWSE
        // result that is not RESULT_OK falls through to the final branch, which gives it to both
        // the current fragment and super.
        if (resultCode == RESULT_OK && requestCode == HomeFragment.REWARD_BROWSE) {
            getCurrFragment().onActivityResult(requestCode, resultCode, data);
        }else if (resultCode == HomeFragment.FORCE_CLOSE) {
            finish();
        } else if (requestCode == REQUEST_EXIT && resultCode == RESULT_OK) {
            finish();
        } else if (REQUEST_PASSWORD == requestCode) {
            if (RESULT_OK == resultCode) {
                // The PIN is cached locally before the server has confirmed it.
                String pin =  data.getStringExtra("code");
                Pref.cachedPin(pin);
                sendPINToServer(pin);
            } else {
                // Leaving the password dialog without RESULT_OK closes the home screen.
                finish();
            }
        } else {
            getCurrFragment().onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // show confirm alert dialog
        OnDialogClickListener l = new OnDialogClickListener() {

            @Override
            public void onYesDefaultClick() {
                finish();
            }

        };

        // REQUEST_EXIT is passed as the dialog's request code. onActivityResult finishes on
        // REQUEST_EXIT with RESULT_OK, and the listener's yes click finishes too.
        YesNoDialog.show(this, REQUEST_EXIT, null, getString(R.string.are_your_sure_you_want_to_exit),
                getString(R.string.yes), getString(R.string.no), l);
    }

    private void loadContent(){

        // When offline, neither the PIN prompt nor the survey popup is checked.
        if(APIMethod.isNetworkAvail(this)){
            checkIfNeedToShowPopups();
        }
    }

    private void checkIfNeedToShowPopups() {
        if (Pref.getPrefBoolean("pin_required")) {
        	// The new dialog is started without a result, so its outcome never reaches the
        	// REQUEST_PASSWORD branch. The old dialog hides its close button and reports back
        	// under REQUEST_PASSWORD.
        	if(getResources().getBoolean(R.bool.use_new_password_dialog)){
        		Intent intent = new Intent(this, RegEnterPasswordDialogNew.class);
        		startActivity(intent);
        	}else{
	            Intent intent = new Intent(this, RegEnterPasswordDialog.class);
	            intent.putExtra("should_show_x_btn", false);
	            startActivityForResult(intent, REQUEST_PASSWORD);
        	}
        } else {
            checkIfNeedToshowSurveyPopup();
        }
    }

    private void checkIfNeedToshowSurveyPopup() {
        if (Pref.getPrefBoolean("should_show_survey_thanks_popup")) {
            // The flag is cleared before the popup is shown, so the popup appears only once.
            Pref.setPrefBoolean("should_show_survey_thanks_popup", false);
            ErrorDialog.show(this, "", getString(R.string.survey_dialog_popup), getString(R.string.ok), null);
        }
    }

    private void sendPINToServer(final String pin) {
        showLoader(true);
        // The server call runs off the main thread. Loader and dialog changes are posted back with
        // runOnUiThread. mMethod is kept as a field so the posted runnable can read its return
        // string.
        new Thread(new Runnable() {

            private PassToPin mMethod;

            @Override
            public void run() {
                mMethod = new PassToPin(getApplicationContext(), pin);
                mMethod.call();
                // An error code of 0 counts as success.
                if (mMethod.getErrorCode() == 0) {
                    // if ok
                    Pref.setPrefBoolean("pin_required", false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoader(false);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoader(false);
                            // A paused screen is closed rather than re-prompted. Otherwise the
                            // dialog is re-opened with its close button shown by default, and the
                            // server's message is toasted.
                            if (isPaused()) {
                                finish();
                            } else {
                                startActivityForResult(new Intent(HomeActivity.this, RegEnterPasswordDialog.class), REQUEST_PASSWORD);
                                Toast.makeText(HomeActivity.this, mMethod.getReturnString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
