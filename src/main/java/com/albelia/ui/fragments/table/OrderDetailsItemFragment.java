/*
 * Shows the current table's bill as a checklist of items so a guest can tick items or type an
 * amount to pay, then sends them toward checkout. Order data is read from the TableController
 * singleton; updateItems drops "Tax" rows and feeds ItemListAdapter, and every selection change in
 * the adapter calls back into onSelectedItemsChanged, which rewrites the balance and total fields.
 * Pull-to-refresh starts a RefreshItemsThread that calls GetOrderDetails off the UI thread and
 * then reloads the list on the UI thread. While the fragment is visible it registers an
 * items-changed listener with the activity's OrderStatusChecker, and it clears that listener and
 * pauses the checker when hidden. The continue button parses the total field back into a number,
 * picks PAY_ALL or PAY_BY_ITEMS, and either moves to checkout or shows a zero-amount or no-items
 * dialog.
 */
package com.albelia.ui.fragments.table;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.table.GetOrderDetails;
import com.albelia.data.OrderDetails;
import com.albelia.data.OrderItem;
import com.albelia.data.TableController;
import com.albelia.stats.Analytics;
import com.albelia.ui.FragmentStackActivity;
import com.albelia.ui.MainActivity;
import com.albelia.ui.OrderTrackerController;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.YesNoDialog;
import com.albelia.ui.views.CustomEditText;
import com.albelia.utils.CancelableThread;
import com.albelia.utils.FontUtils;
import com.albelia.utils.KeyboardUtils;
import com.albelia.utils.OrderStatusChecker;
import com.albelia.utils.SafeOnClickListener;
import com.albelia.utils.StringUtils;
import com.albelia.utils.SwipePullToRefresh;

import java.util.ArrayList;
import java.util.Iterator;

public class OrderDetailsItemFragment extends MakePayment {
    private TextView mBalanceValue;
    private ListView mList;
    private ItemListAdapter mAdapter;

    private RefreshItemsThread mRefreshItemsThread;

    protected SwipeRefreshLayout pullToRefreshLayout;

    private TextView selectAll;
    private TextView deselectAll;
    private CustomEditText mTotalValue;

    public static OrderDetailsItemFragment newInstance() {
        return new OrderDetailsItemFragment();
    }

    /**
     * The init order matters: the top buttons and the balance panel must exist before
     * initItemsList, because building the adapter immediately calls onSelectedItemsChanged and
     * setSelectedDeselectBtn, which write to mTotalValue, mBalanceValue and the select/deselect
     * buttons.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_order_details_item, container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

        initOrderDetails();

        initTopButtons(view);
        initBalancePanel(view);
        initContinueButton(view);
        initItemsList(view);
        setSelectedDeselectBtn();

        registerItemUpdateListener();

        checkIfNeedToRefreshOrder();

        checkIfNeedToshowSurveyPopup();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A zero-amount prompt either continues to checkout with 0 on OK or sends a zero payment
        // on "No"; any other result code from that prompt is ignored.
        if (requestCode == REQUEST_ZERO_AMOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                moveToCheckoutPage(0);
            } else if (resultCode == YesNoDialog.RESULT_NO) {
                sendZeroPayment();
            }
        } else {
            if (requestCode == REQUEST_CONFIRMIRMATION_FLOATING_ACTIVITY) {
                // After the floating confirmation, a final payment moves on; otherwise the tracker
                // restarts and onHiddenChanged(false) re-registers the listener and reloads the
                // items as if the fragment had just been shown.
                if (isFinalPayment()) {
                    goToNextScreen();
                } else {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).startOrderTracker();
                    }
                    onHiddenChanged(false);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        updateFragment(hidden);

        // With nothing selected, the adapter callbacks leave 0.00 in the total, so the field is
        // refilled with the table's current subtotal instead.
        if (!hidden && mAdapter.getSelected().size() == 0) {
            mTotalValue.setText(StringUtils.getCurrency() + String.format("%.2f", TableController.getInstance().getCurrentSubTotal()));
        }
    }

    @Override
    protected void updateHeader() {
        if (getHeader() != null) {
            getHeader().clear();

            // The first tab only logs an event because it already is this screen; the second
            // replaces this fragment with the split-evenly fragment using a fade.
            getHeader().setTabs(getString(R.string.by_item), getString(R.string.evenly),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.sendEvent("Split by item tab");
                        }
                    }, new SafeOnClickListener() {
                        @Override
                        public void handleOnClick(View v) {
                            Analytics.sendEvent("Split Evenly tab");

                            switchFragment(OrderDetailsSplitEvenFragment.newInstance(), FragmentStackActivity.TRANS_FADE);
                        }
                    }, 0);

            getHeader().showBackButton(true, new SafeOnClickListener() {
                @Override
                public void handleOnClick(View v) {
                    Analytics.sendEvent("Go home from bill");
                    getHeader().gotoHome();
                }
            });

            // The rewards button and its counter appear only when the show_rewards_in_bill
            // resource is true; the count comes from the saved "header_rewards_count" preference.
            if (getResources().getBoolean(R.bool.show_rewards_in_bill)) {
                getHeader().showRewardButton(true, Pref.getPrefInt("header_rewards_count"));
                getHeader().refreshRewardsCounter();
            }
        }
    }

    /**
     * Back always sends the user home first, then returns whatever the parent class decides about
     * consuming the press.
     */
    @Override
    public boolean onBackPressed() {
        Analytics.sendEvent("Go home from bill");
        getHeader().gotoHome();
        return super.onBackPressed();
    }

    @Override
    protected boolean canGoBack() {
        return false;
    }

    /**
     * Besides reloading the list, this re-registers the items listener, which also resumes the
     * order status checker.
     */
    @Override
    protected void refreshOrder() {
        refreshOrderDetails();
        registerItemUpdateListener();
    }


    /**
     * Showing the fragment re-registers the listener and rebuilds the list; hiding it removes the
     * listener and pauses the checker, so no "bill updated" dialog can pop up for a screen the
     * user is not looking at.
     */
    protected void updateFragment(boolean hidden) {

        super.onHiddenChanged(hidden);

        if (!hidden) {
            registerItemUpdateListener();
            updateItems();
        } else {
            ((MainActivity) getActivity()).setOnItemsUpdateListener(null);
            OrderStatusChecker checker = ((MainActivity) getActivity()).getOrderStatusChecker();
            if (checker != null)
                checker.onPause();
        }
    }

    /**
     * Starts order tracking through the activity and records in preferences that a table is open.
     */
    protected void initOrderDetails() {
        ((OrderTrackerController) getActivity()).startOrderTracker();

        Pref.setPrefBoolean("is_table_open", true);
    }

    /**
     * Despite its name, this selects every item once the adapter exists, which also recomputes the
     * total to the full unpaid amount.
     */
    protected void checkIfNeedToRefreshOrder() {
        if (mAdapter != null) {
            mAdapter.selectAll();
        }
    }

    /**
     * The activity holds one listener through a setter, so calling this again replaces the
     * previous listener rather than adding a second one.
     */
    protected void registerItemUpdateListener() {
        ((MainActivity) getActivity()).setOnItemsUpdateListener(new OrderStatusChecker.OnOrderItemsChangeListener() {
            @Override
            public void onOrderItemsChanged() {
                // The change callback may arrive off the UI thread, so the reload and the dialog
                // are posted to the UI thread; a null activity means the fragment is detached and
                // the update is dropped.
                final Activity activity = getActivity();
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshOrderDetails();
                            ErrorDialog.show(getActivity(), "",
                                    getAppStringValue("UpdateBill"),
                                    getString(R.string.ok),
                                    null);
                        }
                    });
            }

            @Override
            public void enterReorderItemMode(boolean isLockMode) {

            }
        });

        OrderStatusChecker checker = ((MainActivity) getActivity()).getOrderStatusChecker();
        if (checker != null) {
            checker.onResume();
        }
    }

    /**
     * The pull-to-refresh layout must be assigned here before refreshOrderDetails runs, since that
     * method stops its spinner unconditionally.
     */
    protected void initItemsList(View view) {

        pullToRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pull_to_refresh_layout);
        SwipePullToRefresh.customizePullToRefresh(getActivity(), pullToRefreshLayout);
        mList = (ListView) view.findViewById(R.id.items);

        FontUtils.setFontForChilds(mList, FontUtils.Font.PROXIMA_BOLD);

        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });

        updateItems();
    }

    /**
     * Cancelling the previous thread before starting a new one means only the latest refresh posts
     * its result, because the thread checks isCancelled before touching the UI.
     */
    protected void refreshItems() {
        if (mRefreshItemsThread != null) {
            mRefreshItemsThread.cancel();
            mRefreshItemsThread = null;
        }

        mRefreshItemsThread = new RefreshItemsThread(getActivity());
        mRefreshItemsThread.start();
    }

    /**
     * Does nothing when the table has no order details or no items yet. The first call creates the
     * adapter seeded with the selection TableController remembers; later calls go through the
     * adapter's update so ticked items stay ticked across reloads.
     */
    protected void updateItems() {

        OrderDetails orderDetails = TableController.getInstance().getOrderDetails();

        if (orderDetails != null) {

            ArrayList<OrderItem> orderItems = orderDetails.getItems();

            if (orderItems != null) {

                ArrayList<OrderItem> filterList = filterOrderDetailsList(orderItems);

                if (mAdapter != null) {
                    mAdapter.udpate(filterList);
                } else {
                    mAdapter = new ItemListAdapter(getActivity(), filterList, TableController.getInstance().getSelectedItems());
                    mList.setAdapter(mAdapter);
                }
            }
        }
    }

    /**
     * Sums the prices of unpaid, selected items and caps the result at the order subtotal.
     * Example: unpaid selected items at 10.00 and 5.50 with a subtotal of 12.00 give 15.50, capped
     * to 12.00 and shown in the total field. Nothing is written while the table has no order
     * details.
     */
    protected void onSelectedItemsChanged(ArrayList<OrderItem> selectedItems) {
        float toPay = 0;

        Iterator<OrderItem> iter = selectedItems.iterator();
        while (iter.hasNext()) {
            OrderItem item = iter.next();
            if (!item.isPaidFor() && item.isSelected())
                toPay += item.getPrice();
        }

        if (TableController.getInstance().getOrderDetails() != null) {
            float balanceValueWithoutTax = TableController.getInstance().getOrderDetails().getSubTotal();

            mBalanceValue.setText(StringUtils.getCurrency() + String.format("%.2f", balanceValueWithoutTax));

            if (toPay > balanceValueWithoutTax)
                toPay = balanceValueWithoutTax;

            // A negative sum, for example from a negatively priced item, is shown as 0.00 rather
            // than as a negative amount.
            if (toPay < 0) {
                mTotalValue.setText(StringUtils.getCurrency() + String.format("%.2f", 0.0f));
            } else {
                mTotalValue.setText(StringUtils.getCurrency() + String.format("%.2f", toPay));
            }

            setSelectedDeselectBtn();
        }
    }

    /**
     * The survey thank-you popup is one-shot: the flag is cleared before the dialog is shown, so
     * it appears once per time it is set.
     */
    protected void checkIfNeedToshowSurveyPopup() {
        if (Pref.getPrefBoolean("should_show_survey_thanks_popup")) {
            Pref.setPrefBoolean("should_show_survey_thanks_popup", false);

            ErrorDialog.show(getActivity(), "",
                    getString(R.string.survey_dialog_popup),
                    getString(R.string.ok),
                    null);
        }
    }


    private void initTopButtons(View view) {
        selectAll = (TextView) view.findViewById(R.id.select_all);
        deselectAll = (TextView) view.findViewById(R.id.deselect_all);
        deselectAll.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
        selectAll.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));

        deselectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter != null) {
                    mAdapter.deselectAll();
                }
            }
        });

        // Only one of the two buttons is visible at a time (see setSelectedDeselectBtn), and this
        // one also toggles, deselecting everything when all rows are already ticked. Unlike the
        // deselect button, it assumes the adapter already exists.
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mAdapter.isAllSelected()) {
                    mAdapter.deselectAll();
                } else {
                    mAdapter.selectAll();
                }
            }
        });

        TextView addFriend = (TextView) view.findViewById(R.id.add_a_friend);
        addFriend.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
        addFriend.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {

                // Nothing happens when the network is unavailable; showNetworkNotAvailError shows
                // its own message in that case.
                if (!APIMethod.showNetworkNotAvailError(getActivity())) {
                    Analytics.sendEvent("Add a Friend to the table selected");

                    // The add_friend_use_transparent_layout resource chooses between a floating
                    // overlay and a full fragment switch.
                    if (getBooleanRes(R.bool.add_friend_use_transparent_layout)) {
                        ((MainActivity) getActivity()).showFloatingFragment(AddGuestFragment.newInstance());
                    } else {
                        switchFragment(AddGuestFragment.newInstance());
                    }
                }
            }
        });
    }

    private void initContinueButton(View view) {
        TextView btn = (TextView) view.findViewById(R.id.continue_btn);
        btn.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {

                if (!APIMethod.showNetworkNotAvailError(getActivity())) {
                    // PAY_ALL is the default and is replaced below only when some visible items
                    // are left unticked.
                    TableController.getInstance().setPaymentMode(TableController.PaymentMode.PAY_ALL);

                    float subtotal = 0;
                    OrderDetails orderDetails = TableController.getInstance().getOrderDetails();

                    try {
                        // The total field always holds the currency prefix followed by a "%.2f"
                        // number, so the first character is dropped and a locale comma is turned
                        // into a dot. Example: "$12,50" becomes "12.50" and parses to 12.5. If
                        // parsing fails the amount stays 0 and falls into the zero-amount branch
                        // below.
                        String total = mTotalValue.getText().toString().substring(1).replace(',', '.');
                        subtotal = Float.parseFloat(total);
                    } catch (Exception e) {
                        Logger.l(e);
                    }

                    // Comparing against the Tax-filtered list matches what the adapter holds, so
                    // ticking every visible row keeps PAY_ALL. The amount stored with the
                    // selection is the parsed field, which may be a typed value rather than the
                    // sum of the ticked items.
                    if (orderDetails != null && mAdapter.getSelected().size() < filterOrderDetailsList(orderDetails.getItems()).size()) {

                        TableController.getInstance().setPaymentMode(TableController.PaymentMode.PAY_BY_ITEMS);
                        TableController.getInstance().setSelectedItems(mAdapter.getSelected(), subtotal);
                    }

                    if (subtotal <= 0) {
                        if (subtotal < 0) {
                            ErrorDialog.show(getActivity(), "",
                                    getString(R.string.zero_pay) + " " + StringUtils.getCurrency() + "0.00",
                                    getString(R.string.ok),
                                    null);
                        } else if (orderDetails != null && orderDetails.getItems().size() != 0) {
                            // With the should_continue_to_bill_with_zero_amount resource set, a
                            // zero total may continue only if the whole order's subtotal is also
                            // zero; a zero total on a non-zero bill still gets the zero-pay
                            // message.
                            if (getBooleanRes(R.bool.should_continue_to_bill_with_zero_amount)) {

                                if (TableController.getInstance().getOrderDetails().getSubTotal() == 0) {
                                    continueWithZeroAmount();
                                } else {
                                    ErrorDialog.show(getActivity(), "",
                                            getString(R.string.zero_pay) + " " + StringUtils.getCurrency() + "0.00",
                                            getString(R.string.ok),
                                            null);
                                }
                            } else {
                                ErrorDialog.show(getActivity(), "",
                                        getString(R.string.zero_pay) + " " + StringUtils.getCurrency() + "0.00",
                                        getString(R.string.ok),
                                        null);
                            }

                        } else {
                            // This branch covers a missing order or one with no items at all, and
                            // shows the "Noitems" text instead of the zero-pay message.
                            ErrorDialog.show(getActivity(), "",
                                    getAppStringValue("Noitems"),
                                    getString(R.string.ok),
                                    null);
                        }
                    } else {
                        moveToCheckoutPage(subtotal);
                    }
                }
            }
        });

        // The bold_buttons resource decides whether the continue button uses the bold font.
        if (getResources().getBoolean(R.bool.bold_buttons))
            btn.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
    }

    private void initBalancePanel(View view) {

        ViewGroup totalLine = (ViewGroup) view.findViewById(R.id.my_total_line);
        FontUtils.setFontForChilds(totalLine, FontUtils.Font.PROXIMA_BOLD);

        mTotalValue = (CustomEditText) view.findViewById(R.id.my_total_value);
        mTotalValue.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD), Typeface.BOLD);
        mTotalValue.setText(StringUtils.getCurrency() + "0.00");

        // Hiding the keyboard or pressing an editor action releases focus through the activity,
        // which triggers the focus-lost validation below; returning false leaves the default
        // editor action handling in place.
        mTotalValue.setOnKeyboardHiddenListener(new CustomEditText.OnKeyboardHiddenListener() {
            @Override
            public void onKeyboardHidden() {
                ((MainActivity) getActivity()).releaseFocus();
            }
        });

        mTotalValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Logger.l("total onEditorAction " + actionId + ", " + event);
                ((MainActivity) getActivity()).releaseFocus();
                return false;
            }
        });

        mTotalValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                float toPay = 0;
                OrderDetails orderDetails = TableController.getInstance().getOrderDetails();

                Logger.l("total focus: " + hasFocus);

                if (hasFocus) {
                    // The field is cleared on focus so the user types a bare number; that is why
                    // the focus-lost branch parses the text without stripping a currency prefix.
                    mTotalValue.setText("");
                    KeyboardUtils.showKeyboard(mTotalValue);
                } else {
                    String valueStr = mTotalValue.getText().toString();

                    try {
                        toPay = Float.parseFloat(valueStr);
                    } catch (Exception e) {
                        Logger.l(e);
                    }

                    // A zero, negative or unparsable amount drops the item selection and falls
                    // back to the full subtotal with everything selected, followed by the zero-pay
                    // message.
                    if (toPay <= 0) {
                        mAdapter.deselectAll();

                        Iterator<OrderItem> iter = mAdapter.getSelected().iterator();
                        while (iter.hasNext()) {
                            OrderItem item = iter.next();
                            if (!item.isPaidFor() && item.isSelected())
                                toPay += item.getPrice();
                        }

                        if (toPay <= 0) {

                            mAdapter.selectAll();
                            toPay = orderDetails.getSubTotal();

                            ErrorDialog.show(getActivity(), "",
                                    getString(R.string.zero_pay) + " " + StringUtils.getCurrency() + "0.00",
                                    getString(R.string.ok),
                                    null);

                        } else if (toPay - orderDetails.getSubTotal() > 0.11) {

                            toPay = orderDetails.getSubTotal();

                            String text = getAppStringValue("cantPayThatMuch");

                            mAdapter.selectAll();

                            ErrorDialog.show(getActivity(), "",
                                    text,
                                    getString(R.string.ok),
                                    null);
                        }
                    } else {

                        // A typed amount below the subtotal clears the item selection, so the
                        // payment is taken as a custom amount rather than a set of items.
                        if (toPay < orderDetails.getSubTotal()) {
                            mAdapter.deselectAll();
                        }

                        // Amounts over the subtotal by more than 0.016 are reset to the subtotal
                        // with every item selected. Example: with a subtotal of 20.00, typing
                        // 20.01 is kept, while typing 25 becomes 20.00 and shows the
                        // "cantPayThatMuch" message.
                        if (toPay - orderDetails.getSubTotal() > 0.016) {

                            toPay = orderDetails.getSubTotal();

                            String text = getAppStringValue("cantPayThatMuch");

                            mAdapter.selectAll();

                            ErrorDialog.show(getActivity(), "",
                                    text,
                                    getString(R.string.ok),
                                    null);
                        }

                    }

                    // This must come after the adapter calls above, because selectAll and
                    // deselectAll rewrite the total field through onSelectedItemsChanged; this
                    // write leaves the validated amount in place.
                    mTotalValue.setText(StringUtils.getCurrency() + String.format("%.2f", toPay));
                }
            }
        });

        mBalanceValue = (TextView) view.findViewById(R.id.balance_value);
        mBalanceValue.setText(StringUtils.getCurrency() + "0.00");
    }

    /**
     * Called on the UI thread both after a pull-to-refresh and when the checker reports changed
     * items; it stops the spinner, reloads the list, which recomputes the totals, and refreshes
     * the rewards counter when that feature is on.
     */
    protected void refreshOrderDetails() {
        pullToRefreshLayout.setRefreshing(false);

        updateItems();

        if (getResources().getBoolean(R.bool.show_rewards_in_bill))
            getHeader().refreshRewardsCounter();
    }

    /**
     * Builds a new list without items named "Tax" in any letter case, so tax lines never appear as
     * selectable rows; the input list itself is not changed.
     */
    protected ArrayList<OrderItem> filterOrderDetailsList(ArrayList<OrderItem> list) {
        ArrayList<OrderItem> filterList = new ArrayList<OrderItem>();

        for (OrderItem orderItem : list) {

            if (!orderItem.getName().equalsIgnoreCase("Tax"))
                filterList.add(orderItem);
        }
        return filterList;
    }

    /**
     * Exactly one of the two buttons is visible: "deselect all" once every row is ticked, "select
     * all" otherwise or when there is no adapter yet.
     */
    private void setSelectedDeselectBtn() {
        if (mAdapter != null && mAdapter.isAllSelected()) {
            selectAll.setVisibility(View.GONE);
            deselectAll.setVisibility(View.VISIBLE);
        } else {
            deselectAll.setVisibility(View.GONE);
            selectAll.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Selection is kept on the OrderItem objects themselves through setSelected, not in the
     * adapter, and every change ends with a call to the fragment's onSelectedItemsChanged so the
     * totals follow the checkboxes.
     */
    private class ItemListAdapter extends BaseAdapter {
        private LayoutInflater mInfalter;
        private ArrayList<OrderItem> mItems;

        public ItemListAdapter(Context context, ArrayList<OrderItem> items, ArrayList<OrderItem> selectedItems) {
            mInfalter = LayoutInflater.from(context);
            mItems = items;
            // A remembered selection only recomputes the totals from that list's own flags;
            // without one, every row starts selected.
            if (selectedItems != null) {
                selectItems(selectedItems);
            } else {
                selectAll();
            }
        }

        /**
         * Returns a new list of the ticked items in display order, each time it is called.
         */
        public ArrayList<OrderItem> getSelected() {
            ArrayList<OrderItem> selected = new ArrayList<OrderItem>();

            Iterator<OrderItem> iter = mItems.iterator();
            while (iter.hasNext()) {
                OrderItem item = iter.next();
                if (item.isSelected()) {
                    selected.add(item);
                }
            }

            return selected;
        }

        /**
         * Carries the selection across a reload by matching item ids: an item whose id was ticked
         * before stays ticked, and any other item takes the old "all selected" state. Example: if
         * all three old items were ticked, a newly added fourth item starts ticked; if one had
         * been unticked, the new item starts unticked.
         */
        public void udpate(ArrayList<OrderItem> items) {
            ArrayList<OrderItem> prevSelected = getSelected();
            boolean isAllSelected = isAllSelected();

            mItems = items;

            for (int i = 0; i < mItems.size(); i++) {
                OrderItem newItem = mItems.get(i);
                newItem.setSelected(isAllSelected);

                for (int j = 0; j < prevSelected.size(); j++) {
                    OrderItem oldItem = prevSelected.get(j);

                    if (oldItem.getId() == newItem.getId())
                        newItem.setSelected(oldItem.isSelected());
                }
            }

            notifyDataSetChanged();

            OrderDetailsItemFragment.this.onSelectedItemsChanged(getSelected());
        }

        /**
         * Rows named "Tax" in any case are ignored, and an empty list counts as all selected.
         */
        public boolean isAllSelected() {
            for (int i = 0; i < mItems.size(); i++) {
                OrderItem item = mItems.get(i);

                if (item.getName().equalsIgnoreCase("Tax"))
                    continue;

                if (!item.isSelected())
                    return false;
            }
            return true;
        }

        /**
         * Does not change any item's flag; it redraws the rows and recomputes the totals from the
         * passed list.
         */
        public void selectItems(ArrayList<OrderItem> selectedItems) {
            notifyDataSetChanged();

            OrderDetailsItemFragment.this.onSelectedItemsChanged(selectedItems);
        }

        /**
         * Paid items are ticked too, but they add nothing to the amount, because
         * onSelectedItemsChanged skips paid items.
         */
        public void selectAll() {
            for (int i = 0; i < mItems.size(); i++) {
                OrderItem item = mItems.get(i);
                item.setSelected(true);
            }

            notifyDataSetChanged();

            OrderDetailsItemFragment.this.onSelectedItemsChanged(getSelected());
        }

        /**
         * Rows named exactly "Tax" keep their flag; this match is case-sensitive, unlike the
         * filter and isAllSelected.
         */
        public void deselectAll() {
            for (int i = 0; i < mItems.size(); i++) {

                if (!mItems.get(i).getName().equals("Tax"))
                    mItems.get(i).setSelected(false);
            }

            notifyDataSetChanged();

            OrderDetailsItemFragment.this.onSelectedItemsChanged(getSelected());
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        /**
         * Row ids are list positions, so an id does not follow an item across reloads.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Standard view-holder recycling: views and fonts are looked up once per inflated row
            // and cached in the tag.
            if (convertView == null) {
                convertView = mInfalter.inflate(R.layout.list_item_order, null);

                holder = new ViewHolder();

                holder.mName = (TextView) convertView.findViewById(R.id.name);
                holder.mName.setTypeface(FontUtils.getFont(OrderDetailsItemFragment.this.getActivity(), FontUtils.Font.PROXIMA_REGULAR));
                holder.mPrice = (TextView) convertView.findViewById(R.id.price);
                holder.mPrice.setTypeface(FontUtils.getFont(OrderDetailsItemFragment.this.getActivity(), FontUtils.Font.PROXIMA_REGULAR));
                holder.mCross = (ImageView) convertView.findViewById(R.id.cross);
                holder.mCheck = (ImageView) convertView.findViewById(R.id.check);
                holder.mCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checkbox's tag is rebound to the current item on every getView, so a
                        // recycled row always toggles the item it is showing now. The image is
                        // swapped here directly instead of redrawing the whole list.
                        OrderItem item = (OrderItem) v.getTag();
                        if (item.isSelected()) {
                            item.setSelected(false);
                            ((ImageView) v).setImageResource(R.drawable.checkbox);
                        } else {
                            item.setSelected(true);
                            ((ImageView) v).setImageResource(R.drawable.checkbox_v);
                        }

                        OrderDetailsItemFragment.this.onSelectedItemsChanged(getSelected());
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            OrderItem item = mItems.get(position);

            holder.mName.setText(item.getName());

            holder.mPrice.setText(StringUtils.getCurrency() + String.format("%.2f", item.getPrice()));

            holder.mCheck.setTag(item);

            // Paid items get a disabled checkbox with the paid image and greyed text; the cross is
            // shown only when the show_cross_on_paid_item resource is true. Unpaid rows reset
            // colours, the cross and the enabled state, because a recycled view may have shown a
            // paid item.
            if (item.isPaidFor()) {
                holder.mCheck.setEnabled(false);
                holder.mCheck.setImageResource(R.drawable.v_paid);

                holder.mName.setTextColor(OrderDetailsItemFragment.this.getResources().getColor(R.color.main_text_color_disabled));
                holder.mPrice.setTextColor(OrderDetailsItemFragment.this.getResources().getColor(R.color.main_text_color_disabled));

                if (OrderDetailsItemFragment.this.getResources().getBoolean(R.bool.show_cross_on_paid_item)) {
                    holder.mCross.setVisibility(View.VISIBLE);
                } else {
                    holder.mCross.setVisibility(View.INVISIBLE);
                }

            } else {
                holder.mName.setTextColor(OrderDetailsItemFragment.this.getResources().getColor(R.color.order_list_item_color));
                holder.mPrice.setTextColor(OrderDetailsItemFragment.this.getResources().getColor(R.color.order_list_item_color));

                holder.mCross.setVisibility(View.INVISIBLE);
                holder.mCheck.setEnabled(true);

                if (item.isSelected()) {
                    holder.mCheck.setImageResource(R.drawable.checkbox_v);
                } else {
                    holder.mCheck.setImageResource(R.drawable.checkbox);
                }
            }

            return convertView;
        }

        private class ViewHolder {
            TextView mName;
            TextView mPrice;
            ImageView mCheck;
            ImageView mCross;
        }
    }

    /**
     * Refreshes order details for pull-to-refresh on its own thread, so the blocking API call
     * stays off the UI thread; only the UI updates are posted back.
     */
    private class RefreshItemsThread extends CancelableThread {
        private GetOrderDetails mMethod;

        public RefreshItemsThread(Context context) {
            super(context, false);
        }

        @Override
        public void run() {
            final OrderDetails orderDetails = TableController.getInstance().getOrderDetails();

            // With no current order nothing is fetched, and the pull-to-refresh spinner is not
            // stopped by this thread.
            if (orderDetails != null) {
                mMethod = new GetOrderDetails(OrderDetailsItemFragment.this.getActivity(), orderDetails.getId(), 0L);
                mMethod.call();

                final Activity activity = OrderDetailsItemFragment.this.getActivity();
                // A cancelled thread or a detached fragment skips the UI update, so only the
                // newest refresh touches the list.
                if (!isCancelled() && activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            OrderDetailsItemFragment.this.showLoader(false);

                            // Before reloading, the checker's last known order details are passed
                            // to OrderStatusChecker.buildNewOrderDetails; the list is then rebuilt
                            // from TableController in refreshOrderDetails.
                            OrderStatusChecker checker = ((MainActivity) OrderDetailsItemFragment.this.getActivity()).getOrderStatusChecker();
                            if (checker != null) {
                                OrderDetails lastOrderDetails = checker.getOrderDetails();
                                OrderStatusChecker.buildNewOrderDetails(lastOrderDetails);
                            }

                            refreshOrderDetails();
                        }
                    });
            }
        }
    }
}
