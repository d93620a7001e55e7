/*
 * A quick-pay version of CodeFragment that shows the chosen payment method and lets the user
 * change it. newInstance stores the arguments and always marks the order as pick-up.
 * handleCreateView turns on isQuickPay before the base builds the view. initChangeLayout reorders
 * the argument list into mMethods, shows one method and wires the change button. With no methods,
 * the button loads them and opens EditPaymentFragment; otherwise it opens a picker whose choice is
 * saved through UpdatePaymentMethod.
 */
package com.albelia.ui.fragments.dinein;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.Logger;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.UpdatePaymentMethod;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.Business;
import com.albelia.data.PaymentMethod;
import com.albelia.data.Reward;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.fragments.profile.EditPaymentFragment;
import com.albelia.ui.fragments.profile.PaymentMethodsAdapter;
import com.albelia.ui.fragments.profile.PaymentMethodsLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONObject;

public class QuickPayCodeFragment extends CodeFragment
{

	public static final String ARG_PAYMENT_METHODS = "quick_pay_payment_methods";

	private ArrayList<PaymentMethod> mMethods;
	private TextView mSelectedCard;

	public static CodeFragment newInstance(String code, boolean isCameFromHome,
			ArrayList<Reward> rewards, boolean showChange, Business business,
			ArrayList<PaymentMethod> paymentMethods)
	{
		// This overload passes null for the phone number.
		return newInstance(code, isCameFromHome, rewards, showChange, business, null, paymentMethods);
	}

	public static CodeFragment newInstance(String code, boolean isCameFromHome,
			ArrayList<Reward> rewards, boolean showChange, Business business, String phoneNumber,
			ArrayList<PaymentMethod> paymentMethods)
	{
		CodeFragment f = new QuickPayCodeFragment();

		Bundle args = new Bundle();
		args.putParcelable("business", business);
		args.putString("code", code);
		args.putParcelableArrayList("rewards", rewards);
		args.putBoolean("show_change", showChange);
		args.putBoolean("is_came_from_home_screen", isCameFromHome);
		args.putParcelableArrayList(ARG_PAYMENT_METHODS, paymentMethods);
		// Quick pay is always created as a pick-up order, whatever the caller wants.
		args.putBoolean("is_pick_up", true);
		sendAnalyticEvent(true); 
		f.setArguments(args);

		return f;
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The flag must be set before super runs so that the base view setup sees quick-pay mode.
		isQuickPay = true;
		return super.handleCreateView(inflater, container, savedInstanceState);
	}

	public void setDivByShowChange(View view)
	{
		// bottom_div appears only when the many-rewards divider is hidden, so at most one of the
		// two is made visible here.
		if (view.findViewById(R.id.bottom_div_many_rewards).getVisibility() != View.VISIBLE)
		view.findViewById(R.id.bottom_div).setVisibility(View.VISIBLE);
	}

	protected void initChangeLayout(ViewGroup view, Business b)
	{
		ArrayList<PaymentMethod> paymentMethods =
				getArguments().getParcelableArrayList(ARG_PAYMENT_METHODS);
		mSelectedCard = (TextView) view.findViewById(R.id.change_text);
		View changePayment = view.findViewById(R.id.btn_change);
		// This fills mMethods, which the click handler below reads, so it has to run before any
		// click.
		updatePaymentMethods(paymentMethods, mSelectedCard);

		changePayment.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// With no methods, they are loaded first and the edit screen opens with them once
				// loading finishes.
				if (mMethods.isEmpty()) {

					PaymentMethodsLoader loader = new PaymentMethodsLoader(getActivity());
					loader.setLoadListener(new BaseLoader.LoadListener()
					{

						@Override
						public void onLoadDone(BaseLoader loader)
						{
							switchFragment(EditPaymentFragment.newInstance(null,
									((PaymentMethodsLoader) loader).getPaymentMethods()));
						}
					});

					loader.show();
				} else {
					onPickCard();
				}
			}
		});
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.frag_code_quick_pay;
	}

	public void updatePaymentMethods(List<PaymentMethod> methods, TextView changeText)
	{
		// make a copy
		setPaymentMethods(methods);

		// The method to show is picked from the reordered list built by setPaymentMethods, not
		// from the raw argument.
		PaymentMethod mPaymentMethod = getSelectedMethod(mMethods);

		if (mPaymentMethod != null) {
			// A Google wallet method is shown only when the add_google_wallet_to_payment_list flag
			// is true; otherwise the label is hidden.
			if (mPaymentMethod.getType().toLowerCase()
					.equals("Googlewallet".toLowerCase())) {
				if (getResources().getBoolean(R.bool.add_google_wallet_to_payment_list)) {
					changeText.setText(getPaymentMethodName(mPaymentMethod));
					changeText.setVisibility(View.VISIBLE);
				} else {
					changeText.setVisibility(View.GONE);
				}
			} else {
				changeText.setText(getPaymentMethodName(mPaymentMethod));
				changeText.setVisibility(View.VISIBLE);
			}

		}

		// When that flag is true, setPaymentMethods always adds a Google wallet entry. So this
		// prompt only shows with the flag off and no other methods.
		if (mMethods.isEmpty()) {
			changeText.setText(R.string.add_payment_method);
		}
	}

	/**
	 * Non-appreciation methods keep their order, and one appreciation method goes to the end. If
	 * several are appreciation, only the last is kept. Example: [A(appr), B, C(appr)] becomes [B,
	 * C].
	 */
	private void setPaymentMethods(List<PaymentMethod> methods)
	{
		mMethods = new ArrayList<PaymentMethod>();
		PaymentMethod pmAppreciation = null;
		for (int i = 0; i < methods.size(); i++) {
			if (methods.get(i).isAppreciation()) {
				pmAppreciation = methods.get(i);
			} else {
				mMethods.add(methods.get(i));
			}
		}
		if (pmAppreciation != null)
			mMethods.add(pmAppreciation);

		PaymentMethod GooglePM = null;
		// Every Googlewallet entry is removed, keeping the last one seen. With the flag off,
		// Google wallet methods drop out of the list entirely.
		ListIterator<PaymentMethod> iter = mMethods.listIterator();
		while (iter.hasNext()) {
			PaymentMethod m = iter.next();
			if ("Googlewallet".equalsIgnoreCase(m.getType())) {
				GooglePM = m;
				iter.remove();
			}
		}

		// With the flag on, Google wallet sits at index 0, using a synthetic entry with ID "-1" if
		// none was given. Example: [B, C] becomes [G, B, C].
		if (getResources().getBoolean(R.bool.add_google_wallet_to_payment_list)) {
			if (GooglePM == null) {
				JSONObject json = new JSONObject();
				try {
					json.put("Name", "");
					json.put("Extra", "");
					json.put("Type", "Googlewallet");
					json.put("ID", "-1");
				} catch (Exception e) {
					Logger.l(e);
				}

				GooglePM = new PaymentMethod(json);
			}

			mMethods.add(0, GooglePM);
		}

	}

	private PaymentMethod getSelectedMethod(List<PaymentMethod> methods)
	{
		// find "Coupon" selected
		PaymentMethod selectedMethod = null;

		for (int i = 0; selectedMethod == null && i < methods.size(); i++) {
			PaymentMethod m = methods.get(i);

			// The "Coupon" match is case-sensitive, unlike the Googlewallet checks.
			if (m.getType().equals("Coupon") && !m.isAppreciation()) {

				selectedMethod = m;
			}
		}

		// find the preferred method
		if (selectedMethod == null) {
			for (int i = 0; selectedMethod == null && i < methods.size(); i++) {
				PaymentMethod m = methods.get(i);
				if (m.isPreffered()) {
					selectedMethod = m;
				}
			}
		}

		// fall back to the first
		if (selectedMethod == null && !methods.isEmpty()) {
			// With the Google wallet flag on and no coupon or preferred method, this picks the
			// Google wallet entry at index 0.
			selectedMethod = methods.get(0);
		}

		return selectedMethod;
	}

	private String getPaymentMethodName(PaymentMethod pm)
	{
		// PayPal gets a fixed display name, matched case-insensitively, and every other type shows
		// its own name.
		return pm.getType().equalsIgnoreCase("paypal") ? "PayPal" : pm.getName();
	}

	private void onPickCard()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.pick_payment_method);

		builder.setAdapter(
				new PaymentMethodsAdapter(getActivity(), mMethods, true),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

						// which indexes mMethods directly, because the adapter is built on that
						// same list.
						final PaymentMethod selected = mMethods.get(which);
						mMethods.get(which).setSelected(true);
						// The label updates at once; onDone below applies the same visibility
						// rules as updatePaymentMethods once the server answers.
						mSelectedCard.setText(getPaymentMethodName(selected));

						showLoader(true);
						CustomAsyncTask ast =
								new CustomAsyncTask(new UpdatePaymentMethod(getActivity(),
										selected.getType(), selected.getId()),
										new CustomAsyncTask.DoneListener()
										{
											@Override
											public void onDone(APIMethod result)
											{
												showLoader(false);

												if (result.getErrorCode() == 0) {
													if (selected.getType()
															.toLowerCase()
															.equals("Googlewallet"
																	.toLowerCase())) {
														if (getResources()
																.getBoolean(
																		R.bool.add_google_wallet_to_payment_list)) {
															mSelectedCard
																	.setText(getPaymentMethodName(selected));
															mSelectedCard
																	.setVisibility(View.VISIBLE);
														} else {

															mSelectedCard
																	.setVisibility(View.GONE);

														}
													} else {
														mSelectedCard
																.setText(getPaymentMethodName(selected));
														mSelectedCard
																.setVisibility(View.VISIBLE);
													}
												} else {
													ErrorDialog.show(getActivity(), "",
															result.getReturnString(),
															getString(R.string.ok), null);
												}
											}
										});

						// The server update runs asynchronously, and the loader stays visible
						// until onDone hides it.
						ast.execute();
					}
				});

		// The empty handler just lets the dialog close with nothing changed.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});

		builder.show();

	}

}
