/*
 * Dialog loader that requests a client code for a business using the PIN, then fetches that
 * business's reward list. On success it saves the check-in state in Pref and reports the code,
 * pay-full flag and rewards to the listener; on a code error it reports the error code and
 * message. Listener calls are posted rather than made directly from doInBackground.
 */
package com.albelia.ui.fragments.biz;

import android.content.Context;
import android.support.annotation.NonNull;

import com.albelia.Pref;
import com.albelia.api.methods.reward.GetRewardList;
import com.albelia.api.methods.table.GetClientCode;
import com.albelia.data.Business;
import com.albelia.data.Reward;
import com.albelia.ui.dialogs.BaseLoader;

import java.util.ArrayList;

public class BusinessDineInLoader extends BaseLoader {
    /**
     * The error code that the check-in fragment treats as "no payment methods" and answers by
     * opening payment setup.
     */
    public static int NO_PAYMENT_METHODS_ERROR = 30;
    private GetClientCode mGetClientCode;
    private String mCode;
    private GetRewardList mRewardsMethod;
    private Business mBusiness;
    private String mPassword;
    private OnDineInResultListener mOnDineInResultListener;

    public interface OnDineInResultListener {
        void onCodeRetrieved(Business b, String code, boolean payFull, ArrayList<Reward> rewards);
        void onError(int errorCode, String errorMessage);
    }

    public BusinessDineInLoader(Context context, final Business b, String password) {
        super(context, false);
        mBusiness = b;
        mPassword = password;
    }

    public void setOnDineInResultListener(OnDineInResultListener listener) {
        mOnDineInResultListener = listener;
    }

    /**
     * Also cancels the in-flight client-code request and drops the reference, so a repeated cancel
     * does not cancel it twice.
     */
    @Override
    public void cancel() {
        super.cancel();
        if (mGetClientCode != null) {
            mGetClientCode.cancel();
            mGetClientCode = null;
        }
    }

    @Override
    public void onBackPressed() {
        //disable back pressed on runningloader
    }

    @Override
    protected void doInBackground() {
        // Sent with an empty display text. The reference is kept so that cancel() can abort the
        // request.
        final GetClientCode clientCode = getGetClientCode(getContext(), mBusiness.getId(), mPassword, "");
        mGetClientCode = clientCode;
        clientCode.call();
        if (clientCode.getErrorCode() == 0) {
            // Each isShowing check ends the run silently once the dialog is gone, with no listener
            // call.
            if (isShowing()) {
                mRewardsMethod = new GetRewardList(getContext(), "" + mBusiness.getId());
                mRewardsMethod.call();
                if (isShowing()) {
                    // The order id is reset to ORDER_CLOSED before the check-in business and code
                    // are saved.
                    Pref.setPrefInt("order_id", Pref.ORDER_CLOSED);
                    mCode = clientCode.getReturnString();

                    Pref.setCheckInBiz(mBusiness, mBusiness.getName(), mBusiness.getId(), mBusiness.isQuickPaySupported(), mCode, Pref.ORDER_CLOSED);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDineInResultListener != null) {
                                mOnDineInResultListener.onCodeRetrieved(mBusiness, mCode, clientCode.isPayFull(), mRewardsMethod.getResult());
                            }
                        }
                    });
                }
            }
        } else {
            // Errors are reported even if the dialog is no longer showing.
            post(new Runnable() {
                @Override
                public void run() {
                    if (mOnDineInResultListener != null) {
                        mOnDineInResultListener.onError(clientCode.getErrorCode(), clientCode.getReturnString());
                    }
                }
            });
        }
    }

    @NonNull
    protected GetClientCode getGetClientCode(final Context context, final int id, final String password, final String displayText) {
        return new GetClientCode(context, id, password, displayText);
    }
}
