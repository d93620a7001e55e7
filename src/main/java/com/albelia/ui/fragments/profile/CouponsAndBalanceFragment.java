/*
 * Shows the user's current balance and lets them redeem a coupon code, typed into a text field or
 * entered in a dialog activity, and can open a screen for loading funds. handleCreateView builds
 * the view: resource booleans choose which sections appear, the balance comes from the arguments
 * or from an async GetUserBalance call, and the redeem button is wired. Redemption runs AddCoupon
 * on a worker thread. On success, that same thread fetches the balance again and posts the new
 * text and the server message to the UI thread. balanceTextView is set only once a balance has
 * been shown, so later refreshes check it for null.
 */
package com.albelia.ui.fragments.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.AddCoupon;
import com.albelia.api.methods.user.GetPaymentMethods;
import com.albelia.api.methods.user.GetUserBalance;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.GiftCard;
import com.albelia.data.PaymentMethod;
import com.albelia.data.UserBalance;
import com.albelia.ui.dialogs.EditTextDialog;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.FontUtils.Font;
import com.albelia.utils.StringUtils;

import java.util.ArrayList;

public class CouponsAndBalanceFragment extends BaseFragment {

	/**
	 * Argument keys; ARG_GIFT_CARDS is present only when the two-argument newInstance is used.
	 */
	protected static final String ARG_USER_BALANCE = "user_balance";
	protected static final String ARG_GIFT_CARDS = "gift_cards";
	/**
	 * Request code for the redeem dialog; onActivityResult acts only on this code with RESULT_OK.
	 */
	private static final int REDEEM_DIALOG_RESULT = 1011;

	protected View addToBalanceView;

	private EditText couponCodeEditText;

	private TextView balanceTextView;

	/**
	 * Set true when the view is created and again after the payment-methods call finishes;
	 * canGoBack returns it.
	 */
	private boolean mCanGoBack;

	/**
	 * Read from the arguments in initBottomLayout only when the bottom layout is enabled, and
	 * passed on to LoadNowFragment; null when no list was supplied.
	 */
	protected ArrayList<GiftCard> giftCards;
	
	/**
	 * Without gift cards, getParcelableArrayList later returns null, so the bottom layout keeps
	 * its layout-defined title and subtitle.
	 */
	public static CouponsAndBalanceFragment newInstance(UserBalance userBalance) {
		CouponsAndBalanceFragment fragment = new CouponsAndBalanceFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_USER_BALANCE, userBalance);
		fragment.setArguments(args);
		return fragment;
	}

	public static CouponsAndBalanceFragment newInstance(UserBalance userBalance, ArrayList<GiftCard> giftCards) {
		CouponsAndBalanceFragment fragment = new CouponsAndBalanceFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_USER_BALANCE, userBalance);
		args.putParcelableArrayList(ARG_GIFT_CARDS, giftCards);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void updateHeader() {
		if (getHeader() != null) {
			getHeader().clear();
			getHeader().setTitle(R.string.coupons_and_credits_title);
			getHeader().showBackButton(true, new OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		}
	}

	@Override
	protected boolean canGoBack() {
		return mCanGoBack;
	}

	@Override
	public boolean shouldShowOpenTableBubble() {
		return true;
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_coupons_and_credits, container, false);
		FontUtils.setFontForChilds(view, Font.BUTTON_FONT);
		mCanGoBack = true;
		initLayout(view);
		// A null balance falls back to a network fetch; with no activity or no network,
		// initUserBalanceView never runs and balanceTextView stays null.
		UserBalance userBalance = (UserBalance) getArguments().getParcelable(ARG_USER_BALANCE);
		if (userBalance != null) {
			initUserBalanceView(view, userBalance);
		} else {
			// if userBalance is null, getUserBalance from WS call and
			// initUserBalanceView
			if ((getActivity() != null) && APIMethod.isNetworkAvail(getActivity())) {
				new CustomAsyncTask(new GetUserBalance(getActivity()), new CustomAsyncTask.DoneListener() {

					@Override
					public void onDone(APIMethod result) {
						UserBalance ub = ((GetUserBalance) result).getResult();
						// If the call returns no balance, the balance view is left uninitialised.
						if (ub != null) {
							initUserBalanceView(view, ub);
						}

					}
				}).execute();
			}
		}
		// Runs whether or not add_to_balance_btn was made visible, so couponCodeEditText is always
		// bound once the view exists.
		initAddToBalanceButton(view);
		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// The flag is cleared before refreshing, so one set flag causes one refresh the next
			// time the fragment is shown.
			if (Pref.getPrefBoolean("should_force_update_balance")) {
				Pref.setPrefBoolean("should_force_update_balance", false);
				forceUpdateUserBalance();
			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REDEEM_DIALOG_RESULT && Activity.RESULT_OK == resultCode) {
			// The dialog returns the entered code in the "value" extra.
			String couponCode = data.getStringExtra("value");
			redeemCoupon(couponCode);
		}
	}

	/**
	 * Performs the blocking GetUserBalance call on a new thread and posts the result to the UI
	 * thread; if the fragment is detached by then, nothing is posted.
	 */
	private void forceUpdateUserBalance() {
		showLoader(true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				final GetUserBalance method = new GetUserBalance(getActivity());
				method.call();
				final UserBalance userBalance = method.getResult();
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (balanceTextView != null && userBalance != null) {
								// %.2f rounds to two decimals, so 12.5 shows as 12.50 after the
								// currency prefix; the decimal separator follows the default
								// locale.
								balanceTextView.setText(StringUtils.getCurrency()
										+ String.format("%.2f", userBalance.getCurrentBalance()));
							}
							showLoader(false);
						}
					});
				}
			}
		}).start();
	}

	private void redeemCoupon(final String couponCode) {
		// Only an empty string is rejected here, with no network call; a whitespace-only code is
		// sent as is.
		if (couponCode.isEmpty()) {
			ErrorDialog.show(getActivity(), "", getString(R.string.error_coupon_code), getString(R.string.ok), null);
		} else {
			showLoader(true);
			new Thread(new Runnable() {

				@Override
				public void run() {
					AddCoupon mMethod = new AddCoupon(getActivity(), couponCode);
					mMethod.call();
					final String msg = mMethod.getReturnString();
					final Activity activity = getActivity();
					if (activity != null) {
						// Error code 0 means success. updateUserBalance then runs on this worker
						// thread, fetching the balance before hiding the loader. Any other code
						// shows the server's message.
						if (mMethod.getErrorCode() == 0) {
							updateUserBalance(msg);
						} else {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									showLoader(false);
									ErrorDialog.show(getActivity(), "", msg, getString(R.string.ok), null);
								}
							});
						}
					}
				}
			}).start();
		}
	}

	/**
	 * The bottom layout and the standalone add_to_balance_btn are alternatives: exactly one of
	 * them is made visible, depending on the bottom-layout flag.
	 */
	private void initLayout(final View view) {

		if (getResources().getBoolean(R.bool.should_show_coupons_and_credits_subtitle)) {
			view.findViewById(R.id.coupon_and_credit_subtitle).setVisibility(View.VISIBLE);
		}

		if (getResources().getBoolean(R.bool.should_show_coupons_and_credits_image)) {
			view.findViewById(R.id.coupon_and_credit_image).setVisibility(View.VISIBLE);
		}

		if (getResources().getBoolean(R.bool.should_show_coupons_and_credits_code_edit_text)) {
			view.findViewById(R.id.coupon_code).setVisibility(View.VISIBLE);
		}

		if (getResources().getBoolean(R.bool.should_show_coupons_and_credits_bottom_layout)) {
			view.findViewById(R.id.bottom_layout_add_a_balance).setVisibility(View.VISIBLE);
			initBottomLayout(view);

		} else {
			view.findViewById(R.id.add_to_balance_btn).setVisibility(View.VISIBLE);
		}

	}

	private void initBottomLayout(final View view) {

		TextView clickHereBtn = (TextView) view.findViewById(R.id.bottom_layout_click_here_btn);

		String clickHereStrPart1 = getString(R.string.bottom_layout_add_a_balance_click_here_btn_first);
		String clickHereStrPart2 = getString(R.string.bottom_layout_add_a_balance_click_here_btn_second);

		// The two parts are joined with a space. The first part, [0, len1), is white and
		// underlined. The action colour starts at len1 and so covers the space, but the underline
		// starts at len1 + 1. For "Click" + " " + "here", the colour spans 5..10 and the underline
		// 6..10, so the space is not underlined.
		SpannableStringBuilder spanStr = new SpannableStringBuilder(clickHereStrPart1 + " " + clickHereStrPart2);
		// set text color white and underline
		spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, clickHereStrPart1.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanStr.setSpan(new UnderlineSpan(), 0, clickHereStrPart1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// set text color action button and underline

		spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.action_button)),
				clickHereStrPart1.length(), spanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanStr.setSpan(new UnderlineSpan(), clickHereStrPart1.length() + 1, spanStr.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		clickHereBtn.setText(spanStr);

		giftCards = getArguments().getParcelableArrayList(ARG_GIFT_CARDS);
		// Only the first gift card's title and subtitle are shown.
		if ((giftCards != null) && !giftCards.isEmpty()) {
			((TextView) view.findViewById(R.id.bottom_layout_add_a_balance_title)).setText(giftCards.get(0).getTitle());
			((TextView) view.findViewById(R.id.bottom_layout_add_a_balance_subtitle)).setText(giftCards.get(0)
					.getSubtitle());
		}

		view.findViewById(R.id.bottom_layout_click_here_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showRedeemedPopUp();
			}
		});

		addToBalanceView = view.findViewById(R.id.bottom_layout_add_a_balance_btn);
		addToBalanceView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				moveToLoadNowScreen();
			}
		});

	}

	/**
	 * Fetches payment methods. On success it switches to LoadNowFragment with the gift cards and
	 * those methods; on failure it shows the returned message. Either way the loader is hidden and
	 * back navigation is re-enabled.
	 */
	private void moveToLoadNowScreen() {
		showLoader(true);
		new CustomAsyncTask(new GetPaymentMethods(getActivity(), 0, false, 0),
				new CustomAsyncTask.DoneListener() {

					@Override
					public void onDone(APIMethod result) {
						showLoader(false);
						mCanGoBack = true;
						if (result.getErrorCode() == 0) {

							ArrayList<PaymentMethod> paymentMethods = ((GetPaymentMethods) result).getResult();
							LoadNowFragment fragment = LoadNowFragment.newInstance(giftCards, paymentMethods);
							switchFragment(fragment);
						} else {
							ErrorDialog.show(getActivity(), "", result.getReturnString(), getString(R.string.ok), null);
						}
					}
				}).execute();
	}

	protected void showRedeemedPopUp(String hint) {
		Intent intent = new Intent(getActivity(), EditTextDialog.class);
		intent.putExtra("message", getString(R.string.redeem_cupon));
		intent.putExtra("right_button", getString(R.string.ok));
		intent.putExtra("left_button", getString(R.string.cancel_btn));
		intent.putExtra("input_type", EditTextDialog.INPUT_TYPE_TEXT);
		// The hint extra is added only when non-empty; the entered code comes back through
		// onActivityResult.
		if (!TextUtils.isEmpty(hint)) {
			intent.putExtra("hint", hint);
		}
		startActivityForResult(intent, REDEEM_DIALOG_RESULT);
	}

	protected void showRedeemedPopUp() {
		showRedeemedPopUp("");
	}

	/**
	 * Assigns balanceTextView, which the later refresh paths depend on.
	 */
	private void initUserBalanceView(ViewGroup view, UserBalance userBalance) {
		balanceTextView = (TextView) view.findViewById(R.id.balance_tv);
		if (getResources().getBoolean(R.bool.is_balance_textview_bold)) {
			balanceTextView.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
		}
		balanceTextView.setText(StringUtils.getCurrency()
				+ String.format("%.2f", userBalance.getCurrentBalance()));
	}

	/**
	 * Runs on the caller's thread, which is the redeem worker, so the GetUserBalance call stays
	 * off the UI thread. If no balance comes back, the fragment leaves via onBackPressed instead
	 * of showing the message.
	 */
	private void updateUserBalance(final String msg) {
		if (getActivity() != null) {
			final GetUserBalance method = new GetUserBalance(getActivity());
			method.call();
			final UserBalance userBalance = method.getResult();
			final Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (userBalance != null) {
							if (balanceTextView != null) {
								balanceTextView.setText(StringUtils.getCurrency()
										+ String.format("%.2f", userBalance.getCurrentBalance()));
							}
							showLoader(false);
							ErrorDialog.show(getActivity(), "", msg, getString(R.string.ok), null);

							// Clears the typed code after a successful redeem, including one
							// entered through the dialog.
							couponCodeEditText.setText("");
						} else {
							showLoader(false);
							getActivity().onBackPressed();
						}
					}
				});
			}
		}
	}

	/**
	 * Reads the field only at click time, so the code sent is whatever is typed when the button is
	 * pressed.
	 */
	private void initAddToBalanceButton(final ViewGroup view) {
		couponCodeEditText = (EditText) view.findViewById(R.id.coupon_code);
		view.findViewById(R.id.add_to_balance_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String couponCode = couponCodeEditText.getText().toString();
				redeemCoupon(couponCode);
			}
		});
	}

}
