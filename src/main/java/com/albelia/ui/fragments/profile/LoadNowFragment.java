/*
 * Shows the first gift card passed in and lets the user choose a payment method and buy the card.
 * The pay button does one of two things: with no methods it opens the add-payment screen,
 * otherwise it starts EnterPasswordDialog for a result. An OK result hands the entered code to
 * onPasswordRetreived, which calls BuyGiftCard on a background thread and, on error code 0, sets a
 * balance-refresh flag and goes back. mMethods, mPaymentMethod and the selector views are shared
 * by these paths, and initPaymentMethods rebuilds them whenever a new list arrives.
 */
package com.albelia.ui.fragments.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.methods.user.BuyGiftCard;
import com.albelia.data.GiftCard;
import com.albelia.data.PaymentMethod;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.ui.dialogs.EnterPasswordDialog;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.login.ForgotPasswordLoader;
import com.albelia.utils.FontUtils;
import com.albelia.utils.StringUtils;

import java.util.ArrayList;
import java.util.ListIterator;

public class LoadNowFragment extends BaseFragment {
	
	public static final String ARG_GIFT_CARDS = "gift_cards";
	private static final String ARG_PAYMENT_METHODS = "payment_methods";
	/**
	 * Working list of methods; initPaymentMethods removes wallet-type entries from it in place, so
	 * afterwards it holds only the entries offered in the picker.
	 */
	private ArrayList<PaymentMethod> mMethods;

	private TextView mSelectedCard;
	private View mWalletCard;
	/**
	 * Last wallet-type entry pulled out of mMethods; reset to null on each rebuild.
	 */
	private PaymentMethod mGooglePM;
	/**
	 * Method charged by the purchase, set by getSelectedMethod or by the picker dialog; null when
	 * the list is empty.
	 */
	private PaymentMethod mPaymentMethod;
	private GiftCard giftCard;
	/**
	 * False from the moment a password is accepted until the purchase result reaches the UI
	 * thread, so back navigation is blocked while the call runs.
	 */
	private boolean mCanGoBack;
	/**
	 * Request code that ties the EnterPasswordDialog result back to onActivityResult.
	 */
	private static final int REQUEST_PASSWORD = 455;
	/**
	 * Pending callbacks, including the delayed retry from continuePostVerfiedPayment, are cleared
	 * in onDestroy.
	 */
	private final Handler mHandler = new Handler();

	public LoadNowFragment() {
	}
	
	/**
	 * Packs both lists as parcelable arguments; handleCreateView reads them back but uses only the
	 * first gift card.
	 */
	public static LoadNowFragment newInstance(ArrayList<GiftCard> giftCards, ArrayList<PaymentMethod> paymentMethods) {
		LoadNowFragment f = new LoadNowFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(ARG_GIFT_CARDS, giftCards);
		args.putParcelableArrayList(ARG_PAYMENT_METHODS, paymentMethods);
		f.setArguments(args);
		return f;
	}

	@Override
	protected void updateHeader() {
		if (getHeader() != null) {
			getHeader().setTitle(R.string.load_now_title);
			getHeader().showBackButton(true, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		}
	}


	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_load_now, container,
				false);
		FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);
		FontUtils.setFontForChilds((ViewGroup) view.findViewById(R.id.load_now_total_layout), FontUtils.Font.PROXIMA_BOLD);
		mCanGoBack = true;
		
		ArrayList<GiftCard> giftCards = getArguments().getParcelableArrayList(ARG_GIFT_CARDS);
		// Only the first gift card is used; a null or empty list leaves giftCard null and the card
		// views at their layout defaults.
		giftCard = null;
		if (!Logger.isNull(giftCards) && !giftCards.isEmpty()) {
			giftCard = giftCards.get(0);
		}
		if (giftCard != null) {
			((TextView) view.findViewById(R.id.load_now_title)).setText(giftCard.getTitle());
			((TextView) view.findViewById(R.id.load_now_subtitle)).setText(giftCard.getSubtitle());
			((TextView) view.findViewById(R.id.load_now_total)).setText(StringUtils.getCurrency()+giftCard.getCardSum());

			Glide.with(getActivity()).load(giftCard.getImage()).into((ImageView) view.findViewById(R.id.load_now_img));
		}
		
		// Must be read before initPaymentMethods, which iterates and edits this list.
		mMethods = getArguments().getParcelableArrayList(ARG_PAYMENT_METHODS);

		initPaymentMethods(view);
		initpayBtn(view);

		return view;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PASSWORD) {
			if (Activity.RESULT_OK == resultCode) {
				// Blocks back navigation and shows the loader until the purchase thread posts its
				// result.
				mCanGoBack = false;
				showLoader(true);
				// The entered value comes back under the extra "code" and is passed to BuyGiftCard
				// as the pin.
				String s = data.getStringExtra("code");
				onPasswordRetreived(s);
			} else if (-3 == resultCode) {//wrong password 
				ErrorDialog.show(getActivity(), getString(R.string.error), getString(R.string.wrong_password), getString(R.string.ok), null);
			}else if (-4 == resultCode) {//no password
				// Result -4 starts ForgotPasswordLoader with the email stored in preferences
				// instead of purchasing.
				String email = Pref.getPrefString("email");
				new ForgotPasswordLoader(getActivity(), email);
				
			}
		}
	}
	

	@Override
	protected boolean canGoBack() {
		return mCanGoBack;
	}

	@Override
	public void onDestroy() {
		// Drops any pending retry so the delayed runnable cannot run after the fragment is
		// destroyed.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void onPasswordRetreived(final String pinCode) {
		// The activity is captured before the thread starts so the result can still be posted with
		// runOnUiThread; the posted code then rechecks getActivity and returns early if the
		// fragment was detached.
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			
			@Override
			public void run() {


				// Runs the purchase call off the UI thread with the gift card id, the entered pin
				// and the type and id of the chosen method.
				final BuyGiftCard method = new BuyGiftCard(activity,giftCard.getId(), pinCode, mPaymentMethod.getType(), mPaymentMethod.getId());
				method.call();
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (getActivity() == null) {
							return;
						}


						showLoader(false);
						mCanGoBack = true;
						// Error code 0 means success: a preference flag asks for a balance refresh
						// and the fragment pops back; any other code shows the returned message.
						if (method.getErrorCode()==0) {
							Pref.setPrefBoolean("should_force_update_balance", true);
							showLoader(false);
							getActivity().onBackPressed();
						}else {
							ErrorDialog.show(getActivity(), "", method.getReturnString(), getString(R.string.ok), null);
						}					
					}
				});
				
			}
		}).start();

	}

	private void initpayBtn(ViewGroup view) {
		view.findViewById(R.id.pay_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// With no methods the user must add one first; continuePostVerfiedPayment then
				// asks for the password once a card is added.
				if (mMethods.isEmpty()) { // if no payment method
					moveToPaymentMethodScreen();
				}else {
					startActivityForResult(new Intent(getActivity(), EnterPasswordDialog.class), REQUEST_PASSWORD);
				}
				
			}
		});
	}
	
	private void moveToPaymentMethodScreen() {
		showLoader(true);
		final EditPaymentFragment fragment = EditPaymentFragment.newInstance(null, new ArrayList<PaymentMethod>());
		fragment.setOnAddCardListener(new EditPaymentFragment.OnAddCardListener() {
			@Override
			public void onCardAdded(final ArrayList<PaymentMethod> paymentMethods) {
				// Leaves the add screen first, so the password step is scheduled rather than run
				// at once, because this fragment is not attached yet.
				getActivity().onBackPressed();
				continuePostVerfiedPayment(paymentMethods);
			}
		});
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showLoader(false);
				switchFragment(fragment);
			}
		});
	}
	
	private void continuePostVerfiedPayment(final ArrayList<PaymentMethod> paymentMethods){
		// Polls every 1000 ms: while getActivity is null it reschedules itself, and once attached
		// it installs the new list, rebuilds the selector and opens the password dialog. For
		// example, if the fragment reattaches after 2.5 s, the runs at 1 s and 2 s reschedule and
		// the run at 3 s proceeds.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// retry until the fragment is attached again
				if (getActivity()==null) {
					continuePostVerfiedPayment(paymentMethods);
				}else {
					mMethods = paymentMethods;
					initPaymentMethods(getView());
					startActivityForResult(new Intent(getActivity(), EnterPasswordDialog.class), REQUEST_PASSWORD);
				}
			}
		}, 1000);
	}

	private void initPaymentMethods(View view) {

		mGooglePM = null;
		// Removing through the iterator keeps the loop valid while editing; for example, [cardA,
		// wallet, paypal] becomes [cardA, paypal] with mGooglePM set to the wallet entry.
		for (ListIterator<PaymentMethod> iter = mMethods.listIterator(); iter.hasNext();) {
			PaymentMethod m = iter.next();
			if ("Googlewallet".equalsIgnoreCase(m.getType())) {
				mGooglePM = m;
				iter.remove();
			}
		}

		mPaymentMethod=getSelectedMethod(mMethods);
		
		View cardSelector = view.findViewById(R.id.card_selector);
		cardSelector.setTag(mMethods);
		cardSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With an empty list, methods are fetched by PaymentMethodsLoader and
				// EditPaymentFragment opens on them; adding a card goes back and rebuilds the
				// selector with the returned list. Otherwise the picker dialog opens.
				if (mMethods.isEmpty()) {
					PaymentMethodsLoader loader = new PaymentMethodsLoader(getActivity());
					loader.setLoadListener(new BaseLoader.LoadListener() {

						@Override
						public void onLoadDone(BaseLoader loader) {
							final EditPaymentFragment fragment = EditPaymentFragment.newInstance(null, ((PaymentMethodsLoader) loader).getPaymentMethods());
							fragment.setOnAddCardListener(new EditPaymentFragment.OnAddCardListener() {
								@Override
								public void onCardAdded(final ArrayList<PaymentMethod> methods) {
									getActivity().onBackPressed();
									
									mMethods=methods;
									initPaymentMethods(getView());
								}
							});
							switchFragment(fragment);
						}
					});
					loader.show();
				}else {
					onPickCard();
				}
			}
		});

		
		mSelectedCard = (TextView) view.findViewById(R.id.card_name);
		mWalletCard = view.findViewById(R.id.google_wallet);

		// With no selection, the card label and wallet logo keep their current visibility.
		if (mPaymentMethod!=null) {
			if (mPaymentMethod.getType().toLowerCase().equals("Googlewallet".toLowerCase())) {
				mWalletCard.setVisibility(View.VISIBLE);
				mSelectedCard.setVisibility(View.GONE);
			}else {
				mSelectedCard.setText(getPaymentMethodName(mPaymentMethod));
				mWalletCard.setVisibility(View.GONE);
				mSelectedCard.setVisibility(View.VISIBLE);
			}
		}
		
		// An empty list replaces the card label with an add-method prompt.
		if (mMethods.isEmpty()) {
			mSelectedCard.setText(R.string.add_payment_method);
		}
	}
	/**
	 * Picks in priority order: the first method of type "Coupon", else the first preferred one,
	 * else the first in the list, else null. For example, [cardA(preferred), Coupon] gives the
	 * Coupon, and [cardA, cardB(preferred)] gives cardB.
	 */
	private PaymentMethod getSelectedMethod(ArrayList<PaymentMethod> methods) {

		PaymentMethod selectedMethod=null;
		for (int i = 0; selectedMethod == null && i < methods.size(); i++) {
			PaymentMethod m = methods.get(i);
			if (m.getType().equals("Coupon")) {
				selectedMethod=m;
			}
		}
		
		if (selectedMethod==null) {
			for (int i = 0; selectedMethod == null && i < methods.size(); i++) {
				PaymentMethod m = methods.get(i);
				if (m.isPreffered()) {
					selectedMethod=m;
				}
			}
		}

		if (selectedMethod == null) {
			if (!methods.isEmpty()) {
				selectedMethod=methods.get(0);
			}
		}
		
		return selectedMethod;

	}

	private void onPickCard() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.pick_payment_method);
		String[] items = new String[mMethods.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = mMethods.get(i).getDisplayedName();
			if (mMethods.get(i).getType().equalsIgnoreCase("paypal")) {
				items[i] = "PayPal" + " - " + items[i];
			}
		}
		// Rows are drawn by PaymentMethodsAdapter over mMethods, so the clicked index maps
		// straight into mMethods.
		builder.setAdapter(new PaymentMethodsAdapter(getActivity(), mMethods), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PaymentMethod selected = mMethods.get(which);
				// Marks the chosen entry as selected on the shared PaymentMethod object, which is
				// also held by mMethods.
				mMethods.get(which).setSelected(true);
				mSelectedCard.setText(getPaymentMethodName(selected));
				mPaymentMethod=selected;
				if (mPaymentMethod.getType().toLowerCase().equals("Googlewallet".toLowerCase())) {
					mWalletCard.setVisibility(View.VISIBLE);
					mSelectedCard.setVisibility(View.GONE);
				}else {
					mSelectedCard.setText(getPaymentMethodName(mPaymentMethod));
					mWalletCard.setVisibility(View.GONE);
					mSelectedCard.setVisibility(View.VISIBLE);
				}

			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		builder.show();
	}
	
	/**
	 * A "paypal" type in any case gets a fixed label; every other type uses getDisplayedName.
	 */
	private String getPaymentMethodName(PaymentMethod pm) {

		String method=null;
		
		if (pm.getType().equalsIgnoreCase("paypal")) {
			method = "PayPal";
		}else {
			method=pm.getDisplayedName();
		}
		return method;
	}
}
