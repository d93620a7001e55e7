/*
 * Shows the open-table menu as a list. Its first entry opens reordering, its last opens the bill,
 * and the entries between are web pages from a Categories argument. Creating the view starts the
 * order tracker, marks the table open in Pref, and registers this fragment as the activity's
 * item-update listener while resuming the OrderStatusChecker. Hiding the fragment unregisters it
 * and pauses the checker, and showing it again re-registers. Clicks are routed by position, using
 * the positions of the two fixed entries recorded when the list is built.
 */
package com.albelia.ui.fragments.table;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.data.Categories;
import com.albelia.data.OrderDetails;
import com.albelia.data.TableController;
import com.albelia.ui.MainActivity;
import com.albelia.ui.OrderTrackerController;
import com.albelia.ui.WebViewActivity;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.views.orderItemsHeaders.OrderItemsHeaderView;
import com.albelia.utils.FontUtils;
import com.albelia.utils.OrderStatusChecker;
import com.albelia.utils.SafeOnClickListener;

import java.util.ArrayList;
import java.util.List;

public class OpenTableMenuFragment extends BaseFragment implements
        OrderStatusChecker.OnOrderItemsChangeListener {

    private static final String ARG_WEBVIEW_CATEGORY_ITEMS = "webview_category_items";
    private static final String ARG_ORDER_DETAILS = "order_details";

    /**
     * Read from the arguments in handleCreateView and possibly null, in which case only the two
     * fixed entries appear.
     */
    private Categories mCategories;

    private ArrayList<String> mItems;
    private int reorderItemPosition;
    /**
     * Index of the bill entry, which equals 1 plus the number of category entries; with 3
     * categories it is 4.
     */
    private int viewAndPayBillItemPosition;

    public static OpenTableMenuFragment newInstance(Categories categories) {
        OpenTableMenuFragment fragment = new OpenTableMenuFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_WEBVIEW_CATEGORY_ITEMS, categories);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void updateHeader() {
        // If there is no header, nothing is set up.
        if (getHeader() != null) {
            getHeader().clear();
            getHeader().setTitle(R.string.open_table_menu_title);
            getHeader().showHomeButton(true,
                    new SafeOnClickListener() {
                        @Override
                        public void handleOnClick(View v) {
                            getHeader().gotoHome();
                        }
                    });
        }
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(
                R.layout.frag_open_table_menu, container, false);

        // initRecyclerView must run after mCategories is read, since addWebViewItems builds the
        // middle entries from it.
        initOrderDetails();
        mCategories = getArguments().getParcelable(ARG_WEBVIEW_CATEGORY_ITEMS);

        registerItemUpdateListener();
        initRecyclerView(view);

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // When shown again, this fragment re-registers and resumes the checker. When hidden, the
        // listener is cleared and the checker is paused so updates stop while another screen
        // covers this one.
        if (!hidden) {
            registerItemUpdateListener();
        } else {
            // Moved to a different screen
            ((MainActivity) getActivity()).setOnItemsUpdateListener(null);

            OrderStatusChecker checker = ((MainActivity) getActivity()).getOrderStatusChecker();
            if (checker != null) {
                checker.onPause();
            }
        }
    }

    @Override
    protected boolean canGoBack() {
        // Back never pops this fragment; onBackPressed sends the user home instead.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        getHeader().gotoHome();
        return super.onBackPressed();
    }

    /**
     * Item changes and reorder mode reach this screen but are ignored here.
     */
    @Override
    public void onOrderItemsChanged() {
    }

    @Override
    public void enterReorderItemMode(boolean isLockMode) {
    }

    protected void initOrderDetails() {
        ((OrderTrackerController) getActivity()).startOrderTracker();
        Pref.setPrefBoolean("is_table_open", true);
    }

    private void registerItemUpdateListener() {
        ((MainActivity) getActivity()).setOnItemsUpdateListener(this);

        OrderStatusChecker checker = ((MainActivity) getActivity()).getOrderStatusChecker();
        if (checker != null) {
            checker.onResume();
        }
    }

    private void initRecyclerView(ViewGroup view) {
        mItems = new ArrayList<String>();
        mItems.add(getString(R.string.open_table_menu_reorder_item));
        // Each fixed position is taken as size minus 1 right after adding. With 3 categories the
        // list is reorder, c0, c1, c2, bill, giving reorder 0 and bill 4.
        reorderItemPosition = mItems.size() - 1;

        addWebViewItems(mItems);

        mItems.add(getString(R.string.open_table_menu_view_and_pay_item));
        viewAndPayBillItemPosition = mItems.size() - 1;

        // specify an adapter
        MenuItemsAdapter adapter = new MenuItemsAdapter(mItems);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.menu_items);
        // use a linear layout manager
        LinearLayoutManager mRecyclerViewLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(mRecyclerViewLayoutManager);

        // set our adapter
        recyclerView.setAdapter(adapter);
    }

    private void addWebViewItems(List<String> items) {
        // Null or empty categories add nothing, leaving only the reorder and bill entries.
        if ((mCategories != null) && !mCategories.isEmpty()) {
            List<Categories.SingleItem> categoryItems = mCategories.getItems();
            for (Categories.SingleItem item : categoryItems) {
                items.add(item.getName());
            }
        }
    }

    /**
     * Any position that is neither fixed entry is treated as a web item.
     */
    private void onItemClicked(int itemPosition) {
        if (itemPosition == reorderItemPosition) {
            switchFragment(ObjectBuilder.buildOrderDetailsItemFragment(OrderItemsHeaderView.TAB_REORDER_ITEMS));
        } else if (itemPosition == viewAndPayBillItemPosition) {
            switchFragment(ObjectBuilder.buildOrderDetailsItemFragment());
        } else {
            onWebViewItemClicked(itemPosition);
        }
    }

    /**
     * A list position maps to the category index one lower, so position 2 opens category 1.
     */
    private void onWebViewItemClicked(int itemPosition) {
        // skip the reorder item at the top of the list => (position - 1)
        Categories.SingleItem singleItem = mCategories.getCategory(itemPosition - 1);

        OrderDetails orderDetails = TableController.getInstance().getOrderDetails();
        // The URL is built from the current order's client code, order id and business id, each
        // turned into a string.
        String url = singleItem.getFullUrl(String.valueOf(orderDetails.getClientCode()), String.valueOf(orderDetails.getId()),
                String.valueOf(orderDetails.getBizId()));

        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("url", url);
        // The page opens in WebViewActivity with its header hidden and a slide transition.
        intent.putExtra("hide_header", true);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private class MenuItemViewHolder extends RecyclerView.ViewHolder {
        // each data item is just a string in this case
        private TextView mName;

        public MenuItemViewHolder(View v) {
            super(v);
            mName = (TextView) v.findViewById(R.id.name);
            mName.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, so a reused holder reports the
                    // row it is currently bound to.
                    onItemClicked(MenuItemViewHolder.this.getPosition());
                }
            });
        }


        public void setViewHolderData(String item) {
            mName.setText(item);
        }
    }

    // RecyclerView.Adapter
    private class MenuItemsAdapter extends RecyclerView.Adapter<MenuItemViewHolder> {
        /**
         * Shares the fragment's mItems list rather than a copy.
         */
        private List<String> mItems;

        // Provide a suitable constructor
        public MenuItemsAdapter(List<String> items) {
            mItems = items;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_open_table_menu, parent, false);

            return new MenuItemViewHolder(view);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(MenuItemViewHolder holder, int position) {
            holder.setViewHolderData(mItems.get(position));
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return mItems != null ? mItems.size() : 0;
        }
    }
}
