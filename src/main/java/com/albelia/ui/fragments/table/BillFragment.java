/*
 * Shows the checkout bill for the current table and starts payment of the user's share. Order
 * figures come from the TableController singleton. The tip comes from percentage boxes, a slider
 * or a typed amount. Running subtotal and tip live in TableController, and calcTotal both reads
 * the tip back from the tip field's text and stores it there, so every view update feeds the next
 * total. handleCreateView builds the screen in a fixed order, because later steps read fields and
 * lists that earlier steps set. Dialog outcomes come back through onActivityResult by request
 * code, and payment ends in goToNextScreen.
 */
package com.albelia.ui.fragments.table;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albelia.CallApiMehods;
import com.albelia.Constants;
import com.albelia.Logger;
import com.albelia.MCApp;
import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.table.GetOrderDetails;
import com.albelia.api.methods.user.GetPaymentMethods;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.OrderDetails;
import com.albelia.data.PaymentMethod;
import com.albelia.data.TableController;
import com.albelia.stats.Analytics;
import com.albelia.ui.MainActivity;
import com.albelia.ui.OrderTrackerController;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.ui.dialogs.EditTextDialog;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.MessageDialog;
import com.albelia.ui.dialogs.OnDialogClickListener;
import com.albelia.ui.dialogs.YesNoDialog;
import com.albelia.ui.fragments.SendFeedbackFragment;
import com.albelia.ui.fragments.profile.EditPaymentFragment;
import com.albelia.ui.fragments.profile.PaymentMethodsAdapter;
import com.albelia.ui.fragments.profile.PaymentMethodsLoader;
import com.albelia.ui.gw.GoogleManager;
import com.albelia.ui.views.CustomEditText;
import com.albelia.ui.views.TipBar;
import com.albelia.utils.FontUtils;
import com.albelia.utils.KeyboardUtils;
import com.albelia.utils.MathUtil;
import com.albelia.utils.OrderStatusChecker;
import com.albelia.utils.SafeOnClickListener;
import com.albelia.utils.StringUtils;
import com.albelia.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONObject;

/**
 * A MakePayment screen that also reacts to order changes pushed by the order tracker and to the
 * feedback screen's message-dialog callback.
 */
public class BillFragment extends MakePayment implements OrderStatusChecker.OnOrderItemsChangeListener,
		SendFeedbackFragment.OnMessageDialogClicked {

	/**
	 * The list is stored in the fragment arguments under ARG_PAYMENT_METHODS, and
	 * initPaymentMethods reads it back when the view is built.
	 */
	public static BillFragment newInstance(ArrayList<PaymentMethod> methods) {
		BillFragment fragment = new BillFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(ARG_PAYMENT_METHODS, methods);
		fragment.setArguments(args);
		return fragment;
	}
	
	protected static final String ARG_PAYMENT_METHODS = "payment_methods";
	/**
	 * Sentinel for lastTipBoxSelected meaning no box is highlighted; selectTipBox with this value
	 * only clears highlights and leaves the tip as it is.
	 */
	public static final int CHOOSE_NO_BOX = -1;
	
	/**
	 * Request codes used to route dialog results in onActivityResult; ALREADY_PAID_REQUEST is also
	 * passed by showMinPayMessage, so both yes/no dialogs share one case there.
	 */
	private static final int ZERO_TAB_BALANCE = 1010;
	private static final int REQUEST_PAYMENT_ERROR = 2;
	private static final int ALREADY_PAID_REQUEST = 3;
	private static final int MIN_PAY_REQUEST = 4;
	public static final int FEEDBACK_FAILED = 1013;
	private static final int REQUEST_FEEDBACK = 1011;
	private static final int FEEDBACK_SENT = 1012;
	public static final int BILL_UPDATE_RETURN_CODE = 1014;
	protected static final int TIP_DIALOG_REQUEST = 1016;
	/**
	 * Holds 0 to 2 for a percentage box, TIP_BOX_OTHER for a typed amount, or CHOOSE_NO_BOX;
	 * updateSubtotalManually and changeTipBoxesStatus branch on it.
	 */
	private int lastTipBoxSelected;
	/**
	 * Equals the index of tipBoxOther in tipBoxesList, the fourth entry, which is why loops over
	 * the percentage boxes stop at size() - 1.
	 */
	private static final int TIP_BOX_OTHER = 3;
	
	protected OrderDetails mOrderDetails;
	private CustomEditText mTipValue;
	/**
	 * Total captured once in initBillDetails; when the order changes and the new total balance
	 * falls below it, the screen is left.
	 */
	private float myTotal;
	/**
	 * Toggled by the email check image and reset to false whenever the view is built.
	 */
	private boolean mSendInvoice;
	private TextView mTotalValue;
	/**
	 * Last non-zero error code from DoPaymentLoader, read again when the payment error dialog is
	 * dismissed.
	 */
	private int mPaymentError;
	private TipBar mTipBar;
	private TextView mTipHint;
	private ArrayList<PaymentMethod> mMethods;
	/**
	 * The method handed to onContinue, picked by getSelectedMethod and replaced by the picker
	 * dialog or by a reload.
	 */
	private PaymentMethod mPaymentMethod;
	/**
	 * Wallet-type method removed from mMethods by setPaymentMethods and, when the resource flag
	 * allows, put back at index 0.
	 */
	private PaymentMethod mGooglePM;
	private TextView mSelectedCard;
	private View mWalletCard;
	private TextView mSubTotal;
	private TextView mMyTax;	
	private TextView mAlreadyPaid;
	private TextView mTabBalance;
	/**
	 * Once true, checkMinPayPopup skips the minimum-payment dialog, so a confirmed "proceed" can
	 * reach the payment step.
	 */
	private boolean mShowedMinPayDialog;
	private TextView tipBoxOther;
	/**
	 * Three whole percentages read from the app strings "1 tip", "2 tip" and "3 tip", matching the
	 * first three entries of tipBoxesList by index.
	 */
	private List<Integer> tipBoxPercentage;
	private List<TextView> tipBoxesList;
	/**
	 * Fraction of the selected percentage box, for example 15 becomes 0.15; it keeps its last
	 * value after the selection is cleared.
	 */
	private float relevantTipPercentage;
	private ViewGroup mTipContainer;
	/**
	 * This class only resets it to false in handleCreateView; while it is true, tip changes go
	 * through the updateSubtotalAndTipManually family instead of setTip.
	 */
	protected boolean mIsSubtotalManually;

	/**
	 * Rebuilds the header from scratch with the checkout title and a back button that forwards to
	 * the activity's back handling.
	 */
	@Override
	protected void updateHeader() {
		if (getHeader() != null) {
			getHeader().clear();
			getHeader().setTitle(getString(R.string.checkout));
			getHeader().showBackButton(true, new View.OnClickListener() {
				// Back button handler
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		}
	}

	/**
	 * Steps run in order: order details before any init, the tax added to the stored subtotal
	 * before initBillDetails subtracts it back for display, and tip boxes before bill details,
	 * since initTipByBoxes reads tipBoxPercentage and tipBoxesList. initTipBar comes after
	 * initBillDetails because its listener writes to mTipValue and mTipHint, which initTip binds.
	 */
	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup)inflater.inflate(getLayout(), container, false);
		FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);
		
		mOrderDetails = TableController.getInstance().getOrderDetails();
		// Tip changes start on the percentage path until a subclass switches to manual mode.
		mIsSubtotalManually = false;
		
		initCodeLine(view);
		
		// After this the stored current subtotal includes tax; for example 20.00 plus a tax of
		// 1.7049 rounded to 1.70 is stored as 21.70.
		updateCurrentSubTotal();
		
		// When the flag is off, tipBoxesList and tipBoxPercentage stay null, and selectTipBox and
		// initTipByBoxes dereference them.
		if(getResources().getBoolean(R.bool.should_show_tip_boxes)) initTipBoxes(view);
		
		initBillDetails(view);
		
		if(getResources().getBoolean(R.bool.should_show_tip_slider)) initTipBar(view);
			
		initPaymentMethods(view);
		initPayButtons(view);
		initEmailCheck(view);
		fitTextSize(view);
		updateMyTotal();
		limitGoogleWalletPayment(view);
		return view;
	}
	
	/**
	 * Adds the controller's tax, rounded to two decimals, onto the controller's current subtotal
	 * and stores the sum.
	 */
	private void updateCurrentSubTotal() {
		float tax = MathUtil.round(TableController.getInstance().getTaxValue(), 2);
		TableController.getInstance().setCurrentSubTotal(TableController.getInstance().getCurrentSubTotal() + tax);
	}

	/**
	 * Hides the wallet continue button when calcTotal exceeds Constants.GOOGLE_WALLET_LIMIT; it is
	 * only checked once, when the view is created.
	 */
	private void limitGoogleWalletPayment(ViewGroup view) {
		if(calcTotal() > Constants.GOOGLE_WALLET_LIMIT) {
			view.findViewById(R.id.continue_google_btn).setVisibility(View.GONE);
		}
	}

	/**
	 * One type string, matched without regard to case, gets a fixed label; every other method
	 * shows its displayed name.
	 */
	private String getPaymentMethodName(PaymentMethod pm) {
		return pm.getType().equalsIgnoreCase("paypal") ? "PayPal" : pm.getDisplayedName();
	}

	/**
	 * Fills the header line with the table code kept in preferences under "table_code" and today's
	 * date.
	 */
	private void initCodeLine(View view) {
		TextView code = (TextView) view.findViewById(R.id.code);
		code.setText(getString(R.string.code) + " " + Pref.getPrefString("table_code"));

		TextView date = (TextView) view.findViewById(R.id.date);
		date.setText(StringUtils.getDateString(System.currentTimeMillis()));
	}

	/**
	 * Each case is keyed by request code; ZERO_TAB_BALANCE, BILL_UPDATE_RETURN_CODE and the
	 * feedback-sent cases act whatever the resultCode is.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case TIP_DIALOG_REQUEST: {
			if(Activity.RESULT_OK == resultCode) {
				enableContinueBtn();
				// Typed tip from the dialog's "value" extra, or 0 when it is missing.
				float tip = data.getFloatExtra("value", 0f);
				
				//In case that the status of the subTotal is manually,
				// the update of its value should be as the exact value, and with no automatic calculations.
				if(mIsSubtotalManually){
					// Selecting Other only changes highlights, so the manual update that follows
					// sets the tip and total.
					selectTipBox(TIP_BOX_OTHER, true);
					updateSubtotalAndTipManually(mOrderDetails.getSubTotal(), tip);
				}else{
					// setTip stores and shows the tip and refreshes the total; selectTipBox with
					// Other afterwards only highlights and does not recompute.
					setTip(tip);
					selectTipBox(TIP_BOX_OTHER);
				}
			}
			break;
		}
		case REQUEST_PAYMENT_ERROR: {
			if(36 == mPaymentError) { //36 = payment was canceled
				Pref.setCheckoutBiz(); //for returning to main and do get biz 
				getHeader().gotoHome();
			}
			break;
		}
		// The zero-balance dialog sends the user home whatever button closed it.
		case ZERO_TAB_BALANCE: {
			Pref.setCheckoutBiz(); //for returning to main and do get biz 
			getHeader().gotoHome();
			break;
		}
		case BILL_UPDATE_RETURN_CODE : {
			if(getBooleanRes(R.bool.should_close_bill_fragment_on_order_update)) {
				getActivity().onBackPressed();
				break;
			}
			
			// For example, with myTotal 50.00 and a new total balance of 40.00 the share no longer
			// fits, so the screen is closed.
			if(mOrderDetails.getTotalBalance() < myTotal)  { // Check if total balance is lower
				getActivity().onBackPressed();
			}
			break;
		}
		case REQUEST_FEEDBACK: {
			// A result with a rating opens the send-feedback screen, which calls back through
			// onMessageDialogClicked; a skip goes straight on.
			if(Activity.RESULT_OK == resultCode && data != null) { //Rating
				int rating = data.getIntExtra("rating", 0);
				String comment = data.getStringExtra("comment");
				
				SendFeedbackFragment fragment = SendFeedbackFragment.newInstance(rating, comment, FEEDBACK_SENT);
				fragment.setCaller(this);
				switchFragment(fragment);
			} else { //DontRate/Skip
				goToNextScreen();
			}
			break;
		}
		case FEEDBACK_SENT: //Back to table screen
		case FEEDBACK_FAILED: //Failed sending feedback
			goToNextScreen();
			break;
		case ALREADY_PAID_REQUEST: //could be either yes or no click 
		case MIN_PAY_REQUEST: {
			// "No" may mark the dialog as shown, depending on a flag, and goes back; "yes" marks
			// it shown so the retried onContinue passes checkMinPayPopup.
			if(resultCode == YesNoDialog.RESULT_NO ) { //-5.NO			
				if(getResources().getBoolean(R.bool.show_min_pay_dialog_only_once))
					mShowedMinPayDialog = true;
				onBackPressed();
			} else if(resultCode == Activity.RESULT_OK){ //-1.YES			
				mShowedMinPayDialog = true;
				onContinue(mPaymentMethod);
			}
			break;
		}
		}
	}
	
	/**
	 * Called by SendFeedbackFragment through setCaller, after which the flow leaves the bill.
	 */
	@Override
	public void onMessageDialogClicked() {
		goToNextScreen();
	}
	
	/**
	 * Starts the order tracker and registers this fragment so onOrderItemsChanged fires, then
	 * resumes the activity's status checker if it has one; the activity must implement
	 * OrderTrackerController and be a MainActivity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((OrderTrackerController) getActivity()).startOrderTracker();
		if(null != getActivity()) ((OrderTrackerController) getActivity()).setOnItemsUpdateListener(this);
		
		OrderStatusChecker checker = ((MainActivity)getActivity()).getOrderStatusChecker();
		if(null != checker) {
			checker.onResume();
		}
	}
	
	/**
	 * The listener is removed only when the floating-bill flag is on; otherwise this fragment
	 * stays registered while paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		//Upgrade Bill fragment, not close the OrderItemsController because it needs the order details for the payment. 
		if(null != getActivity() && getBooleanRes(R.bool.show_floating_bill)){
			((OrderTrackerController) getActivity()).setOnItemsUpdateListener(null);
		}
	}
	
	/**
	 * All work is posted with runOnUiThread because it updates views and shows a dialog.
	 */
	@Override
	public void onOrderItemsChanged() {
		getActivity().runOnUiThread(new Runnable() { 
			@Override
			public void run() {
				// Fields are refreshed only when the screen stays open after an update; otherwise
				// the dialog's OK closes it.
				if(!getBooleanRes(R.bool.should_close_bill_fragment_on_order_update))
					updateFields();
				
				// Repeats the BILL_UPDATE_RETURN_CODE rule from onActivityResult for the dialog's
				// default button.
				OnDialogClickListener listener = new OnDialogClickListener() {
					@Override
					public void onYesDefaultClick() {
						if(getBooleanRes(R.bool.should_close_bill_fragment_on_order_update))
							getActivity().onBackPressed();
						else if(mOrderDetails.getTotalBalance() < myTotal)
							getActivity().onBackPressed();
					}
				};
				
				ErrorDialog.show(BILL_UPDATE_RETURN_CODE, getActivity(), "", getAppStringValue("UpdateBill"), 
						getResources().getString(R.string.ok), listener);

			}
		});
	}
	
	@Override
	public void enterReorderItemMode(boolean isLockMode) {
	}
	
	/**
	 * Rebuilds and re-sorts the list, picks the default method again and refreshes the card label;
	 * reloadPaymentMethods calls this on the UI thread.
	 */
	public void updatePaymentMethods(ArrayList<PaymentMethod> methods) {
		setPaymentMethods(methods);
		mPaymentMethod = getSelectedMethod(mMethods);
		if(mPaymentMethod != null) {
			if(mPaymentMethod.getType().toLowerCase().equals("Googlewallet".toLowerCase())) {
				if(getResources().getBoolean(R.bool.add_google_wallet_to_payment_list)) {
					mSelectedCard.setText(getPaymentMethodName(mPaymentMethod));
					mWalletCard.setVisibility(View.GONE);
					mSelectedCard.setVisibility(View.VISIBLE);
				} else {
					mWalletCard.setVisibility(View.VISIBLE);
					mSelectedCard.setVisibility(View.GONE);
				}
			} else {
				mSelectedCard.setText(getPaymentMethodName(mPaymentMethod));
				mWalletCard.setVisibility(View.GONE);
				mSelectedCard.setVisibility(View.VISIBLE);
			}
		}
		
		// An empty list turns the card label into an "add payment method" prompt.
		if(mMethods.isEmpty()) {
			mSelectedCard.setText(R.string.add_payment_method);
		}

	}
	
	
	protected void updateFields(){
		float mytip = mOrderDetails.getSubTotal() * mOrderDetails.getPercentageTip();
		// Reloads the order details so every figure below comes from the latest snapshot.
		mOrderDetails = TableController.getInstance().getOrderDetails();
		mAlreadyPaid.setText(StringUtils.getCurrency() + String.format("%.2f", TableController.getInstance().getOrderDetails().getTotalPaid()));
		mTabBalance.setText(StringUtils.getCurrency() + String.format("%.2f", TableController.getInstance().getOrderDetails().getSubTotal()));
		// The stored subtotal includes tax, so the tax is subtracted again for display.
		mSubTotal.setText(StringUtils.getCurrency() + String.format("%.2f", MathUtil.round(TableController.getInstance().getCurrentSubTotal() - TableController.getInstance().getTaxValue(), 2)));
		// The shown tip is the tip base from getMaxTip times the order's tip percentage, for
		// example 40.00 times 0.1 gives 4.00.
		mTipValue.setText(StringUtils.getCurrency() + String.format("%.2f", getMaxTip() * TableController.getInstance().getOrderDetails().getPercentageTip()));
		// The tax share is the ratio of the order's subtotal to its total price, capped at 1; for
		// example 30 of 60 gives 0.5, and a tax of 8.00 shows 4.00.
		float multiplier = (0f != TableController.getInstance().getOrderDetails().getTotalPrice() ? 
												TableController.getInstance().getOrderDetails().getSubTotal()/TableController.getInstance().getOrderDetails().getTotalPrice() : 0f);
		//Fix a case that the sub-total is bigger than the total - Force Remove tip therms.
		if(multiplier > 1f) multiplier = 1f;
		float tax = multiplier * TableController.getInstance().getOrderDetails().getTax();
		mMyTax.setText(StringUtils.getCurrency() + String.format("%.2f", tax));
		// calcTotal re-reads the tip text just written, so the total matches the visible tip.
		mTotalValue.setText(StringUtils.getCurrency() + String.format("%.2f", calcTotal()));
	}
	
	/**
	 * Empty hook called whenever a tip changes; subclasses can re-enable their continue button
	 * here.
	 */
	protected void enableContinueBtn(){
		//In case that the continue button needs to be enabled from last disabled.
	}

	/**
	 * Forgets the selection and clears all box highlights without changing the tip.
	 */
	protected void resetLastTipBoxSelected(){
		lastTipBoxSelected = CHOOSE_NO_BOX;
		selectTipBox(CHOOSE_NO_BOX);
	}
	
	/**
	 * Subclasses can supply another layout, as long as it has the same view ids.
	 */
	protected int getLayout() {
		return R.layout.frag_bill;
	}
	
	
	/**
	 * Payment starts only when the network check returns false; otherwise that call has already
	 * shown its error.
	 */
	protected void onContinueClicked(){
		if(!APIMethod.showNetworkNotAvailError(getActivity()))
			onContinue(mPaymentMethod);
	}
	
	/**
	 * Clearing the box first means a later updateSubtotalManually keeps the current tip instead of
	 * applying a percentage.
	 */
	protected void updateSubtotalAndTipManually(float newSubTotal, float tip, boolean shouldSelectNoTipBox){
		if(shouldSelectNoTipBox)
			selectTipBox(CHOOSE_NO_BOX);
		updateSubtotalAndTipManually(newSubTotal, tip);
	}
	
	/**
	 * Shows and stores the given subtotal and tip as they are, with no tax or percentage math; for
	 * example 40.00 and 6.00 show a total of 46.00.
	 */
	protected void updateSubtotalAndTipManually(boolean shouldUnselectedAllItems, float newSubTotal, float tip){		
		mSubTotal.setText(StringUtils.getCurrency() + String.format("%.2f", newSubTotal));
		if(getBooleanRes(R.bool.should_add_hyphen_on_change_manually_subtotal)){
			mMyTax.setText("-"); // For all the taxes were already paid.
			mTabBalance.setText("-"); // For all the balance is paid as well.
		}
		
		TableController.getInstance().setCurrentTip(tip);
		mTipValue.setText(StringUtils.getCurrency() + String.format("%.2f", tip));
		mTotalValue.setText(StringUtils.getCurrency() + String.format("%.2f", newSubTotal + tip));
		TableController.getInstance().setCurrentSubTotal(newSubTotal);
		
	}
	
	protected void updateSubtotalAndTipManually(float newSubTotal, float tip){
		updateSubtotalAndTipManually(true, newSubTotal, tip);
	}
	
	/**
	 * Sets the subtotal with a zero tip and no selected box; the optional "-.--" text parses to
	 * nothing in getTipValue, so calcTotal then counts a tip of 0.
	 */
	protected void updateSubtotalManuallyAndResetTip(float newSubTotal){
		updateSubtotalManually(newSubTotal, true, true);
		if(getBooleanRes(R.bool.should_add_hyphen_on_change_manually_subtotal_to_tip))
				mTipValue.setText(StringUtils.getCurrency() + "-.--");
	}
	
	protected void updateSubtotalManually(float newSubTotal, boolean shouldUnselectedAllItems){
		updateSubtotalManually(newSubTotal, shouldUnselectedAllItems, false);
	}
	
	/**
	 * Stores and shows the new subtotal, then picks the tip. With no box or Other selected, the
	 * tip is either the stored tip or 0, depending on a flag. With a percentage box it is the
	 * subtotal times the box's fraction, so 40.00 at 0.15 gives 6.00. A reset forces 0 and clears
	 * the selection.
	 */
	protected void updateSubtotalManually(float newSubTotal, boolean shouldUnselectedAllItems, boolean shouldResetTip){
		TableController.getInstance().setCurrentSubTotal(newSubTotal);
		mSubTotal.setText(StringUtils.getCurrency() + String.format("%.2f", newSubTotal));
		if(getBooleanRes(R.bool.should_add_hyphen_on_change_manually_subtotal)){
			mMyTax.setText("-"); // For all the taxes were already paid.
			mTabBalance.setText("-"); // For all the balance is paid as well.
		}
		
		float tip;
		if(!shouldResetTip){
			 if((lastTipBoxSelected == CHOOSE_NO_BOX || lastTipBoxSelected == TIP_BOX_OTHER)){
				 tip = getBooleanRes(R.bool.should_leave_the_current_tip_on_insert_subtotal_manually) ? TableController.getInstance().getCurrTip() : 0f;
			 }else{
				 tip = newSubTotal * relevantTipPercentage;
			 }
		}else{
			tip = 0f;
			lastTipBoxSelected = CHOOSE_NO_BOX;
			TableController.getInstance().setCurrentSubTotal(newSubTotal);
		}
		
		// The stored tip is written only when it changed; the field always shows the tip in use.
		if(TableController.getInstance().getCurrTip() != tip){
			TableController.getInstance().setCurrentTip(tip);
		}
		mTipValue.setText(StringUtils.getCurrency() + String.format("%.2f", tip));
		mTotalValue.setText(StringUtils.getCurrency() + String.format("%.2f", newSubTotal + tip));
		
		
	}	
	
	protected void updateSubtotalManually(float newSubTotal){
		updateSubtotalManually(newSubTotal, true);
	}
	
	/**
	 * Splits tax out of the new amount with tax × amount / (1 + tax); for example a tax figure of
	 * 0.1 and 110.00 give 10.00 of tax and 100.00 to pay.
	 */
	protected void updateSubtotal(float newSubTotal, boolean manual) {
		float newTax = mOrderDetails.getTax() * newSubTotal / (1 + mOrderDetails.getTax());
		float wantsToPay = newSubTotal - newTax;
		
		TableController.getInstance().setCurrentSubTotal(newSubTotal);
		mSubTotal.setText(StringUtils.getCurrency() + String.format("%.2f", newSubTotal));
		mMyTax.setText(StringUtils.getCurrency() + String.format("%.2f", newTax));
		// In manual mode the hyphen replaces the tax just written and the balance, so
		// getRelativeTax then treats the tax as 0.
		if(manual) {
			mMyTax.setText("-"); // For all the taxes were already paid.
			mTabBalance.setText("-"); // For all the balance is paid as well.
		} else
		{
			float checkTotal = MathUtil.round(mOrderDetails.getSubTotal(), 2);
			mTabBalance.setText(StringUtils.getCurrency() + String.format("%.2f", checkTotal));
		}
		// This text is replaced when setTip below refreshes the total through calcTotal.
		mTotalValue.setText(StringUtils.getCurrency() + String.format("%.2f", wantsToPay));
		
		// The tip uses the stored subtotal (or the max tip amount when the order subtotal is 0)
		// and the last selected fraction.
		float subTotal = getMaxTip();
		float tip;
		tip = subTotal * relevantTipPercentage;
		setTip(tip);
		
	}
	
	
	/**
	 * Works backwards from a total the user wants to pay. Unless Other is selected, the tip is the
	 * order's percentage of that total. With Other, the tip is read from the tip field's text. The
	 * subtotal is the total minus the tip, and the balance is the subtotal minus the tax shown in
	 * the tax field. For example 55.00 at 0.1 gives a tip of 5.50, a subtotal of 49.50, and with a
	 * tax of 4.50 a balance of 45.00.
	 */
	protected void updateBillByTotal(float newTotal) {
		float tipValue = 0;
		if (3 != lastTipBoxSelected) {
			float p = mOrderDetails.getPercentageTip();
			tipValue = p * newTotal;
			mTipValue.setText(StringUtils.getCurrency() + String.format("%.2f", tipValue));
		} else {
			String tipValueStr = mTipValue.getText().toString().replace(StringUtils.getCurrency(), "").trim();
			try {
				tipValue = Float.valueOf(tipValueStr);
			} catch (Exception e) {
				Logger.l(e);
			}
		}
		float newSubTotal = newTotal - tipValue;
		TableController.getInstance().setCurrentSubTotal(newSubTotal);
		mSubTotal.setText(StringUtils.getCurrency() + String.format("%.2f", newSubTotal));
		float taxValue = 0;
		// A tax field showing "-" fails to parse, which is logged, and the tax stays 0.
		String taxValueStr = mMyTax.getText().toString().replace(StringUtils.getCurrency(), "").trim();
		try {
			taxValue = Float.valueOf(taxValueStr);
		} catch (Exception e) {
			Logger.l(e);
		}
		float newBalance = newSubTotal - taxValue;
		mTabBalance.setText(StringUtils.getCurrency() + String.format("%.2f", newBalance));
	}
	
	/**
	 * Hands MakePayment's post-payment step a callback that moves on through goToNextScreen.
	 */
	protected void onBillPayed(int bizId, String userId, boolean showFeedback) {
		onPostPayment (bizId, userId, 0, showFeedback, new MoveToNextScreen() {
			@Override
			public void onPaymentDone() {
				goToNextScreen();
			}
		});
	}

	private void selectTipBox(int selectedTipBox) {
		selectTipBox(selectedTipBox, false);
	}
	
	/**
	 * Box tags hold the list index. Clicking a different box selects it. Clicking the selected box
	 * again clears it and sets the stored and shown tip to 0, using the manual path when the
	 * subtotal is manual.
	 */
	private void onTipBoxClicked(View v) {
		//case this is new selection
		if(lastTipBoxSelected !=  ((Integer) v.getTag())){
			enableContinueBtn();
			if(mIsSubtotalManually)
				selectTipBox(((Integer) v.getTag()), true);
			else
				selectTipBox(((Integer) v.getTag()));
		}else{ //case that the user already selected the current tip, and need to unselected it.
			selectTipBox(CHOOSE_NO_BOX);
			if(mIsSubtotalManually){
				TableController.getInstance().setCurrentTip((float)0.00);
				updateSubtotalAndTipManually(mOrderDetails.getSubTotal(), 0f);
			}
			else{
				TableController.getInstance().setCurrentTip((float)0.00);
				setTip(0);
			}
		}
	}
	/**
	 * Binds the four boxes and parses the three percentages with Integer.parseInt, so a
	 * non-numeric app string throws here. The Other box zeroes the stored tip and opens an amount
	 * dialog whose answer returns as TIP_DIALOG_REQUEST. With a non-zero order subtotal the three
	 * percentage boxes get their index as tag and a click handler. With a zero subtotal they are
	 * either hidden, with 30dp margins around Other, or shown disabled without handlers.
	 */
	@SuppressLint("NewApi")
	private void initTipBoxes(View view) {
		mTipContainer = (ViewGroup) view.findViewById(R.id.tip_boxes);
		lastTipBoxSelected = CHOOSE_NO_BOX;
		TextView tipBox1 = (TextView) view.findViewById(R.id.tip_box1);
		TextView tipBox2 = (TextView) view.findViewById(R.id.tip_box2);
		TextView tipBox3 = (TextView) view.findViewById(R.id.tip_box3);
		tipBoxOther = (TextView) view.findViewById(R.id.tip_box4);
		tipBoxesList = Arrays.asList(tipBox1, tipBox2, tipBox3, tipBoxOther);
		tipBoxPercentage = Arrays.asList(Integer.parseInt(getAppStringValue("1 tip")),Integer.parseInt(getAppStringValue("2 tip")), Integer.parseInt(getAppStringValue("3 tip")));
		tipBoxOther.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				Intent intent = new Intent(getActivity(), EditTextDialog.class);
				intent.putExtra("message", getString(R.string.insert_amount_tip));
				intent.putExtra("right_button", getString(R.string.ok));
				intent.putExtra("left_button", getString(R.string.cancel_btn));
				TableController.getInstance().setCurrentTip((float)0.00);
				intent.putExtra("hint", StringUtils.getCurrency());
				intent.putExtra("input_type", EditTextDialog.INPUT_TYPE_NUMBER_MONEY);
				startActivityForResult(intent, TIP_DIALOG_REQUEST);
			}
		});
		if(mOrderDetails.getSubTotal() != 0){
			for (int i = 0; i < tipBoxesList.size() - 1; i++) {
				tipBoxesList.get(i).setText(String.valueOf(tipBoxPercentage.get(i)) + "%");
				tipBoxesList.get(i).setTag(i);
				tipBoxesList.get(i).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onTipBoxClicked(v);
					}
				});
			}
		}else{
			for (int i = 0; i < tipBoxesList.size() - 1; i++) {
				if(getResources().getBoolean(R.bool.should_show_just_other_tip_box_on_zero_amount)){
					tipBox1.setVisibility(View.GONE);
					tipBox2.setVisibility(View.GONE);
					tipBox3.setVisibility(View.GONE);
					
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tipBoxOther.getLayoutParams();
					//set values of margins at the layout in dps
					int margin = ViewUtils.dpToPixels(getActivity(), 30);
					lp.setMargins(margin, 0, margin, 0);
					
				}else{
					tipBoxesList.get(i).setText(String.valueOf(tipBoxPercentage.get(i)) + "%");
					tipBoxesList.get(i).setEnabled(false);
					tipBoxesList.get(i).setBackground(getResources().getDrawable(R.drawable.tip_unselected_box_diabled));
					tipBoxesList.get(i).setTextColor(getResources().getColor(R.color.tip_disabled_color));
				}
			}
		}
	}

	/**
	 * Records the choice first, because updateSubtotalManually reads lastTipBoxSelected, then
	 * resets all four boxes to unselected. A percentage box is highlighted and sets
	 * relevantTipPercentage, then recomputes the tip: in manual mode from the order subtotal,
	 * otherwise as the tip base times the fraction, for example 50.00 at 18 gives 9.00. Other is
	 * only highlighted.
	 */
	@SuppressLint("NewApi")
	private void selectTipBox(int selectedTipBox, boolean isManualSubtotalMode) {
		lastTipBoxSelected = selectedTipBox;
		for (int i = 0 ; i < tipBoxesList.size() - 1 ; i++ ) {
			tipBoxesList.get(i).setBackground(getResources().getDrawable(R.drawable.tip_unselected_box));
			tipBoxesList.get(i).setTextColor(getResources().getColor(R.color.main_text_color));
		}
		tipBoxOther.setBackground(getResources().getDrawable(R.drawable.tip_unselected_box));
		tipBoxOther.setTextColor(getResources().getColor(R.color.main_text_color));
		
		if(selectedTipBox != CHOOSE_NO_BOX){
			if(selectedTipBox != TIP_BOX_OTHER){
				tipBoxesList.get(selectedTipBox).setBackground(getResources().getDrawable(R.drawable.tip_box_selected));
				tipBoxesList.get(selectedTipBox).setTextColor(getResources().getColor(R.color.white));
				relevantTipPercentage = tipBoxPercentage.get(selectedTipBox) / (float) 100;
				
				if(isManualSubtotalMode) updateSubtotalManually(mOrderDetails.getSubTotal());
				else{
					float subTotal = getMaxTip();
					float tip = subTotal * relevantTipPercentage;
					TableController.getInstance().setCurrentTip(tip);
					setTip(tip);
				}
			}else{
				tipBoxOther.setBackground(getResources().getDrawable(R.drawable.tip_box_selected));
				tipBoxOther.setTextColor(getResources().getColor(R.color.white));
			}
		}
	}


	/**
	 * Writes the tip to the controller and the field, then updateMyTotal; calcTotal parses the
	 * two-decimal text back, so 9.456 is stored as 9.46.
	 */
	private void setTip(float tip) {
		TableController.getInstance().setCurrentTip(tip);
		mTipValue.setText(StringUtils.getCurrency() + String.format("%.2f", tip));
		updateMyTotal();
	}
	
	/**
	 * Applies the regular or bold font by resource flag and wires the continue button to the
	 * network check and payment flow.
	 */
	private void initPayButtons(View view) {
		TextView continueButton = (TextView) view.findViewById(R.id.continue_btn);
		continueButton.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
		if(getResources().getBoolean(R.bool.bold_buttons))
			continueButton.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
		continueButton.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				onContinueClicked();
			}
		});
	}

	/**
	 * Fills the paid, balance, subtotal and tax lines, sets up the tip line, then records the
	 * starting total in myTotal.
	 */
	private void initBillDetails(View view) {
		mTotalValue = (TextView) view.findViewById(R.id.my_total_value);
		
		mAlreadyPaid = (TextView) view.findViewById(R.id.already_paid);
		mAlreadyPaid.setText(StringUtils.getCurrency() + String.format("%.2f", mOrderDetails.getTotalPaid()));
		
		mTabBalance = (TextView) view.findViewById(R.id.tab_balance);
		float checkTotal = MathUtil.round(mOrderDetails.getSubTotal(), 2);
		mTabBalance.setText(StringUtils.getCurrency() + String.format("%.2f", checkTotal));
		
		mSubTotal = (TextView) view.findViewById(R.id.my_subtotal_value);
		
		// The stored subtotal carries tax from updateCurrentSubTotal, so it is subtracted here for
		// display.
		float newSubTotal = MathUtil.round(TableController.getInstance().getCurrentSubTotal() - TableController.getInstance().getTaxValue(), 2);
		
		mSubTotal.setText(StringUtils.getCurrency() + String.format("%.2f", newSubTotal));

		float multiplier = (0f != mOrderDetails.getTotalPrice() ? 
				mOrderDetails.getSubTotal()/mOrderDetails.getTotalPrice() : 0f);
	
		if(multiplier > 1f)
			multiplier = 1f;
		
		// The tax line shows the controller's tax value as it is.
		float taxValue = TableController.getInstance().getTaxValue();
		mMyTax = (TextView) view.findViewById(R.id.my_tax_value);

		mMyTax.setText(StringUtils.getCurrency() + String.format("%.2f", taxValue));
		if(!getActivity().getResources().getBoolean(R.bool.show_tax_line))
			view.findViewById(R.id.my_tax_line).setVisibility(View.GONE);
		
		// With the slider, initTip binds the typed field; without it, initTipByBoxes tries to
		// match a box first. Either path binds mTipValue before the text below is set.
		if(getResources().getBoolean(R.bool.show_tip_line)) {
			if(getResources().getBoolean(R.bool.should_show_tip_slider))
				initTip(view);
			else 
				initTipByBoxes(view);
			
			// The initial tip is the tip base times the order's percentage, for example 20.00 at
			// 0.15 gives 3.00, or the order's default tip when the subtotal is 0.
			float tipValue = getMaxTip();
			if(0f != mOrderDetails.getSubTotal()) 
				tipValue *= mOrderDetails.getPercentageTip();
			else 
				tipValue = mOrderDetails.getDefaultTip();
			mTipValue.setText(StringUtils.getCurrency() + String.format("%.2f", tipValue));
		} else {
			// Without a tip line the stored tip is 0 and mTipValue is never bound, so getTipValue
			// falls into its catch and returns 0.
			view.findViewById(R.id.tip_layout).setVisibility(View.GONE);
			view.findViewById(R.id.tip_boxes).setVisibility(View.GONE);
			TableController.getInstance().setCurrentTip(0f);
		}
		mTotalValue.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
		// calcTotal runs after the tip text is set, so myTotal includes that tip.
		myTotal = calcTotal();
		mTotalValue.setText(StringUtils.getCurrency() + String.format("%.2f", myTotal));		
	}
	
	/**
	 * Binds the tip field and, when a balance is due, selects the box whose percentage equals the
	 * order's percentage truncated to an int, so 0.15 gives 15 and 0.175 gives 17. With no match
	 * it falls back to initTip for a typed amount.
	 */
	private void initTipByBoxes(View view) {
		mTipValue = (CustomEditText) view.findViewById(R.id.my_tip_value);
		if(mOrderDetails.getTotalBalance() > 0){
			int PercentageTip = (int) (mOrderDetails.getPercentageTip() * 100);
			int i;
			for(i = 0 ; i < tipBoxPercentage.size() ; i++ ){
				if(tipBoxPercentage.get(i) == PercentageTip){
					selectTipBox(i);
					break;
				}
			}
			if(i == tipBoxPercentage.size()) initTip(view);
		}
	}
	
	/**
	 * Used when the subtotal being paid equals the check total. A tax that would push the payment
	 * past the total balance is cut to the balance minus the subtotal; for example a balance of
	 * 50.00, a subtotal of 45.00 and a tax of 5.01 give 5.00. A sum no more than 0.016 below the
	 * balance takes the tax from the balance minus the order's subtotal.
	 */
	private float fixTaxAtFinalPayment(float checkTotal, float newSubTotal, float taxValue) {
		if(checkTotal == newSubTotal) {
			if (taxValue+newSubTotal > mOrderDetails.getTotalBalance())
				taxValue=mOrderDetails.getTotalBalance() - newSubTotal;
			else if (taxValue+newSubTotal -mOrderDetails.getTotalBalance() >= -0.016) //bill may not it its calcualted value but received from input
				taxValue = mOrderDetails.getTotalBalance()- mOrderDetails.getSubTotal();
		}
		
		return taxValue;
	}

	/**
	 * Rebuilds mMethods from scratch. Non-appreciation methods keep their order. Only the last
	 * appreciation method found is kept, at the end. Every wallet-type method is removed, and the
	 * last one is kept in mGooglePM. When the flag is on, that method, or a placeholder built with
	 * ID "-1", goes to index 0. For example [A, appreciation, wallet, B] becomes [wallet, A, B,
	 * appreciation]. Null input leaves an empty list and mGooglePM unchanged.
	 */
	private void setPaymentMethods(ArrayList<PaymentMethod> methods) {
		mMethods = new ArrayList<PaymentMethod>();
		if(methods != null) {
			PaymentMethod pmAppreciation = null;
			for(int i = 0 ; i < methods.size() ; i++) {
				if(methods.get(i).isAppreciation()) {
					pmAppreciation = methods.get(i);
				} else {
					mMethods.add(methods.get(i));
				}
			}
			if(pmAppreciation != null) {
				mMethods.add(pmAppreciation); // add appreciation payment as last one
			}
			mGooglePM = null;
			ListIterator<PaymentMethod> iter = mMethods.listIterator();
			while(iter.hasNext()) {
				PaymentMethod m = iter.next();
				if("Googlewallet".equalsIgnoreCase(m.getType())) {
					mGooglePM = m;
					iter.remove();
				}
			}
			
			if(getResources().getBoolean(R.bool.add_google_wallet_to_payment_list)) {
				
				if(mGooglePM == null) {
					JSONObject json = new JSONObject();
					try {
						json.put("Name","");
						json.put("Extra","");
						json.put("Type","Googlewallet");
						json.put("ID","-1");
					} catch(Exception e) {
						Logger.l(e);
					}
					
					mGooglePM = new PaymentMethod(json);
				}
				
				mMethods.add(0, mGooglePM);
			}

		}
	}	

	
	/**
	 * Applies the enabled or disabled look to the three percentage boxes. When enabling, it
	 * re-selects the last box in manual mode unless it was Other; selectTipBox then resets every
	 * background, recomputes the tip and re-highlights the chosen box.
	 */
	protected void changeTipBoxesStatus(boolean isEnable) {
		Drawable tipBoxDrawable;
		if(isEnable) tipBoxDrawable = getResources().getDrawable(R.drawable.tip_unselected_box); 
		else tipBoxDrawable = getResources().getDrawable(R.drawable.tip_unselected_box_diabled);
		int tipBoxColor;
		if(isEnable) tipBoxColor = getResources().getColor(R.color.tip_unselected_color);
		else tipBoxColor = getResources().getColor(R.color.tip_disabled_color);

		for (int i = 0 ; i < tipBoxesList.size() - 1 ; i++ ) {
			tipBoxesList.get(i).setBackground(tipBoxDrawable);
			tipBoxesList.get(i).setTextColor(tipBoxColor);
			
			if(isEnable){
				tipBoxesList.get(i).setTextColor(getResources().getColor(R.color.main_text_color));
				if(lastTipBoxSelected != TIP_BOX_OTHER) selectTipBox(lastTipBoxSelected ,true);
			}
			tipBoxesList.get(i).setEnabled(isEnable);
		}
	}

	/**
	 * Walks the tree recursively and changes only leaf views, dimming disabled ones to half alpha;
	 * the containers themselves keep their state.
	 */
	private void enableGroup(ViewGroup vg, boolean enabled) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof ViewGroup) {
                enableGroup((ViewGroup) v, enabled);
            } else {
                v.setEnabled(enabled);
                v.setAlpha(enabled ? 1f : 0.5f);
            }
        }
	}
	
	/**
	 * Clears the box selection and sets the stored and shown tip to 0, through the manual path
	 * when the subtotal is manual.
	 */
	private void zeroTip() {
		selectTipBox(CHOOSE_NO_BOX);
		if(mIsSubtotalManually){
			TableController.getInstance().setCurrentTip((float)0.00);
			updateSubtotalAndTipManually(mOrderDetails.getSubTotal(), .0f);
		}
		else{
			TableController.getInstance().setCurrentTip((float)0.00);
			setTip(0);
		}
	}

	/**
	 * Reads the methods passed to newInstance, sorts them and picks the default. Tapping the card
	 * selector with an empty list loads methods and opens EditPaymentFragment; otherwise it opens
	 * the picker.
	 */
	private void initPaymentMethods(View view) {
		ArrayList<PaymentMethod> methods = getArguments().getParcelableArrayList(ARG_PAYMENT_METHODS);
		setPaymentMethods(methods);
		
		mPaymentMethod = getSelectedMethod(mMethods);
			
		View cardSelector = view.findViewById(R.id.card_selector);
		cardSelector.setTag(mMethods);
		cardSelector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mMethods.isEmpty()) {
					PaymentMethodsLoader loader = new PaymentMethodsLoader(getActivity());
					loader.setLoadListener(new BaseLoader.LoadListener() {
						@Override
						public void onLoadDone(BaseLoader loader) {
							switchFragment(EditPaymentFragment.newInstance(null, ((PaymentMethodsLoader)loader).getPaymentMethods()));
						}
					});
					loader.show();
				} else {
					onPickCard();
				}
			}
		});
		
		mSelectedCard = (TextView) view.findViewById(R.id.card_name);
		mWalletCard = view.findViewById(R.id.google_wallet);
		
		if(mPaymentMethod != null) {
			// At creation a wallet-type method always shows the wallet card, without the list flag
			// that updatePaymentMethods and the picker check.
			if(mPaymentMethod.getType().toLowerCase().equals("Googlewallet".toLowerCase())) {
					mWalletCard.setVisibility(View.VISIBLE);
					mSelectedCard.setVisibility(View.GONE);
			} else {
				mSelectedCard.setText(getPaymentMethodName(mPaymentMethod));
				mWalletCard.setVisibility(View.GONE);
				mSelectedCard.setVisibility(View.VISIBLE);
			}
		}
		
		if(mMethods.isEmpty()) {
			mSelectedCard.setText(R.string.add_payment_method);
		}
		
	}
	
	/**
	 * On displays narrower than 500 pixels, halves the bottom padding of the subtotal and tax
	 * rows.
	 */
	private void fitTextSize(View view) {
		WindowManager wm = getActivity().getWindowManager();
		if (wm.getDefaultDisplay().getWidth() < 500) {
			// small devices smaller margins
			View mySubtotalLine = view.findViewById(R.id.my_subtotal_line);
			mySubtotalLine.setPadding(mySubtotalLine.getPaddingLeft(), mySubtotalLine.getPaddingTop(), mySubtotalLine.getPaddingRight(),
					mySubtotalLine.getPaddingBottom()/2);

			View myTaxLine = view.findViewById(R.id.my_tax_line);
			myTaxLine.setPadding(myTaxLine.getPaddingLeft(), myTaxLine.getPaddingTop(), myTaxLine.getPaddingRight(),
					myTaxLine.getPaddingBottom()/2);
		}
	}

	/**
	 * The check image flips mSendInvoice and its own icon on each tap; both start unchecked.
	 */
	private void initEmailCheck(View view) {
		ImageView emailCheck = (ImageView) view.findViewById(R.id.email_check);
		emailCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mSendInvoice) {
					mSendInvoice = false;
					((ImageView) v).setImageResource(R.drawable.bill_v_empty);
				} else {
					mSendInvoice = true;
					((ImageView) v).setImageResource(R.drawable.bill_v);
				}
			}
		});
		emailCheck.setImageResource(R.drawable.bill_v_empty);		
		mSendInvoice = false;
	}

	/**
	 * The bar's range comes from initMaxTip, with 100 used when that is 0 so the bar has a
	 * non-zero range. Its position is the order's percentage, or at a zero subtotal the default
	 * tip over the range, for example 5 over 100 gives 0.05. Each move sets the tip to the base
	 * times the percent and shows the whole percent, so 0.187 reads "(18%)".
	 */
	private void initTipBar(View view) {
		mTipBar = (TipBar) view.findViewById(R.id.tip_bar_view);
		float maxTip = initMaxTip();
		if( maxTip == 0f) maxTip = 100;
		mTipBar.setMaxTip(maxTip);
		float tipPercentage = mOrderDetails.getPercentageTip();
		if(0f == mOrderDetails.getSubTotal())
			tipPercentage = mOrderDetails.getDefaultTip() / maxTip;
		mTipBar.setValue(tipPercentage);
		mTipBar.setOnTipUpdatedListener(new TipBar.OnTipUpdatedListener() {
			@Override
			public void onTipUpdated(float percent) {
				KeyboardUtils.hideKeyboard(mTipValue);
				float subTotal = getMaxTip();
				float tip = subTotal * percent;
				TableController.getInstance().setCurrentTip(tip);
				mTipValue.setText(StringUtils.getCurrency() + String.format("%.2f", tip));
				mTipHint.setText("(" + ((int) (percent * 100)) + "%)");
				updateMyTotal();
			}
		});
	}
	
	/**
	 * Binds the typed tip field. Gaining focus clears it and opens the keyboard. Losing focus
	 * parses the raw text: empty means 0, and unparsable text goes back to the slider's value
	 * times the base. The bar then moves to value over base, for example 6 over 40 gives 0.15 and
	 * "(15%)", and the total is refreshed.
	 */
	private void initTip(View view) {
		setTextFont(view, R.id.my_tip, FontUtils.Font.PROXIMA_REGULAR);

		mTipValue = (CustomEditText) view.findViewById(R.id.my_tip_value);		
		mTipValue.setText(StringUtils.getCurrency() + "0.00");
		mTipValue.setOnKeyboardHiddenListener(new CustomEditText.OnKeyboardHiddenListener() {
			@Override
			public void onKeyboardHidden() {
				((MainActivity)getActivity()).releaseFocus();
			}
		});
		
		mTipValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				((MainActivity)getActivity()).releaseFocus();
				return false;
			}
		});
		
		mTipValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				//handle focus change
				if (arg1) {
					mTipValue.setText("");
					KeyboardUtils.showKeyboard(mTipValue);
				} else {
					// save or validate tip		
					float maxTip = getMaxTip();
					String valueStr = mTipValue.getText().toString();
					float value;
					if(TextUtils.isEmpty(valueStr)) value = 0;
					else {
						try {
							value = Float.parseFloat(valueStr);
						} catch(Exception e) {
							value = mTipBar.getValue() * maxTip; // revert value back
						}
					}
					mTipValue.setText(StringUtils.getCurrency() + String.format("%.2f", value));
					float percent = value / maxTip;
					mTipBar.setValue(percent);
					mTipHint.setText("(" + ((int) (percent * 100)) + "%)");
					updateMyTotal();
				}
			}
		});

		mTipHint = (TextView) view.findViewById(R.id.my_tip_hint);
		mTipHint.setText("(" + ((int)(mOrderDetails.getPercentageTip()*100)) + "%)");
		if(0f == mOrderDetails.getSubTotal())
			mTipHint.setVisibility(View.INVISIBLE);
		
		// Under this flag typing a tip is allowed only while getMaxService is above 0.
		if(getBooleanRes(R.bool.is_portuguese))
			mTipValue.setEnabled(getMaxService() > 0);
		
	}

	/**
	 * Range for the slider: the order's max tip amount when its subtotal is 0, otherwise its max
	 * tip.
	 */
	private float initMaxTip() {
		return 0f == mOrderDetails.getSubTotal() ?
				mOrderDetails.getMaxTipAmount() : mOrderDetails.getMaxTip();
	}

	/**
	 * Base that tip fractions multiply: the stored current subtotal, which includes tax, or the
	 * max tip amount when the order subtotal is 0.
	 */
	protected float getMaxTip() {
		return 0f == mOrderDetails.getSubTotal() ?
				mOrderDetails.getMaxTipAmount() : TableController.getInstance().getCurrentSubTotal();
	}
	
	/**
	 * Strips the currency symbol and turns a comma into a dot, so a field reading the currency
	 * plus "3,50" gives 3.5. Any failure, such as "-.--" or an unbound field, is logged and gives
	 * 0.
	 */
	protected float getTipValue() {
		float tipValue;
		try {
			tipValue = Float.parseFloat(mTipValue.getText().toString().replace(StringUtils.getCurrency(), "").replace(',', '.'));
		} catch(Exception e) {
			Logger.l(e);
			tipValue = 0;
		}
		return tipValue;
	}
	
	/**
	 * Gives 0 when the tax field's text equals "-"; otherwise the tax times the order's subtotal
	 * to total-price ratio, capped at 1.
	 */
	protected float getRelativeTax(){
		float ratio = mMyTax.getText().equals("-") ? 0f :
			(0f != mOrderDetails.getTotalPrice() ? mOrderDetails.getSubTotal()/mOrderDetails.getTotalPrice() : 0f);
		if(ratio > 1f) ratio = 1f;
		return ratio * mOrderDetails.getTax(); 
	}
	
	/**
	 * Refreshes only the total text; calcTotal also stores the parsed tip in the controller.
	 */
	private void updateMyTotal() {
		mTotalValue.setText(StringUtils.getCurrency() + String.format("%.2f", calcTotal()));
	}	

	//TODO change to find best method 
	private PaymentMethod getSelectedMethod(ArrayList<PaymentMethod> methods) {
		// Order of choice is the first Coupon that is not an appreciation method, then the first
		// preferred method, then the first entry, so a wallet placeholder at index 0 is the
		// fallback; an empty list gives null.
		PaymentMethod selectedMethod = null;
		
		//find Coupon first and not appreciation payment
		int i;
		for(i = 0 ; selectedMethod == null && i < methods.size() ; i++ ) {
			PaymentMethod m = methods.get(i);
			if(m.getType().equals("Coupon") && !m.isAppreciation()) {
				selectedMethod = m;
			}
		}
		
		if(selectedMethod == null) {
			//find preffered method
			for(i = 0 ; selectedMethod == null && i < methods.size() ; i++ ) {
				PaymentMethod m = methods.get(i);
				if(m.isPreffered()) selectedMethod = m;
			}
		}
		
		if(selectedMethod == null && !methods.isEmpty()) {
			selectedMethod = methods.get(0);
		}
				
		return selectedMethod;
	}

	/**
	 * Lists mMethods in a dialog. Picking one marks it selected, makes it current and updates the
	 * label or the wallet card. A wallet placeholder with ID -1 triggers wallet setup. An
	 * appreciation method shows its message and locks the tip, and any other method unlocks it.
	 */
	private void onPickCard() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.pick_payment_method);
		builder.setAdapter(new PaymentMethodsAdapter(getActivity(), mMethods), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				PaymentMethod selected = mMethods.get(which);				
				mMethods.get(which).setSelected(true);
				mSelectedCard.setText(getPaymentMethodName(selected));
				mPaymentMethod = selected;
				if(mPaymentMethod.getType().toLowerCase().equals("Googlewallet".toLowerCase())) {
					if(getResources().getBoolean(R.bool.add_google_wallet_to_payment_list)) {
						mSelectedCard.setText(getPaymentMethodName(mPaymentMethod));
						mWalletCard.setVisibility(View.GONE);
						mSelectedCard.setVisibility(View.VISIBLE);
						if(mPaymentMethod.getId() == -1) {
							addGooglePaymentMethod();
						}
					} else {
						mWalletCard.setVisibility(View.VISIBLE);
						mSelectedCard.setVisibility(View.GONE);
					}
				} else {
					mSelectedCard.setText(getPaymentMethodName(mPaymentMethod));
					mWalletCard.setVisibility(View.GONE);
					mSelectedCard.setVisibility(View.VISIBLE);					
				}
				
				if(selected.isAppreciation()) {
					showAppreciationMessage(selected);
				} else {
					enableTip();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
        });
		builder.show();
	}	
	
	/**
	 * Shows the loader while the wallet is prepared. On success reloadPaymentMethods hides the
	 * loader later; on failure it is hidden here and an error alert is shown. Nothing is done if
	 * the fragment has left its activity.
	 */
	private void addGooglePaymentMethod() {
		showLoader(true);
		((MCApp)getActivity().getApplication()).getGoogleManager().prepareWallet(new GoogleManager.OnWalletPreparedListener() {
			@Override
			public void onWalletPrepared(boolean prepared) {
				if(getActivity() != null) {
					if(prepared) {
						reloadPaymentMethods();
					} else {
						showLoader(false);
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(getActivity().getString(R.string.unexpect_error));
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});
						builder.show();
					}
				}
			}
		});		
	}
	
	/**
	 * The activity is captured before the thread starts, and the UI step checks getActivity again
	 * before touching the list and loader.
	 */
	private void reloadPaymentMethods() {
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Fetches the methods for this order on the background thread, then applies them
				// on the UI thread.
				final GetPaymentMethods getPaymentMethods = new GetPaymentMethods(activity, mOrderDetails.getId(), false, 0);
				getPaymentMethods.call();
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(getActivity() == null) return;
						updatePaymentMethods(getPaymentMethods.getResult());
						showLoader(false);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Appends the method's limit to the message when the total exceeds it, for example a total of
	 * 80 against a limit of 50. It then zeroes the tip before dimming the tip controls, so the
	 * total no longer includes a tip.
	 */
	private void showAppreciationMessage(PaymentMethod method) {
		String msg = getAppStringValue("AppreciationMsg");
		if(calcTotal() > method.getLimit()) {
			String postfix = getString(R.string.you_must_limit_your_payment_to) + " " + StringUtils.getCurrency() + method.getLimit();
			msg = msg + "\n";
			msg = msg + postfix;
		}
		MessageDialog.showMessageDialog(getActivity(), "", msg,"OK",null);
		zeroTip();
		disableTip();
	}

	protected void enableTip() {
		// Skips unlocking while the current method is an appreciation method; alpha is only set
		// from API 11 on.
		if(mTipContainer != null && (mPaymentMethod == null || !mPaymentMethod.isAppreciation())) {
			for(int i = 0 ; i < mTipContainer.getChildCount() ; i++) {
				View v = mTipContainer.getChildAt(i);
				v.setEnabled(true);
				if(Build.VERSION.SDK_INT >= 11) v.setAlpha(1f);
			}
		}	
	}
	
	protected void disableTip() {
		if(mTipContainer != null) {
			for(int i = 0 ; i < mTipContainer.getChildCount() ; i++) {
				View v = mTipContainer.getChildAt(i);
				v.setEnabled(false);
				if(Build.VERSION.SDK_INT >= 11) v.setAlpha(0.5f);
			}
		}	
	}

	/**
	 * Total is the stored subtotal, which includes tax, rounded to two decimals, plus the tip
	 * parsed from the field; for example 21.704 and 3.26 give 24.96. The parsed tip is also
	 * written to the controller, so every call keeps the controller's tip in step with the field.
	 */
	protected float calcTotal() {		
		float subTotalWithTax = MathUtil.round(TableController.getInstance().getCurrentSubTotal(), 2);
		
		float tip = getTipValue();
		
		TableController.getInstance().setCurrentTip(tip);
		return subTotalWithTax + tip;
	}
	
	

	/**
	 * Fetches all methods off the UI thread, keeps the last wallet-type one, and continues payment
	 * with it on the UI thread; if none is found, mGooglePM keeps its earlier value.
	 */
	private void refreshPaymentMethodsForPay() {
		((MainActivity)getActivity()).showLoader(true);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				GetPaymentMethods get = new GetPaymentMethods(getActivity(), 0, false, 0);
				get.call();
				ArrayList<PaymentMethod> methods = get.getResult();
				for(int i = 0 ; i < methods.size() ; i++) {
					PaymentMethod m = methods.get(i);
					if("Googlewallet".equals(m.getType()))
						mGooglePM = m;
				}
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						((MainActivity)getActivity()).showLoader(false);
						if(mGooglePM != null) onContinue(mGooglePM);
					}
				});
			}
		}).start();		
	}
	
	private void showAddPaymentMethodPopup() {
		// OK dialog with no request code and a fade transition.
		ErrorDialog.show(getActivity(), "", getString(R.string.please_add_payment_method),getString(R.string.continue_btn), null);
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Returns true only when it has shown the minimum-payment dialog, which stops onContinue. It
	 * checks the flag, the not-yet-shown state, a non-empty key and a parsable app value; -1 marks
	 * a parse failure and skips the check. The total less the tip is compared, for example 12.00
	 * with a 3.00 tip gives 9.00, below a minimum of 10.
	 */
	private boolean checkMinPayPopup() {
		if(getResources().getBoolean(R.bool.check_min_pay)) { // check if client has minimum pay special logic
			if(!mShowedMinPayDialog) { // check if we showed the dialog yet
				String key = getString(R.string.check_min_pay_string);
				if(!TextUtils.isEmpty(key)) {
					String minPay = getAppStringValue(key); // get minimum amount for pay
					if(!TextUtils.isEmpty(minPay)) {
						float minPayNum = -1;
						try {
							minPayNum = Float.parseFloat(minPay);
						} catch(Exception e) {
							Logger.l(e);
						}
						if(minPayNum >= 0) {
							if(calcTotal()-getTipValue() < minPayNum) {
								showMinPayMessage();
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * A missing method asks the user to add one, and a negative total shows the zero-balance
	 * dialog. Otherwise, once the minimum-payment check passes, the order tracker is stopped and
	 * DoPaymentLoader runs. Success records analytics, notifies the wallet for wallet payments and
	 * goes to onBillPayed. Failure restarts the tracker, keeps the error code and shows an error
	 * dialog under REQUEST_PAYMENT_ERROR.
	 */
	private void onContinue(final PaymentMethod pm) {
		if(pm == null) {
			showAddPaymentMethodPopup();
		} else if(calcTotal() < 0) {
			OnDialogClickListener listener = new OnDialogClickListener() {
				public void onYesDefaultClick() {
					Pref.setCheckoutBiz(); //for returning to main and do get biz 
					getHeader().gotoHome();
				}
			};
			ErrorDialog.show(getActivity(), ZERO_TAB_BALANCE, "", getString(R.string.zero_tab_balance), 
					getString(R.string.ok), null, listener);			
		} else {
			
			if(!checkMinPayPopup()) {
			
				((MainActivity)getActivity()).stopOrderTracker();
					DoPaymentLoader loader = new DoPaymentLoader(getActivity(), pm, false);
					loader.setOnPaymentDoneListener(new DoPaymentLoader.OnPaymentDoneListener() {
						@Override
						public void onPaymentDone(int errorCode, String message, boolean showFeedback, String userId) {
							if(errorCode == 0) {
								
								Analytics.sendProfilePropertiesPayment();
								try {
									if("Googlewallet".equals(pm.getType())) {
										((MCApp)getActivity().getApplication()).getGoogleManager().notifyTransactionStatus();
									}
								} catch(Exception e) {
									Logger.l(e);
								}
								onBillPayed(mOrderDetails.getBizId(), userId, showFeedback);
							} else if(getActivity() != null) {
								((MainActivity)getActivity()).startOrderTracker();
								mPaymentError = errorCode;
								OnDialogClickListener listener = new OnDialogClickListener() {
									public void onYesDefaultClick() {
										if(36 == mPaymentError) { //payment was canceled
											Pref.setCheckoutBiz(); //for returning to main and do get biz 
											getHeader().gotoHome();
										}
									}
								};
								ErrorDialog.show(getActivity(), REQUEST_PAYMENT_ERROR, getString(R.string.error), message, 
										getString(R.string.ok), "", listener);
							}
						} 
					});
					loader.show();
				}
		}
	}

	/**
	 * Shows the amount the user already paid and asks whether to proceed; proceeding marks the
	 * dialog shown and retries the payment.
	 */
	private void showAlreadyPaidMessage() {
		String msg = getString(R.string.already_paid_msg);
		msg += StringUtils.getCurrency() + String.format("%.2f", mOrderDetails.getIPaid());
		OnDialogClickListener listener = new OnDialogClickListener() {
			public void onYesDefaultClick() {
				mShowedMinPayDialog = true;
				onContinue(mPaymentMethod);
			}
			
			@Override
			public void onNoClick() {
				if(getResources().getBoolean(R.bool.show_min_pay_dialog_only_once)) mShowedMinPayDialog = true;
				onBackPressed();
			}
		};
		YesNoDialog.show(getActivity(), ALREADY_PAID_REQUEST, getString(R.string.already_paid_title), msg, 
				getString(R.string.proceed), getString(R.string.go_back), listener);
	}
	
	private void showMinPayMessage() {
		// The message is looked up in the app strings through a key kept in resources; its result
		// arrives under ALREADY_PAID_REQUEST like the already-paid dialog.
		String msg = getAppStringValue(getString(R.string.check_min_pay_msg_string));
		OnDialogClickListener listener = new OnDialogClickListener() {
			public void onYesDefaultClick() {
				mShowedMinPayDialog = true;
				onContinue(mPaymentMethod);
			}
			
			@Override
			public void onNoClick() {
				if(getResources().getBoolean(R.bool.show_min_pay_dialog_only_once)) mShowedMinPayDialog = true;
				onBackPressed();
			}
		};
		YesNoDialog.show(getActivity(), ALREADY_PAID_REQUEST, getString(R.string.small_amount_title), msg, 
				getString(R.string.proceed), getString(R.string.go_back), listener);
	}
	
	/**
	 * Detaches this fragment from the tracker and stops the tracker.
	 */
	private void closeOrderDetailsChecker(){
		((OrderTrackerController) getActivity()).setOnItemsUpdateListener(null);
		((OrderTrackerController) getActivity()).stopOrderTracker();		
	}
	
	@Override
	protected void goToNextScreen() {
		// The fragment may already be detached from its activity.
		if(null != getActivity()){
			
			// Reload the order details after the payment, before navigating to the next screen.
			if(getBooleanRes(R.bool.should_call_order_details_after_payment))
				new CustomAsyncTask(new GetOrderDetails(getActivity(), Pref.getPrefInt("order_id"), 0L),
							null).execute();
			
			// A final payment refreshes all API data, flags checkout, stops order tracking and
			// returns home; a partial payment reopens the main activity on the order screen.
			if(isFinalPayment()) {
				
				// On final payment, flag the Nikoovim dialog to be loaded after the payment.
				if(getResources().getBoolean(R.bool.should_load_nikoovim)){
					Pref.setPrefBoolean("is_nikoovim_load_after_payment", true);
				} 
				
				CallApiMehods.callAllMethod(getActivity(), true);
				Pref.setCheckoutBiz(); //for returning to main and do get biz 
				closeOrderDetailsChecker();				
				getHeader().gotoHome();
				
			}
			else {
				Intent intent = ObjectBuilder.getMainActivityIntent(getActivity());
				intent.putExtra("start_screen", MainActivity.SCREEN_ORDER);
				// CLEAR_TASK with NEW_TASK replaces the whole task, so back navigation cannot
				// return to this bill.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(intent);
				getActivity().finish();
				getActivity().overridePendingTransition(0, 0);
			}
		}
	}
	
	/**
	 * Paid part is the total minus the order's percentage tip on its subtotal, with 0.05 of slack.
	 * For example a total of 55.00, a subtotal of 50.00 and a percentage of 0.1 give 50.00, which
	 * counts as final against a balance of 50.03.
	 */
	@Override
	protected boolean isFinalPayment() {
            float total = calcTotal();
            float subtotal = mOrderDetails.getSubTotal();

            float paid = total - subtotal * mOrderDetails.getPercentageTip();
            
            return paid+0.05 >= mOrderDetails.getTotalBalance();
	}

	/**
	 * Service still open is the order's total service minus the tip already paid, never below 0.
	 */
	public float getMaxService() {
		return Math.max(mOrderDetails.getTotalService() - mOrderDetails.getPaidTip(), 0);
	}
}
