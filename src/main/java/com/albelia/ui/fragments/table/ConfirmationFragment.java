package com.albelia.ui.fragments.table;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albelia.Logger;
import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.biz.GetBusinessDetails;
import com.albelia.api.methods.table.GetOrderDetails;
import com.albelia.data.Business;
import com.albelia.data.OrderDetails;
import com.albelia.ui.WebViewActivity;
import com.albelia.ui.dialogs.SurveyDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.StringUtils;
import com.albelia.utils.ViewUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Fragment for showing confirmation message after the payment
 */
public class ConfirmationFragment extends BaseFragment {

	public static final String ARG_TITLE = "title";
	public static final String ARG_UID = "uid";
	public static final String ARG_SHOW_SURVEY = "show_survey";
	public static final String ARG_BIZ = "biz";
	private static final String ARG_CAME_FROM_CLOSE_TABLE = "came_from_close_table";
	public static final String RESULT_COMMENT = "comment";
	public static final String RESULT_RATING = "rating";
	private static final String ARG_REMAINING_BALANCE = "remaining_balance";
	public static final int REQUEST_CLOSE = 1001;
	public static final int RESULT_CLOSE = 1000;

	/**
	 * true once the confirmation page was closed; allows going back
	 */
	private boolean mClosed;
	/**
	 * interface to call the activity when the confirmation page is closed.
	 */
	private OnRateDoneListener mOnRateDoneListener;

	private boolean mLoadingBusiness;

	/**
	 * pointer to the loading animation.
	 */
	private View mLoader;

	private boolean shouldCloseAfterWebView;


	/**
	 * Factory method creating new ConfirmationFragment has parameters to
	 * activate
	 * 
	 * @param title
	 *            string to be shown as title
	 * @param b
	 *            Business object
	 * @param userId
	 *            uid
	 * @param showSurvey
	 *            boolean condition
	 * @return ConfirmationFragment object
	 */
	public static ConfirmationFragment newInstance(String title, Business b,
			String userId, boolean showSurvey) {
		ConfirmationFragment fragment = new ConfirmationFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putParcelable(ARG_BIZ, b);
		args.putString(ARG_UID, userId);
		args.putBoolean(ARG_SHOW_SURVEY, showSurvey);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Factory method creating new ConfirmationFragment has parameters to
	 * activate
	 * 
	 * @param title
	 *            string to be shown as title
	 * @param b
	 *            Business object
	 * @param userId
	 *            uid
	 * @param showSurvey
	 *            boolean condition
	 * @param remainingBalance
	 *            table balance after payment. If the balance is not zero, it
	 *            may be displayed on the confirmation page
	 * @return ConfirmationFragment object
	 */
	public static ConfirmationFragment newInstance(String title, Business b,
			String userId, boolean showSurvey, float remainingBalance) {
		// Builds the base arguments through ObjectBuilder, then adds the balance to that same
		// bundle. Without this key, getFloat returns 0, so the balance row stays hidden.
		ConfirmationFragment fragment = ObjectBuilder.buildConfirmationFragment(title,
				b, userId, showSurvey);
		fragment.getArguments().putFloat(ARG_REMAINING_BALANCE,
				remainingBalance);
		return fragment;
	}

	public static ConfirmationFragment newInstance(String title, Business b,
			String userId, boolean showSurvey, float remainingBalance,
			boolean isCameFromCloseTable) {
		// Chains to the five-argument factory. The two shorter factories never set this flag, so
		// it reads as false when the title text is chosen.
		ConfirmationFragment fragment = newInstance(title, b, userId,
				showSurvey, remainingBalance);
		fragment.getArguments().putBoolean(ARG_CAME_FROM_CLOSE_TABLE,
				isCameFromCloseTable);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the feedback-browser path sets this flag. onResume then closes the page when the
		// user comes back from the browser.
		shouldCloseAfterWebView = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// After the external browser returns, the confirmation page is skipped instead of being
		// shown again.
		if (shouldCloseAfterWebView) {
			close();
		}
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(getLayout(), container,
				false);
		FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);
		initThankYouTextView(view);
		TextView confirm = (TextView) view
				.findViewById(R.id.payment_confirmed_survey_btn);
		if (getResources().getBoolean(
				R.bool.should_confirm_survey_btn_be_bold)) {
			confirm.setTypeface(FontUtils.getFont(getActivity(),
					FontUtils.Font.PROXIMA_BOLD));
		}
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The survey opens only when the network check reports no error.
				if (!APIMethod.showNetworkNotAvailError(getActivity()))
					openRateUsPopUp();
			}
		});
		TextView doneBtn = (TextView) view
				.findViewById(R.id.payment_confirmed_done_btn);
		if (getBooleanRes(R.bool.is_buttons_should_be_upper_case)) {
			String text = doneBtn.getText().toString().toUpperCase();
			doneBtn.setText(text);
		}
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This resource flag takes precedence over the survey argument. Without either,
				// Done closes the page directly.
				if (getBooleanRes(R.bool.should_close_confirmation_page_when_done_click)) {
					close();
				} else if (getArguments().getBoolean(ARG_SHOW_SURVEY)) {
					openRateUsPopUp();
				} else {
					close();
				}
			}
		});
		mLoader = view.findViewById(R.id.loader);
		if (mLoader != null)
			mLoader.setVisibility(View.GONE);
		if (getResources().getBoolean(R.bool.bold_buttons))
			doneBtn.setTypeface(FontUtils.getFont(getActivity(),
					FontUtils.Font.PROXIMA_BOLD));
		if (getResources().getBoolean(R.bool.should_show_confirm_button))
			initConfirmBtnIfNeed(view);

		// The survey line is hidden if either the argument or the resource disables it. Some
		// layouts have no button title, hence the null check.
		if (!getArguments().getBoolean(ARG_SHOW_SURVEY)
				|| !getResources().getBoolean(R.bool.show_survery_line)) {
			view.findViewById(R.id.survery_title).setVisibility(View.GONE);
			confirm.setVisibility(View.GONE);
			View btnTitle = view
					.findViewById(R.id.payment_confirmed_survey_btn_title);
			if (btnTitle != null)
				btnTitle.setVisibility(View.GONE);
		}

		if (getResources().getBoolean(R.bool.confirmation_text_from_appstring)) {
			TextView title = (TextView) view
					.findViewById(R.id.payment_confirm_title);
			String text;
			// The flag defaults to false, so pages from the older factories show
			// "afterPaymentConfirmation".
			if (getArguments().getBoolean(ARG_CAME_FROM_CLOSE_TABLE, false)) {
				text = getAppStringValue("noPaymentConfirmation");
			} else {
				text = getAppStringValue("afterPaymentConfirmation");
			}
			title.setText(text);
		}

		if (getBooleanRes(R.bool.should_show_remaining_balance_on_confirmation_page)) {
			LinearLayout remainingBalanceLayout = (LinearLayout) view
					.findViewById(ViewUtils.findViewById(getActivity(),
							"balance_layout"));
			float remainingBalance = getArguments()
					.getFloat(ARG_REMAINING_BALANCE);
			// This is an exact comparison with zero. The text is the currency plus the float's
			// default string, so 12.5f shows as "12.5" and 10f as "10.0".
			if (remainingBalance != 0.0f) {
				remainingBalanceLayout.setVisibility(View.VISIBLE);
				TextView remainingBalanceTextView = (TextView) view
						.findViewById(ViewUtils.findViewById(getActivity(),
								"remaining_balance_tv"));
				remainingBalanceTextView.setText(StringUtils.getCurrency()
						+ remainingBalance);
			}
		}
		if (getResources()
				.getBoolean(R.bool.show_confirmation_check_your_email)) {
			view.findViewById(R.id.check_your_email)
					.setVisibility(View.VISIBLE);
		}

		if (getBooleanRes(R.bool.is_thank_you_header_on_bold))
			setThanksYouHeaderBold(view);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from REQUEST_CLOSE closes the page, whatever the resultCode is.
		if (REQUEST_CLOSE == requestCode) {
			close();
		}
	}

	public void setOnRateDoneListener(OnRateDoneListener listener) {
		mOnRateDoneListener = listener;
	}

	@Override
	protected void updateHeader() {
		if (getHeader() != null) {
			getHeader().clear();
			getHeader().setTitle(getArguments().getString(ARG_TITLE));
			getHeader().setTitleColor(Color.WHITE);
			// The back button stays hidden. Whether back navigation is allowed is decided by
			// canGoBack.
			getHeader().showBackButton(false, null);
		}
	}

	@Override
	protected boolean canGoBack() {
		// Back navigation is allowed only after close() has run.
		return mClosed;
	}

	/**
	 * set the header to bold
	 * @param view
	 */
	private void setThanksYouHeaderBold(View view) {
		TextView thankYouHeader = (TextView) view
				.findViewById(ViewUtils.findViewById(getActivity(),
						"thank_you_header"));
		if (thankYouHeader != null) {
			thankYouHeader.setTypeface(FontUtils.getFont(getActivity(),
					FontUtils.Font.PROXIMA_BOLD));
		}
	}

	/**
	 * 
	 * @return layout of the confirmation view
	 */
	private int getLayout() {
		return getResources().getBoolean(
				R.bool.should_use_transparent_confirmation_fragment) ? R.layout.transparent_payment_confirmed
				: R.layout.payment_confirmed;
	}

	/**
	 * sets the bottom confirmation text from the app strings
	 * 
	 * @param view
	 */
	private void initConfirmBtnIfNeed(ViewGroup view) {
		String text = getAppStringValue("confirmation text");
		TextView tv = (TextView) view.findViewById(ViewUtils.findViewById(
				getActivity(), "confirmation_bottom_text"));
		tv.setText(text);
	}

	private void initThankYouTextView(ViewGroup view) {
		TextView tv = (TextView) view
				.findViewById(R.id.payment_confirmed_thank_you_tv);
		tv.setText(getString(R.string.payment_confirmed_text)
				+ getString(R.string.full_name_chain));
	}
	/**
	 * set the boolean mClosed to be true and notify the
	 * activity that the confirmation page is done
	 */
	private void close() {
		// The flag is set before the listener is notified, so a listener that navigates back finds
		// canGoBack already true.
		mClosed = true;
		if (mOnRateDoneListener != null) {
			mOnRateDoneListener.onRateDone();
		}
	}

	/**
	 * get the business object and load the details (connection to the server)
	 */
	private void openRateUsPopUp() {
		Business b = getArguments().getParcelable(ARG_BIZ);
		if (b != null) {
			loadBusinessDetails(b);
		}
	}

	/**
	 * server connection to load business details and order details, then
	 * open the survey. Also make mLoader graphics visible while loading
	 * 
	 * @param b
	 *            business object
	 */
	private void loadBusinessDetails(final Business b) {
		// The flag is cleared only when a load ends without opening the survey, so the survey is
		// opened at most once per fragment instance. Taps during a load are ignored.
		if (!mLoadingBusiness) {
			mLoadingBusiness = true;
			if (mLoader != null) {
				mLoader.setVisibility(View.VISIBLE);
				// Setting a listener, even a null one, makes the loader clickable, so it absorbs
				// taps meant for the views beneath it.
				mLoader.setOnClickListener(null);
			}
			final GetOrderDetails getOrderDetails = new GetOrderDetails(
					getActivity(), Pref.getPrefInt("order_id"),
					0L);
			final GetBusinessDetails getBusinessDetails = new GetBusinessDetails(
					getActivity(), b);
			final Activity activity = getActivity();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Both requests run in parallel. shutdown followed by awaitTermination blocks
					// this worker thread, not the UI thread, until both finish or 30 seconds pass.
					ExecutorService ex = Executors.newCachedThreadPool();
					ex.submit(new Runnable() {
						@Override
						public void run() {
							getBusinessDetails.call();
						}
					});

					ex.submit(new Runnable() {
						@Override
						public void run() {
							getOrderDetails.call();
						}
					});

					ex.shutdown();
					// success stays false on timeout or interrupt. In that case, as when the order
					// details did not load, the loader is hidden, no survey is opened and the flag
					// is cleared, so a later tap loads again.
					boolean success = false;
					try {
						success = ex.awaitTermination(30L,
								TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
					final boolean loaded = success;
					// The result is handed back to the UI thread, and dropped if the fragment has
					// been detached meanwhile.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (getActivity() == null) {
								return;
							}
							if (mLoader != null) {
								mLoader.setVisibility(View.GONE);
							}
							if (loaded && getOrderDetails.getResult() != null) {
								OrderDetails od = getOrderDetails.getResult();
								// Service is excluded from the amount paid. For example, paid 105
								// with service 5 and price 100 gives 100 against 100, which counts
								// as final, so the survey page shows its home button.
								float totalPaid = od.getTotalPaid() - od.getTotalService();
								boolean isFinalPayment = Math.abs(totalPaid
										- od.getTotalPrice()) < 0.5f;
								onLoadBusinessDetailsDone(getBusinessDetails.getResult(),
										isFinalPayment);
								if (getBooleanRes(R.bool.hide_confirmation_on_survey_opened)) {
									// The view may already be gone, hence the check before hiding it.
									if (!Logger.isNull(getView()))
										getView().setVisibility(View.INVISIBLE);
								}
							} else {
								mLoadingBusiness = false;
							}
						}
					});
				}
			}).start();
		}
	}

	/**
	 * 
	 * @param b
	 *            Business object
	 * @param showFinalPaymentHome
	 *            whether the survey web view shows the home button
	 */
	private void onLoadBusinessDetailsDone(Business b,
			boolean showFinalPaymentHome) {
		// If the business details call returned nothing, the business passed in the arguments is
		// used instead.
		if (b == null)
			b = getArguments().getParcelable(ARG_BIZ);
		// The literal string "null" counts as no survey URL, the same as an empty one.
		if (b.getSurveyUrl().equals("null")
				|| TextUtils.isEmpty(b.getSurveyUrl())) {
			if (getResources().getBoolean(R.bool.is_rate_us_pop_is_webview)) {
				String webviewURL = getString(R.string.webview_feedback_url);
				Uri uri = Uri.parse(webviewURL + "&BID=" + b.getId() + "&User="
						+ getArguments().getString(ARG_UID));
				// Skip confirmation page
				shouldCloseAfterWebView = true;
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(browserIntent);
			} else {
				Intent intent = new Intent(getActivity(), SurveyDialog.class);
				intent.putExtra("bid", b.getId());
				// When SurveyDialog finishes, onActivityResult closes the page.
				startActivityForResult(intent, REQUEST_CLOSE);
			}
		} else {
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra("url", b.getSurveyUrl());
			intent.putExtra("title",
					getString(R.string.survey_webview_header));
			intent.putExtra("show_home_button",
					showFinalPaymentHome);
			startActivityForResult(intent, REQUEST_CLOSE);
		}
	}

	/**
	 * listener to notify the controller activity that the confirmation page is
	 * done
	 */
	public interface OnRateDoneListener {
		void onRateDone();
	}

}
