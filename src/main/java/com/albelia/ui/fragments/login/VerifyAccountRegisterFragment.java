/*
 * Finishes account verification by registering the user when registration is handled here rather
 * than externally. onDone starts a RegisterThread with the details from setRegisterDetails and the
 * entered password. When the thread reports back, handleRegisterDone turns the error code into
 * success or failure. On success it writes the user's data to Pref, fires the API calls and opens
 * HomeActivity in a fresh task. On failure it shows the error message in a dialog.
 * setRegisterDetails has to run before onDone, because onDone hands the fields to the thread
 * exactly as they are.
 */
package com.albelia.ui.fragments.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.albelia.CallApiMehods;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.stats.Analytics;
import com.albelia.ui.HomeActivity;
import com.albelia.ui.dialogs.ErrorDialog;

public class VerifyAccountRegisterFragment extends VerifyAccountFragment {

    private RegisterThread mRegisterThread;
    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private String mBirthday;
    private String mPhone;

    /**
     * Packs the external-register flag and the username into the fragment arguments. The subclass
     * factory below builds the same bundle for its own class.
     */
    public static VerifyAccountRegisterFragment newInstance(String username,
            boolean useExternalRegister) {
        VerifyAccountRegisterFragment fragment = new VerifyAccountRegisterFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("use_external_register", useExternalRegister);
        bundle.putString("username", username);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Leaves the phone null, so handleRegisterDone skips saving a phone number.
     */
    public void setRegisterDetails(String firstName, String lastName, String email,
            String birthday) {
       setRegisterDetails(firstName, lastName, email, birthday, null);
    }

    /**
     * Only stores the values. Nothing is checked here, so null or empty strings reach the
     * RegisterThread and, on success, the email preferences unchanged.
     */
    public void setRegisterDetails(String firstName, String lastName, String email
            , String birthday, String phone) {
        mFirstName = firstName;
        mLastName = lastName;
        mEmail = email;
        mBirthday = birthday;
        mPhone = phone;
    }

    @Override
    protected void onDone() {
        // In external mode the inherited completion runs instead and no RegisterThread is created.
        if (mUseExternalRegister) {
            super.onDone();
        } else {
            // Any earlier thread is cancelled and dropped before a new one is built, so this field
            // holds only the latest request.
            if (mRegisterThread != null) {
                mRegisterThread.cancel();
                mRegisterThread = null;
            }
            // Passes BaseSocialFragment.AUTH_TYPE_NONE with a null uid, so no social sign-in data
            // goes with the stored details.
            mRegisterThread =
                    getRegisterThread(getActivity(), mFirstName, mLastName, mEmail, getPassword(),
                            mBirthday, BaseSocialFragment.AUTH_TYPE_NONE, null, mPhone);
            mRegisterThread.setRegisterListener(new RegisterThread.RegisterListener() {
                @Override
                public void onRegisterDone(int errorCode, String result) {
                    // The loader is hidden here and again inside handleRegisterDone, so it is gone
                    // on both the success and the failure path.
                    updateUserDetails(getActivity(), isSubscribed());
                    showLoader(false);
                    handleRegisterDone(errorCode, result);
                }
            });
            mRegisterThread.start();
        }
    }

    /**
     * Overridable hook that builds the thread onDone starts, with the arguments unchanged. A
     * subclass can return its own RegisterThread.
     */
    @NonNull
    protected RegisterThread getRegisterThread(Activity activity, String firstName, String lastName,
            String email, String password, String birthday, int registerType, String uid,
            String phone) {
        return new RegisterThread(activity, firstName, lastName, email, password,
                birthday, registerType, uid, phone);
    }

    /**
     * In internal mode back navigation is always allowed.
     */
    @Override
    protected boolean canGoBack() {
        if (mUseExternalRegister) {
            return super.canGoBack();
        } else {
            return true;
        }
    }

    /**
     * A result counts as success when errorCode is 0 or 108. With 108 the message text is also
     * saved under show_pop_up_on_login. For example, code 108 with "hello" stores "hello" and then
     * goes on exactly like code 0, while code 5 shows "hello" in an error dialog.
     */
    private void handleRegisterDone(int errorCode, String errorMsg) {
        boolean isSuccess = errorCode == 0;
        // 108: registration accepted, but a pop-up is to be shown on login
        if (108 == errorCode) {
            Pref.setPrefString("show_pop_up_on_login", errorMsg);
            isSuccess = true;
        }
        showLoader(false);

        if (isSuccess) {
            Analytics.sendEvent("Email Register confirm");

            // The names are saved only when both are non-empty, so a half-filled name never
            // overwrites what is already stored.
            if (!TextUtils.isEmpty(mFirstName) && !TextUtils.isEmpty(mLastName)) {
                Pref.setPrefString("first_name", mFirstName);
                Pref.setPrefString("last_name", mLastName);
            }

            // The email is written with no emptiness check, unlike the names and the phone.
            Pref.setPrefString("email", mEmail);
            Pref.setPrefString("last_used_logCK_CAME_FROM_SELECT_ITEMS_TOTALin_email", mEmail);

            Pref.setPrefBoolean("finished_register", true);

            Pref.setPrefBoolean("should_show_insert_code_pin", false);

            // When this resource flag is on, the counters are reset for the new account: quantity
            // 10, count 0, not VIP.
            if (getBooleanRes(R.bool.should_load_nikoovim)) {
                Pref.setPrefInt("nikoovim_quantity", 10);
                Pref.setPrefInt("nikoovim_count", 0);
                Pref.setPrefBoolean("is_user_vip", false);
                Pref.setPrefBoolean("is_nikoovim_load_after_payment", false);
            }

            if (!TextUtils.isEmpty(mPhone)) {
                Pref.setPrefString("phone_number", mPhone);
            }

            // The callback can arrive after the fragment has lost its activity. onRegisterDone
            // calls getActivity() without a check, so it is guarded here.
            if (getActivity() != null) {
                CallApiMehods.callAllMethod(getActivity(), false);
                onRegisterDone();
            }
        } else {
            if (getActivity() != null) {
                ErrorDialog.show(getActivity(), "", errorMsg, getStringRes(R.string.ok), null);
            }
        }

    }

    /**
     * CLEAR_TASK together with NEW_TASK makes HomeActivity the only activity in the task, so Back
     * cannot return to the login screens.
     */
    private void onRegisterDone() {
        Pref.setPrefBoolean("guide_shown", true);
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
        getActivity().finish();
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
