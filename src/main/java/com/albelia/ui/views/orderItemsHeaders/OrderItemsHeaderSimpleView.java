/*
 * Configures a two-tab order header, with a left pay-by-items tab and a right invite-a-friend tab,
 * on top of OrderItemsHeaderView, which supplies the tab views, currentTab and the resize
 * animations. Tab taps and clickOnTab both go through onLeftTabClicked or onRightTabClicked, which
 * call increaseDecreaseTabsAnimation with the selected label. onXHeaderButtonClicked undoes the
 * selection, returning the selected tab to its unselected text and setting currentTab to
 * NO_TAB_SELECTED.
 */
package com.albelia.ui.views.orderItemsHeaders;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.albelia.R;
import com.albelia.utils.AnimationUtils;

import java.util.ArrayList;
import java.util.List;

public class OrderItemsHeaderSimpleView extends OrderItemsHeaderView {
    public static final int TAB_INVITE_A_FRIEND = 5;

    public OrderItemsHeaderSimpleView(Context context) {
        super(context);
    }

    public OrderItemsHeaderSimpleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderItemsHeaderSimpleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets both tabs' icons and unselected labels after the superclass has built the views, so
     * each tab starts unselected.
     */
    @Override
    protected void init(Context context) {
        super.init(context);
        leftTabImage.setImageResource(R.drawable.tab_v);
        leftTabText.setText(getResourceString(R.string.tab_pay_by_items_unselected));

        rightTabImage.setImageResource(R.drawable.tab_add_a_friend);
        rightTabText.setText(getResourceString(R.string.tab_invite_a_friend_unselected));
    }

    @Override
    public void onXHeaderButtonClicked() {
        List<Animator> animations = new ArrayList<>();
        // 0: no tab selected
        if (currentTab != NO_TAB_SELECTED) {
            //back to default
            resetTabsSize(animations);
        }

        // Each branch sets the other tab's label at once, fades that other tab's text, and in the
        // fade's update callback restores the selected tab's unselected colour and label.
        if (currentTab == OrderItemsHeaderSimpleView.TAB_INVITE_A_FRIEND) {
            leftTabText.setText(getResourceString(R.string.tab_pay_by_items_unselected));

            Animator set = AnimationUtils.fadeOutFadeInAnimation(leftTabText, new AnimationUtils.AnimationUpdateListener() {
                @Override
                public void OnAnimationUpdate(int value) {
                    rightTabText.setTextColor(getResources().getColor(R.color.order_detail_tab_unselected));
                    rightTabText.setText(getResourceString(R.string.tab_invite_a_friend_unselected));
                }
            });

            animations.add(set);
        } else if (currentTab == TAB_SELECT_ITEMS) {
            // 4: pay by items tab
            rightTabText.setText(getResourceString(R.string.tab_invite_a_friend_unselected));

            Animator set = AnimationUtils.fadeOutFadeInAnimation(rightTabText, new AnimationUtils.AnimationUpdateListener() {
                @Override
                public void OnAnimationUpdate(int value) {
                    leftTabText.setTextColor(getResources().getColor(R.color.order_detail_tab_unselected));
                    leftTabText.setText(getResourceString(R.string.tab_pay_by_items_unselected));
                }
            });

            animations.add(set);
        }

        // Cleared only after the branches, because they depend on the previous tab.
        currentTab = NO_TAB_SELECTED;

        // With no tab selected the list is empty and the set has nothing to play; otherwise all
        // steps run together over 300 ms.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.playTogether(animations);
        animatorSet.start();
    }

    @Override
    public void clickOnTab(int tab) {
        // Ids other than the two tabs are ignored.
        switch (tab) {
            case TAB_SELECT_ITEMS: {
                onLeftTabClicked();
                break;
            }
            case OrderItemsHeaderSimpleView.TAB_INVITE_A_FRIEND: {
                onRightTabClicked();
                break;
            }
        }

    }

    @Override
    protected void initLeftTab() {
        // Taps use the same handlers as clickOnTab, so both paths animate the same way.
        leftTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeftTabClicked();
            }
        });
    }

    @Override
    protected void initRightTab() {
        rightTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightTabClicked();
            }
        });
    }

    private void onLeftTabClicked() {
        // Passes BIG then SMALL and the right text before the left, the reverse of
        // onRightTabClicked, together with the pay-by-items selected label.
        increaseDecreaseTabsAnimation(TAB_SELECT_ITEMS, TabSizeMode.BIG, TabSizeMode.SMALL,
                rightTabText, leftTabText,
                getResourceString(R.string.tab_pay_by_items_selected));
    }

    private void onRightTabClicked() {
        increaseDecreaseTabsAnimation(OrderItemsHeaderSimpleView.TAB_INVITE_A_FRIEND, TabSizeMode.SMALL, TabSizeMode.BIG,
                leftTabText, rightTabText,
                getResourceString(R.string.tab_invite_a_friend_selected));
    }

}
