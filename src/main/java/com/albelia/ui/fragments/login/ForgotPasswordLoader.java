/*
 * Starts a password recovery request as soon as it is constructed and shows the result to the
 * user. The context must be a FragmentStackActivity, because its loader is shown before the
 * background task and hidden when the task's result arrives. Nothing happens when the context is
 * null or the network check reports no connection. A success shows the server's message, or a
 * stock sent-email message if none came back; a failure shows the returned error.
 */
package com.albelia.ui.fragments.login;

import android.app.Activity;
import android.content.Context;

import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.login.PasswordRecovery;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.stats.Analytics;
import com.albelia.ui.FragmentStackActivity;
import com.albelia.ui.dialogs.ErrorDialog;

public class ForgotPasswordLoader {

    public ForgotPasswordLoader(final Context context, String email) {
        if (context != null && !APIMethod.showNetworkNotAvailError(context)) {
            showLoader((Activity)(context), true);
            ((FragmentStackActivity)context).showLoader(true);

            new CustomAsyncTask(new PasswordRecovery(context, email), new CustomAsyncTask.DoneListener() {
                @Override
                public void onDone(APIMethod result) {
                    if (context != null) {
                        showLoader((Activity)(context), false);
                        PasswordRecovery passwordRecoveryResult = (PasswordRecovery) result;
                        // An empty or null server message on success is replaced with the
                        // a_message_was_sent_to_your_email string.
                        if (passwordRecoveryResult.getSuccess()) {
                            String msg = passwordRecoveryResult.getMessage();
                            if (msg == null || msg.isEmpty()) {
                                msg = context.getString(R.string.a_message_was_sent_to_your_email);
                            }
                            Analytics.sendEvent("Forgot your PIN");
                            ErrorDialog.show(context, "", msg, context.getString(R.string.ok), null);

                        } else {
                            ErrorDialog.show(context, "", passwordRecoveryResult.getError(), context.getString(R.string.ok), null);
                        }
                    }
                }
            }).execute(new String[0]);
        }
    }

    /**
     * Casts to FragmentStackActivity, so a context of any other type fails here.
     */
    private void showLoader(Activity activity, boolean showLoader) {
        ((FragmentStackActivity) activity).showLoader(showLoader);
    }
}
