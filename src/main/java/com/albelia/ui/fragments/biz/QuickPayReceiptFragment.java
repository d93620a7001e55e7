/*
 * Shows a quick pay receipt that can appear before the order is ready, with a waiting message in
 * place of the receipt body until the server reports the order closed. While the screen is resumed
 * and the order is missing or open, a background thread polls the order details at a configurable
 * interval, refreshes the inherited receipt views, and switches the visibility once the order
 * closes. The done button closes the order locally, records the checkout and opens a confirmation
 * activity; an OK result from it sends the user home. The can-go-back flag is kept in a field so
 * the overridden initButton and canGoBack can use it during the superclass view creation.
 */
package com.albelia.ui.fragments.biz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.methods.table.GetOrderDetails;
import com.albelia.data.Business;
import com.albelia.data.OrderDetails;
import com.albelia.data.TableController;
import com.albelia.ui.FloatingActivity;
import com.albelia.utils.CancelableThread;
import com.albelia.utils.DateUtils;
import com.albelia.utils.FontUtils;
import com.albelia.utils.OrderStatusChecker;
import com.albelia.utils.ViewUtils;

public class QuickPayReceiptFragment extends PastPaymentDetailsFragment {

	/**
	 * Matches the confirmation activity's result in onActivityResult.
	 */
	private static final int REQUEST_CODE_CONFIRMATION = 102;

	/**
	 * Copy of the argument flag, needed because the superclass view creation calls initButton and
	 * canGoBack before this subclass finishes setup.
	 */
	private boolean mCanGoBack;
	private TextView mWaitForItemsTv;
	private View mViewContainer;
	private CheckOrderStatusThread mCheckOrderStatusThread;
	private TextView mCodeTv;
	private TextView mDateTv;

	public QuickPayReceiptFragment() {
	}

	public static PastPaymentDetailsFragment newInstance(boolean canGoBack) {
		PastPaymentDetailsFragment fragment = new QuickPayReceiptFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_CAN_GO_BACK, canGoBack);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Polling starts only when there is no order yet or it is still open; a closed order needs
		// no updates.
		if (getActivity() != null && (orderDetails == null || orderDetails.getStatus() == OrderDetails.STATUS_OPEN)) {
			mCheckOrderStatusThread = new CheckOrderStatusThread(getActivity());
			mCheckOrderStatusThread.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelled and dropped on pause so polling never outlives the visible screen; onResume
		// starts a fresh thread.
		if (mCheckOrderStatusThread != null) {
			mCheckOrderStatusThread.cancel();
			mCheckOrderStatusThread = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Other request codes and non-OK results leave the receipt on screen.
		if (requestCode == REQUEST_CODE_CONFIRMATION && resultCode == Activity.RESULT_OK) {
			if (getHeader() != null) {
				getHeader().gotoHome();
			}
		}
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must be set before super.handleCreateView, which calls the overridden initButton that
		// reads it.
		mCanGoBack = getArguments().getBoolean(ARG_CAN_GO_BACK);
		View view = super.handleCreateView(inflater, container, savedInstanceState);
		initViewForOrderNotReady(view);
		initCodeAndDateHeader(view);
		return view;
	}

	private void initViewForOrderNotReady(View view) {
		if (getActivity() != null) {
			// The waiting text and the container to hide are looked up by resource name, and both
			// stay null without an activity.
			mWaitForItemsTv = (TextView) view.findViewById(ViewUtils.findViewById(getActivity(), "past_payment_wait_for_items"));
			mViewContainer = view.findViewById(ViewUtils.findViewById(getActivity(), "past_payment_layout_to_hide"));
			updateViewVisibility();
		}
	}

	/**
	 * Does nothing unless both views were found. A missing or open order shows the waiting text
	 * and a home button; otherwise the receipt body appears and the header buttons are hidden.
	 */
	private void updateViewVisibility() {
		if (mWaitForItemsTv != null && mViewContainer != null) {
			if (orderDetails == null || orderDetails.getStatus() == OrderDetails.STATUS_OPEN) {
				mWaitForItemsTv.setVisibility(View.VISIBLE);
				mViewContainer.setVisibility(View.GONE);
				showHeaderHome();
			} else {
				mWaitForItemsTv.setVisibility(View.GONE);
				mViewContainer.setVisibility(View.VISIBLE);
				hideHeaderButtons();
			}
		}
	}

	@Override
	protected void initButton(ViewGroup view) {
		// Only when the screen cannot go back does the button become a done button leading to
		// confirmation; otherwise the inherited email receipt button is used.
		if (!mCanGoBack) {
			TextView done = (TextView) view.findViewById(R.id.email_receipt);
			done.setText(getString(R.string.done_done));

			// Some clients use bold receipt buttons
			if (getResources().getBoolean(R.bool.bold_buttons)) {
				done.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
			} else {
				done.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
			}

			done.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showConfirmation();
				}
			});
		} else {
			super.initButton(view);
		}
	}

	/**
	 * Closes the order before launching confirmation, then records the close time and the
	 * checked-out business in preferences.
	 */
	private void showConfirmation() {
		// Save which biz user left the table now
		TableController.getInstance().closeOrder();
		Business business = Pref.getCheckedInBusiness();
		String userId = Pref.getPrefString("mycheck_user_id");

		Intent intent = new Intent(getActivity(), FloatingActivity.class);
		intent.putExtra("code", FloatingActivity.CODE_CONFIRM);
		Bundle params = new Bundle();
		params.putParcelable("biz", business);
		params.putString("userId", userId);
		params.putBoolean("showFeedback", true);
		params.putFloat("remainingBalance", 0f);
		params.putBoolean("cameFromCloseTable", true);
		intent.putExtra("params", params);
		intent.putExtra("close_table", true);

		startActivityForResult(intent, REQUEST_CODE_CONFIRMATION);
		// Zero animation ids make the confirmation appear without a transition.
		getActivity().overridePendingTransition(0, 0);
		Pref.setPrefLong("last_table_close_time", System.currentTimeMillis());
		Pref.setCheckoutBiz();
	}

	private void hideHeaderButtons() {
		// Header buttons are hidden only on screens that cannot go back.
		if (getHeader() != null && !canGoBack()) {
			getHeader().showBackButton(false, null);
			getHeader().showHomeButton(false);
		}
	}

	private void showHeaderHome() {
		if (getHeader() != null) {
			getHeader().showHomeButton(true);
		}
	}

	private void initCodeAndDateHeader(View view) {
		mCodeTv = (TextView) view.findViewById(ViewUtils.findViewById(getActivity(), "title_code"));
		mDateTv = (TextView) view.findViewById(ViewUtils.findViewById(getActivity(), "title_date_info"));

		updateCodeAndDate();
	}

	/**
	 * Called again from the polling thread once the order becomes available, so it tolerates a
	 * null order and missing views.
	 */
	private void updateCodeAndDate() {
		if (orderDetails != null) {

			if (mCodeTv != null) {
				String codeString = String.format(getString(R.string.past_payment_code), orderDetails.getClientCode());
				mCodeTv.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
				mCodeTv.setText(codeString);
			}

			if (mDateTv != null) {
				mDateTv.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
				// Converts the server's date string into the format given by the string resource.
				mDateTv.setText(DateUtils.convertDate(DateUtils.SERVER_DATE_FORMAT, orderDetails.getDateTime(), getStringRes(R.string.past_payment_date_format)));
			}
		}
	}

	@Override
	protected boolean canGoBack() {
		return mCanGoBack;
	}

	@Override
	protected int getLayout() {
		// Always the quick pay layout, unlike the superclass, which chooses from the order.
		return R.layout.frag_past_payment_quick_pay;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public boolean shouldShowOpenTableBubble() {
		return false;
	}

	//=================================
	// Inner class
	//=================================

	private class CheckOrderStatusThread extends CancelableThread {

		private GetOrderDetails mGetOrderDetails;

		public CheckOrderStatusThread(Context context) {
			super(context, false);
		}

		@Override
		public void run() {
			boolean shouldCheckGetOrderDetails = true;
			int pollingInterval = OrderStatusChecker.POLLING_INTERVAL_DEFAULT;
			try {
				// The config value is in seconds and is truncated before scaling, so "2.5" gives
				// 2000 ms; if parsing fails, the default interval stays.
				pollingInterval = (int) Float.parseFloat(getAppStringValue("QuickPayInterval")) * 1000;
			} catch (Exception e) {
				Logger.l(e);
			}
			// Loops until cancelled or until the server returns a closed order; losing the
			// activity also ends it.
			while (!isCancelled() && shouldCheckGetOrderDetails) {
				Activity activity = getActivity();
				if (activity == null) {
					break;
				}
				// Each pass builds a new request for the order id saved in preferences.
				mGetOrderDetails = new GetOrderDetails(activity, Pref.getPrefInt("order_id"), 0L);
				mGetOrderDetails.call();
				if (isCancelled()) {
					break;
				}
				// The first time an order appears, it is taken from TableController and the views
				// are refreshed on the UI thread.
				if (orderDetails == null) {
					orderDetails = TableController.getInstance().getOrderDetails();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateView();
							updateViewVisibility();
							updateCodeAndDate();
						}
					});
				}
				// Status 2 means the order is closed
				if ((mGetOrderDetails.getResult() != null) && (OrderDetails.STATUS_CLOSED == mGetOrderDetails.getResult().getStatus())) {
					// Only a non-null result with closed status stops polling; any other outcome
					// sleeps for the interval and retries.
					shouldCheckGetOrderDetails = false;
				} else {
					try {
						sleep(pollingInterval);
					} catch (InterruptedException e) {
						Logger.l(e);
					}
				}
			}
			final Activity activity = getActivity();
			// A final refresh runs only if the loop ended by the order closing and an activity
			// remains. It reloads the order, marks the table closed in preferences and updates
			// every view.
			if (!isCancelled() && activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						orderDetails = TableController.getInstance().getOrderDetails();
						Pref.setPrefBoolean("is_table_open", false);
						updateView();
						updateViewVisibility();
						updateCodeAndDate();
					}
				});
			}
		}
	}
}
