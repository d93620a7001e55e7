/*
 * Shows one person's share when the bill is split evenly. A NumberPicker chooses how many ways to
 * split, starting at a configured first count. updatePrice divides the order total by that count,
 * rounds it and snaps it to the subtotal when within a cent. The continue button checks the share
 * and stores it, the mode and the count in TableController before moving to the bill. While the
 * fragment is visible, a MainActivity items listener reloads the order and recomputes the share
 * when the balance changes; it is removed when the fragment is hidden.
 */
package com.albelia.ui.fragments.table;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.TextView;

import com.albelia.ObjectBuilder;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.data.OrderDetails;
import com.albelia.data.TableController;
import com.albelia.data.TableController.PaymentMode;
import com.albelia.stats.Analytics;
import com.albelia.ui.FragmentStackActivity;
import com.albelia.ui.MainActivity;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.YesNoDialog;
import com.albelia.utils.FontUtils;
import com.albelia.utils.FontUtils.Font;
import com.albelia.utils.MathUtil;
import com.albelia.utils.OrderStatusChecker;
import com.albelia.utils.OrderStatusChecker.OnOrderItemsChangeListener;
import com.albelia.utils.StringUtils;

public class OrderDetailsSplitEvenFragment extends MakePayment {

	/**
	 * The picker has indexes 0 to 28, shown as counts from first_split_count upward; with a first
	 * count of 2 the entries run "Split 2 Ways" to "Split 30 Ways".
	 */
	private static final int NUMBER_OF_PICKER_VALUES = 29;
	private static final int REQUEST_UPDATE_MESSAGE = 1;
	
	private OrderDetails mOrderDetails;
	/**
	 * Holds the last total balance seen, so the items listener reacts only when the balance
	 * actually changes.
	 */
	private float mOldTotal;
	/**
	 * Holds the share last computed by updatePrice; the continue button validates and submits this
	 * value.
	 */
	private float mPriceValue;
	private TextView mPrice;
	/**
	 * Holds the current split count; it is re-applied when the fragment is shown, resumed or the
	 * bill changes.
	 */
	private int splitTo;
	
	public static OrderDetailsSplitEvenFragment newInstance() {
		return new OrderDetailsSplitEvenFragment();
	}
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View handleCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.frag_order_details_split_even, container, false);

		FontUtils.setFontForChilds(view, Font.PROXIMA_REGULAR);

		mOrderDetails = TableController.getInstance().getOrderDetails();
		mOldTotal = mOrderDetails.getTotalBalance();
		
		mPrice = (TextView) view.findViewById(R.id.price);

		mPrice.setTypeface(FontUtils.getFont(getActivity(),
				Font.PROXIMA_REGULAR));
		// mPrice must be assigned first because updatePrice writes to it; initPicker then replaces
		// this value with the first configured count.
		updatePrice(1);
		
		initPicker(view);
		
		initContinueButton(view);

		return view;
	}

	@Override
	protected void updateHeader() {
		
		getHeader().clear();
		
		getHeader().setTabs(getString(R.string.by_item), getString(R.string.evenly), 
				new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						switchFragment(ObjectBuilder.buildOrderDetailsItemFragment(), FragmentStackActivity.TRANS_FADE);
					}
				}, new OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				}, 1);
		
		getHeader().showBackButton(true, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Any result for the update-message request closes this fragment via back navigation,
		// whatever the result code.
		if (REQUEST_UPDATE_MESSAGE == requestCode && getActivity() != null) {
			getActivity().onBackPressed();
		}
		
		// OK goes to checkout with a zero amount, RESULT_NO sends a zero payment, and other codes
		// do nothing here; super still receives every result.
		if (requestCode == REQUEST_ZERO_AMOUNT) { 
			if (resultCode == Activity.RESULT_OK) {
				moveToCheckoutPage(0);
			} else {
				if (resultCode == YesNoDialog.RESULT_NO) {
					sendZeroPayment();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Rounding hook used by updatePrice; subclasses can override it.
	 */
	protected float getRoundForSplit(float a, int places) {
		return MathUtil.roundForSplit(a, places);
	}
	
	private void registerItemUpdateListener() {
		
		((MainActivity)getActivity()).setOnItemsUpdateListener(new OnOrderItemsChangeListener() {
			
			@Override
			public void onOrderItemsChanged() {
				
				mOrderDetails = TableController.getInstance().getOrderDetails();
				
				// Exact float comparison, so any change in balance triggers the dialog and
				// recompute. mOldTotal is updated before the activity check, so a change seen
				// while detached is never reported later.
				if (mOldTotal != mOrderDetails.getTotalBalance()) {
					mOldTotal = mOrderDetails.getTotalBalance();
					
					final Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ErrorDialog.show(getActivity(),
										"",
										getAppStringValue("UpdateBill"),
										getResources()
												.getString(
														R.string.ok), null);
								
								updatePrice(splitTo);
							}
						});
					}
				}
			}
			
			@Override
			public void enterReorderItemMode(boolean isLockMode) {}
		});
		
		// The checker is resumed only after the listener is registered, so the next change it
		// reports reaches this fragment.
		OrderStatusChecker checker = ((MainActivity)getActivity()).getOrderStatusChecker();
		if (checker != null) {
			checker.onResume();
		}
	}
	
	private void initContinueButton(View view) {

		final TextView btn = (TextView) view.findViewById(R.id.continue_btn);
		if (getResources().getBoolean(R.bool.bold_buttons)) {
			btn.setTypeface(FontUtils.getFont(getActivity(), Font.PROXIMA_BOLD));
		}

		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!APIMethod
						.showNetworkNotAvailError(getActivity())) {
					
					final String Noitems = getAppStringValue("Noitems");
					
					// A zero share is refused only when the order has no items; otherwise the
					// zero-amount flow takes over.
					if (mPriceValue == 0f) {
						
						if (mOrderDetails.getItems().isEmpty()) {
							
							ErrorDialog.show(
									getActivity(),
									"",
									Noitems,
									getString(R.string.ok), null);
							
							return;
						}
						
						continueWithZeroAmount();
						return;
					} 
					
					// A share may exceed the subtotal by up to 0.11. For example, with a subtotal
					// of 10.00, a share of 10.10 is accepted and 10.12 is rejected.
					if ((mPriceValue - mOrderDetails.getSubTotal()) > 0.11) {
						
						String text = getAppStringValue("cantPayThatMuch");
						ErrorDialog.show(getActivity(), "", text, getString(R.string.ok), null);
					} else {
						TableController.getInstance().setCurrentSubTotal(mPriceValue);
						TableController.getInstance().setPaymentMode(PaymentMode.PAY_SPLIT_EVENLY);
						TableController.getInstance().setSplitBy(splitTo);
						
						Analytics.sendEvent("Split evenly submit button");
						
						moveToBillFragment();
					}
				}
			}
		});
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		// When shown again, the listener is re-registered and the price recomputed for splitTo.
		// When hidden, the listener is cleared and the checker paused so no updates touch this
		// fragment.
		if (!hidden) {
			registerItemUpdateListener();
			updatePrice(splitTo);
		} else {
			((MainActivity)getActivity()).setOnItemsUpdateListener(null);
			OrderStatusChecker checker = ((MainActivity)getActivity()).getOrderStatusChecker();
			if (checker != null) {
				checker.onPause();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		registerItemUpdateListener();
		// The price is recomputed only when MainActivity has an order status checker.
		updatePaymentOnResume();
	}
	
	private void updatePaymentOnResume() {
		OrderStatusChecker checker = ((MainActivity)getActivity()).getOrderStatusChecker();
		if (checker != null) {
			updatePrice(splitTo);
		}
	}
	
	private int getFirstSplitCount() {
		return getResources().getInteger(R.integer.first_split_count);
	}

	private void initPicker(View view) {
		final NumberPicker picker = (NumberPicker) view
				.findViewById(R.id.picker);

		picker.setMinValue(0);
		picker.setMaxValue(NUMBER_OF_PICKER_VALUES - 1);
		picker.setWrapSelectorWheel(false);

		String[] values = new String[NUMBER_OF_PICKER_VALUES];
		int startValue = getFirstSplitCount();

		for (int i = 0; i < NUMBER_OF_PICKER_VALUES; i++) {
			values[i] = "Split " 
					+ (startValue + i)
					+ " Ways"; 
		}

		picker.setDisplayedValues(values);
		picker.setOnValueChangedListener(new OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {

				// Maps the picker index back to a split count; index 3 with a first count of 2
				// gives 5 ways.
				updatePrice(getFirstSplitCount() + newVal);
			}
		});
		
		picker.setValue(0);
		// The first entry is selected and its price is set here directly rather than through the
		// change listener.
		updatePrice(getFirstSplitCount());
	}
	
	private void updatePrice(int split) {
		
		splitTo = split;
		
		// The share is based on getTotalPrice, while the checks use getSubTotal. For example,
		// 90.00 split 3 gives 30.00.
		mPriceValue = getRoundForSplit(mOrderDetails.getTotalPrice() / split, 2);
		mPriceValue = changePriceInDeviation(mPriceValue);
		
		// Always shown with two decimals after the currency prefix from StringUtils.
		mPrice.setText(StringUtils.getCurrency()
				+ String.format("%.2f", mPriceValue));
	}
	
	// Snaps the share to the subtotal when it exceeds it by at most one cent
	private float changePriceInDeviation(float priceValue) {
		
		// With a subtotal of 25.00, a share of 25.01 gives an epsilon of 0.01 and becomes 25.00; a
		// share of 24.99 gives -0.01 and stays as it is.
		float epsilon = MathUtil.round(priceValue - mOrderDetails.getSubTotal(), 2);
		if (epsilon <= 0.01 && epsilon >= 0) {
			priceValue = mOrderDetails.getSubTotal();
		}
		
		return priceValue;
	}
}
