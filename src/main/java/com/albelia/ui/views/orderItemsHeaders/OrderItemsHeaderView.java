/*
 * Implements a two-tab header bar whose tabs resize with animation and swap their labels and icons
 * between two modes. In the first mode the left tab is reorder and the right tab switches both
 * tabs into split mode. In split mode the tabs become select-items and split-evenly. Selecting a
 * tab grows it to the screen width minus one icon slot, shrinks the other to that slot, fades the
 * other's text out and relabels the chosen one. The shared currentTab and headerMode fields decide
 * what each click does, and every change reports a tab constant to the registered listener.
 */
package com.albelia.ui.views.orderItemsHeaders;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.stats.Analytics;
import com.albelia.utils.AnimationUtils;
import com.albelia.utils.FontUtils;
import com.albelia.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class OrderItemsHeaderView extends LinearLayout {
    protected LinearLayout leftTab;
    protected LinearLayout rightTab;
    protected ImageView rightTabImage;
    protected ImageView leftTabImage;
    protected TextView rightTabText;
    protected TextView leftTabText;
    /**
     * Holds one of the tab constants below; the resize path uses it to skip repeat selections, and
     * resets use it to know which text to fade back in.
     */
    protected int currentTab;
    /**
     * Decides which actions the two tabs' click listeners run.
     */
    private HeaderMode headerMode;
    private OrderItemHeaderActions mListener;
    /**
     * Cached half-screen tab width; zero means it has not been computed yet.
     */
    private int originalTabSize;
    private int screenWidth;
    private int iconWidth;
    /**
     * When true, any return from a mode switch lands in split mode with TAB_SPLIT_THE_BILL as the
     * current tab instead of going back to the first mode.
     */
    public boolean mShouldShowSplitTheBill;
    /**
     * These values are sent to the listener and accepted by clickOnTab; NO_TAB_SELECTED means both
     * tabs have their equal normal width.
     */
    public static final int NO_TAB_SELECTED = 0;
    public static final int TAB_REORDER_ITEMS = 1;
    public static final int TAB_SPLIT_THE_BILL = 2;
    public static final int TAB_SPLIT_EVENLY = 3;
    public static final int TAB_SELECT_ITEMS = 4;

    private enum HeaderMode {FIRST_MODE, SPLIT_MODE}

    protected enum TabSizeMode {SMALL, NORMAL, BIG}

    public interface OrderItemHeaderActions {
        void onTabClicked(int tab);
    }

    public OrderItemsHeaderView(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public OrderItemsHeaderView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx);
    }

    public OrderItemsHeaderView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        init(ctx);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // iconWidth is only set here, after measuring, so SMALL and BIG widths stay based on zero
        // until the first measure pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setIconSize();
    }

    public void onXHeaderButtonClicked() {
        List<Animator> list = new ArrayList<Animator>();
        // resetTabsSize must read currentTab before the mode switch below overwrites it, because
        // it picks which text to fade back in from the previously selected tab.
        if (currentTab != NO_TAB_SELECTED)
            resetTabsSize(list);
        // In split mode this switches the labels and icons back, and in first mode it only
        // restores the left label. With mShouldShowSplitTheBill set, the switch keeps split mode.
        if (headerMode == HeaderMode.SPLIT_MODE) {
            addChangeTabsAnimationToAnimatorsList(list);
        } else {
            list.add(AnimationUtils.fadeOutFadeInAnimation(leftTabText, new AnimationUtils.AnimationUpdateListener() {
                @Override
                public void OnAnimationUpdate(int value) {
                    leftTabText.setTextColor(getResources().getColor(R.color.order_detail_tab_unselected));
                    leftTabText.setText(getResourceString(R.string.tab_reorder_items));
                }
            }));
        }
        // Without split-the-bill the header returns to a clean first mode; otherwise it stays in
        // split mode with split-the-bill marked as current.
        if (!mShouldShowSplitTheBill) {
            currentTab = NO_TAB_SELECTED;
            headerMode = HeaderMode.FIRST_MODE;
        } else {
            currentTab = TAB_SPLIT_THE_BILL;
        }
        AnimatorSet set = new AnimatorSet();
        set.setDuration(300);
        set.playTogether(list);
        set.start();
    }

    public void setHeaderListener(OrderItemHeaderActions listener) {
        mListener = listener;
    }

    /**
     * Emulate a click on the given tab.
     */
    public void clickOnTab(int tab) {
        // Programmatic clicks go through the duration overloads, which send no analytics event;
        // only real taps on the tabs do.
        clickOnTab(tab, 300);
    }

    /**
     * Emulate a click on the given tab, with the given animation duration.
     */
    public void clickOnTab(int tab, int animationDuration) {
        // Unknown tab values are ignored. Unlike a real tap, this does not check headerMode, so
        // any action can run in either mode.
        switch (tab) {
            case TAB_REORDER_ITEMS:
                onReorderClicked(animationDuration);
                break;
            case TAB_SPLIT_THE_BILL:
                onSplitTheBillClicked(animationDuration);
                break;
            case TAB_SPLIT_EVENLY:
                onSplitBillEvenlyClicked(animationDuration);
                break;
            case TAB_SELECT_ITEMS:
               onSelectItemsClicked(animationDuration);
                break;
            default:
                break;
        }
    }

    public void setShoudShowSplitTheBill(boolean shouldShowSplitTheBill) {
        mShouldShowSplitTheBill = shouldShowSplitTheBill;
    }

    protected void init(Context ctx) {
        // The child views must be inflated before the lookups below, and the tab widths need the
        // tab layouts to already have layout params.
        inflate(getContext(), R.layout.order_items_header, this);
        mShouldShowSplitTheBill = false;
        FontUtils.setFontForChilds(this, FontUtils.Font.PROXIMA_BOLD);
        leftTab = (LinearLayout) findViewById(R.id.left_tab);
        rightTab = (LinearLayout) findViewById(R.id.right_tab);
        leftTabImage = (ImageView) findViewById(R.id.left_tab_img);
        rightTabImage = (ImageView) findViewById(R.id.right_tab_img);
        leftTabText = (TextView) findViewById(R.id.left_tab_text);
        rightTabText = (TextView) findViewById(R.id.right_tab_text);
        FontUtils.setFontForChilds((ViewGroup) findViewById(R.id.order_items_header), FontUtils.Font.PROXIMA_BOLD);
        currentTab = NO_TAB_SELECTED;
        headerMode = HeaderMode.FIRST_MODE;
        originalTabSize = 0;
        initTabsSizes(ctx);
        initLeftTab();
        initRightTab();
    }

    /**
     * Init the left tab listener.
     */
    protected void initLeftTab() {
        leftTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same left tab means reorder in the first mode and select-items in split
                // mode.
                if (headerMode == HeaderMode.FIRST_MODE)
                    onReorderClicked();
                else
                    onSelectItemsClicked();
            }
        });
    }

    /**
     * Init the right tab listener.
     */
    protected void initRightTab() {
        rightTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the first mode the right tab switches to split mode; in split mode it selects
                // split-evenly.
                if (headerMode == HeaderMode.FIRST_MODE)
                    onSplitTheBillClicked();
                else
                    onSplitBillEvenlyClicked();
            }
        });
    }

    protected void increaseDecreaseTabsAnimation(final int tabClicked, TabSizeMode tab1Size,
                                                 TabSizeMode tab2Size, final TextView viewToFadeOut,
                                                 final TextView viewToChangeText, final String textToChange) {
        increaseDecreaseTabsAnimation(tabClicked, tab1Size, tab2Size, viewToFadeOut, viewToChangeText,
                textToChange, 300);
    }

    protected void increaseDecreaseTabsAnimation(final int tabClicked, TabSizeMode tab1Size,
                                                 TabSizeMode tab2Size, final TextView viewToFadeOut,
                                                 final TextView viewToChangeText, final String textToChange,
                                                 int animationDuration) {
        // A second click on the tab already selected does nothing, so the listener is not notified
        // twice.
        if (currentTab == tabClicked)
            return;
        currentTab = tabClicked;
        // tab1Size always applies to the left tab and tab2Size to the right tab.
        fireListener(tabClicked);
        List<Animator> list = new ArrayList<>();
        addAnimatorsTolistForResizeTabs(list, tab1Size, tab2Size);
        list.add(AnimationUtils.fadeOutAnimation(viewToFadeOut, null));
        // The new label and selected color are set in the animation's update callback, so the text
        // changes while the view is fading rather than before it starts.
        list.add(AnimationUtils.fadeOutFadeInAnimation(viewToChangeText, new AnimationUtils.AnimationUpdateListener() {
            @Override
            public void OnAnimationUpdate(int value) {
                viewToChangeText.setTextColor(getResources().getColor(R.color.order_detail_tab_selected));
                viewToChangeText.setText(textToChange);
            }
        }));
        AnimatorSet set = new AnimatorSet();
        set.setDuration(animationDuration);
        set.playTogether(list);
        set.start();
    }

    protected String getResourceString(int stringId) {
        return getResources().getString(stringId);
    }

    protected void resetTabsSize(List<Animator> list) {
        addAnimatorsTolistForResizeTabs(list, TabSizeMode.NORMAL, TabSizeMode.NORMAL);
        View viewToFadeIn;
        // A selected left-side tab (reorder or select-items) had faded the right text out, so that
        // one comes back; otherwise the left text was hidden.
        if (currentTab == TAB_REORDER_ITEMS || currentTab == TAB_SELECT_ITEMS)
            viewToFadeIn = rightTabText;
        else
            viewToFadeIn = leftTabText;
        ((TextView) viewToFadeIn).setTextColor(getResources().getColor(R.color.order_detail_tab_unselected));
        list.add(AnimationUtils.fadeInAnimation(viewToFadeIn, null));
    }

    /**
     * Set the width of the icon, and the text of the button to be wrapped.
     */
    private void setIconSize() {
        // Takes the wider of the two measured icons so one small width fits either tab. For
        // example, icons of 48 and 60 px plus 25 dp at density 2 (50 px) give 110 px.
        iconWidth = rightTabImage.getMeasuredWidth();
        if (leftTabImage.getMeasuredWidth() > iconWidth) {
            iconWidth = leftTabImage.getMeasuredWidth();
        }
        // Don't forget to add the padding and the margin.
        iconWidth += ViewUtils.dpToPixels(getContext(),25);
    }

    /**
     * Set the size of the tabs based on the screen size.
     */
    private void initTabsSizes(Context ctx) {
        setTabSize(ctx, leftTab);
        setTabSize(ctx, rightTab);
    }

    /**
     * Set the size of a certain tabs
     */
    private void setTabSize(Context ctx, LinearLayout tabLayout) {
        int tabSize = getTabsSize(ctx);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
        // Changes the width in the existing params without requesting a layout; during init this
        // takes effect at the first layout pass.
        params.width = tabSize;
    }

    /**
     * Get the size of a tab to be displayed normally in the header.
     */
    private int getTabsSize(Context ctx) {
        // Computed once. screenWidth is also set only here, so it is available after init for the
        // BIG width.
        if (originalTabSize != 0)
            return originalTabSize;
        screenWidth = ViewUtils.getScreenWidth(ctx);
        // screenWidth / 2 is integer division. For example, 1080 px and a half-dp line of 2 px
        // give 540 - 1.0 = 539, so the two tabs leave room for a divider.
        double tabSize = (screenWidth) / 2 - ViewUtils.dpToPixels(ctx, .5) / 2.0;
        originalTabSize = (int) tabSize;
        return originalTabSize;
    }

    /**
     * Handle the impact of a click on the left button in the split mode.
     */
    private void onSelectItemsClicked() {
        onSelectItemsClicked(300);
        // The analytics event is sent after the animation starts, even when the early return
        // skipped a repeat selection.
        Analytics.sendEvent("Split by item tab");
    }

    private void onSelectItemsClicked(int animationDuration){
        increaseDecreaseTabsAnimation(TAB_SELECT_ITEMS, TabSizeMode.BIG, TabSizeMode.SMALL,
                rightTabText, leftTabText,
                getResourceString(R.string.tab_select_items_selected), animationDuration);
    }

    private void onSplitBillEvenlyClicked() {
        onSplitBillEvenlyClicked(300);
        Analytics.sendEvent("Split Evenly tab");
    }

    private void onSplitBillEvenlyClicked(int animationDuration){
        // Mirror of select-items: the right tab grows, the left shrinks, and the left text fades
        // out.
        increaseDecreaseTabsAnimation(TAB_SPLIT_EVENLY, TabSizeMode.SMALL, TabSizeMode.BIG,
                leftTabText, rightTabText,
                getResourceString(R.string.tab_split_evenly_selected), animationDuration);
    }

    private void onReorderClicked() {
        onReorderClicked(300);
        Analytics.sendEvent("Reorder tab selected");
    }

    private void onReorderClicked(int animationDuration) {
        increaseDecreaseTabsAnimation(TAB_REORDER_ITEMS, TabSizeMode.BIG, TabSizeMode.SMALL,
                rightTabText, leftTabText,
                getResourceString(R.string.tab_reorder_items_selected), animationDuration);
    }

    /**
     * Switch the tabs between the first and the split mode.
     */
    private void onSplitTheBillClicked() {
        onSplitTheBillClicked(300);
    }

    private void onSplitTheBillClicked(int animationDuration) {
        // The listener is notified on every call, with no repeat check, because this action
        // switches modes rather than selecting a tab.
        fireListener(TAB_SPLIT_THE_BILL);
        List<Animator> list = new ArrayList<>();
        // If a tab was selected, both widths return to normal and the right text fades back in,
        // since the selected left tab had hidden it.
        if (currentTab != NO_TAB_SELECTED) {
            addAnimatorsTolistForResizeTabs(list, TabSizeMode.NORMAL, TabSizeMode.NORMAL);
            rightTabText.setTextColor(getResources().getColor(R.color.order_detail_tab_unselected));
            list.add(AnimationUtils.fadeInAnimation(rightTabText, null));
        }
        addChangeTabsAnimationToAnimatorsList(list);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(animationDuration);
        set.playTogether(list);
        set.start();
    }

    /**
     * Resize the left and right tab to the given modes.
     */
    private void addAnimatorsTolistForResizeTabs(List<Animator> list, TabSizeMode tab1Size, TabSizeMode
            tab2Size) {
        // The resize animators are added to the caller's list so they run together with the fades
        // in one AnimatorSet.
        list.add(resizeTab(leftTab, tab1Size));
        list.add(resizeTab(rightTab, tab2Size));
    }

    /**
     * Resize a tab.
     */
    private Animator resizeTab(final View tabView, TabSizeMode tabMode) {
        // Starts from the current layout-param width (the explicit pixel width set at init or by
        // an earlier resize) rather than the measured width, then writes each animated value back
        // and requests layout.
        Animator anim = AnimationUtils.resizeViewAnimation(getViewWidth(tabView), getTabModeSize(tabMode), new
                AnimationUtils.AnimationUpdateListener() {
                    @Override
                    public void OnAnimationUpdate(int value) {
                        tabView.getLayoutParams().width = value;
                        tabView.requestLayout();
                    }
                });
        return anim;
    }

    /**
     * Get the size of a tab, based on it's mode.
     */
    private int getTabModeSize(TabSizeMode tabMode) {
        // BIG plus SMALL equals screenWidth. For example, 1080 - 110 = 970 for the big tab beside
        // a 110 px small tab.
        int size = 0;
        switch (tabMode) {
            case SMALL:
                size = iconWidth;
                break;
            case BIG:
                // The whole screen width minus the small tab.
                size = screenWidth - iconWidth;
                break;
            case NORMAL:
                size = originalTabSize;
                break;
            default:
                break;
        }
        return size;
    }

    /**
     * Swap the texts and icons of the tabs between the first and the split mode.
     */
    private void addChangeTabsAnimationToAnimatorsList(List<Animator> list) {
        final String leftText;
        final String rightText;
        final int leftImage;
        final int rightImage;

        // Resetting currentTab here means the next tab click in the new mode is never skipped as a
        // repeat.
        if (!mShouldShowSplitTheBill) {
            currentTab = NO_TAB_SELECTED;
        } else {
            currentTab = TAB_SPLIT_THE_BILL;
        }
        // Any switch made with mShouldShowSplitTheBill set goes to split mode, so with that flag
        // the header never returns to the first mode through this path.
        if (headerMode == HeaderMode.FIRST_MODE || mShouldShowSplitTheBill) {
            leftText = getResourceString(R.string.tab_select_items);
            leftImage = R.drawable.tab_v;
            rightText = getResourceString(R.string.tab_split_evenly);
            rightImage = R.drawable.tab_split_evenly;
            headerMode = HeaderMode.SPLIT_MODE;
        } else {
            leftText = getResourceString(R.string.tab_reorder_items);
            leftImage = R.drawable.plus_tab;
            rightText = getResourceString(R.string.tab_split_the_bill);
            rightImage = R.drawable.split_bill_tab;
            headerMode = HeaderMode.FIRST_MODE;
        }

        // The whole tab layouts fade, and their text, icon and unselected color are replaced in
        // the update callbacks, so both tabs change together with the same duration.
        list.add(AnimationUtils.fadeOutFadeInAnimation(leftTab, new AnimationUtils.AnimationUpdateListener() {
            @Override
            public void OnAnimationUpdate(int value) {
                leftTabText.setTextColor(getResources().getColor(R.color.order_detail_tab_unselected));
                leftTabText.setText(leftText);
                leftTabImage.setImageResource(leftImage);
            }
        }));
        list.add(AnimationUtils.fadeOutFadeInAnimation(rightTab, new AnimationUtils.AnimationUpdateListener() {
            @Override
            public void OnAnimationUpdate(int value) {
                rightTabText.setTextColor(getResources().getColor(R.color.order_detail_tab_unselected));
                rightTabText.setText(rightText);
                rightTabImage.setImageResource(rightImage);
            }
        }));
    }

    private void fireListener(int tab) {
        // With no listener registered, tab changes still animate but nobody is notified.
        if (mListener != null)
            mListener.onTabClicked(tab);
    }

    private int getViewWidth(View view) {
        ViewGroup.LayoutParams viewLp = view.getLayoutParams();
        // Returns the requested width, not the drawn width. resizeTab relies on it holding an
        // explicit pixel value.
        return viewLp.width;
    }
}
