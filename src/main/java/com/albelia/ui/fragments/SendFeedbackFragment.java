/*
 * Sends a rating and comment from the fragment arguments, blocking the loading thread until the
 * call returns. On success it moves to the UI thread, pops the loader and shows a thanks dialog on
 * the caller's activity. The dialog carries the request code from the arguments. The caller, set
 * through setCaller, must be in place before a successful send finishes, and it gets the continue
 * click if it implements OnMessageDialogClicked.
 */
package com.albelia.ui.fragments;

import android.os.Bundle;

import com.albelia.Logger;
import com.albelia.R;
import com.albelia.api.methods.table.SendFeedback;
import com.albelia.ui.dialogs.MessageDialog;
import com.albelia.ui.dialogs.OnDialogClickListener;

public class SendFeedbackFragment extends BaseLoadingFragment {
    private static final String ARG_RATING = "rating";
    private static final String ARG_COMMENT = "comment";
    private static final String ARG_REQEUST_CODE = "request_code";

    private SendFeedback mMethod;
    /**
     * Dereferenced on success for its activity, so it must be set before that point.
     */
    private BaseFragment mCaller;

    public static SendFeedbackFragment newInstance(int rating, String comment, int requestCode) {
        SendFeedbackFragment fragment = new SendFeedbackFragment();

        Bundle args = new Bundle();

        args.putInt(ARG_RATING, rating);
        args.putString(ARG_COMMENT, comment);
        args.putInt(ARG_REQEUST_CODE, requestCode);

        fragment.setArguments(args);

        return fragment;
    }

    public void setCaller(BaseFragment fragment) {
        mCaller = fragment;
    }

    @Override
    protected BaseFragment doLoading() {
        int rating = getArguments().getInt(ARG_RATING);
        String comment = getArguments().getString(ARG_COMMENT);

        mMethod = new SendFeedback(getActivity(), rating, comment);
        mMethod.call();
        // Results are ignored once the load is cancelled, so no dialog appears.
        if (!isCancelled()) {
            if (mMethod.getErrorCode() == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loader is popped first, and the dialog is then shown on mCaller's
                        // activity rather than this fragment's.
                        popMe();

                        // Stays null when the caller doesn't implement the interface, so the
                        // continue button then reaches no code here.
                        OnDialogClickListener listener = null;
                        if (mCaller instanceof OnMessageDialogClicked) {
                            final OnMessageDialogClicked onMessageDialogClicked = (OnMessageDialogClicked) mCaller;

                            listener = new OnDialogClickListener() {
                                @Override
                                public void onYesDefaultClick() {
                                    onMessageDialogClicked.onMessageDialogClicked();
                                }
                            };
                        }

                        // The request code passes through unchanged from newInstance, with an
                        // empty title.
                        MessageDialog.showMessageDialog(mCaller.getActivity(), getArguments().getInt(ARG_REQEUST_CODE),
                                "", getString(R.string.send_feedback_thanks),
                                getString(R.string.continue_btn), listener);
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
        return null;
    }

    @Override
    protected void cancelLoading() {
        // mMethod is null if cancelling happens before doLoading creates it; the exception that
        // follows is logged.
        try {
            mMethod.cancel();
        } catch (Exception e) {
            Logger.l(e);
        }
    }

    /**
     * For callers that want notice when the thanks dialog's continue button is pressed.
     */
    public interface OnMessageDialogClicked {
        void onMessageDialogClicked();
    }
}
