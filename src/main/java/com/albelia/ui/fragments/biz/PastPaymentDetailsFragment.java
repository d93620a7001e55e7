/*
 * Shows a finished payment as a receipt: an item list with modifiers, subtotal, tax, tip, total
 * and the amount the user paid, all read from the order held by TableController. handleCreateView
 * loads the order first, then picks a layout from it and fills it through updateView, which also
 * wires the bottom button through initButton. The can-go-back argument decides how the header,
 * back press and bottom button behave: it either returns to the previous screen or ends at home
 * after reloading data. The email button runs SendInvoiceLoader, which locks the activity bubble
 * while the invoice request runs and shows the server's reply in a dialog.
 */
package com.albelia.ui.fragments.biz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albelia.CallApiMehods;
import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.table.SendInvoice;
import com.albelia.data.OrderDetails;
import com.albelia.data.OrderItem;
import com.albelia.data.TableController;
import com.albelia.stats.Analytics;
import com.albelia.ui.FragmentStackActivity;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.SafeOnClickListener;
import com.albelia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class PastPaymentDetailsFragment extends BaseFragment {

	/**
	 * Bundle key for the boolean that updateHeader, canGoBack, onBackPressed and initButton all
	 * read back from the arguments.
	 */
	public static final String ARG_CAN_GO_BACK = "<";

	/**
	 * Protected so the quick pay subclass can replace it from its polling thread once the order
	 * arrives; every reader here checks it for null.
	 */
	protected OrderDetails orderDetails;
	private ViewGroup mView;

	public PastPaymentDetailsFragment() {
	}

	/**
	 * Puts the flag into the arguments rather than a field, so the fragment still has it after the
	 * system recreates it.
	 */
	public static PastPaymentDetailsFragment newInstance(boolean canGoBack) {
		PastPaymentDetailsFragment fragment = new PastPaymentDetailsFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_CAN_GO_BACK, canGoBack);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void updateHeader() {
		if (getHeader() != null) {
			getHeader().clear();

			// Title
			getHeader().setTitle(R.string.past_payments);

			// Back or home
			boolean canGoBack = getArguments().getBoolean(ARG_CAN_GO_BACK);
			// When canGoBack is false, the back button is hidden and the home button below is the
			// only way out.
			getHeader().showBackButton(canGoBack, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getActivity() != null) {
						getActivity().onBackPressed();
					}
				}
			});
			if (!canGoBack) {
				// Going home from here first reloads app data through loadAsyncWhenGoHome instead
				// of just switching screens.
				getHeader().showHomeButton(true, new SafeOnClickListener() {

					@Override
					public void handleOnClick(View v) {
						loadAsyncWhenGoHome();
					}
				});
			}
		}
	}

	@Override
	protected boolean canGoBack() {
		return getArguments().getBoolean(ARG_CAN_GO_BACK);
	}

	@Override
	public boolean onBackPressed() {
		boolean canGoBack = getArguments().getBoolean(ARG_CAN_GO_BACK);
		if (!canGoBack) {
			// With no earlier screen to return to, a back press goes home before the base class
			// handles it.
			getHeader().gotoHome();
		}
		return super.onBackPressed();
	}

	@Override
	public boolean shouldShowOpenTableBubble() {
		return true;
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The order must be read before getLayout runs, because the layout choice depends on
		// whether it is a quick pay order.
		orderDetails = TableController.getInstance().getOrderDetails();

		mView = (ViewGroup) inflater.inflate(getLayout(), container, false);

		updateView();

		Analytics.sendEvent("Select an order");
		return mView;
	}

	protected void updateView() {

		FontUtils.setFontForChilds(mView, FontUtils.Font.PROXIMA_REGULAR);
		TextView totalValue = (TextView) mView.findViewById(R.id.my_total_value);
		TextView subTotalValue = (TextView) mView.findViewById(R.id.my_subtotal_value);
		// Outside the US only the total is shown, so the subtotal and tax rows are hidden.
		if (!APIMethod.isUS()) {
			mView.findViewById(R.id.my_subtotal).setVisibility(View.GONE);
			mView.findViewById(R.id.my_tax).setVisibility(View.GONE);
		}
		TextView tipValue = (TextView) mView.findViewById(R.id.my_tip_value);
		TextView iPaidValue = (TextView) mView.findViewById(R.id.i_paid_value);
		// Wired before the null check on the order, so the button works even when no order was
		// loaded.
		initButton(mView);

		if (orderDetails != null) {
			// Recovers the pre-percentage amount by dividing the total price by one plus the
			// percent over 100.
			float subTotal = orderDetails.getTotalPrice() / (1 + orderDetails.getPercent() / 100);
			subTotalValue.setText(StringUtils.getCurrency() + String.format("%.2f", subTotal));

			TextView taxValue = (TextView) mView.findViewById(R.id.my_tax_value);
			taxValue.setText(StringUtils.getCurrency() + String.format("%.2f", orderDetails.getTax()));

			tipValue.setText(StringUtils.getCurrency() + String.format("%.2f", orderDetails.getTotalService()));

			// The tip row is hidden for quick pay orders and for builds whose resources turn tips
			// off.
			if (orderDetails.isQuickPay() || !getBooleanRes(R.bool.should_have_tip)) {
				mView.findViewById(R.id.my_tip).setVisibility(View.GONE);
			}

			if (getBooleanRes(R.bool.receipt_bold_items_subtotal_tax_tip)) {
				FontUtils.setFontForChilds((ViewGroup) mView.findViewById(R.id.my_subtotal), FontUtils.Font.PROXIMA_BOLD);
				FontUtils.setFontForChilds((ViewGroup) mView.findViewById(R.id.my_tax), FontUtils.Font.PROXIMA_BOLD);
				FontUtils.setFontForChilds((ViewGroup) mView.findViewById(R.id.my_tip), FontUtils.Font.PROXIMA_BOLD);
			}

			// The displayed total adds the tip actually paid to the order's total price.
			totalValue.setText(StringUtils.getCurrency() + String.format("%.2f", orderDetails.getTotalPrice() + orderDetails.getPaidTip()));
			if (getActivity() != null) {
				inflateItems((ViewGroup) mView.findViewById(R.id.items), orderDetails.getItems(), getActivity().getLayoutInflater());
			}

			// Regular orders show what this user paid, with a font chosen by resource; quick pay
			// layouts instead make the total label and value bold.
			if (!orderDetails.isQuickPay()) {
				TextView iPaidLabel = (TextView) mView.findViewById(R.id.i_paid_label);
				if (iPaidLabel != null) {
					if (getBooleanRes(R.bool.regular_font_for_total)) {
						iPaidLabel.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
					} else {
						iPaidLabel.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
					}
				}

				if (iPaidValue != null) {
					if (getBooleanRes(R.bool.regular_font_for_total)) {
						iPaidValue.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
					} else {
						iPaidValue.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
					}

					iPaidValue.setText(StringUtils.getCurrency() + String.format("%.2f", orderDetails.getTotalUserPaid()));
				}
			} else {
				TextView valueView = (TextView) mView.findViewById(R.id.my_total_value);
				valueView.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
				TextView labelView = (TextView) mView.findViewById(R.id.my_total_label);
				labelView.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
			}
		}
	}

	/**
	 * Subclasses override this, so it may run before subclass fields set after
	 * super.handleCreateView exist.
	 */
	protected void initButton(ViewGroup view) {
		TextView email = (TextView) view.findViewById(R.id.email_receipt);
		email.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.BUTTON_FONT));
		email.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					((FragmentStackActivity) getActivity()).lockBubble(true);
				}
				// The loader's bubble lock is released in its cancel and doInBackground.
				new SendInvoiceLoader(getActivity(), orderDetails.getId()).show();
			}
		});

		if (getResources().getBoolean(R.bool.bold_buttons)) {
			email.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
		}

		// A view holds one click listener, so this replaces the email action: when the screen
		// cannot go back, the button becomes a done button that goes home.
		if (!getArguments().getBoolean(ARG_CAN_GO_BACK)) {
			email.setText(R.string.past_payment_done);
			email.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loadAsyncWhenGoHome();
				}
			});
		}
	}

	/**
	 * Quick pay orders get their own layout; a null order falls back to the regular one.
	 */
	protected int getLayout() {
		int layout = 0;
		if (orderDetails != null && orderDetails.isQuickPay()) {
			Logger.l("Chosen layout for " + getClass().getSimpleName() + ": frag_past_payment_quick");
			layout = R.layout.frag_past_payment_quick;
		} else {
			Logger.l("Chosen layout for " + getClass().getSimpleName() + ": frag_past_payment");
			layout = R.layout.frag_past_payment;
		}
		return layout;
	}

	private void loadAsyncWhenGoHome() {
		// The flag stays in preferences until code elsewhere reads it after this payment.
		if (getResources().getBoolean(R.bool.should_load_nikoovim)) {
			Pref.setPrefBoolean("is_nikoovim_load_after_payment", true);
		}
		// Reloads app data through the API helper before leaving the receipt.
		CallApiMehods.callAllMethod(getActivity(), true);
		getHeader().gotoHome();
	}

	private void inflateItems(ViewGroup container, ArrayList<OrderItem> items, LayoutInflater inflater) {
		// Cleared first so repeated calls, as from the subclass polling, do not duplicate rows.
		container.removeAllViews();

		for (OrderItem item : items) {
			// Lowercasing matches "Tax", "TAX" and "tax" alike, since tax is shown in its own row.
			if (item.getName().toLowerCase().equals("tax")) {
				// Tax lines are not listed as items
				continue;
			}

			View itemView = inflater.inflate(R.layout.list_item_bill, null, true);
			itemView.findViewById(R.id.item_icon).setVisibility(View.GONE);
			TextView name = (TextView) itemView.findViewById(R.id.item_name);
			name.setText(item.getName());
			TextView price = (TextView) itemView.findViewById(R.id.item_price);
			price.setText(new StringBuilder().append(StringUtils.getCurrency()).append(String.format("%.2f", item.getPrice())).toString());

			List<OrderItem> modifiersList = item.getModifiersList();

			LinearLayout modifierLayout = (LinearLayout) itemView.findViewById(R.id.bill_modifiers);
			// The modifier block is visible only when the item has at least one modifier; each
			// modifier price is shown with a leading plus.
			if (modifiersList != null && modifiersList.size() > 0) {
				modifierLayout.removeAllViews();
				for (OrderItem modifierItem : modifiersList) {
					modifierLayout.setVisibility(View.VISIBLE);
					View modifierView = inflater.inflate(R.layout.list_item_bill_modifier, null, false);
					TextView modifierNameTv = (TextView) modifierView.findViewById(R.id.modifier_name);
					String modifierName = modifierItem.getName();
					modifierNameTv.setText(modifierName);

					TextView modifierPriceTv = (TextView) modifierView.findViewById(R.id.modifier_price);

					String modifierPrice = "+" + StringUtils.getCurrency() + String.format("%.2f", modifierItem.getPrice());
					modifierPriceTv.setText(modifierPrice);
					modifierLayout.addView(modifierView);
				}
			} else {
				modifierLayout.setVisibility(View.GONE);
			}

			// The dimension is truncated to whole pixels; padding goes on the name's parent row
			// only when it is positive.
			int pad = (int) getResources().getDimension(R.dimen.receipt_list_div_padding);
			if (pad > 0) {
				View content = (View) name.getParent();
				content.setPadding(pad, 0, pad, 0);
			}

			if (getBooleanRes(R.bool.bold_items_in_receipt)) {
				FontUtils.setFontForChilds((ViewGroup) itemView, FontUtils.Font.PROXIMA_BOLD);
			} else {
				FontUtils.setFontForChilds((ViewGroup) itemView, FontUtils.Font.PROXIMA_REGULAR);
			}

			container.addView(itemView);

			// Runs after the row is added to the container.
			updateItemTextSize(name, price);
		}
	}

	/**
	 * Screens narrower than 500 pixels get 16 dip text for both name and price instead of 17;
	 * fitTextSize then sizes the name from that starting value.
	 */
	private void updateItemTextSize(TextView name, TextView price) {
		int nameSize = 17;
		WindowManager wm = getActivity().getWindowManager();
		//noinspection deprecation
		int width = wm.getDefaultDisplay().getWidth();
		if (width < 500) {
			nameSize = 16;
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		}
		FontUtils.fitTextSize(name, nameSize);
	}

	/**
	 * Inner, not static, so it can reach the fragment's activity and strings after the request.
	 */
	public class SendInvoiceLoader extends BaseLoader {

		private SendInvoice mMethod;

		public SendInvoiceLoader(Context context, int orderId) {
			super(context);
			mMethod = new SendInvoice(context, orderId);
		}

		/**
		 * Releases the bubble lock taken by the email click, then cancels the request; any failure
		 * there is only logged.
		 */
		@Override
		public void cancel() {
			if (getActivity() != null) {
				((FragmentStackActivity) getActivity()).lockBubble(false);
			}

			try {
				mMethod.cancel();
			} catch (Exception e) {
				Logger.l(e);
			}
		}

		/**
		 * Runs the request off the UI thread, then unlocks the bubble. It shows the server's reply
		 * on the UI thread only while the loader is still showing and the fragment still has an
		 * activity.
		 */
		@Override
		protected void doInBackground() {
			mMethod.call();

			final Activity activity = getActivity();
			if (activity != null) {
				((FragmentStackActivity) activity).lockBubble(false);
				if (isShowing()) {
					((FragmentStackActivity) activity).lockBubble(false);

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ErrorDialog.show(getActivity(), "", mMethod.getReturnString(), getString(R.string.ok), null);
						}
					});
				}
			}
		}
	}
}
