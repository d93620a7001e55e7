/*
 * Abstract base for the payment screens that move a table order through bill selection, payment
 * and the steps after payment. A chosen amount goes through moveToCheckoutPage, which caps it at
 * the order subtotal and stores it in TableController. Payment methods are then loaded, and the
 * bill opens as a floating BillFloatFragment or as a BillFragment. The floating bill's paid
 * callback, a RESULT_BILL activity result and the zero-amount DoPaymentLoader each lead to
 * onPostPayment. On success, onPostPayment stops order tracking and then either shows a
 * confirmation or moves on through goToNextScreen. Shared state lives in TableController's order
 * details and in Pref keys such as "order_id" and "first_time_ratebiz".
 */
package com.albelia.ui.fragments.table;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.albelia.CallApiMehods;
import com.albelia.Logger;
import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.table.GetOrderDetails;
import com.albelia.api.methods.user.GetPaymentMethods;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.Business;
import com.albelia.data.OrderDetails;
import com.albelia.data.PaymentMethod;
import com.albelia.data.TableController;
import com.albelia.ui.FloatingActivity;
import com.albelia.ui.FragmentStackActivity;
import com.albelia.ui.MainActivity;
import com.albelia.ui.OrderTrackerController;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.OnDialogClickListener;
import com.albelia.ui.dialogs.YesNoDialog;
import com.albelia.ui.fragments.BaseFragment;

import java.util.ArrayList;

public abstract class MakePayment extends BaseFragment {

    /**
     * Request code for the transparent confirmation FloatingActivity; this class's
     * onActivityResult does not act on it and only reacts to RESULT_BILL.
     */
    public static final int REQUEST_CONFIRMIRMATION_FLOATING_ACTIVITY = 1999;
    /**
     * Request code handed to YesNoDialog for the zero-amount prompt.
     */
    public static final int REQUEST_ZERO_AMOUNT = 170;

    /**
     * Despite its name, this is compared with requestCode, not resultCode, in onActivityResult.
     */
    public static final int RESULT_BILL = 1565;

    /**
     * Called when the post-payment flow is finished: after rating on the confirmation path, or at
     * once when no confirmation is shown.
     */
    public interface MoveToNextScreen {

        public void onPaymentDone();
    }

    /**
     * Created in onCreate, so runnables posted to it run on the thread that created the fragment.
     */
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply to the RESULT_BILL request goes on; cancelled replies and other
        // requests are ignored here.
        if (RESULT_BILL == requestCode && Activity.RESULT_OK == resultCode) {
            handleResultOnBillDone(data);
        }
    }

    /**
     * @param showFeedback whether feedback should be shown on the confirmation screen
     */
    public void onPostPayment(final int bid, final String userId, int result,
                              final boolean showFeedback, final MoveToNextScreen listener) {
        // Without an activity the fragment is detached and nothing can be shown, so the result is
        // dropped.
        if (getActivity() == null) {
            return;
        }

        Logger.l("onPostPayment: Result OK ? " + (result == 0));

        // Zero means success; any other result code ends here and the listener is never called.
        if (result == 0) {
            ((OrderTrackerController) getActivity()).stopOrderTracker();

            // A confirmation shows when the resource forces it, or when "first_time_ratebiz" is
            // still set and feedback is wanted. The flag is cleared whenever this branch runs,
            // even when the resource alone caused it.
            if (getResources().getBoolean(R.bool.always_show_confirmation) || (Pref.getPrefBoolean("first_time_ratebiz") && showFeedback)) {
                Pref.setPrefBoolean("first_time_ratebiz", false);

                if (getBooleanRes(R.bool.should_call_order_details_after_payment)) {
                    // no need to wait for this call to complete
                    new CustomAsyncTask(new GetOrderDetails(getActivity(), Pref.getPrefInt("order_id"), 0), null).execute();
                }

                final Business business = Pref.getCheckedInBusiness();

                // The transparent route opens FloatingActivity. When the remaining balance should
                // be shown, order details are fetched first to get it; otherwise the balance
                // passed is 0.
                if (getResources().getBoolean(R.bool.should_use_transparent_confirmation_fragment)) {
                    if (getBooleanRes(R.bool.should_show_remaining_balance_on_confirmation_page)) {
                        callOrderDetails(business, userId, showFeedback);
                    } else {
                        startTransparentConfirmationActivity(business, userId, showFeedback, 0f);
                    }
                } else {
                    // Defaults to TRANS_SLIDE, switched to TRANS_ON_TOP when the transition string is
                    // "fade" in any case.
                    int animationType = FragmentStackActivity.TRANS_SLIDE;

                    String tranTypeStr = getResources().getString(R.string.payment_confirmed_transition);
                    if (tranTypeStr != null && tranTypeStr.equalsIgnoreCase("fade")) {
                        animationType = FragmentStackActivity.TRANS_ON_TOP;
                    }

                    // The confirmation's rate-done callback is the only place this branch calls
                    // the listener, so moving on waits for the user to finish rating.
                    ConfirmationFragment cf =
                            ObjectBuilder.buildConfirmationFragment(getResources().getString(R.string.payment_confirmed_header), business, userId, showFeedback);
                    cf.setOnRateDoneListener(new ConfirmationFragment.OnRateDoneListener() {

                        @Override
                        public void onRateDone() {
                            listener.onPaymentDone();
                        }
                    });
                    switchFragment(cf, animationType);
                }
            } else {
                // With no confirmation to show, the flow moves on at once.
                listener.onPaymentDone();
            }
        } // if (payment success)
    }

    private void callOrderDetails(final Business business,
                                  final String userId, final boolean showFeedback) {
        // Unlike the fire-and-forget GetOrderDetails calls, here the confirmation waits for the
        // result so it can show the remaining balance.
        new CustomAsyncTask(new GetOrderDetails(getActivity(), Pref.getPrefInt("order_id"), 0), new CustomAsyncTask.DoneListener() {

            @Override
            public void onDone(APIMethod result) {
                if (getActivity() == null) {
                    return;
                }
                GetOrderDetails payOdMethod = (GetOrderDetails) result;
                OrderDetails od = payOdMethod.getResult();
                // The balance falls back to 0 when no details come back, so the confirmation still
                // opens.
                float totalBalance = 0f;
                if (od != null) {
                    totalBalance = od.getTotalBalance();
                }

                startTransparentConfirmationActivity(business, userId, showFeedback, totalBalance);
            }
        }).execute();
    }

    private void startTransparentConfirmationActivity(
            final Business business, final String userId,
            final boolean showFeedback, float totalBalance) {
        // "code" selects the confirmation mode of FloatingActivity, and the other values travel in
        // a nested "params" Bundle.
        Intent intent = new Intent(getActivity(), FloatingActivity.class);
        intent.putExtra("code", FloatingActivity.CODE_CONFIRM);

        Bundle params = new Bundle();
        params.putParcelable("biz", business);
        params.putString("userId", userId);
        params.putBoolean("showFeedback", showFeedback);
        params.putFloat("remainingBalance", totalBalance);
        intent.putExtra("params", params);

        startActivityForResult(intent, REQUEST_CONFIRMIRMATION_FLOATING_ACTIVITY);
        // Passing 0 for both animations turns off the activity transition.
        getActivity().overridePendingTransition(0, 0);
    }

    public void sendZeroPayment() {

        // Subtotal and tip are zeroed in TableController before the loader runs, so the shared
        // state holds zero amounts for this payment.
        TableController.getInstance().setCurrentSubTotal(0f);
        TableController.getInstance().setCurrentTip(0f);

        DoPaymentLoader loader = new DoPaymentLoader(getActivity(), null, true);
        loader.setOnPaymentDoneListener(new DoPaymentLoader.OnPaymentDoneListener() {

            @Override
            public void onPaymentDone(int errorCode, String message, boolean showFeedback, String userId) {
                if (getBooleanRes(R.bool.should_call_order_details_after_payment)) {
                    // no need to wait for this call to complete
                    new CustomAsyncTask(new GetOrderDetails(getActivity(), Pref.getPrefInt("order_id"), 0), null).execute();
                }

                // This path reports the loader's error code to onPostPayment.
                onPostPayment(TableController.getInstance().getOrderDetails().getBizId(), userId, errorCode, showFeedback, new MoveToNextScreen() {

                    @Override
                    public void onPaymentDone() {
                        goToNextScreen();
                    }
                });
            }
        });
        loader.show();

    }

    /*
     * USER HAS SELECTED AN AMOUNT, MOVE ON TO THE BILL
     */
    public void moveToCheckoutPage(float subtotal) {
        // The amount is capped at the order subtotal when details exist; 60 against a subtotal of
        // 45 becomes 45. With no details the value passes through unchanged.
        OrderDetails orderDetails = TableController.getInstance().getOrderDetails();
        if (orderDetails != null) {
            if (subtotal > orderDetails.getSubTotal())
                subtotal = orderDetails.getSubTotal();
        }

        TableController.getInstance().setCurrentSubTotal(subtotal);
        moveToBillFragment();
    }

    /*
     * USER HAS SELECTED ZERO AMOUNT FOR PAYMENT
     */
    public void continueWithZeroAmount() {
        // Two resource flags give three outcomes. If zero amounts may not continue, a "fullPaid"
        // error dialog shows. Otherwise the bill opens at 0 directly, or after a prompt whose "no"
        // sends a zero payment instead.
        if (getResources().getBoolean(R.bool.should_continue_to_bill_with_zero_amount)) {
            if (getResources().getBoolean(R.bool.should_show_yes_no_dialog_for_continue_to_bill_with_zero_amount)) {
                OnDialogClickListener listener = new OnDialogClickListener() {

                    @Override
                    public void onYesDefaultClick() {
                        moveToCheckoutPage(0);
                    }

                    @Override
                    public void onNoClick() {
                        super.onNoClick();
                        sendZeroPayment();
                    }
                };

                YesNoDialog.show(getActivity(), REQUEST_ZERO_AMOUNT, "", getAppStringValue("ZeroAmount"), getString(R.string.yes), getString(R.string.no), listener);
            } else {
                moveToCheckoutPage(0);
            }
        } else {
            ErrorDialog.show(getActivity(), "", getAppStringValue("fullPaid"), getString(R.string.ok), null);
        }
    }

    /**
     * A loader shows while payment methods for the current order load, and the bill opens in the
     * callback.
     */
    protected void moveToBillFragment() { // open bill fragment
        CustomAsyncTask.DoneListener listener = new CustomAsyncTask.DoneListener() {

            @Override
            public void onDone(APIMethod result) {
                showLoader(false);

                GetPaymentMethods paymentMethods = (GetPaymentMethods) result;

                // On an API error the list stays null and the bill still opens, receiving null in
                // place of payment methods.
                ArrayList<PaymentMethod> paymentMethodList = null;
                if (paymentMethods.getErrorCode() == 0) {
                    paymentMethodList = paymentMethods.getResult();
                }
                // The loader is hidden either way, but the bill opens only if the fragment is
                // still attached after the call.
                if (getActivity() != null) {
                    if (getResources().getBoolean(R.bool.show_floating_bill)) {
                        startFloatingBillActivity(paymentMethodList);
                    } else {
                        switchFragment(BillFragment.newInstance(paymentMethodList));
                    }
                }
            }
        };
        showLoader(true);
        new CustomAsyncTask(new GetPaymentMethods(getActivity(),
                TableController.getInstance().getOrderDetails().getId(),
                false, 0), listener).execute();
    }

    protected void startFloatingBillActivity(
            ArrayList<PaymentMethod> paymentMethodList) {

        final BillFloatFragment fragment = (BillFloatFragment) ObjectBuilder.buildBillFloatFragment(paymentMethodList);
        // A paid bill goes straight to onPostPayment with result 0 (success); bill updates go to
        // refreshOrder, which subclasses may override.
        fragment.setOnBillPayedListener(new BillFloatFragment.OnBillStatusListener() {

            @Override
            public void onBillPayed(final int bid, final String userId,
                                    final boolean showFeedback) {

                // The bill fragment is removed by now, so this screen moves on.
                onPostPayment(bid, userId, 0, showFeedback, new MoveToNextScreen() {

                    @Override
                    public void onPaymentDone() {
                        goToNextScreen();
                    }
                });
            }

            @Override
            public void onBillUpdated() {
                refreshOrder();
            }
        });

        ((MainActivity) getActivity()).showFloatingFragment(fragment);
    }

    /**
     * Does nothing by default; subclasses fill it in when they need to reload after a bill update.
     */
    protected void refreshOrder() {
        // refresh the order when the bill is updated, override where needed
    }

    /**
     * Ends the table session: stops tracking, sets the "is_nikoovim_load_after_payment" flag when
     * the resource asks for it, and calls callAllMethod. It then detaches the items listener, runs
     * Pref.setCheckoutBiz and returns home.
     */
    protected void goToNextScreen() {
        ((MainActivity) getActivity()).stopOrderTracker();

        if (getResources().getBoolean(R.bool.should_load_nikoovim)) {
            Pref.setPrefBoolean("is_nikoovim_load_after_payment", true);
        }

        CallApiMehods.callAllMethod(getActivity(), true);
        closeOrderDetailsChecker();

        Pref.setCheckoutBiz();
        getHeader().gotoHome();
    }

    /**
     * The payment counts as final when the total balance is under 0.05, so a leftover 0.04 counts
     * as fully paid while 0.05 does not.
     */
    protected boolean isFinalPayment() {
        return TableController.getInstance().getOrderDetails().getTotalBalance() < 0.05 ? true : false;
    }

    /**
     * Clears the activity's item-update listener and stops its order tracker, both through
     * OrderTrackerController.
     */
    private void closeOrderDetailsChecker() {
        ((OrderTrackerController) getActivity()).setOnItemsUpdateListener(null);
        ((OrderTrackerController) getActivity()).stopOrderTracker();
    }

    private void handleResultOnBillDone(final Intent data) {
        // Runs 500 ms later on mHandler. The business id and showFeedback are read from
        // TableController at that moment, and userId comes from the returned Intent.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                int bizId = TableController.getInstance().getOrderDetails().getBizId();
                String userId = data.getStringExtra("userId");

                boolean showFeedback = TableController.getInstance().getOrderDetails().showFeedback();

                onPostPayment(bizId, userId, 0, showFeedback, new MoveToNextScreen() {

                    @Override
                    public void onPaymentDone() {
                        goToNextScreen();
                    }
                });
            }
        }, 500);
    }
}
