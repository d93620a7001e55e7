/*
 * Shows a floating bill sheet that slides up over the main activity. On it the user sets how much
 * of the table's balance to pay, picks a percentage or custom tip, chooses a payment method and
 * pays by sliding a button. All amounts live in the TableController singleton: the fragment writes
 * the subtotal and tip into it and reads the computed totals back into its text views through
 * updateValues and setValuesToFields. Results of dialogs launched for a result come back through
 * onActivityResult by request code. When the order tracker reports changed order items, a dialog
 * tells the user the bill changed and the sheet closes.
 */
package com.albelia.ui.fragments.table;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.albelia.Logger;
import com.albelia.MCApp;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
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
import com.albelia.ui.fragments.profile.EditPaymentFragment;
import com.albelia.ui.fragments.profile.PaymentMethodsAdapter;
import com.albelia.ui.fragments.profile.PaymentMethodsLoader;
import com.albelia.ui.views.CustomEditText;
import com.albelia.utils.DateUtils;
import com.albelia.utils.DecimalDigitsInputFilter;
import com.albelia.utils.FontUtils;
import com.albelia.utils.KeyboardUtils;
import com.albelia.utils.OrderStatusChecker;
import com.albelia.utils.SafeOnClickListener;
import com.albelia.utils.StringUtils;
import com.albelia.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

/**
 * Receives item-change callbacks from the host activity's order tracker. The fields hold views,
 * the tip-box selection, the chosen payment method and dialog flags, while every amount is read
 * from and written to TableController.
 */
public class BillFloatFragment extends MakePayment implements OrderStatusChecker.OnOrderItemsChangeListener {
	
	/**
	 * Told when the sheet closes after its slide-back animation (onBillUpdated) or when a payment
	 * succeeds (onBillPayed); it may be null, and each call site checks for that.
	 */
	private OnBillStatusListener mOnBillStatusListener;
	protected TextView mSubTotalTV, mTaxTV, mTipTV, mMyTotalTV;
	protected CustomEditText mTotalEditText;
	private LinearLayout mTotalBox;
	private TextView mBalanceDueTV, mAlreadyPayedTV; 
	
	private TextView mChangePaymentMethodBtn;
	private View mBillContainer;
	/**
	 * Request codes handed to the dialogs below; onActivityResult switches on them, so each code
	 * must stay distinct from the others.
	 */
	private static final int REQUEST_PAYMENT_ERROR = 2;
    private static final int ALREADY_PAID_REQUEST = 3;
    private static final int MIN_PAY_REQUEST = 4;
    private static final int BILL_UPDATE_REQUEST_CODE = 1954;
    private static final int ZERO_TAB_BALANCE = 1010;
    /**
     * Error code of the last failed payment, kept in a field so that both the error dialog's
     * listener and onActivityResult can test it after the callback has returned.
     */
    private int mPaymentError;
    /**
     * Hidden edit text that takes focus away from the total field, which runs that field's
     * focus-lost handler and commits the typed amount.
     */
    private EditText mFocusGrabberEditText;
    /**
     * Index of the highlighted tip box: 0 to 2 for the percentage boxes, TIP_BOX_OTHER for the
     * custom amount, or CHOOSE_NO_BOX.
     */
    protected int mLastTipBoxSelected;
    private ViewGroup mTipBoxesContainer;
    /**
     * mTipBoxesList holds four boxes with the "other" box last; mTipBoxesPercentage has three
     * entries matching the first three boxes by index.
     */
    private List<TextView> mTipBoxesList;
	private List<Integer> mTipBoxesPercentage;
	private TextView tipBoxOther;
	public static final int CHOOSE_NO_BOX = -1;
    public static final int TIP_BOX_OTHER = 3;
    private static final int TIP_DIALOG_REQUEST = 1016;
    public static final String ARG_PAYMENT_METHODS = "payment_methods";
    public static final String RESULT_USER_ID = "userId";
    
    protected ViewGroup mSlideToPay;
    /**
     * Set before the text watcher calls setText on the total field, so the nested afterTextChanged
     * that this setText triggers only clears the flag instead of reformatting again.
     */
    private boolean mIgnoreIteration;
	private TextView mSelectedCard;
	/**
	 * Payment methods offered in the picker, built by setPaymentMethods from the fragment
	 * arguments.
	 */
	private ArrayList<PaymentMethod>mMethods;
	private PaymentMethod mPaymentMethod;
	/**
	 * The payment-method picker while it is open, so a bill update can dismiss it.
	 */
	private AlertDialog mDialog;
	private ImageView mSelectedCardIcon;
	/**
	 * mUnformattedNumber is the typed amount as a digits-only string of cents; mCurrentNumber is
	 * its formatted form, which is restored when the input grows too long.
	 */
	private String mUnformattedNumber;
	private String mCurrentNumber;
	/**
	 * Once true, checkMinPayPopup no longer shows the minimum-payment dialog. It is set on
	 * "proceed", and on "go back" only when the show-once resource is true.
	 */
	private boolean mShowedMinPayDialog;
	
	//Factory method 
	public static BillFloatFragment newInstance(ArrayList<PaymentMethod> paymentMethods) {
		// The payment methods are passed through the arguments bundle, which Android restores with
		// the fragment; initPaymentMethods reads them back from there.
		BillFloatFragment fragment = new BillFloatFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(ARG_PAYMENT_METHODS, paymentMethods);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Builds the sheet, and the call order matters. initViews must run before anything that writes
	 * into the text views. initValues prepares TableController before setValuesToFields reads from
	 * it. initTipBoxes fills mTipBoxesPercentage before initTipBox searches it.
	 * animateFloatingBillFragment needs mBillContainer from initViews. initCodeLine reads only the
	 * order details, so it can run first.
	 */
	@Override
	protected View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_bill_floating,
		        container, false);
		FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

		registerItemUpdateListener();
		initCodeLine(view);
		disableClickOnBackground(view);
		initViews(view);
		initValues();
		setValuesToFields();
		initXBtn(view);
		initPayButton(view);
		initTipBoxes(view);
		animateFloatingBillFragment(view);
		initPaymentMethods(view);
		initTipBox();
		return view;
	}

	/**
	 * Consumes the back press by sliding the container back up. Only when the animation ends does
	 * MainActivity hide the fragment and the listener get onBillUpdated, so the sheet is not
	 * removed in the middle of the animation.
	 */
	@Override
	public boolean onBackPressed() {
		Animation slideBack = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_back);
		// Keeps the end position of the slide-up so the sheet does not jump back into view before
		// it is hidden.
		slideBack.setFillAfter(true);
		slideBack.setDuration(400);
		slideBack.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				((MainActivity) getActivity()).hideFloatingFragment();
				if (mOnBillStatusListener != null) {
					mOnBillStatusListener.onBillUpdated();
				}
			}
		});
		mBillContainer.startAnimation(slideBack);
		return true;
	};
	
	/**
	 * Returning false keeps the base class from handling back navigation for this sheet; closing
	 * is left to onBackPressed.
	 */
	@Override
	protected boolean canGoBack() {
		return false;
	}
	
	/**
	 * Routes dialog results by request code. Codes not handled here go to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
        case REQUEST_PAYMENT_ERROR:
            // Only error code 36 marks the business as checked out and returns home; any other
            // payment error just closes the dialog.
            if (36 == mPaymentError) {
            	Pref.setCheckoutBiz();
                getHeader().gotoHome();
            }
            break;
            
        case ALREADY_PAID_REQUEST:
        case MIN_PAY_REQUEST:
            // The already-paid and minimum-payment dialogs share this handling. "No" closes the
            // sheet, and also suppresses the dialog for later when the show-once flag is set. A
            // result of -1 (Activity.RESULT_OK) marks the dialog as shown and calls onContinue
            // again, which then skips the minimum check and goes on to pay.
            if (resultCode == YesNoDialog.RESULT_NO) {
                if (getBooleanRes(R.bool.show_min_pay_dialog_only_once)) {
                    mShowedMinPayDialog = true;
                }
                onBackPressed();
            } else if (resultCode == -1) {
                mShowedMinPayDialog = true;
                onContinue();
            }
            break;
        case ZERO_TAB_BALANCE:
        	Pref.setCheckoutBiz();
            getHeader().gotoHome();
            break;
        // The custom-tip dialog returns the amount in the "value" extra, defaulting to 0. The tip
        // is stored first, because selecting TIP_BOX_OTHER only restyles the boxes and does not
        // change the tip.
        case TIP_DIALOG_REQUEST:
        	if (Activity.RESULT_OK == resultCode) {
	        	enableContinueBtn();
				TableController.getInstance().setCurrentTip(data.getFloatExtra("value", 0));
	        	selectTipBox(TIP_BOX_OTHER);
	        	updateValues();
        	}
        	break;
        case BILL_UPDATE_REQUEST_CODE:
        	billUpdated();
        	break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
   	}
	}

	public void setOnBillPayedListener(OnBillStatusListener onBillPayedListener) {
		mOnBillStatusListener = onBillPayedListener;
	}
	
	protected void resetTip() {
		TableController.getInstance().setCurrentTip(0);
	}
	
	/**
	 * Starts payment after three checks. With no payment method it asks the user to add one. A
	 * negative total with tip shows the zero-balance dialog, which leads home. Otherwise a shown
	 * minimum-payment dialog stops here, and the payment runs only when the network check reports
	 * no error.
	 */
	protected void onContinue() {
		if (mPaymentMethod == null) {
			showAddPaymentMethodPopup();
		} else if (TableController.getInstance().getTotalWithTip() < 0) {
			// Whether the user confirms through this listener or the dialog result arrives as
			// ZERO_TAB_BALANCE, the business is marked checked out and the app returns home.
			OnDialogClickListener dialogListener = new OnDialogClickListener() {
				@Override
				public void onYesDefaultClick() {
					Pref.setCheckoutBiz();
					getHeader().gotoHome();
				}
			};
			ErrorDialog.show(ZERO_TAB_BALANCE, getActivity(), "" ,getStringRes(R.string.zero_tab_balance), getStringRes(R.string.ok), dialogListener);
		} else {
			if (!checkMinPayPopup()) {
				DoPaymentLoader paymentLoader = new DoPaymentLoader(getActivity(), mPaymentMethod, false);
				// The order tracker is stopped while the payment loader runs. It is restarted only
				// in the error branch, since on success the sheet closes through onBillPayed.
				if (!APIMethod.showNetworkNotAvailError(getActivity())) {
					((MainActivity) getActivity()).stopOrderTracker();
					paymentLoader.setOnPaymentDoneListener(new DoPaymentLoader.OnPaymentDoneListener() {
						@Override
						public void onPaymentDone(int error, String errorMsg, boolean success, String invoiceUserId) {
							if (error == 0) {
								Analytics.sendProfilePropertiesPayment();
								// Any exception from the wallet status notification is only
								// logged, so a successful payment still reaches onBillPayed.
								try {
									if ("Googlewallet".equals(mPaymentMethod.getType())) {
										((MCApp)getActivity().getApplication()).getGoogleManager().notifyTransactionStatus();
									}
								} catch (Exception e) {
									Logger.l(e);
								}
								onBillPayed(TableController.getInstance().getOrderDetails().getBizId(), invoiceUserId, success);
							} else {
								// The activity may be gone when the payment callback arrives; in
								// that case neither the tracker restart nor the error dialog
								// happens.
								if (getActivity() != null) {
									((MainActivity)getActivity()).startOrderTracker();
									mPaymentError = error;
									OnDialogClickListener dialogListener = new OnDialogClickListener() {
										
										@Override
										public void onYesDefaultClick() {
											if (36 == mPaymentError) {
												Pref.setCheckoutBiz();
												getHeader().gotoHome();
											}
										}
									};
									ErrorDialog.show(getActivity(), REQUEST_PAYMENT_ERROR, "", errorMsg, getStringRes(R.string.ok), null, dialogListener);
								}
							}
						}
					});
					paymentLoader.show();
				}
			}
		}
	}
	
	/**
	 * Returns true when it has shown the minimum-payment dialog, and the caller must then not pay.
	 * The dialog appears only when the check_min_pay flag is on, it was not shown before, the
	 * resource key maps to a non-empty app string that parses as a non-negative number, and the
	 * current subtotal is strictly below that number. With a minimum of 5, a subtotal of 3.50
	 * shows the dialog and 5.00 does not.
	 */
	private boolean checkMinPayPopup() {
		if (getResources().getBoolean(R.bool.check_min_pay)) {
			if (!mShowedMinPayDialog) {
				String minPayString = getStringRes(R.string.check_min_pay_string);
				if (!TextUtils.isEmpty(minPayString)) {
		     		String amount = getAppStringValue(minPayString);
		     		if (!TextUtils.isEmpty(amount)) {
		     			// Starts at -1 so that a value that fails to parse fails the non-negative
		     			// test and no dialog is shown.
		     			float amountFloat = -1;
		     			try {
		     				amountFloat = Float.parseFloat(amount);
		     			} catch (Exception e) {
		     				Logger.l(e);
		     			}
		     			if (amountFloat >= 0) {
		     				// True is returned whenever this branch is reached, even if there is
		     				// no activity to show the dialog on, so the payment is skipped in that
		     				// case too.
		     				if (TableController.getInstance().getCurrentSubTotal() < amountFloat) {
		     					OnDialogClickListener listener = new OnDialogClickListener() {
		     						@Override
		     						public void onYesDefaultClick() {
		     							mShowedMinPayDialog = true;
		     							onContinue();
		     						}
		     						@Override
		     						public void onNoClick() {
		     							super.onNoClick();
		     							if (getBooleanRes(R.bool.show_min_pay_dialog_only_once)) {
		     								mShowedMinPayDialog = true;
		     							}
		     							onBackPressed();
		     						}
		     					};
		     					if (getActivity() != null) {
		     						YesNoDialog.show(getActivity(), MIN_PAY_REQUEST,
		     							getStringRes(R.string.small_amount_title),
		     							getAppStringValue(getStringRes(R.string.check_min_pay_msg_string)),
		     							getStringRes(R.string.proceed),
		     							getStringRes(R.string.go_back),
		     							listener);
		     					}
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
	 * Hides the sheet at once, without the slide-back animation, and passes the invoice details on
	 * to the listener.
	 */
	private void onBillPayed(int invoiceBizId, String invoiceUserId, boolean feedbackScreen) {
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).hideFloatingFragment();
		}
		if (mOnBillStatusListener != null) {
			mOnBillStatusListener.onBillPayed(invoiceBizId, invoiceUserId, feedbackScreen);
		}
	}

	/**
	 * Shown when onContinue finds no selected payment method; the pending transition is replaced
	 * with a fade.
	 */
	private void showAddPaymentMethodPopup() {
		if (getActivity() != null) {
			ErrorDialog.show(getActivity(), "" ,getStringRes(R.string.please_add_payment_method), getStringRes(R.string.continue_btn), null);
			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	/**
	 * Wires the slide-to-pay control. Its first child is the handle the user drags, and the touch
	 * listener decides from the drag distance whether to pay.
	 */
	protected void initPayButton(View view) {
		ViewGroup slideToPay = (ViewGroup) view.findViewById(R.id.slide_to_pay);
		if (getBooleanRes(R.bool.is_buttons_should_be_upper_case)) {
			TextView slideToPayTextView = (TextView) view.findViewById(R.id.slide_to_pay_text_view);
			String slideToPayText = slideToPayTextView.getText().toString().toUpperCase();
			slideToPayTextView.setText(slideToPayText);
		}
		if (getBooleanRes(R.bool.bold_buttons)) {
			FontUtils.setFontForChilds(slideToPay, FontUtils.Font.PROXIMA_BOLD);
		}
		
		// On ACTION_DOWN the start X is recorded. On ACTION_MOVE the handle follows the finger to
		// the right only. Any other action, such as up or cancel, animates the handle back to 0
		// over 200 ms.
		slideToPay.setOnTouchListener(new View.OnTouchListener() {
			
			float mTouchStartX, mTouchStartY;
			long mTouchTime;
			
			@Override
			public boolean onTouch(View target, MotionEvent event) {
				ViewGroup slideToPay = (ViewGroup) target;
				View slideBtn = slideToPay.getChildAt(0);
				float offsetX;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mTouchStartX = event.getX();
						mTouchStartY = event.getY();
						mTouchTime = System.currentTimeMillis();
						break;
						
					case MotionEvent.ACTION_MOVE:
						// A negative offset is clamped to 0, so dragging left leaves the handle at
						// its rest position.
						offsetX = event.getX() - mTouchStartX;
						if (offsetX < 0) {
							offsetX = 0;
						}
						slideBtn.setTranslationX(offsetX);
						break;
						
					default: 
						offsetX = slideBtn.getTranslationX();
						// The drag is measured in handle widths. With a 200 px handle, a 250 px
						// drag gives 1.25 and pays after the return animation; a 150 px drag gives
						// 0.75 and only snaps back.
						float relativeOffsetX = offsetX / slideBtn.getWidth();
						ViewPropertyAnimator propertyAnimator = slideBtn.animate();
						propertyAnimator.translationX(0);
						propertyAnimator.setDuration(200);
						// Slid further than the button's own width: treat as a pay gesture
						if (relativeOffsetX > 1) {
							propertyAnimator.setListener(new Animator.AnimatorListener() {
								
								@Override
								public void onAnimationStart(Animator arg0) {
								}
								
								@Override
								public void onAnimationRepeat(Animator arg0) {
								}
								
								@Override
								public void onAnimationEnd(Animator arg0) {
									// Pays when subtotal plus tip is above zero or the resource
									// allows a zero-sum continue; otherwise it shows the
									// zero-payment message with a 0.00 amount.
									if (TableController.getInstance().getCurrTip() + TableController.getInstance().getCurrentSubTotal() > 0 ||
											getBooleanRes(R.bool.floating_bill_continue_with_zero_sum)) {
										onContinue();
									} else {
										String message = getStringRes(R.string.zero_pay) + " " + StringUtils.getCurrency() + "0.00";
										ErrorDialog.show(getActivity(), "", message, getStringRes(R.string.ok), null);
									}
								}
		
								@Override
								public void onAnimationCancel(Animator arg0) {
								}
							});
						}
						propertyAnimator.start();
						break;
				}
				// Consumes every event so the container keeps receiving the whole gesture,
				// including the final up event.
				return true;
			}
		});
	}
	
	/**
	 * Formats with two decimals after the currency sign, so 12.5 becomes the currency sign
	 * followed by "12.50"; String.format here uses the default locale for the decimal separator.
	 */
	protected String getStringForValue(float value) {
		return StringUtils.getCurrency()+String.format("%.2f", value);
	}
	
	/**
	 * Empty hook called whenever a tip is chosen; subclasses can override it.
	 */
	protected void enableContinueBtn() {
	}
	
	/**
	 * Closes the picker first, then slides the sheet away, whose end calls onBillUpdated.
	 */
	private void billUpdated() {
		dismissDialog();
		onBackPressed();
	}

	/**
	 * Registers this fragment for item-change callbacks and resumes the status checker. The host
	 * activity must be both an OrderTrackerController and a MainActivity, or the casts fail.
	 */
	private void registerItemUpdateListener() {
		((OrderTrackerController)getActivity()).setOnItemsUpdateListener(this);
		OrderStatusChecker statusChecker = ((MainActivity) getActivity()).getOrderStatusChecker();
		if (statusChecker != null) {
			statusChecker.onResume();
		}
	}
	
	/**
	 * Greys out and disables every child of the tip container. Alpha is set only on API 11 and
	 * above, where setAlpha exists.
	 */
	private void disableTip() {
		if (mTipBoxesContainer != null) {
			for (int i = 0; i < mTipBoxesContainer.getChildCount(); i++) {
				View v = mTipBoxesContainer.getChildAt(i);
				v.setEnabled(false);
				if (Build.VERSION.SDK_INT >= 11) {
			        v.setAlpha(0.5f);
				}
			}
		}
	}
	
	/**
	 * Re-enables the tip boxes unless the selected method is an appreciation method, whose tips
	 * stay off after showAppreciationMessage disabled them.
	 */
	private void enableTip() {
		if (mTipBoxesContainer != null &&
				(mPaymentMethod == null || !mPaymentMethod.isAppreciation())) {
			for (int i = 0; i < mTipBoxesContainer.getChildCount(); i++) {
				View v = mTipBoxesContainer.getChildAt(i);
				v.setEnabled(true);
				if (Build.VERSION.SDK_INT >= 11) {
			        v.setAlpha(1.0f);
				}
			}
		}
	}

	/**
	 * Preselects the box whose percentage equals the order's percentage tip times 100, truncated
	 * by the int cast; for example 0.15 gives 15, which matches index 1 of the default 10, 15, 20.
	 * It does nothing when tips are off or the subtotal is not positive.
	 */
	private void initTipBox() {
		if (!getBooleanRes(R.bool.should_have_tip) ||
				!(TableController.getInstance().getCurrentSubTotal() > 0)) {
			return;
		}
		// A percentage that matches no box leaves the selection at CHOOSE_NO_BOX, as initTipBoxes
		// set it.
		int currentTipPercentage =(int) (TableController.getInstance().getOrderDetails().getPercentageTip() * 100);
		for (int i = 0; i < mTipBoxesPercentage.size(); i++) {
			if (currentTipPercentage == mTipBoxesPercentage.get(i)) {
				selectTipBox(i);
				return;
			}
		}
	}
	
	/**
	 * Keeps the container invisible until the first layout pass, so the slide-up starts from its
	 * measured size.
	 */
	private void animateFloatingBillFragment(View view) {
		//Enable only after computation of layout
		mBillContainer.setVisibility(View.INVISIBLE);
		mBillContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself, so the slide-up runs only once and not on later
				// layout passes.
				mBillContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				mBillContainer.setVisibility(View.VISIBLE);
				Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
				slideUp.setDuration(400);
				slideUp.setFillBefore(true);
				mBillContainer.startAnimation(slideUp);
			}
		});
		// Setting a click listener, even null, makes the container clickable, so taps on the sheet
		// do not fall through to views behind it.
		mBillContainer.setOnClickListener(null);
	}
	
	/**
	 * Tells TableController whether tips apply for this build, based on should_have_tip.
	 */
	private void initValues() {
		if (getBooleanRes(R.bool.should_have_tip)) {
			TableController.getInstance().initValues(true);
		} else {
			TableController.getInstance().initValues(false);
		}
	}
	
	/**
	 * Sets up the tip row. The three percentages come from the app strings "1 tip", "2 tip" and "3
	 * tip", and if any one fails to parse all three fall back to 10, 15 and 20. Each percentage
	 * box is tagged with its index for onTipBoxClicked, and the "other" box opens the
	 * custom-amount dialog.
	 */
	private void initTipBoxes(View view) {
		mTipBoxesContainer = (ViewGroup) view.findViewById(R.id.tip_boxes); 
		if (!getBooleanRes(R.bool.should_have_tip)) {
			mTipBoxesContainer.setVisibility(View.GONE);
		} else {
			if (getBooleanRes(R.bool.floating_bill_bold_tips_box_text)) {
				FontUtils.setFontForChilds(mTipBoxesContainer, FontUtils.Font.PROXIMA_BOLD);
			}
			mLastTipBoxSelected = CHOOSE_NO_BOX;
			TextView tipBox1 = (TextView) view.findViewById(R.id.tip_box1);
			TextView tipBox2 = (TextView) view.findViewById(R.id.tip_box2);
			TextView tipBox3 = (TextView) view.findViewById(R.id.tip_box3);
			tipBoxOther = (TextView) view.findViewById(R.id.tip_box4);
			mTipBoxesList = Arrays.asList(tipBox1, tipBox2, tipBox3, tipBoxOther);
			try {
				mTipBoxesPercentage = Arrays.asList(Integer.parseInt(getAppStringValue("1 tip")),
						Integer.parseInt(getAppStringValue("2 tip")),Integer.parseInt(getAppStringValue("3 tip")));
			} catch (NumberFormatException e) {
				mTipBoxesPercentage = Arrays.asList(10, 15, 20);
			}
			
			tipBoxOther.setOnClickListener(new SafeOnClickListener() {
				
				@Override
				public void handleOnClick(View view) {
					Intent dialog = new Intent(getActivity(), EditTextDialog.class);
					dialog.putExtra("message", getStringRes(R.string.insert_amount_tip));
					dialog.putExtra("right_button", getStringRes(R.string.ok));
					dialog.putExtra("left_button", getStringRes(R.string.cancel_btn));
					dialog.putExtra("hint", StringUtils.getCurrency());
				    dialog.putExtra("max_length", 8);
				    dialog.putExtra("input_type", EditTextDialog.INPUT_TYPE_NUMBER_MONEY);
				    startActivityForResult(dialog, TIP_DIALOG_REQUEST);
				}
			});
						
			// Percentage boxes become clickable only when the order's subtotal is non-zero.
			if (TableController.getInstance().getOrderDetails().getSubTotal() != 0) {
				//All tip boxes has percentage
				for (int i=0; i < mTipBoxesList.size() -1; i++) {
					mTipBoxesList.get(i).setText(String.valueOf(mTipBoxesPercentage.get(i)) + "%");
					mTipBoxesList.get(i).setTag(i);
					mTipBoxesList.get(i).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							onTipBoxClicked(v);
						}
					});
				}
			} else {
				// With a zero subtotal the percentage boxes get no click listener. They are either
				// hidden, with the "other" box given 30 dp side margins, or shown with their
				// labels but disabled at half alpha.
				for (int i=0; i < mTipBoxesList.size() -1; i++) {
					if (getResources().getBoolean(R.bool.should_show_just_other_tip_box_on_zero_amount)) {
						tipBox1.setVisibility(View.GONE);
						tipBox2.setVisibility(View.GONE);
						tipBox3.setVisibility(View.GONE);
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tipBoxOther.getLayoutParams();
						int sideMargins = ViewUtils.dpToPixels(getActivity(), 30);
						lp.setMargins(sideMargins, 0, sideMargins, 0);
					} else {
						mTipBoxesList.get(i).setText(String.valueOf(mTipBoxesPercentage.get(i)) + "%");
						mTipBoxesList.get(i).setEnabled(false);
						if (Build.VERSION.SDK_INT >= 11) {
							mTipBoxesList.get(i).setAlpha(0.5f);
						}
					}
						
				}
			}
		}
	}
	
	private void onTipBoxClicked(View v) {
		// The view's tag is the box index set in initTipBoxes. Tapping the box that is already
		// selected deselects it and sets the tip to 0.
		if (mLastTipBoxSelected != (int)v.getTag()) {
			enableContinueBtn();
			
			selectTipBox((int)v.getTag());
		} else {
			// Click on selected box unselct it
			selectTipBox(CHOOSE_NO_BOX);
			//Reset tip
			TableController.getInstance().setCurrentTip(0);
		}
		updateValues();
	}

	/**
	 * Stores the index even when no boxes exist, then resets the style of the "other" box and of
	 * the enabled percentage boxes, and highlights the chosen one. A percentage box also sets the
	 * tip by percentage and refreshes the values; for the "other" box the caller must set the tip
	 * itself.
	 */
	protected void selectTipBox(int tipBoxIndex) {
		mLastTipBoxSelected = tipBoxIndex;
		if (mTipBoxesList == null) {
			return;
		}
		for (int i=0; i < mTipBoxesList.size() -1; i++) {
			if (mTipBoxesList.get(i).isEnabled()) {
				mTipBoxesList.get(i).setBackground(getResources().getDrawable(R.drawable.tip_unselected_box));
				mTipBoxesList.get(i).setTextColor(getResources().getColor(R.color.main_text_color));
			}
		}
		
		tipBoxOther.setBackground(getResources().getDrawable(R.drawable.tip_unselected_box));
		tipBoxOther.setTextColor(getResources().getColor(R.color.main_text_color));
		
		
		if (tipBoxIndex != CHOOSE_NO_BOX) {
			if (tipBoxIndex != TIP_BOX_OTHER) {
				mTipBoxesList.get(tipBoxIndex).setBackground(getResources().getDrawable(R.drawable.tip_box_selected));
				mTipBoxesList.get(tipBoxIndex).setTextColor(getResources().getColor(R.color.white));
				// The index maps to a fraction; with the default percentages, index 2 gives 20 /
				// 100 = 0.20.
				float percentage = (float)(mTipBoxesPercentage.get(tipBoxIndex)) / 100;
				TableController.getInstance().setTipByBoxes(percentage);
				
				updateValues(); 
				
			} else {
				tipBoxOther.setBackground(getResources().getDrawable(R.drawable.tip_box_selected));
				tipBoxOther.setTextColor(getResources().getColor(R.color.white));
			}
		}
	}

	/**
	 * Refreshes only the amount, tip and my-total fields; already-paid and balance-due are left
	 * alone.
	 */
	protected void updateValues() {
		updateValues(false);
	}
	
	/**
	 * After a manual edit of the total, and when the resource asks for it, subtotal and tax show
	 * "-" because they no longer match the typed amount.
	 */
	protected void updateValues(boolean isEditTextTotal) {
		if(isEditTextTotal && getBooleanRes(R.bool.should_add_hyphen_on_change_manually_subtotal)){
			mTaxTV.setText("-");
			mSubTotalTV.setText("-");
		}
		
		mTotalEditText.setText(getStringForValue(TableController.getInstance().getCurrentSubTotal()));
		mTipTV.setText(getStringForValue(TableController.getInstance().getCurrTip()));
		mMyTotalTV.setText(getStringForValue(TableController.getInstance().getTotalWithTip()));
	}
	
	/**
	 * Full refresh from TableController and the order details. Unlike updateValues it also writes
	 * subtotal without tax, tax, already paid and balance due.
	 */
	protected void setValuesToFields() {
		OrderDetails orderDetails = TableController.getInstance().getOrderDetails();
		mSubTotalTV.setText(getStringForValue(TableController.getInstance().getSubTotalWithoutTax()));
		mTaxTV.setText(getStringForValue(TableController.getInstance().getTaxValue()));
		mTotalEditText.setText(getStringForValue(TableController.getInstance().getCurrentSubTotal()));
		
		mAlreadyPayedTV.setText(getStringForValue(orderDetails.getTotalPaid()));
		mBalanceDueTV.setText(getStringForValue(orderDetails.getTotalBalance()));
		mTipTV.setText(getStringForValue(TableController.getInstance().getCurrTip()));
		mMyTotalTV.setText(getStringForValue(TableController.getInstance().getTotalWithTip()));
	}

	/**
	 * Marks the root as clickable so touches do not reach views underneath, and silences the click
	 * sound.
	 */
	private void disableClickOnBackground(View rootView) {
		rootView.setOnClickListener(null);
		rootView.setSoundEffectsEnabled(false);
	}

	/**
	 * The X button closes the sheet the same way as back, with the slide-back animation and
	 * onBillUpdated.
	 */
	private void initXBtn(View rootView) {
		View xBtn = rootView.findViewById(R.id.x_btn);
		xBtn.setOnClickListener(new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Looks up the views. The total field's listeners are installed here, before setValuesToFields
	 * first writes to it.
	 */
	protected void initViews(View view) {
		mBillContainer = view.findViewById(R.id.bill_container);
		
		mAlreadyPayedTV = (TextView) view.findViewById(R.id.already_paid_value);
		mBalanceDueTV = (TextView) view.findViewById(R.id.balance_due_value);
		
		
		mSubTotalTV = (TextView) view.findViewById(R.id.subtotal_value);
		mTaxTV = (TextView) view.findViewById(R.id.tax_value);
		mTipTV = (TextView) view.findViewById(R.id.tip_value);
		mTotalEditText = (CustomEditText) view.findViewById(R.id.total_value_edit_text);
		mTotalBox = (LinearLayout) view.findViewById(R.id.total_value_box);
		
		initTotalEditText();
		addTextChangeListenerToTotal();
		
		mMyTotalTV = (TextView) view.findViewById(R.id.my_total_value);
		if (getBooleanRes(R.bool.floating_bill_bold_my_total)) {
			mMyTotalTV.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
		}
		
		mChangePaymentMethodBtn = (TextView) view.findViewById(R.id.change_btn);
		mSlideToPay = (ViewGroup) view.findViewById(R.id.slide_to_pay);
		mFocusGrabberEditText = (EditText) view.findViewById(R.id.edit_focus_grabber);
		
		if (!getBooleanRes(R.bool.should_have_tip)) {
			view.findViewById(R.id.tip_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Makes the total field act as a cents entry: the watcher removes spaces and the dot, reads
	 * the digits as a whole number of cents and writes back the form from addCurrencySign. Typing
	 * 1, 5 and 0 in turn gives ". 1", then ".15", then "1.50".
	 */
	private void addTextChangeListenerToTotal() {
		mUnformattedNumber = "";
		mCurrentNumber = "";
		mTotalEditText.setCursorVisible(false);
		mTotalEditText.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	mTotalEditText.setSelection(mTotalEditText.length());
		    }
		});
		mTotalEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String currentNumber = s.toString();
				if(currentNumber.contains(StringUtils.getCurrency())){
				}
				else if (!mIgnoreIteration){
					// Set before each setText below, so the nested callback those calls trigger
					// lands in the final else and clears the flag.
					mIgnoreIteration = true;
					currentNumber = currentNumber.replace(" ", "");
					// A lone "0" is kept as typed, and an empty field or a lone dot shows ".".
					if(currentNumber.length() == 1 && currentNumber.equals("0")){
						mTotalEditText.setText("0");
						mTotalEditText.setSelection(mTotalEditText.length());
					}
					else if (currentNumber.equals(".") || currentNumber.equals("")){
						mTotalEditText.setText(".");
						mTotalEditText.setSelection(mTotalEditText.length());
					}
					else if(currentNumber.length()>6 && mUnformattedNumber.length()==5){
						mTotalEditText.setText(mCurrentNumber);
						mTotalEditText.setSelection(mTotalEditText.length());
					}
					else{
						int numberInt = Integer.parseInt(currentNumber.replace(".", ""));
						// In this one three-character case, a multiple of ten above 99 loses its
						// trailing zero, so 120 becomes 12.
						if(currentNumber.length() == 3 && mUnformattedNumber.length()<=3 && numberInt%10==0 && numberInt>99){
							numberInt = numberInt/10;
						}
						
						mUnformattedNumber = String.valueOf(numberInt);
						mCurrentNumber = addCurrencySign(mUnformattedNumber);
						mTotalEditText.setText(mCurrentNumber);
						mTotalEditText.setSelection(mTotalEditText.length());
					}
				}
				else{
					// Reached on the nested callback caused by this watcher's own setText, so
					// formatting is not applied twice.
					mIgnoreIteration = false;
				}
			}
		});
	}

	/**
	 * Places a decimal point two digits from the right: "1234" gives "12.34", "45" gives ".45",
	 * and "7" gives ". 7", whose space formatValue later turns into a 0. Any value that parses to
	 * zero gives an empty string.
	 */
	private String addCurrencySign(String number){
		String numberWithSign = "";
		if (Integer.parseInt(number) == 0) {
			numberWithSign = "";
		} 
		else if (number.length() > 2) {
			String leftNumber = number.substring(0, number.length() - 2);
			String rightNumber = number.substring(number.length() - 2);
			numberWithSign = numberWithSign + leftNumber + "." + rightNumber;
		}
		else if (number.length() == 1) {
			numberWithSign = numberWithSign + ". " + number;
		}
		else{
			numberWithSign = numberWithSign + "." +  number;
		}
		
		return numberWithSign;
	}
	
	/**
	 * Focus gained switches TableController to manual payment, clears the field, disables tips and
	 * opens the keyboard. Focus lost re-enables tips and commits the typed amount to
	 * TableController.
	 */
	private void initTotalEditText() {
		mTotalBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mTotalEditText.requestFocus();
			}
		});
		
		// With decimal input allowed, the filter is built with 10 and 2; otherwise only the digits
		// 0 to 9 are accepted.
		if (getBooleanRes(R.bool.floating_bill_subtotal_has_decimal_point)) {
			mTotalEditText.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(10, 2)});
		} else {
			mTotalEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			mTotalEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		}
		
		mTotalEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					TableController.getInstance().setPaymentMode(TableController.PaymentMode.PAY_MANUALLY);
					((EditText) v).setText("");
					disableTip();
					ViewUtils.showKeyboard(mTotalEditText);
				} else {
					// The currency sign is stripped before parsing; usedBalance marks cases where
					// the subtotal in TableController must stay as it is.
					enableTip();
					boolean usedBalance = false;
					String editTextVal = ((EditText) v).getText().toString().replace(
							StringUtils.getCurrency(), "").trim();
					// When the field lost focus through back, the current subtotal is kept and the
					// back flag is cleared for the next edit.
					if (mTotalEditText.isBackPressed()) {
						editTextVal = Float.toString(TableController.getInstance().getCurrentSubTotal());
						usedBalance = true;
						mTotalEditText.setBackPressed(false);
					}
					// Turns a single-digit entry such as ". 5" into ".05" before parsing.
					editTextVal = formatValue(editTextVal);
					// An empty entry either becomes 0 or, depending on the resource, shows the
					// recalculated total and leaves the subtotal unchanged.
					if (TextUtils.isEmpty(editTextVal) || ".".equals(editTextVal)) {
						if (getBooleanRes(R.bool.should_zero_tip_on_back_pressed_on_manually_subtotal)) {
							editTextVal = "0";
						} else {
							float currSubTotal = TableController.getInstance().calcTotal();
							editTextVal = String.valueOf(String.format("%.2f",currSubTotal));
							((EditText)v).setText(StringUtils.getCurrency() + editTextVal);
							usedBalance = true;
						}
					}
					
					// A value that does not parse leaves newSubTotal at 0.
					float newSubTotal = 0;
					try {
						newSubTotal = Float.parseFloat(editTextVal);
					} catch (Exception e) {
						Logger.l(e);
					}
					boolean boolResetTip =false;
					if (!usedBalance) {
						boolean isNewSubTotalMoreThanSubTotal = isNewSubTotalMoreThanSubTotal(newSubTotal);
						// Within the balance, the typed value becomes the subtotal. The tip is
						// optionally zeroed first, and then recalculated from the selected
						// percentage.
						if (!isNewSubTotalMoreThanSubTotal) {
							if(getBooleanRes(R.bool.should_reset_tip_when_change_subtotal_manually)){
								if(getBooleanRes(R.bool.should_add_hyphen_on_change_manually_subtotal_to_tip)){
									boolResetTip = true;
								}
								resetTip();
							}
							TableController.getInstance().setCurrentSubTotal(newSubTotal);
							TableController.getInstance().setCurrentTipByPercentage();
						} else {
							// Over the balance, the subtotal is clamped to the balance. If the
							// resource allows it, the excess becomes the tip: with a balance of
							// 40.00 and 45.00 typed, the tip is 5.00 and the "other" box is
							// selected.
							float currBalance = TableController.getInstance().getOrderDetails().getTotalBalance();
							TableController.getInstance().setCurrentSubTotal(currBalance);
							if(getBooleanRes(R.bool.should_manual_subtotal_add_more_than_subtotal_to_tip)) {
								float addedSum = newSubTotal - currBalance;
								if (addedSum > 0) {
									selectTipBox(TIP_BOX_OTHER);
									enableContinueBtn();
								}
								TableController.getInstance().setCurrentTip(addedSum);
							} else {
								TableController.getInstance().setCurrentTipByPercentage();
							}
						}
					}
					
					updateValues(true);
					// Runs after updateValues, which would otherwise overwrite the placeholder
					// with the reset tip.
					if(boolResetTip){
						mTipTV.setText(StringUtils.getCurrency() + " -.--");
					}
					KeyboardUtils.hideKeyboard(mTotalEditText);
				}
			}
		});
		// The keyboard's action key moves focus to the grabber, which runs the focus-lost commit
		// above; returning false lets the default action still happen.
		mTotalEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				mFocusGrabberEditText.requestFocus();
				ViewUtils.hideKeyboard(mFocusGrabberEditText);
				return false;
			}
		});
		
		// Hiding the keyboard also moves focus away from the field, so the amount is committed
		// then too.
		mTotalEditText.setOnKeyboardHiddenListener(new CustomEditText.OnKeyboardHiddenListener() {
			
			@Override
			public void onKeyboardHidden() {
				mFocusGrabberEditText.requestFocus();
			}
		});
	}

	/**
	 * Changes only three-character values containing ". ", so ". 7" becomes ".07"; any other
	 * value, including null, is returned unchanged.
	 */
	protected String formatValue(String editTextVal) {
		if (editTextVal != null && editTextVal.length() == 3 && editTextVal.contains(". ")) {
			editTextVal = editTextVal.replace(" ", "0");
		}
		return editTextVal;
	}

	/**
	 * True when the typed amount exceeds the order balance by more than 0.11: with a balance of
	 * 40.00, 40.10 counts as within the balance and 40.20 does not. It also shows the
	 * "cantPayThatMuch" error when the excess will not be turned into a tip.
	 */
	private boolean isNewSubTotalMoreThanSubTotal(float newSubTotal) {
		boolean boolPayThatMuch = false;
		float diff = newSubTotal - TableController.getInstance().getOrderDetails().getTotalBalance();
		if (diff > 0.11) {
			boolPayThatMuch = true;
			if(!getBooleanRes(R.bool.should_manual_subtotal_add_more_than_subtotal_to_tip)){
				String errorMsg =  getAppStringValue("cantPayThatMuch");
				if (getActivity() != null) {
					ErrorDialog.show(getActivity(), "", errorMsg, getStringRes(R.string.ok), null);
				}
			}
		}
		return boolPayThatMuch;
	}

	/**
	 * Fills the header with the client code and the bill date, which is either the raw date and
	 * time joined by a comma or the combined date-time converted with bill_date_format.
	 */
	protected void initCodeLine(View view) {
		TextView codeTextView = (TextView) view.findViewById(R.id.code);
		codeTextView.setText(getStringRes(R.string.code)+" " + TableController.getInstance().getOrderDetails().getClientCode());
		
		TextView dateTextView = (TextView) view.findViewById(R.id.date);
		String billDate = TableController.getInstance().getOrderDetails().getDate() + ", " + TableController.getInstance().getOrderDetails().getTime();
		if (getBooleanRes(R.bool.bill_use_custom_date_format)) {
			billDate = DateUtils.convertDate(TableController.getInstance().getOrderDetails().getDateTime(), getStringRes(R.string.bill_date_format));
		}
		dateTextView.setText(billDate);
	}
	
	
	/**
	 * Builds the filtered method list, picks the initial method and wires the card selector. With
	 * no methods, tapping the selector loads them and opens the edit-payment screen; otherwise it
	 * opens the picker.
	 */
	private void initPaymentMethods(View view) {
		ArrayList<PaymentMethod> paymentMethods = getArguments().getParcelableArrayList(ARG_PAYMENT_METHODS);
    	setPaymentMethods(paymentMethods);
		mPaymentMethod = getSelectedMethod(mMethods);
		
		View cardDetails = view.findViewById(R.id.card_selector);
		cardDetails.setTag(mMethods);
		cardDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (mMethods.isEmpty()) {
	            	PaymentMethodsLoader loader = new PaymentMethodsLoader(getActivity());
	            	loader.setLoadListener(new BaseLoader.LoadListener() {
	            		
	            		@Override
	            		public void onLoadDone(BaseLoader loader) {
	            			switchFragment(EditPaymentFragment.newInstance(null, ((PaymentMethodsLoader) loader).getPaymentMethods()));
	            		}
	            	});
	            	loader.show();
            	} else {
            		onPickCard();
            	}
            }
		});
        
		mSelectedCard = (TextView) view.findViewById(R.id.card_name);
        
        // The icon view's id is resolved by name at runtime through ViewUtils, and only when there
        // is an activity; updateCardIcon handles a null icon.
        if (!Logger.isNull(getActivity())){
        	mSelectedCardIcon = (ImageView) view.findViewById(ViewUtils.findViewById(getActivity(), "card_icon"));
        }

		// A Google Wallet method hides the name label; any other method shows its display name.
		if (mPaymentMethod != null) {
			if (mPaymentMethod.getType().toLowerCase().equals("Googlewallet".toLowerCase())) {
				mSelectedCard.setVisibility(View.GONE);
			} else {
				mSelectedCard.setText(getPaymentMethodName(mPaymentMethod));
				mSelectedCard.setVisibility(View.VISIBLE);
			}
		}
		
		// An empty list replaces the label text with the add-payment-method prompt.
		if (mMethods.isEmpty()) {
			mSelectedCard.setText(R.string.add_payment_method);
		}
		updateCardIcon();
	}
	
	/**
	 * Shows a remote icon, loaded by Glide, only for a MasterPass method whose name label is
	 * visible; in every other case the icon is hidden.
	 */
	private void updateCardIcon() {
		if (mPaymentMethod != null && mSelectedCard.getVisibility() == View.VISIBLE &&
				mPaymentMethod.getType().equals("MasterPass")) {
			if (mSelectedCardIcon != null && !Logger.isNull(getActivity())) {
				mSelectedCardIcon.setVisibility(View.VISIBLE);
				Glide.with(getActivity()).load(mPaymentMethod.getFullIconURL()).into(mSelectedCardIcon);
			}
		} else {
			if (mSelectedCardIcon != null) {
				mSelectedCardIcon.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * PayPal, matched without regard to case, is shown as "PayPal - " followed by its identifier;
	 * any other method uses its displayed name.
	 */
	private String getPaymentMethodName(PaymentMethod paymentMethod) {
		return paymentMethod.getType().equalsIgnoreCase("paypal") ?
	        	"PayPal - " + paymentMethod.getIdentifier() :	        		
	        	paymentMethod.getDisplayedName();
	}
	
	/**
	 * Opens a list dialog over mMethods. Choosing an entry marks it selected, makes it the current
	 * method, updates the label and icon, and then turns tips off for an appreciation method or
	 * back on for any other.
	 */
	private void onPickCard() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.pick_payment_method);
		builder.setAdapter(new PaymentMethodsAdapter(getActivity(), mMethods), new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            PaymentMethod newMethod = mMethods.get(which);
	            mMethods.get(which).setSelected(true);
	            mSelectedCard.setText(getPaymentMethodName(newMethod));
	            mPaymentMethod = newMethod;

	             if (mPaymentMethod.getType().toLowerCase().equals("Googlewallet".toLowerCase())) {
	             	if (getResources().getBoolean(R.bool.add_google_wallet_to_payment_list)) {
		             	mSelectedCard.setText(getPaymentMethodName(mPaymentMethod));
						mSelectedCard.setVisibility(View.VISIBLE);
		             } else {
		             	mSelectedCard.setVisibility(View.GONE);
		             }
				} else {
					mSelectedCard.setText(getPaymentMethodName(mPaymentMethod));
					mSelectedCard.setVisibility(View.VISIBLE);
				}

				updateCardIcon();
	            
	            if (newMethod.isAppreciation()) {
	            	showAppreciationMessage(newMethod);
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

		// Kept in mDialog so that a bill update can dismiss the picker.
		mDialog = builder.create();
		mDialog.show();
	}

	/**
	 * Tells the user about the appreciation method and adds a limit line when the total with tip
	 * is above the method's limit: with a limit of 20 and a total of 25 the line is added.
	 */
	private void showAppreciationMessage(PaymentMethod method) {
		
		String appreciationMsg = getAppStringValue("AppreciationMsg");
		if (TableController.getInstance().getTotalWithTip() > method.getLimit()) {
			String limitMsg = getStringRes(R.string.you_must_limit_your_payment_to) + " " + StringUtils.getCurrency() + method.getLimit();
			appreciationMsg += "\n";
			appreciationMsg += limitMsg;
		}
		MessageDialog.showMessageDialog(getActivity(), "", appreciationMsg, "OK", null);
		// The tip is cleared and the values refreshed before the boxes are disabled, so no tip is
		// left that the user could not remove.
		selectTipBox(CHOOSE_NO_BOX);
		//Reset tip
		TableController.getInstance().setCurrentTip(0);
		updateValues();
		disableTip();
	}

	private PaymentMethod getSelectedMethod(ArrayList<PaymentMethod> paymentMethods) {
        // Picks in order of priority: the first non-appreciation Coupon, then the first preferred
        // method, then the first entry. An empty list gives null, which onContinue treats as
        // having no payment method.
        PaymentMethod method = null;
        //Try to get coupon
        for (int i = 0; method == null && i < paymentMethods.size(); i++) {
        	final PaymentMethod tmpMethod = paymentMethods.get(i);
        	if (tmpMethod.getType().equals("Coupon")) {
				if (!tmpMethod.isAppreciation()) {
        			method = tmpMethod;
        		}
        	}
        }
        //Get preferred method
        if (method == null) {
        	for (int i = 0; method == null && i < paymentMethods.size(); i++) {
        		final PaymentMethod tmpMethod = paymentMethods.get(i);
        		if (tmpMethod.isPreffered()) {
        			method = tmpMethod;
        		}
        	}
        }
        
        // Get first in list
        if (method == null && !paymentMethods.isEmpty()) {
        	method = paymentMethods.get(0);
        }
        
        return method;
    }

	/**
	 * Sets the given methods, moving the appreciation method to the end and removing Google Wallet methods.
	 */
	private void setPaymentMethods(ArrayList<PaymentMethod> methods) {
		// A null argument leaves an empty list. Appreciation methods are collected on the way, and
		// only the last one found is appended, after the others.
		mMethods = new ArrayList<PaymentMethod>();
		if (methods != null){
			PaymentMethod patmentMinusMethod = null;
			 for (int i=0; i<methods.size(); i++) {
		        	if (methods.get(i).isAppreciation()) {
		        		patmentMinusMethod = methods.get(i);
		        	} else {
		        		mMethods.add(methods.get(i));
		        	}
		        }
			 if (patmentMinusMethod != null) {
				 mMethods.add(patmentMinusMethod);
		        }
			 // The removal goes through the ListIterator so the list can be changed while it is
			 // being walked.
			 ListIterator<PaymentMethod> iter = mMethods.listIterator();
			 while (iter.hasNext()) {
				 PaymentMethod method = iter.next();
				 if ("Googlewallet".equalsIgnoreCase(method.getType())) {
					 iter.remove();
				 }
			 }
        }
	}
	
	/**
	 * Clears the reference after dismissing, so a later call does nothing.
	 */
	private void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

	/**
	 * Closes the picker, then posts an "UpdateBill" error dialog to the UI thread. Confirming it,
	 * or its result arriving under BILL_UPDATE_REQUEST_CODE, calls billUpdated, which slides the
	 * sheet away.
	 */
	@Override
	public void onOrderItemsChanged() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					OnDialogClickListener dialogListener = new OnDialogClickListener() {
						@Override
						public void onYesDefaultClick() {
							billUpdated();
						}
					};
					ErrorDialog.show(BILL_UPDATE_REQUEST_CODE, getActivity(), "" ,getAppStringValue("UpdateBill"), getStringRes(R.string.ok), dialogListener);
		        }
			});
		}
	}
	
	/**
	 * Reorder mode has no effect on this sheet.
	 */
	@Override
	public void enterReorderItemMode(boolean isLockMode) {
	}
	
	
	/**
	 * Implemented by the screen that opens the sheet: onBillUpdated fires after the sheet slides
	 * away, and onBillPayed fires after a successful payment, with feedbackScreen carrying the
	 * loader's success flag.
	 */
	public interface OnBillStatusListener {

		void onBillUpdated();

		void onBillPayed(int invoiceBizId, String invoiceUserId, boolean feedbackScreen);
	}

}
