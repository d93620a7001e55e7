/*
 * Redeems a coupon code by fetching the user's details, setting the code from the arguments on
 * them and saving them back. The fetch runs synchronously inside doLoading. The save runs on a
 * CustomAsyncTask whose listener pops the loader in both outcomes. On success it keeps the
 * server's return string for getResultString; on failure it shows that string in an error dialog.
 */
package com.albelia.ui.fragments;

import android.os.Bundle;

import com.albelia.Logger;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.api.methods.user.SetUserDetails;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.UserDetails;
import com.albelia.ui.dialogs.ErrorDialog;

public class RedeemeCouponLoadingFragment extends BaseLoadingFragment {
    private static final String ARG_CODE = "code";

    /**
     * Holds the save so cancelLoading can stop it; it stays null until a fetch succeeds.
     */
    private SetUserDetails mMethod;
    private String mResultString;

    public static RedeemeCouponLoadingFragment newInstance(String code) {
        RedeemeCouponLoadingFragment retVal = new RedeemeCouponLoadingFragment();

        Bundle args = new Bundle();
        args.putString(ARG_CODE, code);

        retVal.setArguments(args);

        return retVal;
    }

    /**
     * Null until a save ends with error code 0; then it holds the server's return string.
     */
    public String getResultString() {
        return mResultString;
    }

    @Override
    protected BaseFragment doLoading() {
        GetUserDetails getDetails = new GetUserDetails(getActivity());
        getDetails.call();

        // The coupon is only sent when the fetch returned error code 0 and the load was not
        // cancelled while the fetch was blocking.
        if (!isCancelled() && getDetails.getErrorCode() == 0) {
            UserDetails ud = getDetails.getResult();
            ud.setCoupon(getArguments().getString(ARG_CODE));
            mMethod = new SetUserDetails(getActivity(), ud, null, null, null, null);
            // Both branches pop the loader. A failure shows the server's own message rather than
            // the generic one used for a failed fetch.
            new CustomAsyncTask(mMethod,
                    new CustomAsyncTask.DoneListener() {
                        @Override
                        public void onDone(APIMethod result) {
                            SetUserDetails method = (SetUserDetails) result;
                            if (method.getErrorCode() == 0) {
                                mResultString = method.getReturnString();
                                popMe();
                            } else {
                                popMe();
                                ErrorDialog.show(getActivity(), getString(R.string.error), method.getReturnString(), getString(R.string.ok), null);
                            }
                        }
                    }).execute();

        } else if (!isCancelled()) {
            // A failed fetch closes the loader and shows a generic error on the UI thread. A
            // cancelled one leaves that to the load that a resume starts again.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    popMe();
                    ErrorDialog.show(getActivity(), getString(R.string.error), getString(R.string.unexpect_error), getString(R.string.ok), null);
                }
            });
        }

        // No follow-up fragment is returned; the outcome reaches the user through popMe, the
        // dialogs and getResultString.
        return null;
    }

    @Override
    protected void cancelLoading() {
        // If the fetch failed or has not finished, mMethod is still null; the exception this
        // raises is logged rather than thrown.
        try {
            mMethod.cancel();
        } catch (Exception e) {
            Logger.l(e);
        }
    }
}
