/*
 * Shows the user's saved payment methods and lets them pick a preferred one, delete methods, and
 * add a card, PayPal, Google Wallet or MasterPass. handleCreateView finds the views and draws the
 * argument list through initPaymentMethods. Each server action runs in a BaseLoader subclass:
 * AddPaymentLoader adds a card, UpdatePaymentLoader sets the preferred method and RemoveCardLoader
 * deletes one. On success each of them calls reload, which runs PaymentMethodLoader. Its result is
 * parked in mUpdatedPaymentMethods until onFinishAddCard redraws the list, either at once or after
 * the user dismisses a notice. Edit mode is shared state: mIsInEditMode, mEditCardPressed,
 * mDeleteCardList and mDefaultCardImg decide which markers and delete buttons each redraw and
 * header animation shows.
 */
package com.albelia.ui.fragments.profile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.devmarvel.creditcardentry.library.CreditCardForm;
import com.albelia.CallApiMehods;
import com.albelia.Logger;
import com.albelia.MCApp;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.AddCreditCard;
import com.albelia.api.methods.user.GetAddCreditCardToken;
import com.albelia.api.methods.user.GetPaymentMethods;
import com.albelia.api.methods.user.RemovePaymentMethod;
import com.albelia.api.methods.user.SendDetailsToKount;
import com.albelia.api.methods.user.UpdatePaymentMethod;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.PaymentMethod;
import com.albelia.data.UserDetails;
import com.albelia.stats.Analytics;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.OnDialogClickListener;
import com.albelia.ui.dialogs.YesNoDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.MasterPassWebViewFragment;
import com.albelia.ui.fragments.login.PayPalRegisterFragment;
import com.albelia.ui.gw.GoogleManager;
import com.albelia.ui.views.Header;
import com.albelia.utils.FontUtils;
import com.albelia.utils.KeyboardUtils;
import com.albelia.utils.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class EditPaymentFragment extends BaseFragment
{
	/**
	 * Passed to YesNoDialog as the MasterPass confirm id and matched again in onActivityResult,
	 * where RESULT_OK opens MasterPass and any other result only logs the cancel.
	 */
	public static final int REQUEST_CODE_MASTERPASS = 1043;

	private static final String ARG_USER_DETAILS = "user_details";
	private static final String ARG_PAYMENT_METHODS = "payment_methods";
	/**
	 * Only the three-argument newInstance writes this flag, so fragments built by the two-argument
	 * factory read the default false.
	 */
	private static final String ARG_BLOCK_BACK = "arg_block_back";
	/**
	 * Dialog id for the remove confirmation; onActivityResult removes mToRmove for it only on
	 * RESULT_OK.
	 */
	private static final int REQUEST_REMOVE = 0;
	private static final int REQUEST_RELOAD = 1;
	/**
	 * Dialog id for the add-card notice; onActivityResult calls onFinishAddCard for it whatever
	 * the result code is.
	 */
	private static final int ADD_CARD_MESSAGE = 10;
	private static final int CREDIT_CARD_ERROR = 17889;
	private View mContinueToCheckIn;
	private View mAddCardLayout;
	/**
	 * When true, onFinishAddCard shows the continue button and defers the listener call to its
	 * click instead of calling the listener directly.
	 */
	private boolean mIsFromCheckIn;
	private OnAddCardListener mOnAddCardListener;
	private CreditCardForm creditCardForm;
	/**
	 * True when the last non-null list drawn had at least one entry; it decides whether the header
	 * shows its edit button.
	 */
	private boolean mHasPaymentMethods;
	private View mAddCardButton;
	private View mAddPaypal;
	/**
	 * The method waiting for removal confirmation, written by showRemoveDialog and read by its yes
	 * handler and by onActivityResult.
	 */
	private PaymentMethod mToRmove;
	/**
	 * Fresh list from PaymentMethodLoader; onFinishAddCard draws it, copies it into
	 * mCurrentPaymentMethods and sets this back to null.
	 */
	private ArrayList<PaymentMethod> mUpdatedPaymentMethods;
	/**
	 * Reset to false on every view creation and set to true only by onBackPressed, just before the
	 * activity handles the back press.
	 */
	private boolean mCanGoBack;
	/**
	 * Header edit mode: hides the default markers, shows delete buttons and makes taps on a card
	 * row skip the set-preferred call.
	 */
	private boolean mIsInEditMode;
	private ViewGroup mContainer;
	/**
	 * Stays null unless the MasterPass flag is on and the row exists in the layout; MasterPass
	 * cards go here and not into mContainer.
	 */
	private LinearLayout mMasterPassRow;
	/**
	 * Delete buttons from the latest draw, rebuilt on each initPaymentMethods call with a non-null
	 * list, so the header animations only touch current rows.
	 */
	private List<View> mDeleteCardList;
	/**
	 * Last applied list, copied in onFinishAddCard; the check-in continue button hands it to the
	 * listener, and it is null until the first onFinishAddCard that has data.
	 */
	private ArrayList<PaymentMethod> mCurrentPaymentMethods;
	/**
	 * Set when a delete button is tapped, so the redraw after removal keeps delete buttons visible
	 * and skips the header reset; initPaymentMethods clears it after each draw.
	 */
	private boolean mEditCardPressed;
	/**
	 * Default marker of the preferred entry drawn most recently, card or PayPal row, which the
	 * header edit and done handlers fade.
	 */
	private View mDefaultCardImg;
	private View mPaypalRow;
	private View mPaypalRowDiv;
	/**
	 * Add-card call made by the latest AddPaymentLoader; onAddCreditCardResult reads its outcome.
	 */
	private AddCreditCard mAddCreditCardMethod;

	/**
	 * Builds the fragment with user details and an initial method list; back presses are not
	 * blocked.
	 */
	public static EditPaymentFragment newInstance(UserDetails ud, ArrayList<PaymentMethod> methods)
	{
		EditPaymentFragment fragment = new EditPaymentFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_USER_DETAILS, ud);
		args.putParcelableArrayList(ARG_PAYMENT_METHODS, methods);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * With noBack true, handleBackPressed returns true without calling the base class.
	 */
	public static EditPaymentFragment newInstance(UserDetails ud, ArrayList<PaymentMethod> methods, boolean noBack)
	{
		EditPaymentFragment fragment = new EditPaymentFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_USER_DETAILS, ud);
		args.putParcelableArrayList(ARG_PAYMENT_METHODS, methods);
		args.putBoolean(ARG_BLOCK_BACK, noBack);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public boolean shouldShowOpenTableBubble()
	{
		return true;
	}

	/**
	 * Rebuilds the header on each call: title, a back button that forwards to the activity, then
	 * the edit button state from the current fields.
	 */
	@Override 
	protected void updateHeader()
	{
		if(getHeader() != null){
			getHeader().clear();
			getHeader().setTitle(R.string.payment);
			getHeader().showBackButton(true, new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
			updateEditButtonVisibility();
		}
	}

	@Override
	protected boolean canGoBack()
	{
		return mCanGoBack;
	}

	@Override
	public boolean onBackPressed(){
		// Set before the activity's back handling so that canGoBack already reports true while
		// that handling runs.
		mCanGoBack = true;

		getActivity().onBackPressed();
		// Swaps in the back-direction slide animations for the transition the back press starts.
		getActivity().overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);

		return true;
	}

	@Override
	public boolean handleBackPressed()
	{
		// getArguments is assumed non-null here, which holds for instances built by either
		// factory.
		if(getArguments().getBoolean(ARG_BLOCK_BACK, false)){
			return true;
		}
		else
		{
			return super.handleBackPressed();
		}
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_payment_info, container, false);

		mCanGoBack = false;

		// The resource flag picks one font for every child of the layout; the card form is then
		// forced to the regular font either way.
		if(getBooleanRes(R.bool.payment_methods_use_regular_font))
		{
			FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);
		}
		else
		{
			FontUtils.setFontForChilds(view, FontUtils.Font.BUTTON_FONT);
		}

		DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();

		float cm = 0.07f;
		float scanCardLeftMargin = displayMetrics.widthPixels * cm;

		int scanCardLeftMarginInt = Math.round(scanCardLeftMargin);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		//noinspection SuspiciousNameCombination
		params.setMargins(scanCardLeftMarginInt, 5, 0, 10);

		// initMasterpassLayout runs before initPaymentMethods because the draw routes MasterPass
		// cards into mMasterPassRow, which must be set up first.
		ArrayList<PaymentMethod> mMethods = getArguments().getParcelableArrayList(ARG_PAYMENT_METHODS);
		initMasterpassLayout(view);

		if(!Logger.isNull(getActivity()))
		{
			// The continue button may be missing from the layout, so the null check guards it; it
			// stays hidden until onFinishAddCard shows it in the check-in flow.
			mContinueToCheckIn = view.findViewById(ViewUtils.findViewById(getActivity(), "btn_continue_with_check_in"));
            if (mContinueToCheckIn != null) {
                mContinueToCheckIn.setVisibility(View.GONE);
            }
		}

		mContainer = (ViewGroup) view.findViewById(R.id.card_selector);
		mPaypalRow = view.findViewById(R.id.paypal_row);
		mPaypalRowDiv = view.findViewById(R.id.paypal_row_div);
		mAddPaypal = view.findViewById(R.id.add_paypal);
		// Assigned before initPaymentMethods, because the draw ends in initGoogleMethod, which
		// uses this view without a null check.
		mAddGoogleWallet = view.findViewById(R.id.add_google);
		mAddCardLayout = view.findViewById(R.id.add_card_layout);
		// The inline card form starts collapsed; the add-card button toggles it.
		mAddCardLayout.setVisibility(View.GONE);
		creditCardForm = (CreditCardForm) view.findViewById(R.id.credit_card_form);
		FontUtils.setFontForChilds(creditCardForm, FontUtils.Font.PROXIMA_REGULAR);
		// When the form reports complete details, AddPaymentLoader takes the entered field map and
		// runs the token and add-card calls.
		creditCardForm.setListener(new CreditCardForm.AddCreditCardCallback()
		{
			@Override
			public void addCreditCard(Map<String,String> creditCardDetails)
			{
				AddPaymentLoader addPaymentLoader = new AddPaymentLoader(EditPaymentFragment.this.getActivity(), creditCardDetails);
				addPaymentLoader.show();
			}
		});

		initPaymentMethods(mMethods);

		mAddCardButton = view.findViewById(R.id.add_card);
		mAddCardButton.setOnClickListener(new View.OnClickListener()
		{
			@SuppressWarnings("ConstantConditions")
			@Override
			public void onClick(View v)
			{
				// On one resource variant, adding a card opens AddCardFragment, whose callback
				// reloads the list. Otherwise the inline form toggles and the indicator switches
				// between minus and plus.
				if(getBooleanRes(R.bool.is_portuguese))
				{
					AddCardFragment fragment = AddCardFragment.newInstance();

					fragment.setOnAddCreditCardListener(new OnAddCardListener()
					{
						@Override
						public void onCardAdded(ArrayList<PaymentMethod> pm)
						{
							reload(null);
						}
					});

					switchFragment(fragment);
				}
				else
				{
					mAddCardLayout.setVisibility(mAddCardLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
					((ImageView) mAddCardButton.findViewById(R.id.add_indicator)).setImageResource(mAddCardLayout.getVisibility() == View.VISIBLE ? R.drawable.minus : R.drawable.plus);

					// Collapsing hides the keyboard and wipes the entered fields. Expanding
					// focuses the form's field and starts the timed analytics event that
					// onFinishAddCard ends.
					if (null != getActivity() && mAddCardLayout.getVisibility() != View.VISIBLE)
					{
						KeyboardUtils.hideKeyboardWitoutView(getActivity());
						creditCardForm.clearCreditCardFields();
					}
					else
					{
						KeyboardUtils.showKeyboard(creditCardForm.getFocusedView());
						Analytics.sendTimedEvent("Add CC My Account");
					}
				}
			}
		});

		// The wallet row and its divider are forced visible only when this flag is set; otherwise
		// they keep their layout visibility.
		if(getBooleanRes(R.bool.add_google_wallet_to_payment_list)) {
			mAddGoogleWallet.setVisibility(View.VISIBLE);

			view.findViewById(ViewUtils.findViewById(getActivity(), "google_wallet_div")).setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		mTimerForWebViewFocus.cancel();
		KeyboardUtils.hideKeyboardWitoutView(getActivity());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Dispatches on the dialog or request id. Only the remove and MasterPass branches look at
		// resultCode.
		if (ADD_CARD_MESSAGE == requestCode)
		{
			onFinishAddCard();
		}
		else if (requestCode == REQUEST_REMOVE)
		{
			if (Activity.RESULT_OK == resultCode)
			{
				RemoveCardLoader loader = new RemoveCardLoader(getActivity(), mToRmove);
				loader.show();
			}
		}
		else if (REQUEST_RELOAD == requestCode)
		{
			reload(null);
		}
		else if (REQUEST_CODE_MASTERPASS == requestCode)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				openMasterpass();
			}
			else
			{
				Analytics.sendEvent("masterpass alert cancel clicked");
			}
		}
	}

	public void setIsFromCheckIn(boolean isFromCheckIn)
	{
		mIsFromCheckIn = isFromCheckIn;
	}

	public void setOnAddCardListener(OnAddCardListener listener)
	{
		mOnAddCardListener = listener;
	}

	@Override
	public boolean shouldSwitchPausedFragment()
	{
		return true;
	}

	/**
	 * Returns false when parseRedirect finds no marker URL with a query. Otherwise it handles the
	 * query and returns true. For example, a query of result=0&error=Card%20saved gives result "0"
	 * and error "Card saved", so reload("Card saved") shows that text as a notice after the
	 * refetch.
	 */
	protected boolean handleRedirect(String url)
	{
		boolean handled;

		HashMap<String, String> params = parseRedirect(url);

		if (null != params)
		{
			String result = params.get("result");
			String error = "";
			try
			{
				String rawError = params.get("error");
				// A missing error parameter leaves the text empty. A decode failure is logged and
				// also leaves it empty.
				if (rawError != null)
				{
					error = URLDecoder.decode(rawError, "UTF-8");
				}
			}
			catch (UnsupportedEncodingException e)
			{
				Logger.l(e);
			}
			// Only an exact "0" counts as success; a missing or any other result shows the error
			// dialog with the decoded text, which may be empty.
			if (!TextUtils.isEmpty(result) && result.equals("0"))
			{
				reload(error);
			}
			else
			{
				OnDialogClickListener listener = new OnDialogClickListener()
				{
					@Override
					public void onYesDefaultClick()
					{

					}
				};

				ErrorDialog.show(CREDIT_CARD_ERROR, getActivity(), getStringRes(R.string.error), error, getStringRes(R.string.ok), listener);
			}

			handled = true;
		}
		else
		{
			handled = false;
		}
		return handled;
	}

	/**
	 * Ends edit mode. The default marker fades back to full opacity, and each delete button
	 * becomes transparent at once and then INVISIBLE when its 300 ms animation ends.
	 */
	private void onHeaderDone()
	{
		mIsInEditMode = false;
		if(mDefaultCardImg != null)
		{
			mDefaultCardImg.setVisibility(View.VISIBLE);
			mDefaultCardImg.animate().setDuration(300).alpha(1).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					mDefaultCardImg.setVisibility(View.VISIBLE);
				}
			});
		}

		for(final View deleteImg : mDeleteCardList)
		{
			deleteImg.setAlpha(0);
			deleteImg.setVisibility(View.VISIBLE);
			deleteImg.animate().setDuration(300).alpha(0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					deleteImg.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * Starts edit mode: the default marker fades out over 300 ms and ends INVISIBLE, and each
	 * delete button slides in from the right while fading in.
	 */
	private void onHeaderEdit()
	{
		mIsInEditMode = true;
		if(mDefaultCardImg != null)
		{
			mDefaultCardImg.setVisibility(View.VISIBLE);
			mDefaultCardImg.animate().setDuration(300).alpha(0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					mDefaultCardImg.setVisibility(View.INVISIBLE);
				}
			});
		}

		for(final View deleteImg : mDeleteCardList)
		{
			// The button starts offset by the dimension and animates back to where it was. For
			// example, a current translation of 0 and a dimension of 40 px start it at 40 and end
			// at 0.
			final float currentX = deleteImg.getTranslationX();
			float translationX = currentX + getResources().getDimension(R.dimen.payment_x_button_fade_in_distance);
			deleteImg.setAlpha(0);
			deleteImg.setTranslationX(translationX);
			deleteImg.setVisibility(View.VISIBLE);
			deleteImg.animate().setDuration(300).translationX(currentX).alpha(1).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					super.onAnimationEnd(animation);
					deleteImg.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	private void initMasterpassLayout(View view) {
		// Needs an attached activity and the MasterPass flag; all three views must be found, or
		// the row gets no image and no click handler.
		if(!Logger.isNull(getActivity()) && getBooleanRes(R.bool.payment_methods_has_masterpass)){
			View masterpassLayout = view.findViewById(ViewUtils.findViewById(getActivity(), "masterpass_layout"));
			mMasterPassRow = (LinearLayout) view.findViewById(ViewUtils.findViewById(getActivity(), "masterpass_row"));
			ImageView masterpassImg = (ImageView) view.findViewById(ViewUtils.findViewById(getActivity(), "masterpass_image"));

			if(masterpassLayout != null && mMasterPassRow != null && masterpassImg != null)
			{
				// Loads the button image from a configured app string only when that string is
				// non-empty; the view keeps its layout image otherwise.
				String imgUrl = getAppStringValue("MasterPassButton");

				if(!TextUtils.isEmpty(imgUrl))
				{
					Glide.with(getActivity()).load(imgUrl).into(masterpassImg);
				}

				masterpassImg.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						OnDialogClickListener listener = new OnDialogClickListener()
						{
							@Override
							public void onYesDefaultClick()
							{
								openMasterpass();
							}

							@Override
							public void onNoClick()
							{
								super.onNoClick();
								Analytics.sendEvent("masterpass alert cancel clicked");
							}
						};

						// Asks for confirmation with configured text. Yes opens MasterPass and no
						// logs the cancel; the same id also comes back through onActivityResult.
						YesNoDialog.show(getActivity(),
									REQUEST_CODE_MASTERPASS,
									"",
									getAppStringValue("MasterPassconfirm"),
									getStringRes(R.string.yes),
									getStringRes(R.string.no),
									listener);

						// Both analytics events fire on the tap itself, before the user answers
						// the dialog.
						Analytics.sendEvent("masterpass clicked");
						Analytics.sendTimedEvent("masterpass success");
					}
				});
			}
		}
	}

	/**
	 * Opens the MasterPass web page from page content in its own fragment. When that fragment asks
	 * for a reload, the list is refetched and, if the flag is still on,
	 * CallApiMehods.callAllMethod runs as well.
	 */
	private void openMasterpass()
	{
		Analytics.sendEvent("masterpass alert ok clicked");

		String url = getPageContentValue("masterpass_integration");

		MasterPassWebViewFragment fragment = MasterPassWebViewFragment.newInstance(getStringRes(R.string.payment_masterpass), url);
		fragment.setReloadMethodsListener(new MasterPassWebViewFragment.ReloadPaymentMethodsListener()
		{
			@Override
			public void reloadMethods()
			{
				reload(null);

				if(!Logger.isNull(getActivity()) && getBooleanRes(R.bool.payment_methods_has_masterpass)){
					CallApiMehods.callAllMethod(getActivity(), true);
				}
			}
		});

		switchFragment(fragment);
	}

	/**
	 * Collapses the inline form after a successful add, with the same steps as collapsing it by
	 * hand: clear the fields, hide the keyboard, reset the indicator to plus.
	 */
	private void hideAddCreditCardField()
	{
		mAddCardLayout.setVisibility(View.GONE);
		creditCardForm.clearCreditCardFields();
		KeyboardUtils.hideKeyboardWitoutView(getActivity());
		((ImageView) mAddCardButton.findViewById(R.id.add_indicator)).setImageResource(R.drawable.plus);

	}

	/**
	 * Shows the server's message as a notice under ADD_CARD_MESSAGE; pressing OK applies the
	 * refetched list through onFinishAddCard.
	 */
	private void showAddCreditCardPopUp(String text)
	{
		OnDialogClickListener listener = new OnDialogClickListener()
		{
			@Override
			public void onYesDefaultClick()
			{
				onFinishAddCard();
			}
		};
		ErrorDialog.show(ADD_CARD_MESSAGE, getActivity(), getStringRes(R.string.notice), text, getStringRes(R.string.ok), listener);
	}

	private void onFinishAddCard()
	{
		Analytics.sendEvent("Add CC My Account");

		// In the check-in flow the listener is wired to the continue button. It reads
		// mCurrentPaymentMethods at click time, which the copy below has already updated.
		if (mIsFromCheckIn && mContinueToCheckIn != null)
		{
			mContinueToCheckIn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (mOnAddCardListener != null)
					{
						mOnAddCardListener.onCardAdded(mCurrentPaymentMethods);
					}
				}
			});
			mContinueToCheckIn.setVisibility(View.VISIBLE);
		}
		else if (mOnAddCardListener != null)
		{
			// Outside check-in the listener gets the fresh list at once, before that list is drawn
			// and the field is set back to null; it may get null if nothing was fetched.
			mOnAddCardListener.onCardAdded(mUpdatedPaymentMethods);
		}

		// Nulling the field means a second call without new data redraws nothing.
		if (null != mUpdatedPaymentMethods)
		{
			initPaymentMethods(mUpdatedPaymentMethods);
			mCurrentPaymentMethods = new ArrayList<>();
			mCurrentPaymentMethods.addAll(mUpdatedPaymentMethods);
			mUpdatedPaymentMethods = null;
		}
	}

	/**
	 * Returns null unless the URL contains the fixed redirect host and a '?'. Pairs are split on
	 * '&' and '='; a piece that does not split into exactly two parts is dropped, for example
	 * "a=b=c" or a bare "flag". A later duplicate name overwrites the earlier one.
	 */
	private HashMap<String, String> parseRedirect(String url)
	{
		HashMap<String, String> retVal = null;

		if (url.contains("www.bogus.com"))
		{
			int startIndex = url.indexOf('?');
			if (-1 != startIndex)
			{
				String[] params = url.substring(startIndex + 1).split("&");

				retVal = new HashMap<>();

				for (int i = 0; i < params.length; i++)
				{
					String[] nameValue = params[i].split("=");

					if (2 == nameValue.length)
					{
						String value = nameValue[1];
						// Only %20 is unescaped here; handleRedirect runs the full URL decoding
						// for the error value alone.
						value = value.replace("%20"," ");
						retVal.put(nameValue[0], value);
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Returns the first method typed "PayPal", or null when none is. Putting the constant first
	 * keeps a null type from throwing.
	 */
	private PaymentMethod getPayPal(ArrayList<PaymentMethod> methods)
	{
		for(PaymentMethod method : methods)
		{
			if("PayPal".equals(method.getType()))
			{
				return method;
			}
		}
		return null;
	}

	/**
	 * Same search for the "Googlewallet" type, used only after hasGoogleWallet has confirmed a
	 * match exists.
	 */
	private PaymentMethod getGoogleWallet(ArrayList<PaymentMethod> methods)
	{
		for(PaymentMethod method : methods)
		{
			if("Googlewallet".equals(method.getType()))
			{
				return method;
			}
		}
		return null;
	}

	/**
	 * Gives the same answer as getPayPal(methods) != null.
	 */
	private boolean hasPayPal(ArrayList<PaymentMethod> methods)
	{
		boolean hasPayPal = false;

		for(PaymentMethod method : methods)
		{
			if("PayPal".equals(method.getType()))
			{
				hasPayPal = true;
				break;
			}
		}
		return hasPayPal;
	}

	private boolean hasGoogleWallet(ArrayList<PaymentMethod> methods)
	{
		boolean hasG = false;

		for(PaymentMethod method : methods)
		{
			if("Googlewallet".equals(method.getType()))
			{
				hasG = true;
				break;
			}
		}
		return hasG;
	}

	/**
	 * Refetches the list through a loader. A non-empty message is shown as a notice before the new
	 * list is applied; null or empty applies it at once.
	 */
	private void reload(String messageOnDone)
	{
		PaymentMethodLoader loader = new PaymentMethodLoader(getActivity(), messageOnDone);
		loader.show();
	}

	private void initPaymentMethods(ArrayList<PaymentMethod> methods)
	{
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		// Both containers are emptied before the null check, so a null list leaves the rows blank
		// and changes no other state.
		mContainer.removeAllViews();
		if (null != mMasterPassRow)
		{
			mMasterPassRow.removeAllViews();
		}

		if (null != methods)
		{
			mDeleteCardList = new ArrayList<>();
			if (null != getHeader() && !mEditCardPressed)
			{
				getHeader().resetEditTextView();
			}

			boolean hasMasterpass = false;

			// An empty list still runs the PayPal, wallet and edit-button steps below; only the
			// card rows are skipped.
			if (methods.isEmpty())
			{
				mHasPaymentMethods = false;
			}
			else
			{
				mHasPaymentMethods = true;
				for (PaymentMethod pm : methods)
				{
					String paymentType = pm.getType();
					// PayPal and wallet entries have their own fixed rows; every other type gets
					// an inflated card row.
					if (!"PayPal".equals(paymentType) && !"Googlewallet".equals(paymentType))
					{
						LinearLayout card = (LinearLayout) inflater.inflate(R.layout.list_item_card, null, true);
						FontUtils.setFontForChilds(card, FontUtils.Font.PROXIMA_REGULAR);
						((TextView) card.findViewById(R.id.card_title)).setText(pm.getDisplayedName(true));

						View defaultCardImg = card.findViewById(R.id.card_default);
						// The default marker shows only for the preferred method, and only while
						// neither edit flag is set.
						defaultCardImg.setVisibility(pm.isPreffered() && !mEditCardPressed && !mIsInEditMode ? View.VISIBLE : View.INVISIBLE);
						// If more than one method is marked preferred, the last one drawn becomes
						// mDefaultCardImg.
						if (pm.isPreffered())
						{
							mDefaultCardImg = defaultCardImg;
						}

						ImageView cardLogo = (ImageView) card.findViewById(R.id.card_logo);
						String logoUrl = pm.getFullIconURL();

						Glide.with(getActivity()).load(logoUrl).into(cardLogo);

						// The details area and the default marker share one handler, which reads
						// the method from the view tag. Tapping an already-preferred method, or
						// any method in edit mode, does nothing.
						int[] btns = {R.id.card_details, R.id.card_default};
						for (int i = 0; i < btns.length; i++)
						{
							card.findViewById(btns[i]).setTag(pm);
							card.findViewById(btns[i]).setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									if (!mIsInEditMode)
									{
										PaymentMethod pm = (PaymentMethod) v.getTag();
										if (!pm.isPreffered())
										{
											// Sends the set-preferred call; on success the loader
											// reloads the list, which redraws the markers.
											UpdatePaymentLoader loader = new UpdatePaymentLoader(getActivity(), pm);
											loader.show();
											mIsInEditMode = false;
											getHeader().resetEditTextView();
										}
									}
								}
							});
						}

						View deleteCard = card.findViewById(R.id.card_delete);
						// A redraw during edit mode, or right after a delete tap, keeps the delete
						// buttons showing.
						deleteCard.setVisibility((mEditCardPressed || mIsInEditMode) ? View.VISIBLE : View.INVISIBLE);
						deleteCard.setTag(pm);
						deleteCard.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Makes the redraw that follows removal keep the delete buttons
								// and skip the header reset.
								mEditCardPressed = true;
								PaymentMethod pm = (PaymentMethod) v.getTag();
								showRemoveDialog(pm);
							}
						});
						mDeleteCardList.add(deleteCard);

						if (getBooleanRes(R.bool.payment_methods_has_masterpass) && null != mMasterPassRow && paymentType.equals("MasterPass"))
						{
							// Inside the MasterPass row, a divider goes only between cards. In the
							// main list a divider follows every card, including the last.
							if (hasMasterpass)
							{
								View div = inflater.inflate(R.layout.list_div, null, false);
								mMasterPassRow.addView(div);
							}

							hasMasterpass = true;
							mMasterPassRow.addView(card);
						}
						else
						{
							mContainer.addView(card);

							View div = inflater.inflate(R.layout.list_div, null, false);
							mContainer.addView(div);
						}
					}
				}
			}

			// Cleared after the draw, so a delete tap only affects the one redraw that follows it.
			mEditCardPressed = false;

			// The PayPal row is only updated while the add-PayPal entry is visible; once one
			// resource variant hides that entry, later draws leave PayPal alone.
			if (View.VISIBLE == mAddPaypal.getVisibility())
			{
				initPayPalMethod(methods);
			}

			initGoogleMethod(methods);

			updateEditButtonVisibility();
		}
	}

	/**
	 * The edit button shows only when methods exist, starts in the current edit state, and routes
	 * its edit and done callbacks to the header animation methods.
	 */
	private void updateEditButtonVisibility()
	{
		if (null != getHeader())
		{
			getHeader().showEditButton(mHasPaymentMethods, mIsInEditMode, new Header.EditListener()
			{
				@Override
				public void onEdit()
				{
					onHeaderEdit();
				}

				@Override
				public void onDone()
				{
					onHeaderDone();
				}
			});
		}
	}

	/**
	 * With a PayPal method, fills its fixed row, wires set-preferred and delete, and greys out the
	 * add-PayPal entry while removing its click handler. Without one, it hides the row and divider
	 * and lets the entry open PayPal registration.
	 */
	private void initPayPalMethod(ArrayList<PaymentMethod> methods)
	{

		if(hasPayPal(methods))
		{
			final PaymentMethod pm = getPayPal(methods);

			FontUtils.setFontForChilds((ViewGroup) mPaypalRow, FontUtils.Font.PROXIMA_REGULAR);

			View defaultCard = mPaypalRow.findViewById(R.id.card_default_paypal);
			// Unlike card rows, this marker ignores mEditCardPressed and checks only
			// mIsInEditMode.
			defaultCard.setVisibility(pm.isPreffered() && !mIsInEditMode ? View.VISIBLE : View.INVISIBLE);

			if (pm.isPreffered())
			{
				mDefaultCardImg = defaultCard;
			}

			((TextView) mPaypalRow.findViewById(R.id.card_title)).setText(pm.getDisplayedName());

			((TextView) mPaypalRow.findViewById(R.id.card_title)).setText(pm.getDisplayedName());
			mPaypalRow.findViewById(R.id.card_logo).setVisibility(View.GONE);
			mPaypalRow.setVisibility(View.VISIBLE);

			int[] btns = {R.id.paypal_card_details, R.id.card_default_paypal};
			for(int j = 0; j < btns.length; ++j ){
				mPaypalRow.findViewById(btns[j]).setTag(pm);
				mPaypalRow.findViewById(btns[j]).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PaymentMethod pm = (PaymentMethod) v.getTag();
						if(!pm.isPreffered()&& !mIsInEditMode){
							UpdatePaymentLoader loader = new UpdatePaymentLoader(getActivity(), pm);
							loader.show();
							mIsInEditMode = false;
							getHeader().resetEditTextView();
						}
					}
				});
			}

			View deleteCardView = mPaypalRow.findViewById(R.id.card_delete_paypal);
			deleteCardView.setTag(pm);
			deleteCardView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PaymentMethod pm = (PaymentMethod) v.getTag();
					showRemoveDialog(pm);
				}
			});
			deleteCardView.setVisibility(mIsInEditMode ? View.VISIBLE : View.INVISIBLE);
			// Joins the delete list so that the header edit and done animations also move the
			// PayPal delete button.
			mDeleteCardList.add(deleteCardView);

			((TextView)mAddPaypal.findViewById(R.id.card_title_paypal)).setTextColor(getResources().getColor(R.color.payment_disable_text_color));
			((ImageView)mAddPaypal.findViewById(R.id.paypal_payment_img)).setImageResource(R.drawable.paypal_disable);
			mAddPaypal.findViewById(R.id.add_indicator_paypal).setVisibility(View.INVISIBLE);
			mAddPaypal.setOnClickListener(null);
		}
		else
		{
			((TextView) mAddPaypal.findViewById(R.id.card_title_paypal)).setTextColor(getResources().getColor(R.color.payment_text_color));
			((ImageView) mAddPaypal.findViewById(R.id.paypal_payment_img)).setImageResource(R.drawable.paypal);
			mAddPaypal.findViewById(R.id.add_indicator_paypal).setVisibility(View.VISIBLE);

			mPaypalRow.setVisibility(View.GONE);
			mPaypalRowDiv.setVisibility(View.GONE);

			mAddPaypal.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Continues only when showNetworkNotAvailError returns false.
					if (!APIMethod.showNetworkNotAvailError(getActivity()))
					{
						KeyboardUtils.hideKeyboardWitoutView(getActivity());
						PayPalRegisterFragment fragment = PayPalRegisterFragment.newInstance("paypal");
						fragment.setTitle(R.string.add_paypal);
						fragment.setOnAddCardFinishedListener(new PayPalRegisterFragment.OnAddCardFinishedListener()
						{
							@Override
							public void onAddCardFinished(PayPalRegisterFragment fragment, String firstName, String lastName, String email, String token, String error)
							{
								Analytics.sendEvent("Add PP My Account");
								getActivity().onBackPressed();
								// Pops the registration screen, then refetches. A non-empty error
								// from registration appears as the notice after the reload.
								reload(error);
							}
						});
						switchFragment(fragment);
						if(!Logger.isNull(getHeader())){
							// Hides the header edit button while registration is open; a later
							// updateHeader or redraw restores it.
							getHeader().showEditButton(false, mIsInEditMode, null);
						}
						Analytics.sendTimedEvent("Add PP My Account");
					}
				}
			});
		}

		// On this resource variant every PayPal view is hidden after the work above, whatever the
		// list holds.
		if(getBooleanRes(R.bool.is_portuguese))
		{
			mPaypalRow.setVisibility(View.GONE);
			mPaypalRowDiv.setVisibility(View.GONE);
			mAddPaypal.setVisibility(View.GONE);
		}
	}

	private View mAddGoogleWallet;

	/**
	 * With a wallet method, the row is greyed. Its marker follows the preference, a tap sets it
	 * preferred even in edit mode, and its delete button is always shown and stays out of
	 * mDeleteCardList. Without one, tapping the row prepares the wallet and reloads on success.
	 */
	private void initGoogleMethod(ArrayList<PaymentMethod> methods)
	{
		if(hasGoogleWallet(methods))
		{
			PaymentMethod pm = getGoogleWallet(methods);
			mAddGoogleWallet.findViewById(R.id.card_default).setVisibility(pm.isPreffered() ? View.VISIBLE : View.GONE);
			mAddGoogleWallet.setTag(pm);
			mAddGoogleWallet.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					PaymentMethod pm = (PaymentMethod) v.getTag();
					if(!pm.isPreffered()){
						UpdatePaymentLoader loader = new UpdatePaymentLoader(getActivity(), pm);
						loader.show();
					}
				}
			});

			mAddGoogleWallet.findViewById(R.id.card_delete).setTag(pm);
			((TextView)mAddGoogleWallet.findViewById(R.id.card_title)).setTextColor(getResources().getColor(R.color.payment_disable_text_color));
			((ImageView)mAddGoogleWallet.findViewById(R.id.google_wallet_img)).setImageResource(R.drawable.google_wallet_disable);

			mAddGoogleWallet.findViewById(R.id.card_delete).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					PaymentMethod pm = (PaymentMethod) v.getTag();
					showRemoveDialog(pm);
				}
			});

			mAddGoogleWallet.findViewById(R.id.card_delete).setVisibility(View.VISIBLE);
			mAddGoogleWallet.findViewById(R.id.add_indicator_wallet).setVisibility(View.GONE);
		}
		else
		{
			((TextView) mAddGoogleWallet.findViewById(R.id.card_title)).setTextColor(getResources().getColor(R.color.payment_text_color));
			((ImageView)mAddGoogleWallet.findViewById(R.id.google_wallet_img)).setImageResource(R.drawable.google_wallet);
			mAddGoogleWallet.findViewById(R.id.add_indicator_wallet).setVisibility(View.VISIBLE);
			mAddGoogleWallet.findViewById(R.id.card_delete).setVisibility(View.GONE);
			mAddGoogleWallet.findViewById(R.id.add_indicator_wallet).setVisibility(View.VISIBLE);
			mAddGoogleWallet.findViewById(R.id.card_default).setVisibility(View.GONE);

			mAddGoogleWallet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showLoader(true);
					((MCApp) (getActivity().getApplication())).getGoogleManager().prepareWallet(new GoogleManager.OnWalletPreparedListener() {
						@Override
						public void onWalletPrepared(boolean walletAvailable) {
							// The wallet callback can arrive after the fragment is detached, so
							// all UI work is skipped when no activity is attached.
							if (getActivity() != null) {
								showLoader(false);
								if (walletAvailable) {
									// After a successful prepare the list is refetched so the new
									// wallet method appears; clearWallet then runs through
									// GoogleManager.
									reload(null);
									((MCApp) (getActivity().getApplication())).getGoogleManager().clearWallet();
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setMessage(getStringRes(R.string.unexpect_error));
									builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
										}
									});
									builder.show();
								}
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Stores the method in mToRmove before asking, because both the yes handler and
	 * onActivityResult read it from there.
	 */
	private void showRemoveDialog(PaymentMethod pm)
	{
		mToRmove = pm;

		OnDialogClickListener listener = new OnDialogClickListener()
		{
			@Override
			public void onYesDefaultClick()
			{
				RemoveCardLoader loader = new RemoveCardLoader(EditPaymentFragment.this.getActivity(), mToRmove);
				loader.show();
			}
		};

		YesNoDialog.show(getActivity(),
						REQUEST_REMOVE,
						null,
						getStringRes(R.string.are_your_sure_you_want_remove_the_card),
						getStringRes(R.string.yes),
						getStringRes(R.string.no),
						listener);
	}

	/**
	 * Date dialog that takes and returns text in year-month-day form with a 1-based month, while
	 * the platform picker uses a 0-based month.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
	{
		private static final String ARG_YEAR = "year";
		private static final String ARG_MONTH = "month";
		private static final String ARG_DAY = "day";

		private OnDatePickedListener mListener;

		public static DatePickerFragment newInstance(String date)
		{
			DatePickerFragment fragment = new DatePickerFragment();
			Bundle args = new Bundle();

			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Empty or null text opens on today. Each part is parsed in order, so if one part
			// fails, the parts before it keep their parsed values; text with only two parts, for
			// example, keeps today's day.
			if(!TextUtils.isEmpty(date))
			{
				String[] tokens = date.split("-");

				try
				{
					year = Integer.parseInt(tokens[0]);
					// the date text holds a 1-based month, the picker expects a 0-based one
					month = Integer.parseInt(tokens[1]) - 1;
					day = Integer.parseInt(tokens[2]);
				}
				catch(Exception e)
				{
					Logger.l(e);
				}
			}

			args.putInt(ARG_YEAR, year);
			args.putInt(ARG_MONTH, month);
			args.putInt(ARG_DAY, day);

			fragment.setArguments(args);
			return fragment;
		}

		public void setListener(OnDatePickedListener listener)
		{
			mListener = listener;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			int year = getArguments().getInt(ARG_YEAR);
			int month = getArguments().getInt(ARG_MONTH);
			int day = getArguments().getInt(ARG_DAY);

			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day)
		{
			// Turns the picker's 0-based month back to 1-based and pads both fields to two digits,
			// so month index 2 becomes "03" and day 7 becomes "07".
			++month;
			String monthText = String.valueOf(month);

			if(month < 10)
			{
				monthText = "0" + monthText;
			}

			String dayText = String.valueOf(day);

			if(day < 10)
			{
				dayText = "0" + dayText;
			}

			if(mListener != null)
			{
				// The result is dropped when no listener was set.
				mListener.onDatePicked(year + "-" + monthText + "-" + dayText);
			}
		}

		public interface OnDatePickedListener
		{
			void onDatePicked(String date);
		}
	}

	/**
	 * Refetches payment methods. Views are touched only through runOnUiThread, and only while the
	 * loader is still showing and an activity is attached, so a dismissed loader's result is
	 * discarded.
	 */
	public class PaymentMethodLoader extends BaseLoader
	{
		private GetPaymentMethods mMethod;
		private String mMessageOnDone;

		public PaymentMethodLoader(Context context, String messageOnDone)
		{
			super(context);

			mMessageOnDone = messageOnDone;
		}

		@Override
		public void cancel() {
			super.cancel();
			try{
				// mMethod is null if the loader is cancelled before doInBackground creates it; the
				// resulting exception is caught and logged.
				mMethod.cancel();
			} catch (Exception e) {
				Logger.l(e);
			}
		}

		@Override
		protected void doInBackground() {
			mMethod = new GetPaymentMethods(getContext(), 0, false, 0);
			mMethod.call();

			final Activity activity = getActivity();
			if(isShowing() && activity != null)
			{
				// An error code of 0 counts as success; any other code shows the server's return
				// string in an error dialog.
				if(mMethod.getErrorCode() == 0)
				{
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onReloadDone();
						}
					});
				}
				else
				{
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ErrorDialog.show(getActivity(), getStringRes(R.string.error), mMethod.getReturnString(), getStringRes(R.string.ok), null);
						}
					});
				}
			}
		}

		/**
		 * Parks the result for onFinishAddCard. With a message, that call waits for the notice's
		 * OK; without one, it happens now.
		 */
		private void onReloadDone(){
			mUpdatedPaymentMethods = mMethod.getResult();

			if (!TextUtils.isEmpty(mMessageOnDone))
			{
				showAddCreditCardPopUp(mMessageOnDone);
			}
			else
			{
				onFinishAddCard();
			}
		}
	}

	/**
	 * Makes the given method preferred, sending its real type and id, then reloads on success or
	 * shows the server error.
	 */
	public class UpdatePaymentLoader extends BaseLoader
	{
		private UpdatePaymentMethod mMethod;
		private PaymentMethod mPaymentMethod;

		public UpdatePaymentLoader(Context context, PaymentMethod pm) {
			super(context);

			mPaymentMethod = pm;
		}

		@Override
		public void cancel() {
			super.cancel();
			try{
				mMethod.cancel();
			} catch (Exception e) {
				Logger.l(e);
			}
		}

		@Override
		protected void doInBackground() {
			mMethod = new UpdatePaymentMethod(getActivity(),
											  mPaymentMethod.getRealType(),
											  mPaymentMethod.getId());
			mMethod.call();

			final Activity activity = getActivity();
			if(isShowing() && activity != null)
			{
				if(mMethod.getErrorCode() == 0)
				{
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reload(null);
						}
					});
				}
				else
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							ErrorDialog.show(getActivity(), getStringRes(R.string.error), mMethod.getReturnString(), getStringRes(R.string.ok), null);
						}
					});
				}
			}
		}
	}

	/**
	 * Gets the list after a card is added; in the direct path this can be null when no fresh list
	 * has been fetched.
	 */
	public interface OnAddCardListener
	{
		void onCardAdded(ArrayList<PaymentMethod> methods);
	}

	/**
	 * Adds a card in two steps: fetch a token, then send the add-card call with the form's field
	 * map. When the token result carries a Kount URL, the details go to that URL first and the add
	 * call follows in the done callback.
	 */
	public class AddPaymentLoader extends BaseLoader
	{
		private Map<String, String> creditCardDetails;
		private Context context;
		private GetAddCreditCardToken mGetAddCreditCardToken;

		public AddPaymentLoader(Context context, Map<String, String> creditCardDetails)
		{
			super(context);

			this.context = context;
			this.creditCardDetails = creditCardDetails;
		}

		@Override
		protected void doInBackground()
		{
			mGetAddCreditCardToken = new GetAddCreditCardToken(context);
			mGetAddCreditCardToken.call();
			final Activity activity = getActivity();
			// Unlike the other loaders, this one does not check isShowing before acting on the
			// result.
			if (mGetAddCreditCardToken.getErrorCode() == 0)
			{
				String kountUrl = mGetAddCreditCardToken.getKountUrl();
				if(null != kountUrl && !kountUrl.isEmpty())
				{
					CustomAsyncTask.DoneListener done = new CustomAsyncTask.DoneListener()
					{
						@Override
						public void onDone(APIMethod result)
						{
							// Passes true so the add call runs through its own CustomAsyncTask
							// instead of inline.
							callToAddCreditCardApiRequest(true);
						}
					};
					SendDetailsToKount sendDetailsToKount =
							new SendDetailsToKount(getActivity(), kountUrl);

					CustomAsyncTask asyncTask = new CustomAsyncTask(sendDetailsToKount, done);
					asyncTask.execute();
				}
				else
				{
					// No Kount URL: the add call runs inline on this background path, and its
					// result is posted to the UI thread.
					callToAddCreditCardApiRequest(false);
				}
			}
			else if (activity != null)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						ErrorDialog.show(getContext(), "", mGetAddCreditCardToken.getReturnString(), getString(R.string.ok), null);
						Analytics.sendEvent("Credit card error");
					}
				});
			}
		}

		private void callToAddCreditCardApiRequest(boolean isInUiThread)
		{
			String token = mGetAddCreditCardToken.getToken();
			String AppType = getStringRes(R.string.app_type);
			String callback = mGetAddCreditCardToken.getCallback();
			String processorId = mGetAddCreditCardToken.getProcessorId();
			String vendorId = mGetAddCreditCardToken.getVendorId();
			String transactionId = mGetAddCreditCardToken.getTransactionId();
			String clientRef = mGetAddCreditCardToken.getClientRef();

			// The extended add call, which also carries the Kount session, merchant, user email
			// and name, is used only when both the session id and the merchant id are non-null and
			// non-empty.
			if(null != mGetAddCreditCardToken.getKountSessionId()
					&& null != mGetAddCreditCardToken.getKountMerchantId()
					&& !mGetAddCreditCardToken.getKountSessionId().isEmpty()
					&& !mGetAddCreditCardToken.getKountMerchantId().isEmpty()
				)
			{
				mAddCreditCardMethod = new AddCreditCard(context, token, AppType, creditCardDetails, callback, processorId, vendorId, transactionId, clientRef,
												mGetAddCreditCardToken.getKountSessionId(),
												mGetAddCreditCardToken.getKountMerchantId(),
												mGetAddCreditCardToken.getUserEmail(),
												mGetAddCreditCardToken.getUserName()
										);
			}
			else
			{
				mAddCreditCardMethod = new AddCreditCard(context, token, AppType, creditCardDetails, callback, processorId, vendorId, transactionId, clientRef);
			}

			if (isInUiThread)
			{
				CustomAsyncTask.DoneListener done = new CustomAsyncTask.DoneListener()
				{
					@Override
					public void onDone(APIMethod result)
					{
						onAddCreditCardResult();
					}
				};
				CustomAsyncTask asyncTask = new CustomAsyncTask(mAddCreditCardMethod, done);
				asyncTask.execute();
			}
			else
			{
				mAddCreditCardMethod.call();
				final Activity activity = getActivity();
				if (activity != null)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							onAddCreditCardResult();
						}
					});
				}
			}
		}

		private void onAddCreditCardResult()
		{
			// Skipped when the fragment is detached. Success collapses the form and reloads with
			// the server's message as the notice; failure shows that message in an error dialog.
			if (getActivity() != null && mAddCreditCardMethod != null)
			{
				if (mAddCreditCardMethod.isSuccess())
				{
					hideAddCreditCardField();
					reload(mAddCreditCardMethod.getErrorMsg());
				} else
				{
					ErrorDialog.show(getActivity(), "", mAddCreditCardMethod.getErrorMsg(), getString(R.string.ok), null);
				}
			}
		}
	}

	/**
	 * Deletes the given method. The third argument is true only for the "PayPal" type, and a type
	 * of null would throw here.
	 */
	public class RemoveCardLoader extends BaseLoader {
		private RemovePaymentMethod mMethod;
		private PaymentMethod mPaymentMethod;

		public RemoveCardLoader(Context context, PaymentMethod pm) {
			super(context);

			mPaymentMethod = pm;
		}

		@Override
		public void cancel() {
			super.cancel();

			try{
				mMethod.cancel();
			} catch (Exception e){
				Logger.l(e);
			}
		}

		@Override
		protected void doInBackground()
		{
			mMethod = new RemovePaymentMethod(getContext(),
											  mPaymentMethod.getId(),
											  mPaymentMethod.getType().equals("PayPal"));
			mMethod.call();

			final Activity activity = getActivity();
			if(isShowing() && activity != null)
			{
				// Success reloads the list and then shows the removed notice; failure shows the
				// server's return string.
				if (mMethod.getErrorCode() == 0)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							reload(null);
							ErrorDialog.show(getActivity(), "", getStringRes(R.string.payment_method_removed), getStringRes(R.string.ok), null);
						}
					});
				} else
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							ErrorDialog.show(getActivity(), getStringRes(R.string.error), mMethod.getReturnString(), getStringRes(R.string.ok), null);
						}
					});
				}
			}
		}
	}

	/**
	 * Creating a Timer starts its worker thread along with the fragment; the cancel in onPause
	 * ends that thread.
	 */
	final Timer mTimerForWebViewFocus = new Timer();
}
