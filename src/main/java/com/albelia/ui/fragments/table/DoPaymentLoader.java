package com.albelia.ui.fragments.table;

import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

import com.albelia.Logger;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.table.DoPayment;
import com.albelia.api.methods.table.GetPaymentStatus;
import com.albelia.data.OrderItem;
import com.albelia.data.PaymentMethod;
import com.albelia.data.TableController;
import com.albelia.stats.Analytics;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.utils.FontUtils;

import java.util.List;

/**
 * This class handles showing a loading message when the user wants to pay for
 * the order. It will call the DoPayment server method to process the order.
 * After DoPayment the function will call the GetPaymentStatus server approve
 * that the payment went through
 */
public class DoPaymentLoader extends BaseLoader {

	public static final int RESULT_OK = 0;
	public static final int RESULT_FAILED = 1;

	protected PaymentMethod mPaymentMethod;
	protected DoPayment mPayMethod;
	private GetPaymentStatus mCheckMethod;
	/**
	 * This stays RESULT_FAILED unless the approval path sets RESULT_OK.
	 */
	private int mResult = RESULT_FAILED;
	protected boolean mSendInvoice;
	protected boolean isZeroPayment;
	protected OnPaymentDoneListener mOnPaymentDoneListener;
	protected Handler mHandler;

	/**
	 * Constructor create a Handler object and set the message title and text
	 * 
	 * @param context
	 * @param method
	 *            payment method selected by user
	 * @param isZeroPayment
	 *            boolean to indicate if the totaladjusted payment is 0
	 */
	public DoPaymentLoader(final Context context, PaymentMethod method,
			boolean isZeroPayment) {
		super(context);
		mPaymentMethod = method;
		mSendInvoice = false;
		this.isZeroPayment = isZeroPayment;
		// The Handler is bound to the thread that builds the loader. Listener calls and dialogs
		// are posted to it from the background work.
		mHandler = new Handler();
		((TextView) findViewById(R.id.message_title)).setTypeface(FontUtils
				.getFont(context, FontUtils.Font.PROXIMA_BOLD));
		((TextView) findViewById(R.id.message_text)).setTypeface(FontUtils
				.getFont(context, FontUtils.Font.PROXIMA_REGULAR));
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param method
	 *            payment method selected by user
	 */
	public DoPaymentLoader(final Context context, PaymentMethod method) {
		this(context, method, false);
	}

	/**
	 * overrided to disable the back button during payment
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void doInBackground() {
		
		// init the server call on the background
		int orderId = TableController.getInstance().getOrderDetails().getId();
		float total = TableController.getInstance().getCurrentSubTotal();
		float tip = TableController.getInstance().getCurrTip();
		// With no payment method, the request sends a null type and id 0.
		String methodType = null;
		int methodId = 0;
		if (mPaymentMethod != null) {
			methodType = mPaymentMethod.getType();
			methodId = mPaymentMethod.getId();
		}
		// CPF is never requested from this loader.
		boolean useCPF = false;
		sendAnalyticsEvent();
		boolean isPaidForItems = TableController.getInstance()
				.getPaymentMode() == TableController.PaymentMode.PAY_BY_ITEMS;
		List<OrderItem> selectedItems = TableController.getInstance()
				.getSelectedItems();
		mPayMethod = new DoPayment(getContext(), orderId, total, tip,
				methodType, methodId, mSendInvoice, useCPF, isPaidForItems,
				selectedItems);

		// if the payment method is appreciation, switch the url to the
		// whitelabel
		if (mPaymentMethod != null && mPaymentMethod.isAppreciation()) {
			// Appreciation payments use a different endpoint from the default one.
			mPayMethod.setURL(APIMethod.CHANGE_SERVER_URL_MANUALLY ? APIMethod.getRelevantServerRootURL() + "/WhiteLabel/Appcard"
					: "https://api.payments.example/WhiteLabel/Appcard");
		}

		mPayMethod.call();
		// If the loader was dismissed during the call, no listener is notified.
		if (isShowing()) {
			// Status polling happens on success unless this is a zero payment.
			// Otherwise the listener receives DoPayment's own code directly, so error code
			// 0 on a zero payment reaches it as RESULT_OK.
			if (mPayMethod.getErrorCode() == 0 && !isZeroPayment) {
				checkPaymentStatus();
			} else {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (mOnPaymentDoneListener != null) {
							mOnPaymentDoneListener.onPaymentDone(mPayMethod
									.getErrorCode(), mPayMethod
									.getReturnString(), mPayMethod
									.shouldShowFeedbackPopup(), mPayMethod
									.getUserId());
						}
					}
				});
			}
		}
	}

	/**
	 * send payment analytics event. switch case for the paymode type, the
	 * paymentMode type and the subtotal.
	 */
	private void sendAnalyticsEvent() {
		TableController.PaymentMode paymentMode = TableController.getInstance()
				.getPaymentMode();
		// The codes are split evenly 1, by items 2, pay all 3 and manual 4. Any other mode falls
		// back to 3.
		int howPaymentMade = 3;
		switch (paymentMode) {
		case PAY_ALL:
			howPaymentMade = 3;
			break;
		case PAY_SPLIT_EVENLY:
			howPaymentMade = 1;
			break;
		case PAY_BY_ITEMS:
			howPaymentMade = 2;
			break;
		case PAY_MANUALLY:
			howPaymentMade = 4;
			break;
		default:
			break;
		}
		String paymentType = "";
		if (mPaymentMethod != null) {
			paymentType = mPaymentMethod.getTypeString();
		}
		Analytics.sendMadePaymentEvent(isFullPayment(), howPaymentMade,
				paymentType);
	}

	/**
	 * 
	 * @return boolean to indicate if the payment is the full table order
	 *         (subtotal=totalbalance)
	 */
	private boolean isFullPayment() {
		// The payment counts as full when the subtotal is within 0.5 of the table balance. For
		// example, 49.8 against 50 is full.
		return Math.abs(TableController.getInstance()
				.getCurrentSubTotal()
				- TableController.getInstance().getOrderDetails()
						.getTotalBalance()) < 0.5f;
	}

	/**
	 * called to cancel the payment.
	 */
	@Override
	public void cancel() {
		try {
			// If cancel runs before doInBackground has built the request, the failure is only
			// logged here.
			mPayMethod.cancel();
		} catch (Exception e) {
			Logger.l(e);
		}

		if (mCheckMethod != null) {
			try {
				mCheckMethod.cancel();
			} catch (Exception e) {
				Logger.l(e);
			}
		}
	}

	/**
	 * 
	 * @return result of the payment. Ok or Failed.
	 */
	public int getResult() {
		return mResult;
	}

	/**
	 * set listener which sync to the activity payment status
	 * 
	 * @param listener
	 */
	public void setOnPaymentDoneListener(OnPaymentDoneListener listener) {
		mOnPaymentDoneListener = listener;
	}

	/**
	 * 
	 * @return current view for the loader.
	 */
	@Override
	protected int getLayout() {
		return R.layout.view_loader_payment;
	}

	/**
	 * call the GetPaymentStatus and wait for confirmation
	 */
	protected void checkPaymentStatus() {

		boolean done = false;
		// The loop issues status requests until the payment is no longer pending or the loader is
		// dismissed. A payment id of 0 or less ends it without any request, leaving mCheckMethod
		// null.
		while (isShowing() && !done) {
			if (mPayMethod.getPaymentId() > 0) {
				mCheckMethod = new GetPaymentStatus(getContext(),
						mPayMethod.getPaymentId());
				mCheckMethod.call();

				if (!mCheckMethod.isPaymentPending()) {
					done = true;
				}
			} else {
				done = true;
			}
		}

		if (isShowing()) {
			if (mCheckMethod != null) {
				// Only approval reaches the listener. On cancellation or any other status, an
				// error dialog appears and mResult stays RESULT_FAILED.
				if (mCheckMethod.isPaymentApproved()) {
					handleCheckPaymentStatusDone();
				} else if (mCheckMethod.isPaymentCancelled()) {
					mHandler.post(new Runnable() {
						public void run() {
							ErrorDialog.show(getContext(), getContext()
									.getString(R.string.error), getContext()
									.getString(R.string.payment_cancelled),
									getContext().getString(R.string.ok), null);
						}
					});

				} else {
					mHandler.post(new Runnable() {
						public void run() {
							ErrorDialog.show(getContext(),
									getContext().getString(R.string.error),
									getContext()
											.getString(R.string.unexpect_error),
									getContext().getString(R.string.ok), null);
						}
					});
				}
			} else {
				// With no status check made, the payment is treated as approved.
				handleCheckPaymentStatusDone();
			}
		}
	}

	/**
	 * called when the payment is approved
	 */
	private void handleCheckPaymentStatusDone() {
		mHandler.post(new Runnable() {
			public void run() {
				Analytics.sendProfilePropertiesAmountPayed(TableController
						.getInstance().getCurrentSubTotal());
				Analytics.sendProfilePropertiesTip(TableController
						.getInstance().getCurrTip());
				Analytics.sendRevenueEvent(TableController.getInstance()
						.getCurrentSubTotal());
				// mResult is set before the listener runs, so getResult already returns RESULT_OK
				// inside the callback.
				mResult = RESULT_OK;
				if (mOnPaymentDoneListener != null) {
					mOnPaymentDoneListener.onPaymentDone(RESULT_OK, null,
							mPayMethod.shouldShowFeedbackPopup(), mPayMethod
									.getUserId());
				}
			}
		});
	}

	/**
	 * Listener interface of DoPaymentLoader for responding when the payment is
	 * done
	 * 
	 */
	public interface OnPaymentDoneListener {
		/**
		 * 
		 * @param result
		 *            RESULT_OK or RESULT_FAILED
		 * @param toastMsg
		 * @param shouldShowFeedbackPopup
		 * @param uid
		 */
		void onPaymentDone(int result, String toastMsg,
				boolean shouldShowFeedbackPopup, String uid);
	}
}
