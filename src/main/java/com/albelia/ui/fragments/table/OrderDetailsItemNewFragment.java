/*
 * Shows the open table's bill as a RecyclerView of order items and lets the user pay everything,
 * pay for chosen items, split the bill evenly among guests, or reorder items. A tab header calls
 * back into onTabClicked and onXHeaderButtonClicked, and mCurrentTab holds the active mode. The
 * continue button reads that mode in getContinueFunctionalty to pick a checkout path. Mode
 * switches pass show/animate flags and a window of visible positions to the inner ItemsAdapter, so
 * only visible rows queue width animations, which are later played together. Order data is read
 * from the TableController singleton; the selection total and list are shared by the fragment, the
 * adapter and the row click handlers.
 */
package com.albelia.ui.fragments.table;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.table.SendPlaceOrder;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.OrderDetails;
import com.albelia.data.OrderItem;
import com.albelia.data.TableController;
import com.albelia.stats.Analytics;
import com.albelia.ui.MainActivity;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.views.Header;
import com.albelia.ui.views.HorizontalPicker;
import com.albelia.ui.views.orderItemsHeaders.OrderItemsHeaderView;
import com.albelia.utils.FontUtils;
import com.albelia.utils.MathUtil;
import com.albelia.utils.OrderStatusChecker;
import com.albelia.utils.SafeOnClickListener;
import com.albelia.utils.StringUtils;
import com.albelia.utils.SwipePullToRefresh;
import com.albelia.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Fragment for the item-level bill screen; it is also the tab header's listener, registered while
 * visible and cleared while hidden.
 */
public class OrderDetailsItemNewFragment extends OrderDetailsItemFragment implements OrderItemsHeaderView.OrderItemHeaderActions {

    /**
     * The argument is read twice: handleCreateView uses it to decide whether the first header
     * shows an X button, and initTabIfNeed uses it to press that tab through the header.
     */
    public static final String ARG_TAB_TO_OPEN = "tab_to_open";
    /**
     * Sentinel for "open no tab"; the no-argument factory passes it.
     */
    public static final int NO_TAB_TO_OPEN = -1;
    /**
     * Items ticked in select-items mode. markAllItems and onSelectItemsTabClicked replace it with
     * a new list, and it is handed to TableController when the user continues.
     */
    protected ArrayList<OrderItem> mSelectedItemsList;
    /**
     * Total units picked for reorder across all rows. Each plus or minus tap moves it by one, and
     * resetReorderContinueBtn recounts it from every item's getReorderQuantity.
     */
    private int mReorderItemsCounter;
    /**
     * While false, taps on the continue button are ignored and setContinueBtnText changes neither
     * text nor colour, so the lock label stays until lockUnlockBtn(false) or a failed reorder
     * request sets it back to true.
     */
    private boolean mIsContinueBtnEnable;
    /**
     * Per-guest amount in split-evenly mode, after rounding and the near-subtotal snap; the
     * split-evenly continue path checks this value.
     */
    private float mPriceValue;

    /**
     * Height of the center layout, captured in a posted runnable after layout. The split-evenly
     * drawer animates between 0 and this height, and the value stays 0 until that runnable has
     * run.
     */
    private int mCenterLayoutHeight;

    //Tab view Components
    // open tab: 0 - none, 1 - reorder, 3 - split evenly, 4 - select items
    protected int mCurrentTab;
    /**
     * Tab strip; clicks on it arrive through OrderItemHeaderActions, and its own
     * onXHeaderButtonClicked is called together with this fragment's to leave a mode.
     */
    protected OrderItemsHeaderView mTabHeaderView;
    /**
     * Guest-count picker; its values are parsed as integers when one is selected.
     */
    private HorizontalPicker mGuestPicker;
    private LinearLayout mSplitEvenlyDrawer;
    private FrameLayout mReorderDrawerView;
    private TextView mSplitTotalTextView;
    private TextView mSplitPriceView;
    private TextView mContinueBtn;
    /**
     * Running total of the selected amounts in select-items mode. Row taps add or remove the item
     * price plus its modifiers; markAllItems and resetSelectedContinueBtn rebuild it from scratch.
     */
    protected float mSubTotalCounter;
    /**
     * Number of guests the bill is divided by; set to 2 at registration and by resetSplitEvenly.
     */
    private int mSplitEvenlyBy;
    private LinearLayoutManager mRecyclerViewLayoutManager;
    /**
     * Runs the delayed coach-mark guides; onPause drops everything still pending on it.
     */
    private Handler mHandler;

    /**
     * Rows taken out of the list while the reorder tab is open, each mapped to its index before
     * removal. Being a LinkedHashMap, it hands entries back in removal order, which is ascending
     * index order, so each reinsertion lands where it was.
     */
    private HashMap<OrderItem, Integer> mRemovedListItems;
    private ItemsAdapter mAdapter;

    /**
     * Target height of the most recent split-evenly drawer animation: mCenterLayoutHeight after
     * opening, 0 after closing. onXHeaderButtonClicked reads it to choose which way to animate.
     */
    private int toValueAnimate;

    private RecyclerView mList;
    /**
     * True when a tab was requested at creation. initHeaderOnOpenTableMenu consumes it once, so
     * only the first header build shows X instead of back.
     */
    private boolean shouldSetXOnHeader;

    /**
     * Creates the fragment with no tab preselected.
     */
    public static OrderDetailsItemNewFragment newInstance() {
        return newInstance(NO_TAB_TO_OPEN);
    }

    /**
     * handleCreateView and initTabIfNeed call getArguments() with no null check, so create the
     * fragment through one of these factories.
     */
    public static OrderDetailsItemNewFragment newInstance(int tabToOpen) {
        OrderDetailsItemNewFragment fragment = new OrderDetailsItemNewFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB_TO_OPEN, tabToOpen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the screen and applies the regular font to every child before the per-view
        // fonts set below.
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_order_details_item_new, container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);
        mReorderItemsCounter = 0;
        mHandler = new Handler();
        // Must be set before the header is built, because initHeaderOnOpenTableMenu reads it.
        shouldSetXOnHeader = getArguments().getInt(ARG_TAB_TO_OPEN) != NO_TAB_TO_OPEN;
        registerItemUpdateListener();
        // The order of these calls matters. initViews sets up mContinueBtn and initTabs sets
        // mCurrentTab, and updateItems (reached through initItemsList) uses both. initItemsList
        // creates mAdapter, which checkIfNeedToRefreshOrder uses. initTabIfNeed runs last because
        // pressing a tab touches the adapter and the split picker.
        initOrderDetails();
        initViews(view);
        initTabs(view);
        initItemsList(view);
        registerSplitEvenlyListener(view);
        checkIfNeedToRefreshOrder();
        initTabIfNeed(view);
        // Shows the items guide two seconds after the view is built. The activity check skips it
        // if the fragment is detached by then, and onPause cancels it when it has not run yet.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    showGuide(inflater);
                }
            }
        }, 2000);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token removes every callback and message on this handler, so both the items guide
        // and the split guide are cancelled.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void updateHeader() {
        // The header can be null, and then none of its buttons are set up.
        if (getHeader() != null) {
            getHeader().clear();
            getHeader().setTitle(R.string.frag_order_details_item_new_title);

            // Installs back, home or X depending on configuration and on whether a tab was
            // requested at creation.
            setHeaderFunctionalty();

            // The rewards badge starts from the count stored in preferences and is then refreshed.
            if (getResources().getBoolean(R.bool.show_rewards_in_bill)) {
                getHeader().showRewardButton(true, Pref.getPrefInt("header_rewards_count"));
                getHeader().refreshRewardsCounter();
            }

            if (getResources().getBoolean(R.bool.should_show_add_a_friend_on_header)) {
                getHeader().showAddAFriendButton(true, new SafeOnClickListener() {
                    @Override
                    public void handleOnClick(View v) {
                        // Goes on only when the network check returns false. The add-guest screen
                        // opens either as a floating fragment over this one or as a replacement,
                        // depending on a boolean resource.
                        if (!APIMethod.showNetworkNotAvailError(getActivity())) {
                            Analytics.sendEvent("Add a Friend to the table selected");
                            if (getBooleanRes(R.bool.add_friend_use_transparent_layout)) {
                                ((MainActivity) getActivity()).showFloatingFragment(AddGuestFragment.newInstance());
                            } else {
                                switchFragment(AddGuestFragment.newInstance());
                            }
                        }

                    }
                });
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Being shown again refreshes the items. If a mode is open, both the tab strip and this
        // fragment leave it, so the screen comes back in plain pay-all state.
        updateFragment(hidden);
        if (!hidden) {
            // The header listener is attached only while visible, so tab clicks from a hidden
            // instance are not handled.
            registerHeaderListener(true);
            refreshItems();
            if (mCurrentTab != OrderItemsHeaderView.NO_TAB_SELECTED) {
                mTabHeaderView.onXHeaderButtonClicked();
                onXHeaderButtonClicked();
            }
            checkIfNeedToshowSurveyPopup();
        } else {
            registerHeaderListener(false);
        }
    }

    @Override
    protected boolean canGoBack() {
        // When the open-table menu exists, back is always allowed; otherwise the parent decides.
        if (getResources().getBoolean(R.bool.is_open_table_menu_exist)) {
            return true;
        } else {
            return super.canGoBack();
        }
    }

    /**
     * Payment mode is set before any check. A negative total shows an error. A zero total with a
     * non-empty item list goes through the zero-amount path. Any other total stores the selection
     * and opens checkout. Example: ticked items of 12.50 and 7.50 give 20.00, which is passed to
     * moveToCheckoutPage.
     */
    protected void onContinueClickedOnSelectItemsMode() {
        TableController.getInstance().setPaymentMode(TableController.PaymentMode.PAY_BY_ITEMS);
        if (mSubTotalCounter < 0) {
            ErrorDialog.show(getActivity(),"", getString(R.string.zero_pay) + " " + StringUtils.getCurrency() + "0.00", getString(R.string.ok), null);
        } else {
            // A zero total with no items at all falls through and still stores the empty selection
            // and opens checkout with 0.
            if (mSubTotalCounter == 0) {
                ArrayList<OrderItem> items = TableController.getInstance().getOrderDetails().getItems();
                if (items != null && TableController.getInstance().getOrderDetails().getItems().size() != 0) {
                    continueWithZeroAmount();
                    return;
                }
            }
            TableController.getInstance().setSelectedItems(mSelectedItemsList, mSubTotalCounter);
            moveToCheckoutPage(mSubTotalCounter);
        }
    }

    /**
     * Enters select-items mode. The total is reset, the split drawer closes if it was open,
     * reorder controls are hidden without animation, and check boxes animate in. Showing check
     * boxes also clears every selection through markAllItems(false).
     */
    protected void onSelectItemsTabClicked() {
        mSubTotalCounter = 0;
        mSelectedItemsList = new ArrayList<>();
        if (mCurrentTab == OrderItemsHeaderView.TAB_SPLIT_EVENLY) {
            showSplitEvenlyDrawer(false);
        }
        showReorderItemsBtn(false, false, false);
        showItemsCheckBoxes(true, true, true);
        setContinueBtnText(getString(R.string.continue_btn_select_your_items));
        // When unlocked, setContinueBtnText paints the enabled colour, so the disabled colour has
        // to be applied after it. The button stays disabled until onCheckBoxChecked sees a
        // positive total.
        mContinueBtn.setBackgroundColor(getColorRes(R.color.action_button_disabled));
        mCurrentTab = OrderItemsHeaderView.TAB_SELECT_ITEMS;
        mContinueBtn.setEnabled(false);
    }

    /**
     * Base amount is the subtotal or the total, chosen by a boolean resource. It is divided by the
     * guest count, rounded to two places, then snapped to the subtotal if just above it. Example:
     * subtotal 40.00 split by 2 gives 20.00.
     */
    protected void onSplitEvenlySelected() {
        OrderDetails orderDetails = TableController.getInstance().getOrderDetails();
        float subTotal;
        if (getBooleanRes(R.bool.calculate_split_evenly_by_subtotal)) {
            subTotal = orderDetails.getSubTotal();
        } else {
            subTotal = orderDetails.getTotalPrice();
        }
        // Replaces the initial label set in registerSplitEvenlyListener, which always shows the
        // raw subtotal without two-decimal formatting.
        mSplitTotalTextView.setText(getString(R.string.split) + " " + StringUtils.getCurrency() + String.format("%.2f", subTotal));
        mPriceValue = getRoundForSplit(subTotal / mSplitEvenlyBy, 2);
        mPriceValue = changePriceInDeviation(mPriceValue);
        mSplitPriceView.setText(StringUtils.getCurrency() + String.format("%.2f", mPriceValue));
    }

    /**
     * Rounding is routed through an overridable method, so a subclass can change how the split
     * amount is rounded.
     */
    protected float getRoundForSplit(float value, int places) {
        return MathUtil.roundForSplit(value, places);
    }

    /**
     * Leaves whatever mode is open. Reorder shrinks its drawer and puts the hidden rows back.
     * Select-items marks its check boxes to animate away. Split-evenly animates its drawer the
     * opposite way to the last animation. Then all rows hide their controls and the mode becomes
     * NO_TAB_SELECTED.
     */
    protected void onXHeaderButtonClicked() {
        setContinueBtnTextByItems();
        mContinueBtn.setEnabled(true);
        boolean shouldAnimateCheckBoxDisapear = false;
        boolean shouldAnimateReorderDrawer = false;
        switch (mCurrentTab) {
            case OrderItemsHeaderView.TAB_REORDER_ITEMS:
                shouldAnimateReorderDrawer = true;
                showDrawerView(false);
                // The rows are reinserted without adapter notifications; the notifying
                // showReorderItemsBtn call below redraws the list.
                checkIfNeedToAddRemovedItems();
                break;
            case OrderItemsHeaderView.TAB_SELECT_ITEMS:
                shouldAnimateCheckBoxDisapear = true;
                break;
            case OrderItemsHeaderView.TAB_SPLIT_EVENLY:
                // A 0 here means the last drawer animation closed it, so it is animated open; any
                // other value means it was last opened, so it is animated closed.
                if (this.toValueAnimate == 0) {
                    showSplitEvenlyDrawer(true);
                } else {
                    showSplitEvenlyDrawer(false);
                }
                break;
            default:
                break;
        }
        // Both calls run for every mode, and the flags make only the mode that was open animate.
        // Hiding check boxes also selects all items again through markAllItems(true).
        showItemsCheckBoxes(false, shouldAnimateCheckBoxDisapear, false);
        showReorderItemsBtn(false, shouldAnimateReorderDrawer, true);
        mCurrentTab = OrderItemsHeaderView.NO_TAB_SELECTED;
    }

    /**
     * Closes the open mode, then puts the header back to its normal buttons and title.
     */
    protected void onXButtonClicked() {
        clickOnXHeader();
        if (getHeader() != null) {
            getHeader().showXButton(false, null);
            setHeaderFunctionalty();
            getHeader().setTitle(R.string.frag_order_details_item_new_title);
        }
    }

    /**
     * Swaps the normal left header button (back when the open-table menu exists, home otherwise)
     * for an X that calls onXButtonClicked.
     */
    protected void addXButtonToHeader() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onXButtonClicked();
            }
        };
        if (getHeader() != null) {
            if (getResources().getBoolean(R.bool.is_open_table_menu_exist)) {
                getHeader().showBackButton(false, null);
            } else {
                getHeader().showHomeButton(false, null);
            }
            getHeader().showXButton(true, listener);
        }
    }

    /**
     * Restores the rows removed by onReorderTabClicked. Entries come back in insertion order, so
     * for [A,D] with B stored at 1 and C at 2, adding B gives [A,B,D] and adding C gives
     * [A,B,C,D].
     */
    private void checkIfNeedToAddRemovedItems() {
        if (mRemovedListItems != null && !mRemovedListItems.isEmpty()) {
            Iterator<Map.Entry<OrderItem, Integer>> it = mRemovedListItems.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<OrderItem, Integer> pair = it.next();
                OrderItem item = pair.getKey();
                int position = pair.getValue();
                // addAt only inserts into the backing list. Both callers follow this with
                // showReorderItemsBtn(..., true), whose notifyDataSetChanged redraws the list.
                mAdapter.addAt(position, item);
                it.remove();
            }
            mRemovedListItems.clear();
        }
    }

    /**
     * Resets the tab strip's own state as well as this fragment's mode.
     */
    private void clickOnXHeader() {
        mTabHeaderView.onXHeaderButtonClicked();
        onXHeaderButtonClicked();
    }

    /**
     * Runs only when the guide is enabled in resources and its preference flag has not been
     * stored. It fills the activity's guide container with a coach-mark layout that contains a
     * transparent copy of the tab strip and header. Pressing got-it stores the flag, so the guide
     * does not come back.
     */
    private void showGuide(LayoutInflater inflater) {
        if (getResources().getBoolean(R.bool.show_guide_items) && !Pref.getPrefBoolean("show_guide_items")) {
            final ViewGroup guide = (ViewGroup) getActivity().findViewById(R.id.guide);
            guide.removeAllViews();
            guide.setVisibility(View.VISIBLE);
            View guideView = inflater.inflate(R.layout.view_guide_order_details_item_new, null);
            // An empty click listener makes the overlay consume taps, so they do not reach the
            // screen underneath.
            guideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //do nothing;
                }
            });
            guide.addView(guideView);

            View gotIt = guideView.findViewById(R.id.cm_got_it);
            // The tag carries the container into the got-it listener, which fades the container
            // and empties it.
            gotIt.setTag(guide);
            gotIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Pref.setPrefBoolean("show_guide_items", true);
                    final View view = (View) v.getTag();
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
                    // Fill-after keeps the faded state until onAnimationEnd sets the container to
                    // GONE.
                    anim.setFillAfter(true);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            view.setVisibility(View.GONE);
                            ((ViewGroup) view).removeAllViews();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    view.startAnimation(anim);
                }
            });

            OrderItemsHeaderView guideHeader = (OrderItemsHeaderView) guideView.findViewById(R.id.guide_tabs);
            // Color 0 is fully transparent, so the guide tabs show only their text and icons over
            // the dimmed screen.
            guideHeader.setBackgroundColor(0);
            for (int i = 0; i < guideHeader.getChildCount(); i++) {
                guideHeader.getChildAt(i).setBackgroundColor(0);
            }
            // Only the left tab stays visible in this guide, and its click listener is removed so
            // it cannot open a mode.
            guideHeader.findViewById(R.id.left_tab).setOnClickListener(null);
            guideHeader.findViewById(R.id.tab_div).setVisibility(View.INVISIBLE);
            guideHeader.findViewById(R.id.right_tab).setVisibility(View.INVISIBLE);

            ((TextView) guideHeader.findViewById(R.id.left_tab_text)).setTextColor(Color.WHITE);
            ((ImageView) guideHeader.findViewById(R.id.left_tab_img)).setImageResource(R.drawable.cm_plus);

            Header guideTopHeader = (Header) guideView.findViewById(R.id.guide_header);
            guideTopHeader.setBackgroundColor(0);
            ImageView friendIcon = (ImageView) guideTopHeader.findViewById(R.id.add_a_friend_btn);
            friendIcon.setImageResource(R.drawable.cm_add_friend);
            friendIcon.setVisibility(View.VISIBLE);

            // Guide texts come from app string values under fixed keys, not from Android
            // resources.
            String coachOrder1 = getAppStringValue("coachOrder1");
            String coachOrder2 = getAppStringValue("coachOrder2");

            TextView cmAddFriend = (TextView) guide.findViewById(R.id.cm_add_friend);
            cmAddFriend.setText(coachOrder2);
            cmAddFriend.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.GUIDE));

            TextView cmReorder = (TextView) guide.findViewById(R.id.cm_reorder);
            cmReorder.setText(coachOrder1);
            cmReorder.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.GUIDE));

            guide.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        }
    }

    /**
     * With the open-table menu, the header gets a back button or the one-time X; otherwise it gets
     * a home button that also sends an analytics event.
     */
    private void setHeaderFunctionalty() {
        if (getBooleanRes(R.bool.is_open_table_menu_exist)) {
            initHeaderOnOpenTableMenu();
        } else {
            getHeader().showHomeButton(true, new SafeOnClickListener() {
                @Override
                public void handleOnClick(View v) {
                    Analytics.sendEvent("Go home from bill");
                    getHeader().gotoHome();
                }
            });
        }
    }

    /**
     * The first call after a tab was requested shows X and clears the flag, so every later header
     * rebuild shows the back button.
     */
    private void initHeaderOnOpenTableMenu() {
        if (!shouldSetXOnHeader) {
            getHeader().showBackButton(true, new SafeOnClickListener() {
                @Override
                public void handleOnClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        } else {
            shouldSetXOnHeader = false;
            addXButtonToHeader();
        }
    }

    /**
     * Presses the requested tab through the header view, so the same onTabClicked path runs as for
     * a user tap.
     */
    private void initTabIfNeed(View view) {
        int tabToInit = getArguments().getInt(ARG_TAB_TO_OPEN);
        if (tabToInit != NO_TAB_TO_OPEN) {
            mTabHeaderView.clickOnTab(tabToInit, 200);
        }
    }

    /**
     * Sets up the split-evenly picker and labels. Each picker selection parses its value as the
     * guest count and recomputes the per-guest price.
     */
    private void registerSplitEvenlyListener(View view) {
        mGuestPicker = (HorizontalPicker) view.findViewById(R.id.picker);
        mSplitPriceView = (TextView) view.findViewById(R.id.split_evenly_value);

        mSplitTotalTextView = (TextView) view.findViewById(R.id.split_total_tv);
        mSplitTotalTextView.setText(getString(R.string.split) + " " + StringUtils.getCurrency() + TableController.getInstance().getOrderDetails().getSubTotal());
        if (getBooleanRes(R.bool.bold_reorder_picker_big_amount)) {
            mGuestPicker.setTypeFace(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
            mSplitPriceView.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
        } else {
            mGuestPicker.setTypeFace(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
            mSplitPriceView.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
        }

        // Default guest count, matching the value resetSplitEvenly restores.
        mSplitEvenlyBy = 2;
        mGuestPicker.setOnItemSelectedListener(new HorizontalPicker.OnItemSelected() {
            @Override
            public void onItemSelected(int index) {
                // Integer.parseInt throws NumberFormatException for a non-numeric value, so the
                // picker values must be numeric strings.
                mSplitEvenlyBy = Integer.parseInt((String) mGuestPicker.getValues()[index]);
                onSplitEvenlySelected();
            }
        });
    }

    /**
     * Snaps the per-guest price to the subtotal when it is at most 0.01 above it, after rounding
     * the difference to two places. Example: price 25.01 against subtotal 25.00 gives epsilon
     * 0.01, so 25.00 is returned; a price below the subtotal comes back unchanged.
     */
    private float changePriceInDeviation(float priceValue) {
        OrderDetails orderDetails = TableController.getInstance().getOrderDetails();
        float newPrice = priceValue;
        float epsilon = MathUtil.round(priceValue - orderDetails.getSubTotal(), 2);
        if (epsilon <= 0.01 && epsilon >= 0) {
            newPrice = orderDetails.getSubTotal();
        }

        return newPrice;
    }

    /**
     * Enters split-evenly mode. The picker and guest count are reset, the drawer opens, reorder
     * controls hide, and check boxes are hidden (animated only when leaving select-items). The
     * per-guest price is computed last, after the guest count has been reset to 2.
     */
    private void onSplitEvenlyTabClicked() {
        resetSplitEvenly();
        showSplitEvenlyDrawer(true);
        boolean shouldAnimateCheckBoxDisapear = false;
        if (mCurrentTab == OrderItemsHeaderView.TAB_SELECT_ITEMS) {
            shouldAnimateCheckBoxDisapear = true;
        }
        showReorderItemsBtn(false, false, false);
        showItemsCheckBoxes(false, shouldAnimateCheckBoxDisapear, true);
        setContinueBtnTextByItems();
        onSplitEvenlySelected();
        mCurrentTab = OrderItemsHeaderView.TAB_SPLIT_EVENLY;
    }

    /**
     * Opening sets the drawer height to 0, makes it visible and grows it to mCenterLayoutHeight
     * over 300 ms; closing shrinks it from that height to 0. toValueAnimate records which way it
     * went. After either animation, resetSplitEvenly resets the picker and guest count.
     */
    private void showSplitEvenlyDrawer(boolean shouldShow) {
        Animator anim;
        int fromValueAnimate = 0;
        this.toValueAnimate = mCenterLayoutHeight;
        AnimatorSet set = new AnimatorSet();
        set.setDuration(300);
        if (shouldShow) {
            mSplitEvenlyDrawer.getLayoutParams().height = 0;
            mSplitEvenlyDrawer.setVisibility(View.VISIBLE);
        } else {
            fromValueAnimate = mCenterLayoutHeight;
            this.toValueAnimate = 0;
        }

        anim = com.albelia.utils.AnimationUtils.resizeViewAnimation(fromValueAnimate, toValueAnimate, new com.albelia.utils.AnimationUtils.AnimationUpdateListener() {
            @Override
            public void OnAnimationUpdate(int value) {
                // The drawer height follows each animated value, and requestLayout makes the
                // change visible on the next layout pass.
                mSplitEvenlyDrawer.getLayoutParams().height = value;
                mSplitEvenlyDrawer.requestLayout();
            }
        }, new com.albelia.utils.AnimationUtils.AnimationListener() {
            @Override
            public void onAnimationStart() {
            }

            @Override
            public void onAnimationDone() {
                resetSplitEvenly();
            }
        });

        set.play(anim);
        set.start();
    }

    /**
     * The split-the-bill tab is a neutral mode. Check boxes hide, an open reorder drawer closes,
     * removed rows come back, and the mode becomes NO_TAB_SELECTED, so continue pays the whole
     * bill.
     */
    private void onSplitTheBillClicked() {
        mContinueBtn.setEnabled(true);
        setContinueBtnTextByItems();
        showItemsCheckBoxes(false, false, false);
        boolean shouldAnimateReorderDrawer = false;
        if (mCurrentTab == OrderItemsHeaderView.TAB_REORDER_ITEMS) {
            shouldAnimateReorderDrawer = true;
            showDrawerView(false);
        }
        checkIfNeedToAddRemovedItems();
        showReorderItemsBtn(false, shouldAnimateReorderDrawer, true);
        mCurrentTab = OrderItemsHeaderView.NO_TAB_SELECTED;
    }

    /**
     * Enters reorder mode. Reorder quantities are zeroed, and rows that must not appear in reorder
     * are removed and remembered. Row buttons slide in, the drawer opens, and the button ends on
     * the select-your-items text that the last call sets.
     */
    private void onReorderTabClicked() {
        mCurrentTab = OrderItemsHeaderView.TAB_REORDER_ITEMS;
        resetReorderTab();
        String postfix = getString(R.string.continue_btn_reorder_mode_part_2);
        // resetReorderTab has just set the counter to 0, so this label is built from 0 and then
        // replaced at the end of the method.
        if (1 == mReorderItemsCounter) {
            postfix = getString(R.string.continue_btn_reorder_mode_part_2_single);
        }
        setContinueBtnText(getString(R.string.continue_btn_reorder_mode_part_1) + " " + mReorderItemsCounter + " " + postfix);
        // Created on the first reorder entry and reused afterwards; checkIfNeedToAddRemovedItems
        // empties it.
        if (mRemovedListItems == null) {
            mRemovedListItems = new LinkedHashMap<>();
        }
        int counterRemovedItems = 0;
        // Items hidden from reorder are taken out of the list and remembered with their index.
        // After removeAt the following items shift left, so i-- re-checks the same index; without
        // it the item right after each removed one would be skipped. The stored index is the
        // position in the list before any removal, kept in insertion order. For [A,B,C,D] with B
        // and C hidden, B is stored at 1 and C at 2.
        for (int i = 0; i < mAdapter.getItemsList().size(); i++) {
            if (!mAdapter.getItemsList().get(i).getShowInReorder()) {
                mRemovedListItems.put(mAdapter.getItemsList().get(i), i + counterRemovedItems);
                counterRemovedItems++;
                mAdapter.removeAt(i);
                i--;
            }
        }
        showItemsCheckBoxes(false, false, false);
        // Passing the number of removed rows shifts the visible window to match the shortened
        // list.
        showReorderItemsBtn(true, true, true, counterRemovedItems);
        showDrawerView(true);
        setContinueBtnText(getString(R.string.continue_btn_select_your_items));
    }

    /**
     * Widens the reorder drawer from 0 to its dimension resource over 300 ms, or shrinks it back
     * to 0 when hiding.
     */
    private void showDrawerView(boolean shouldShow) {
        int from = 0;
        int to = (int) getResources().getDimension(R.dimen.reorder_drawer_view_width);
        if (!shouldShow) {
            from = to;
            to = 0;
        }
        AnimatorSet set = new AnimatorSet();
        set.setDuration(300);
        Animator anim = com.albelia.utils.AnimationUtils.resizeViewAnimation(from, to, new com.albelia.utils.AnimationUtils.AnimationUpdateListener() {
            @Override
            public void OnAnimationUpdate(int value) {
                mReorderDrawerView.getLayoutParams().width = value;
                mReorderDrawerView.requestLayout();
            }
        });
        set.play(anim);
        set.start();
    }

    /**
     * Dispatches the continue tap by mode. No tab and split-the-bill both pay the whole bill, and
     * an unknown value does nothing.
     */
    private void getContinueFunctionalty() {
        switch (mCurrentTab) {
            case OrderItemsHeaderView.NO_TAB_SELECTED:
            case OrderItemsHeaderView.TAB_SPLIT_THE_BILL:
                onContinueClickedOnRegularMode();
                break;
            case OrderItemsHeaderView.TAB_REORDER_ITEMS:
                callSecondOrder();
                break;
            case OrderItemsHeaderView.TAB_SPLIT_EVENLY:
                onContinueClickedOnSplitEvenlyMode();
                break;
            case OrderItemsHeaderView.TAB_SELECT_ITEMS:
                onContinueClickedOnSelectItemsMode();
                break;
            default:
                break;
        }
    }

    /**
     * Payment mode is set before any check. A zero or negative price shows an error when there are
     * no items, and otherwise takes the zero-amount path. A price more than 0.016 above the
     * subtotal is refused. Any other price stores the guest count and opens checkout with the
     * per-guest amount.
     */
    private void onContinueClickedOnSplitEvenlyMode() {
        Analytics.sendEvent("Split evenly submit button");
        TableController.getInstance().setPaymentMode(TableController.PaymentMode.PAY_SPLIT_EVENLY);
        if (mPriceValue <= 0) {
            if (TableController.getInstance().getOrderDetails().getItems().isEmpty()) {
                ErrorDialog.show(getActivity(), "", getAppStringValue("Noitems"), getString(R.string.ok), null);
                return;
            } else {
                continueWithZeroAmount();
                return;
            }
        }
        // When the split is based on the total, the share can exceed the subtotal. Example: a
        // total of 50.00 split by 2 gives 25.00, and against a subtotal of 20.00 that is refused.
        if ((mPriceValue - TableController.getInstance().getOrderDetails().getSubTotal()) > 0.016) {
            String text = getAppStringValue("cantPayThatMuch");
            ErrorDialog.show(getActivity(),"", text, getString(R.string.ok), null);
        } else {
            TableController.getInstance().setSplitBy(mSplitEvenlyBy);
            moveToCheckoutPage(mPriceValue);
        }
    }

    /**
     * Pays the whole subtotal. A subtotal of zero or less with items present takes the zero-amount
     * path; with no items, nothing happens.
     */
    private void onContinueClickedOnRegularMode() {
        OrderDetails orderDetails = TableController.getInstance().getOrderDetails();
        if (orderDetails != null) {
            TableController.getInstance().setPaymentMode(TableController.PaymentMode.PAY_ALL);
            float subtotal = orderDetails.getSubTotal();
            if (subtotal <= 0) {
                if (orderDetails.getItems() != null && orderDetails.getItems().size() != 0) {
                    continueWithZeroAmount();
                }
            } else {
                moveToCheckoutPage(subtotal);
            }
        }
    }

    /**
     * Zeroes the counter and every item's reorder quantity, so a new reorder session starts empty.
     */
    private void resetReorderTab() {
        mReorderItemsCounter = 0;
        mAdapter.resetReorderItems();
    }

    /**
     * Only runs when at least one unit is picked. It locks the button, builds a new OrderItem from
     * each picked row's JSON with the reorder quantity as its quantity, and sends them all as one
     * JSON array through SendPlaceOrder on a background task.
     */
    private void callSecondOrder() {
        if (mReorderItemsCounter > 0) {
            // The flag is cleared before writing the lock label directly, because
            // setContinueBtnText would refuse to change the button while it is locked.
            mIsContinueBtnEnable = false;
            mContinueBtn.setBackgroundColor(getResources().getColor(R.color.action_button_disabled));
            mContinueBtn.setText(getString(R.string.continue_btn_lock_mode));
            ArrayList<OrderItem> newItemList = new ArrayList<>();
            ArrayList<OrderItem> items = mAdapter.getItemsList();
            int i;
            for (i = 0; i < items.size(); i++) {
                if (items.get(i).getReorderQuantity() != 0) {
                    // setQuantity is applied to the new item, so the listed row keeps its own
                    // quantity.
                    OrderItem item = new OrderItem(items.get(i).getJSON());
                    item.setQuantity(items.get(i).getReorderQuantity());
                    newItemList.add(item);
                }
            }
            Analytics.sendReorderSubmitted(mReorderItemsCounter);
            JSONArray jsonArray = new JSONArray();
            for (i = 0; i < newItemList.size(); i++) {
                jsonArray.put(newItemList.get(i).getJSON());
            }
            new CustomAsyncTask(new SendPlaceOrder(getActivity(), jsonArray.toString()), new CustomAsyncTask.DoneListener() {

                @Override
                public void onDone(APIMethod result) {
                    // Only a non-zero error code is handled: the server message is shown and the
                    // button is unlocked. On success the button stays locked until
                    // lockUnlockBtn(false) runs.
                    if (result.getErrorCode() != 0) {
                        String errorMessage = result.getReturnString();
                        ErrorDialog.show(getActivity(),"", errorMessage, getString(R.string.ok), "");
                        mIsContinueBtnEnable = true;
                        mContinueBtn.setBackgroundColor(getResources().getColor(R.color.frag_order_details_item_new_bottom_btn_bg));
                        setContinueBtnTextByItems();
                    }
                }
            }).execute(new String[0]);
            // Leaves reorder mode right after starting the request, without waiting for the
            // result. The label update inside it is ignored while the button is locked.
            onXButtonClicked();
        }
    }

    /**
     * Same as the five-argument form with no rows removed.
     */
    private void showReorderItemsBtn(boolean shouldShow, boolean shouldAnimate, boolean shouldNotifyDataSetChanged) {
        showReorderItemsBtn(shouldShow, shouldAnimate, shouldNotifyDataSetChanged, 0);
    }

    /**
     * Subtracts the removed-row count from the layout manager's positions and clamps at 0 while
     * keeping the window's length. Example: first 0, last 7, removed 2 gives -2 and 5, then clamps
     * to 0 and 7.
     */
    private void showReorderItemsBtn(boolean shouldShow, boolean shouldAnimate, boolean shouldNotifyDataSetChanged, int removedItems) {
        int firstVisibleItemPosition = mRecyclerViewLayoutManager.findFirstVisibleItemPosition() - removedItems;
        int lastVisibleItemPosition = mRecyclerViewLayoutManager.findLastVisibleItemPosition() - removedItems;
        if (firstVisibleItemPosition < 0) {
            lastVisibleItemPosition -= firstVisibleItemPosition;
            firstVisibleItemPosition = 0;
        }
        mAdapter.showReorderItemsBtn(shouldShow, shouldAnimate, firstVisibleItemPosition, lastVisibleItemPosition, shouldNotifyDataSetChanged);
        if (shouldNotifyDataSetChanged) {
            checkIfNeedToAnimateRecyclerView();
        }
    }

    /**
     * Sends the current visible range to the adapter; only rows inside it get the animation flag.
     */
    private void showItemsCheckBoxes(boolean shouldShowCheckBoxes, boolean shouldAnimateCheckBox, boolean shouldNotifyDataSetChanged) {
        mAdapter.showCheckBoxesItems(shouldShowCheckBoxes, shouldAnimateCheckBox, mRecyclerViewLayoutManager.findFirstVisibleItemPosition(),
                mRecyclerViewLayoutManager.findLastVisibleItemPosition(), shouldNotifyDataSetChanged);
        if (shouldNotifyDataSetChanged) {
            checkIfNeedToAnimateRecyclerView();
        }
    }

    /**
     * Posted to a fresh Handler so it runs after the current message, giving the rebind from
     * notifyDataSetChanged a chance to queue row animators first.
     */
    private void checkIfNeedToAnimateRecyclerView() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mAdapter.checkIfNeedToShowAnimation();
            }
        });
    }

    /**
     * The total goes through fixRoundingNumbers before the comparison. A positive result enables
     * the button with the pay label; otherwise the button is disabled and greyed.
     */
    private void onCheckBoxChecked() {
        if (MathUtil.fixRoundingNumbers(mSubTotalCounter) > 0) {
            setContinueBtnText(getString(R.string.continue_btn_unlock_mode));
            mContinueBtn.setEnabled(true);
        } else {
            setContinueBtnText(getString(R.string.continue_btn_select_your_items));
            mContinueBtn.setBackgroundColor(getColorRes(R.color.action_button_disabled));
            mContinueBtn.setEnabled(false);
        }
    }

    /**
     * Moves the picker back to its configured first value and the guest count to 2.
     */
    private void resetSplitEvenly() {
        mGuestPicker.setSelectedItem(getActivity().getResources().getInteger(R.integer.horizontal_picker_first_value));
        mSplitEvenlyBy = 2;
    }

    /**
     * The button starts unlocked, with text based on whether the order has items. Taps run the
     * mode's continue path only while unlocked and when the network check returns false.
     */
    private void initViews(View view) {
        mIsContinueBtnEnable = true;
        mContinueBtn = (TextView) view.findViewById(R.id.bottom_btn);
        if(getResources().getBoolean(R.bool.tap_to_pay_button_bold)){
            mContinueBtn.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
        }else {
            mContinueBtn.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
        }
        setContinueBtnTextByItems();
        mContinueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsContinueBtnEnable && !APIMethod.showNetworkNotAvailError(getActivity())) {
                    getContinueFunctionalty();
                }
            }
        });
        mSplitEvenlyDrawer = (LinearLayout) view.findViewById(R.id.split_evenly_drawer);
        // Setting a click listener, even null, makes the view clickable, so taps on the drawer do
        // not fall through to the list behind it.
        mSplitEvenlyDrawer.setOnClickListener(null);
        mReorderDrawerView = (FrameLayout) view.findViewById(R.id.reorder_drawer_view);
        setCenterLayoutHeight(view);
    }

    /**
     * getHeight is 0 before layout, so the height is read in a runnable that runs once the frame
     * has been laid out.
     */
    private void setCenterLayoutHeight(View view) {
        final FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.center_layout);
        frameLayout.post(new Runnable() {
            @Override
            public void run() {
                mCenterLayoutHeight = frameLayout.getHeight();
            }
        });
    }

    /**
     * Listens for order changes from MainActivity. Each callback is moved to the UI thread and
     * skipped if the fragment has no activity. The order status checker is then resumed if one
     * exists.
     */
    @Override
    protected void registerItemUpdateListener() {
        ((MainActivity) getActivity()).setOnItemsUpdateListener(new OrderStatusChecker.OnOrderItemsChangeListener() {

            @Override
            public void onOrderItemsChanged() {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The order is refreshed first (closing any open mode), then the
                            // button is unlocked if processing has finished, then the user is told
                            // the bill changed.
                            refreshOrderDetails();
                            validateUnlockBtn();
                            ErrorDialog.show(getActivity(), "", getAppStringValue("UpdateBill"), getResources().getString(R.string.ok), null);
                        }
                    });
                }
            }

            @Override
            public void enterReorderItemMode(final boolean isLockMode) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Lets the status checker lock or unlock the continue button while the
                            // order is processing.
                            lockUnlockBtn(isLockMode);
                        }
                    });
                }
            }
        });
        OrderStatusChecker checker = ((MainActivity) getActivity()).getOrderStatusChecker();
        if (checker != null) {
            checker.onResume();
        }
    }

    /**
     * Unlocks only a locked button, and only when the order's processing status is 0.
     */
    private void validateUnlockBtn() {
        if (!mIsContinueBtnEnable && TableController.getInstance().getOrderDetails().getProcessingStatus() == 0) {
            lockUnlockBtn(false);
        }
    }

    /**
     * Lock writes the lock label directly because setContinueBtnText ignores a locked button.
     * Unlock sets the flag first so setContinueBtnTextByItems can write the label. In both cases a
     * non-empty processing message from the order is shown.
     */
    private void lockUnlockBtn(boolean isLockMode) {
        if (isLockMode) {
            mIsContinueBtnEnable = false;
            mContinueBtn.setBackgroundColor(getResources().getColor(R.color.action_button_disabled));
            mContinueBtn.setText(getString(R.string.continue_btn_lock_mode));
        } else {
            mIsContinueBtnEnable = true;
            mContinueBtn.setBackgroundColor(getResources().getColor(R.color.frag_order_details_item_new_bottom_btn_bg));
            setContinueBtnTextByItems();
        }
        String msg = TableController.getInstance().getOrderDetails().getProcessingMessage();
        if (!msg.isEmpty()) {
            ErrorDialog.show(getActivity(),"", msg, getString(R.string.ok), null);
        }
    }

    /**
     * Chooses between the pay label and the empty-bill label. Nothing changes when there are no
     * order details or no item list.
     */
    private void setContinueBtnTextByItems() {
        OrderDetails orderDetails = TableController.getInstance().getOrderDetails();
        if (orderDetails != null && orderDetails.getItems() != null) {
            if (orderDetails.getItems().size() != 0) {
                setContinueBtnText(getString(R.string.continue_btn_unlock_mode));
            } else {
                setContinueBtnText(getString(R.string.continue_btn_unlock_mode_empty_items));
            }
        }
    }

    /**
     * Marks every item in the list as selected.
     */
    private void selectAllItem(ArrayList<OrderItem> orderDetailsItems) {
        for (int i = 0; i < orderDetailsItems.size(); i++) {
            orderDetailsItems.get(i).setSelected(true);
        }
    }

    /**
     * Starts with no mode open, optionally bolds the tabs, and registers this fragment as the
     * header listener.
     */
    protected void initTabs(View view) {
        mCurrentTab = OrderItemsHeaderView.NO_TAB_SELECTED;
        mTabHeaderView = (OrderItemsHeaderView) view.findViewById(R.id.order_items_tab_header);
        if (getBooleanRes(R.bool.should_order_items_header_be_bold)) {
            FontUtils.setFontForChilds(mTabHeaderView, FontUtils.Font.PROXIMA_BOLD);
        }
        registerHeaderListener(true);
    }

    private void registerHeaderListener(boolean shouldRegisterListener) {
        if (shouldRegisterListener) {
            mTabHeaderView.setHeaderListener(this);
        } else {
            mTabHeaderView.setHeaderListener(null);
        }
    }

    /**
     * Example: with the counter at 1, a minus tap makes it 0, so the label becomes
     * select-your-items and the disabled colour is applied. It has to come after
     * setContinueBtnText, which paints the enabled colour when unlocked.
     */
    private void updateBtnAfterReorderItemClicked(boolean shouldAddItem) {
        if (shouldAddItem) {
            mReorderItemsCounter++;
        } else {
            mReorderItemsCounter--;
        }
        String continueBtnText;
        if (mReorderItemsCounter > 0) {
            continueBtnText = getString(R.string.continue_btn_reorder_mode_part_1) + " " + mReorderItemsCounter + " " + getString(R.string.continue_btn_reorder_mode_part_2);
        } else {
            continueBtnText = getString(R.string.continue_btn_select_your_items);
        }
        setContinueBtnText(continueBtnText);
        if (mReorderItemsCounter <= 0) {
            mContinueBtn.setBackgroundColor(getColorRes(R.color.action_button_disabled));
        }
    }

    /**
     * Rebuilds the select-items total from the prices of the items still selected after a refresh,
     * then updates the button from it.
     */
    private void resetSelectedContinueBtn(ArrayList<OrderItem> list) {
        mSubTotalCounter = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isSelected()) {
                mSubTotalCounter += list.get(i).getPrice();
            }
        }
        onCheckBoxChecked();
    }

    /**
     * Recounts the reorder units from the refreshed list, then writes the count label or the
     * disabled select-your-items state.
     */
    private void resetReorderContinueBtn(ArrayList<OrderItem> list) {
        mReorderItemsCounter = 0;
        for (int i = 0; i < list.size(); i++) {
            mReorderItemsCounter += list.get(i).getReorderQuantity();
        }

        if (mReorderItemsCounter > 0) {
            setContinueBtnText(getString(R.string.continue_btn_reorder_mode_part_1) + " " + mReorderItemsCounter + " " + getString(R.string.continue_btn_reorder_mode_part_2));
        } else {
            setContinueBtnText(getString(R.string.continue_btn_select_your_items));
            mContinueBtn.setBackgroundColor(getColorRes(R.color.action_button_disabled));
        }
    }

    /**
     * Shows the split guide two seconds later unless its preference flag has been stored; onPause
     * cancels it if it has not run yet.
     */
    private void checkIfNeedToShowSplitGuide() {
        if (!Pref.getPrefBoolean("show_guide_split")) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSplitGuide();
                }
            }, 2000);
        }
    }

    /**
     * Same overlay pattern as showGuide, using the second guide layout. Both tabs are shown with
     * white text and fixed labels and icons, and neither can be clicked.
     */
    private void showSplitGuide() {
        final ViewGroup guide = (ViewGroup) getActivity().findViewById(R.id.guide);
        guide.removeAllViews();
        guide.setVisibility(View.VISIBLE);
        View guideView = LayoutInflater.from(getActivity()).inflate(R.layout.view_guide_order_details_item_new_2, null);
        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do nothing;
            }
        });
        guide.addView(guideView);

        View gotIt = guideView.findViewById(R.id.cm_got_it);
        gotIt.setTag(guide);
        gotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pref.setPrefBoolean("show_guide_split", true);
                final View view = (View) v.getTag();
                Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                        ((ViewGroup) view).removeAllViews();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(anim);
            }
        });

        ViewGroup guideHeader = (ViewGroup) guideView.findViewById(R.id.guide_tabs);
        guideHeader.setBackgroundColor(0);
        for (int i = 0; i < guideHeader.getChildCount(); i++) {
            guideHeader.getChildAt(i).setBackgroundColor(0);
        }
        // Unlike the items guide, the divider is painted white here, so it shows between the two
        // visible tabs.
        guideHeader.findViewById(R.id.tab_div).setBackgroundColor(Color.WHITE);
        guideHeader.findViewById(R.id.left_tab).setOnClickListener(null);
        guideHeader.findViewById(R.id.right_tab).setOnClickListener(null);
        ((TextView) guideHeader.findViewById(R.id.left_tab_text)).setTextColor(Color.WHITE);
        ((TextView) guideHeader.findViewById(R.id.left_tab_text)).setText(R.string.tab_select_items);
        ((ImageView) guideHeader.findViewById(R.id.left_tab_img)).setImageResource(R.drawable.cm_v);
        ((TextView) guideHeader.findViewById(R.id.right_tab_text)).setTextColor(Color.WHITE);
        ((TextView) guideHeader.findViewById(R.id.right_tab_text)).setText(R.string.tab_split_evenly);
        ((ImageView) guideHeader.findViewById(R.id.right_tab_img)).setImageResource(R.drawable.cm_split_even);

        TextView cmSplit = (TextView) guide.findViewById(R.id.cm_split);
        cmSplit.setText(getAppStringValue("coachSplit1"));
        cmSplit.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.GUIDE));
        guide.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
    }

    /**
     * Any tab press first puts X in the header and enables the button; the per-tab handler can
     * then disable it again.
     */
    @Override
    public void onTabClicked(int tab) {
        addXButtonToHeader();
        mContinueBtn.setEnabled(true);
        switch (tab) {
            case OrderItemsHeaderView.TAB_REORDER_ITEMS:
                onReorderTabClicked();
                break;
            case OrderItemsHeaderView.TAB_SPLIT_THE_BILL:
                // The title changes to the split title only when the header may be changed and the
                // resource does not forbid it.
                if (getHeader() != null && !getBooleanRes(R.bool.should_change_header_on_add_a_friend_fragment)) {
                    getHeader().setTitle(R.string.split_bill);
                }
                onSplitTheBillClicked();
                // The split guide is considered only when a boolean resource enables it.
                if (getResources().getBoolean(R.bool.show_guide_split)) {
                    checkIfNeedToShowSplitGuide();
                }
                break;
            case OrderItemsHeaderView.TAB_SPLIT_EVENLY:
                onSplitEvenlyTabClicked();
                if (getHeader() != null && !getBooleanRes(R.bool.should_change_header_on_add_a_friend_fragment)) {
                    getHeader().setTitle(R.string.split_bill);
                }
                break;
            case OrderItemsHeaderView.TAB_SELECT_ITEMS:
                onSelectItemsTabClicked();
                break;
            default:
                break;
        }
    }

    /**
     * The adapter's constructor calls this when selected items exist; this class does nothing with
     * them.
     */
    @Override
    protected void onSelectedItemsChanged(ArrayList<OrderItem> selectedItems) {

    }

    /**
     * Closes any open mode before the parent reloads the order, so hidden reorder rows and drawers
     * are back in place first.
     */
    @Override
    protected void refreshOrderDetails() {
        if (mCurrentTab != OrderItemsHeaderView.NO_TAB_SELECTED) {
            onXButtonClicked();
        }
        super.refreshOrderDetails();
    }

    /**
     * Sets up pull-to-refresh and the list, then builds the adapter through updateItems.
     */
    @Override
    protected void initItemsList(View view) {
        pullToRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pull_to_refresh_layout);
        SwipePullToRefresh.customizePullToRefresh(getActivity(), pullToRefreshLayout);
        mList = (RecyclerView) view.findViewById(R.id.items);
        mRecyclerViewLayoutManager = new LinearLayoutManager(mList.getContext());
        mList.setLayoutManager(mRecyclerViewLayoutManager);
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
     * Filters the order's items and updates the button for the current mode. Every item is marked
     * selected except in select-items mode, where the user's ticks are kept. Nothing happens when
     * there are no order details or items.
     */
    @Override
    protected void updateItems() {
        if (TableController.getInstance().getOrderDetails() != null && TableController.getInstance().getOrderDetails().getItems() != null) {
            ArrayList<OrderItem> filterList = filterOrderDetailsList(TableController.getInstance().getOrderDetails().getItems());
            switch (mCurrentTab) {
                case OrderItemsHeaderView.TAB_REORDER_ITEMS:
                    resetReorderContinueBtn(filterList);
                    break;
                case OrderItemsHeaderView.TAB_SELECT_ITEMS:
                    resetSelectedContinueBtn(filterList);
                    break;
                case OrderItemsHeaderView.TAB_SPLIT_EVENLY:
                    onSplitEvenlySelected();
                    break;
                default:
                    setContinueBtnTextByItems();
                    break;
            }
            // Outside select-items mode every listed item counts as selected for pay-all.
            if (mCurrentTab != OrderItemsHeaderView.TAB_SELECT_ITEMS) {
                selectAllItem(filterList);
            }
            if (mAdapter != null) {
                mAdapter.update(filterList);
            } else {
                // The adapter is created once; later calls swap its list and redraw.
                mAdapter = new ItemsAdapter(filterList, TableController.getInstance().getSelectedItems());
                mList.setAdapter(mAdapter);
            }
        }
    }

    /**
     * Marks all items selected and rebuilds the pay-all total. mAdapter exists only if updateItems
     * found order items.
     */
    @Override
    protected void checkIfNeedToRefreshOrder() {
        mAdapter.markAllItems(true);
    }

    /**
     * Upper-cases the text when a boolean resource asks for it. Does nothing while the button is
     * locked.
     */
    public void setContinueBtnText(String continueBtnText) {
        if (mIsContinueBtnEnable) {
            String s = (getBooleanRes(R.bool.is_buttons_should_be_upper_case)) ? continueBtnText.toUpperCase() : continueBtnText;
            mContinueBtn.setText(s);
            mContinueBtn.setBackgroundColor(getColorRes(R.color.frag_order_details_item_new_bottom_btn_bg));
        }
    }

    /**
     * Row layout for items; a subclass can override it to supply another layout.
     */
    protected int getListItemLayout() {
        return R.layout.list_item_order_new;
    }

    /**
     * Called at the end of every row bind; empty here, so a subclass can override it to add more
     * data to the row.
     */
    protected void initAdditionalData(View view, OrderItem item) {

    }

    /**
     * Adapter over the filtered items. The show flags describe the final state of every row; the
     * animate flags apply only to rows between mFirstVisibleItemPosition and
     * mLastVisibleItemPosition, so off-screen rows bind straight into their end state.
     */
    private class ItemsAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private ArrayList<OrderItem> mItems;
        private boolean shouldShowItemsCheckBoxes = false;
        private boolean shouldShowItemsReorderBtn = false;
        private boolean shouldAnimateCheckBox = false;
        private boolean shouldAnimateReorderDrawer;
        private int mFirstVisibleItemPosition;
        private int mLastVisibleItemPosition;
        /**
         * Cleared by each show call and set once the queued animators start, so later posted
         * checks do not play them again.
         */
        private boolean mIsAnimateFinish;
        /**
         * One list shared by every holder. Binds append width animators, and
         * checkIfNeedToShowAnimation plays them together and empties the list.
         */
        private List<Animator> animatorList;

        public ItemsAdapter(ArrayList<OrderItem> items, ArrayList<OrderItem> selectedItems) {
            mItems = items;
            animatorList = new ArrayList<>();
            if (selectedItems != null) {
                selectItems(selectedItems);
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(getListItemLayout(), parent, false);
            return new ItemViewHolder(view);
        }

        /**
         * Removes and notifies at once, so the onReorderTabClicked loop sees the shorter list on
         * its next pass.
         */
        public void removeAt(int position) {
            mItems.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * No notification is sent here; callers rely on a later notifyDataSetChanged.
         */
        public void addAt(int position, OrderItem item) {
            mItems.add(position, item);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Rows inside the visible window get the animate flags; the rest get false, so they
            // show the final state with no animation.
            if (position <= mLastVisibleItemPosition && position >= mFirstVisibleItemPosition) {
                holder.setViewHolderData(mItems.get(position), shouldShowItemsCheckBoxes, shouldAnimateCheckBox, shouldShowItemsReorderBtn, shouldAnimateReorderDrawer, animatorList);
            } else {
                holder.setViewHolderData(mItems.get(position), shouldShowItemsCheckBoxes, false, shouldShowItemsReorderBtn, false, animatorList);
            }
        }

        @Override
        public int getItemCount() {
            return mItems != null ? mItems.size() : 0;
        }

        /**
         * Keeps the caller's list itself, so later removals and insertions act on that list.
         */
        public void update(ArrayList<OrderItem> items) {
            mItems = items;
            notifyDataSetChanged();
        }

        public ArrayList<OrderItem> getItemsList() {
            return mItems;
        }

        /**
         * Stores flags and window for the next bind. Showing check boxes deselects everything;
         * hiding them selects everything again and rebuilds the pay-all total.
         */
        public void showCheckBoxesItems(boolean shouldShow, boolean shouldAnimate, int firstVisibleItemPosition, int lastVisibleItemPosition, boolean shouldNotifyDataSetChanged) {
            mIsAnimateFinish = false;
            shouldShowItemsCheckBoxes = shouldShow;
            shouldAnimateCheckBox = shouldAnimate;
            mFirstVisibleItemPosition = firstVisibleItemPosition;
            mLastVisibleItemPosition = lastVisibleItemPosition;
            markAllItems(!shouldShow);
            if (shouldNotifyDataSetChanged) {
                notifyDataSetChanged();
            }
        }

        /**
         * Only redraws and passes the list to onSelectedItemsChanged; the items' own selected
         * flags are not changed here.
         */
        public void selectItems(ArrayList<OrderItem> selectedItems) {
            notifyDataSetChanged();
            onSelectedItemsChanged(selectedItems);
        }

        /**
         * Sets every item's selected flag. When selecting, items named exactly "Tax" are left out
         * of the total and the list. Example: Burger 10.00 and Tax 1.00 give a total of 10.00 and
         * a list holding only Burger.
         */
        public void markAllItems(boolean shouldSelected) {
            mSubTotalCounter = 0;
            mSelectedItemsList = new ArrayList<>();
            for (int i = 0; i < mItems.size(); i++) {
                mItems.get(i).setSelected(shouldSelected);
                if (shouldSelected && (!mItems.get(i).getName().equals("Tax"))) {
                    mSubTotalCounter += mItems.get(i).getPrice();
                    mSelectedItemsList.add(mItems.get(i));
                }
            }
        }


        /**
         * Stores the reorder flags and window; with notify, every row rebinds with the new state.
         */
        public void showReorderItemsBtn(boolean shouldShow, boolean shouldAnimate, int firstVisibleItemPosition, int lastVisibleItemPosition, boolean shouldNotifyDataSetChanged) {
            mIsAnimateFinish = false;
            shouldShowItemsReorderBtn = shouldShow;
            shouldAnimateReorderDrawer = shouldAnimate;
            mFirstVisibleItemPosition = firstVisibleItemPosition;
            mLastVisibleItemPosition = lastVisibleItemPosition;
            if (shouldNotifyDataSetChanged) {
                notifyDataSetChanged();
            }
        }

        /**
         * Sets each item's reorder quantity to 0; rows show it on their next bind.
         */
        public void resetReorderItems() {
            for (int i = 0; i < mItems.size(); i++) {
                mItems.get(i).setReorderQuantity(0);
            }
        }

        /**
         * Plays every queued animator for 300 ms, then clears the queue and the animate flags, so
         * rows rebound while scrolling later do not animate again.
         */
        public void checkIfNeedToShowAnimation() {
            if (!mIsAnimateFinish) {
                mIsAnimateFinish = true;
                AnimatorSet set = new AnimatorSet();
                set.setDuration(300);
                set.playTogether(animatorList);
                set.start();
                animatorList.clear();
                shouldAnimateCheckBox = false;
                shouldAnimateReorderDrawer = false;
            }
        }
    }

    /**
     * Holder for one item row. Its click handlers change the shared selection total and reorder
     * counter in the fragment.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private OrderItem mItem;
        private View mView;

        private List<OrderItem> mModifiersList;

        private TextView mName;
        private TextView mPrice;
        private ImageView mCross;
        private ImageView mCheck;

        private LinearLayout mModifiersListView;

        private FrameLayout mReorderLayout;
        private ImageView mReorderPlusBtn;
        private ImageView mReorderMinusBtn;
        private TextView mReorderNumber;
        /**
         * Copy of the item's reorder quantity; each tap writes it back with setReorderQuantity so
         * a rebind shows the same number.
         */
        private int mReorderValue;
        /**
         * The adapter's shared animator list, where this row queues its animations.
         */
        private List<Animator> mAnimatorList;


        public ItemViewHolder(View v) {
            super(v);
            this.mView = v;
            mName = (TextView) v.findViewById(R.id.name);
            mPrice = (TextView) v.findViewById(R.id.price);
            mCross = (ImageView) v.findViewById(R.id.cross);
            mCheck = (ImageView) v.findViewById(R.id.check);
            mModifiersListView = (LinearLayout) v.findViewById(R.id.list_modifier);
            mReorderLayout = (FrameLayout) v.findViewById(R.id.reorder_layout);
            mReorderPlusBtn = (ImageView) v.findViewById(R.id.reorder_plus_btn);
            mReorderMinusBtn = (ImageView) v.findViewById(R.id.reorder_minus_btn);
            mReorderNumber = (TextView) v.findViewById(R.id.reorder_number);
            mReorderValue = 0;
            if(getBooleanRes(R.bool.bold_reorder_picker_big_amount)){
                mReorderNumber.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
            }else {
                mReorderNumber.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
            }

            mName.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
            mPrice.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
        }

        /**
         * Binds one item. The modifier list is loaded before the check-box handler is set, because
         * that handler sums the modifiers when tapped. Paid items get a disabled paid mark and
         * greyed text; unpaid items show a ticked or empty box when check boxes are on.
         */
        public void setViewHolderData(OrderItem item, boolean shouldShowCheckBoxes, boolean shouldAnimateCheckBox, boolean shouldShowReorderBtn, boolean shouldAnimateReorderDrawer, List<Animator> animatorList) {
            this.mItem = item;
            this.mReorderValue = item.getReorderQuantity();
            this.mAnimatorList = animatorList;
            initReorderBtn(shouldShowReorderBtn, shouldAnimateReorderDrawer);
            initModifiersList();
            initCheckBox(shouldShowCheckBoxes, shouldAnimateCheckBox);
            mName.setText(item.getName());
            mPrice.setText(StringUtils.getCurrency() + String.format("%.2f", item.getPrice()));
            if (item.isPaidFor()) {
                mCheck.setEnabled(false);
                mCheck.setImageResource(R.drawable.v_paid);
                // The paid mark is visible only in select-items mode when a resource allows it;
                // otherwise it is made invisible while check boxes are shown.
                if(getBooleanRes(R.bool.show_paid_item_v_sign) && mCurrentTab == OrderItemsHeaderView.TAB_SELECT_ITEMS){
                    mCheck.setVisibility(View.VISIBLE);
                } else if (shouldShowCheckBoxes) {
                    mCheck.setVisibility(View.INVISIBLE);
                }
                mName.setTextColor(getResources().getColor(R.color.main_text_color_disabled));
                mPrice.setTextColor(getResources().getColor(R.color.main_text_color_disabled));
                if (getResources().getBoolean(R.bool.show_cross_on_paid_item)) {
                    mCross.setVisibility(View.VISIBLE);
                } else {
                    mCross.setVisibility(View.INVISIBLE);
                }
            } else {
                mName.setTextColor(getResources().getColor(R.color.order_list_item_color));
                mPrice.setTextColor(getResources().getColor(R.color.order_list_item_color));
                mCross.setVisibility(View.INVISIBLE);
                mCheck.setEnabled(true);
                if (shouldShowCheckBoxes) {
                    if (item.isSelected()) {
                        mCheck.setImageResource(R.drawable.select_v);
                    } else {
                        mCheck.setImageResource(R.drawable.select);
                    }
                }
            }
            initAdditionalData(mView, item);
        }

        /**
         * Shows or hides the row's reorder stepper. Shown rows either queue a grow animation from
         * 0 or take the full width at once. Hidden rows either queue a shrink animation or are set
         * to GONE.
         */
        private void initReorderBtn(boolean shouldShowReorderBtn, boolean shouldAnimateReorderDrawer) {
            if (shouldShowReorderBtn) {
                mReorderNumber.setText(Integer.toString(mReorderValue));
                if (shouldAnimateReorderDrawer) {
                    mReorderLayout.setVisibility(View.VISIBLE);
                    mReorderLayout.getLayoutParams().width = 0;
                    Animator anim = com.albelia.utils.AnimationUtils.resizeViewAnimation(0, (int) getResources().getDimension(R.dimen.reorder_drawer_width), new com.albelia.utils.AnimationUtils.AnimationUpdateListener() {
                        @Override
                        public void OnAnimationUpdate(int value) {
                            mReorderLayout.getLayoutParams().width = value;
                            mReorderLayout.requestLayout();
                        }
                    });
                    mAnimatorList.add(anim);
                } else {
                    mReorderLayout.setVisibility(View.VISIBLE);
                    mReorderLayout.getLayoutParams().width = (int) getResources().getDimension(R.dimen.reorder_drawer_width);
                }
                // Listeners are set again on every bind because holders are recycled, and the
                // closures must reach the current mItem.
                mReorderPlusBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mReorderValue++;
                        mItem.setReorderQuantity(mReorderValue);
                        mReorderNumber.setText(Integer.toString(mReorderValue));
                        updateBtnAfterReorderItemClicked(true);
                    }
                });
                mReorderMinusBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The minus button stops at 0, so neither the quantity nor the counter
                        // goes negative.
                        if (mReorderValue > 0) {
                            mReorderValue--;
                            mItem.setReorderQuantity(mReorderValue);
                            mReorderNumber.setText(Integer.toString(mReorderValue));
                            updateBtnAfterReorderItemClicked(false);
                        }
                    }
                });

                // Items with a negative price, or not valid for reorder, hide the stepper controls
                // but keep the layout's width, so rows stay aligned.
                if (mItem.getPrice() < 0 || !mItem.getValidForReorder()) {
                    mReorderNumber.setVisibility(View.INVISIBLE);
                    mReorderPlusBtn.setVisibility(View.INVISIBLE);
                    mReorderMinusBtn.setVisibility(View.INVISIBLE);
                } else {
                    mReorderNumber.setVisibility(View.VISIBLE);
                    mReorderPlusBtn.setVisibility(View.VISIBLE);
                    mReorderMinusBtn.setVisibility(View.VISIBLE);
                }
            } else {
                // The width is set to 0 before the shrink animator is queued; the animator then
                // drives it from the full drawer width down to 0.
                if (shouldAnimateReorderDrawer) {
                    mReorderLayout.getLayoutParams().width = 0;
                    Animator anim = com.albelia.utils.AnimationUtils.resizeViewAnimation((int) getResources().getDimension(R.dimen.reorder_drawer_width), 0, new com.albelia.utils.AnimationUtils.AnimationUpdateListener() {

                        @Override
                        public void OnAnimationUpdate(int value) {
                            mReorderLayout.getLayoutParams().width = value;
                            mReorderLayout.requestLayout();
                        }
                    });
                    mAnimatorList.add(anim);
                } else {
                    mReorderLayout.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Check-box width is the ticked drawable's intrinsic width plus 10 dp. Showing either
         * queues a grow animation, where the box becomes visible only for positive prices, or sets
         * the full width at once. Hiding either queues a shrink animation or sets it to GONE.
         */
        private void initCheckBox(boolean shouldShowCheckBoxes, boolean shouldAnimateCheckBox) {
            int ImageWidth = getResources().getDrawable(R.drawable.select_v).getIntrinsicWidth() + ViewUtils.dpToPixels(getActivity(), 10);
            if (shouldShowCheckBoxes) {
                if (shouldAnimateCheckBox) {
                    mCheck.getLayoutParams().width = 0;
                    if(mItem.getPrice() > 0){
                        mCheck.setVisibility(View.VISIBLE);
                    }
                    Animator anim = com.albelia.utils.AnimationUtils.resizeViewAnimation(0, ImageWidth, new com.albelia.utils.AnimationUtils.AnimationUpdateListener() {
                        @Override
                        public void OnAnimationUpdate(int value) {
                            mCheck.getLayoutParams().width = value;
                            mCheck.requestLayout();
                        }
                    });
                    mAnimatorList.add(anim);
                } else {
                    mCheck.setVisibility(View.VISIBLE);
                    mCheck.getLayoutParams().width = ImageWidth;
                }
                // Toggling changes the total by the item price plus all its modifiers. Example: an
                // 8.00 item with modifiers of 1.00 and 0.50 adds 9.50 when ticked and removes 9.50
                // when unticked.
                mCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (mItem.isSelected()) {
                            mItem.setSelected(false);
                            mSubTotalCounter -= mItem.getPrice();
                            mSubTotalCounter -= getModifiersPrice();
                            mSelectedItemsList.remove(mItem);
                            ((ImageView) arg0).setImageResource(R.drawable.select);
                        } else {
                            mItem.setSelected(true);
                            mSubTotalCounter += mItem.getPrice();
                            mSelectedItemsList.add(mItem);
                            mSubTotalCounter += getModifiersPrice();
                            ((ImageView) arg0).setImageResource(R.drawable.select_v);
                        }
                        onCheckBoxChecked();
                    }
                });
            } else {
                if (shouldAnimateCheckBox) {
                    Animator anim = com.albelia.utils.AnimationUtils.resizeViewAnimation(ImageWidth, 0, new com.albelia.utils.AnimationUtils.AnimationUpdateListener() {
                        @Override
                        public void OnAnimationUpdate(int value) {
                            mCheck.getLayoutParams().width = value;
                            mCheck.requestLayout();
                        }
                    });
                    mAnimatorList.add(anim);
                } else {
                    mCheck.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Sums the prices of the bound item's modifiers; returns 0 when there are none.
         */
        private float getModifiersPrice() {
            float modifiersPrice = 0;
            for (int i = 0; i < mModifiersList.size(); i++) {
                modifiersPrice += mModifiersList.get(i).getPrice();
            }
            return modifiersPrice;
        }

        /**
         * Clears modifier views left from the row's previous item, then adds one ModifierItem per
         * modifier of the current item.
         */
        private void initModifiersList() {
            mModifiersList = mItem.getModifiersList();
            mModifiersListView.removeAllViews();
            if (!mModifiersList.isEmpty()) {
                mModifiersListView.setVisibility(View.VISIBLE);
                for (int i = 0; i < mModifiersList.size(); i++) {
                    ModifierItem modifier = new ModifierItem(getActivity());
                    modifier.setModifierData(mModifiersList.get(i));
                    mModifiersListView.addView(modifier);
                }
            }
        }

    }

    /**
     * Row view for one modifier. Every constructor calls init, so the child views are always
     * looked up.
     */
    public class ModifierItem extends LinearLayout {
        private TextView mName;
        private TextView mPrice;
        private ImageView mCross;

        public ModifierItem(Context context) {
            super(context);
            init();
        }

        public ModifierItem(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public ModifierItem(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        private void init() {
            // Inflates the modifier layout into this LinearLayout and uses the fragment's activity
            // to load the fonts.
            inflate(getContext(), R.layout.list_item_modifier, this);
            mName = (TextView) findViewById(R.id.name);
            mPrice = (TextView) findViewById(R.id.price);
            mCross = (ImageView) findViewById(R.id.cross);

            mName.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
            mPrice.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
        }

        /**
         * Shows name and two-decimal price; a paid modifier gets a cross and greyed text, an
         * unpaid one the modifier colour.
         */
        public void setModifierData(OrderItem modifier) {
            mName.setText(modifier.getName());
            mPrice.setText(StringUtils.getCurrency() + String.format("%.2f", modifier.getPrice()));

            if (modifier.isPaidFor()) {
                mCross.setVisibility(View.VISIBLE);
                mName.setTextColor(getResources().getColor(R.color.main_text_color_disabled));
                mPrice.setTextColor(getResources().getColor(R.color.main_text_color_disabled));
            } else {
                mCross.setVisibility(View.INVISIBLE);
                mName.setTextColor(getResources().getColor(R.color.order_item_modifier_color));
                mPrice.setTextColor(getResources().getColor(R.color.order_item_modifier_color));
            }
        }
    }
}
