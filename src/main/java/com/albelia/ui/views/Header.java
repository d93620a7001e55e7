package com.albelia.ui.views;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albelia.Logger;
import com.albelia.MCApp;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.reward.GetTotalBenfit;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.stats.Analytics;
import com.albelia.ui.HomeActivity;
import com.albelia.ui.RewardListActivity;
import com.albelia.ui.fragments.HomeFragment;
import com.albelia.utils.AnimationUtils;
import com.albelia.utils.FontUtils;
import com.albelia.utils.KeyboardUtils;
import com.albelia.utils.SafeOnClickListener;
import com.albelia.utils.ViewUtils;

/**
 * Custom header view
 */
public class Header extends Toolbar {
    private TextView mTitle;
    private TextView mEditTv;
    private ImageView mHomeButton;
    private ImageView mBackButton;
    private ImageView mXButton;
    private ImageView mActionImageButton;
    private EditText mSearchEdit;
    private View mSearchPanel;
    private SearchListener mSearchListener;
    private View mRewardBtn;
    private View mAddAFriendBtn;
    private RelativeLayout mHelperLayout;
    private View mTabs;
    /**
     * When true, gotoHome() does nothing. Only lockHeader() and clear() change it.
     */
    private boolean mLockHeader;
    /**
     * Created in the constructor, so posts run on the thread that built the header. clear() drops
     * everything queued on it.
     */
    private Handler mHandler;
    private boolean mIsInEditMode;
    /**
     * Default home action (gotoHome). showHomeButton falls back to it when given a null listener.
     */
    private SafeOnClickListener mHomeClickListener;


    /**
     * Initiate header
     *
     * @param context      Context
     * @param attributeSet AttributeSet
     */
    public Header(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Top padding equals the status bar height, so the header content starts below it.
        initPadding();
        mLockHeader = false;
        mHandler = new Handler();
    }

    /**
     * Reset all header features to default
     */
    public void clear() {
        // Must run after onFinishInflate, which assigns every view used here. setTitle also makes
        // the title visible again, undoing setTabs.
        setTitle("");
        mLockHeader = false;
        // Hides the home button but keeps the default listener attached.
        showHomeButton(false, mHomeClickListener);
        showXButton(false, null);
        showBackButton(false, null);
        showAddAFriendButton(false, null);
        showActionImageButton(0, null);
        showRewardButton(false, 0);
        showEditButton(false, false, null);
        // Called while mSearchListener is still set, so the old listener receives doSearch("") and
        // onSearchCancelled before it is dropped.
        hideSearchPanel();
        showHelperLayout(false);
        mSearchListener = null;
        mTabs.setVisibility(View.GONE);
        
        // Cancels a pending reward counter update. The delayed focus from showSearchPanel is
        // posted on the view, not this handler, so it is not removed.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Refresh reward counter
     */
    public void refreshRewardsCounter() {
        // The count is applied only when the error code is 0. It is stored under both pref keys
        // before the widget listener is notified.
        new CustomAsyncTask(new GetTotalBenfit(getContext()),
                new CustomAsyncTask.DoneListener() {
                    @Override
                    public void onDone(APIMethod api) {
                        if (0 == api.getErrorCode()) {
                            GetTotalBenfit apiMethod = (GetTotalBenfit) api;
                            int benefits = apiMethod.getCount();
                            Pref.setPrefInt("header_rewards_count", benefits);
                            Pref.setPrefInt("totalBenefits", benefits);
                            HomeFragment.WidgetUpdating widgetListner = ((MCApp) getContext().getApplicationContext()).getWidgetListner();
                            if (null != widgetListner){
                                widgetListner.onNikoovimChanged();
                            }
                            // A hidden reward button is not shown by this refresh. The stored
                            // count is used when it is next shown.
                            if (View.VISIBLE == mRewardBtn.getVisibility()) {
                                // The update is queued on mHandler, so clear() can cancel it
                                // before it runs.
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showRewardButton(true, Pref.getPrefInt("header_rewards_count"));
                                    }
                                });
                            }
                        }
                    }
                }).execute();
    }

    /**
     * Register on SearchButtonPressed
     *
     * @param searchButtonListener SearchButtonListener
     */
    public void setOnSearchButtonPressed(final SearchButtonListener searchButtonListener) {
        // Replaces the editor listener set in onFinishInflate, so IME search no longer calls
        // mSearchListener.doSearch. Typing still reaches it through SearchTextWatcher.
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    // The context must be an Activity, or this cast throws.
                    KeyboardUtils.hideKeyboardWitoutView((Activity) getContext());
                    if (null != searchButtonListener) {
                        searchButtonListener.searchButtonPressed(v.getText().toString());
                    }
                }
                // Returning false leaves the IME action to the default handling.
                return false;
            }
        });
    }

    /**
     * Show or hide the reward icon
     *
     * @param visible        boolean - show or hide
     * @param countToDisplay Number of rewards to display
     */
    public void showRewardButton(boolean visible, int countToDisplay) {
        // Even when hiding, the click listener is always replaced with the one that opens
        // RewardListActivity.
        mRewardBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        mRewardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), RewardListActivity.class);
                getContext().startActivity(i);
                ((Activity) getContext()).overridePendingTransition(R.anim.slide_up, android.R.anim.fade_out);
            }
        });
        if (visible) {
            // The tag holds the count TextView stored in onFinishInflate.
            TextView countTv = (TextView) mRewardBtn.getTag();
            countTv.setText(String.valueOf(countToDisplay));
        }
    }

    /**
     * Same as above, but with a caller-supplied listener. Returns the button view.
     */
    public View showRewardButton(boolean visible, int countToDisplay, View.OnClickListener onClickListener) {
        mRewardBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        mRewardBtn.setOnClickListener(onClickListener);
        if (visible) {
            TextView countTv = (TextView) mRewardBtn.getTag();
            countTv.setText(String.valueOf(countToDisplay));
        }
        return mRewardBtn;
    }

    /**
     * Show or hide the add a friend button
     *
     * @param visible  boolean - show or hide the button
     * @param listener View.OnClickListener - when the button pressed
     */
    public void showAddAFriendButton(boolean visible, View.OnClickListener listener) {
        // INVISIBLE keeps the button's layout space, unlike GONE used for the home button.
        mAddAFriendBtn.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mAddAFriendBtn.setOnClickListener(listener);
    }

    /**
     * Show or hide the Helper Layout
     *
     * @param visible boolean - show or hide the Helper Layout
     * @return RelativeLayout - the helper layout
     */
    public RelativeLayout showHelperLayout(boolean visible) {
        mHelperLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        return mHelperLayout;
    }

    /**
     * Get the add a friend button
     *
     * @return View - add a friend button
     */
    public View getAddAFriendBtn() {
        return mAddAFriendBtn;
    }

    @Override
    public void setTitle(int resid) {
        // Goes through setTitle(String), so the case rules apply.
        setTitle(mTitle.getResources().getString(resid));
    }

    /**
     * Set the header title with some restrictions
     *
     * @param title String
     * @param avoid boolean if true, will avoid the restrictiosn
     */
    public void setTitle(String title, boolean avoid) {
        // Upper case wins when both flags are set. A null title is passed through unchanged. avoid
        // = true skips both rules.
        if (!avoid) {
            if (null != title && getResources().getBoolean(R.bool.toupper_header)) {
                title = title.toUpperCase();
            } else if (null != title && getResources().getBoolean(R.bool.to_lowercase_header)) {
                title = title.toLowerCase();
            }
        }
        // Always shows the title, even after setTabs hid it.
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(title);
    }

    /**
     * Set the header title with some restrictions
     *
     * @param title String
     */
    public void setTitle(String title) {
        setTitle(title, false);
    }

    /**
     * Set the header title color
     *
     * @param color the color value
     */
    public void setTitleColor(int color) {
        mTitle.setTextColor(color);
    }


    /**
     * Show or hide the back button
     *
     * @param visible         boolean show or hide
     * @param onClickListener listener to register
     */
    public void showBackButton(boolean visible, View.OnClickListener onClickListener) {
        mBackButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mBackButton.setOnClickListener(onClickListener);
    }

    /**
     * Show or hide the home button
     *
     * @param visible boolean show or hide the home button
     */
    public void showHomeButton(boolean visible) {
        showHomeButton(visible, null);
    }

    /**
     * Lock the header so that going home is ignored, until the next clear()
     *
     * @param lock whether to lock the header
     */
    public void lockHeader(Boolean lock) {
        // A null Boolean throws on unboxing.
        mLockHeader = lock;
    }

    /**
     * Show or hide the x button
     *
     * @param visible         boolean show or hide the x button
     * @param onClickListener listener to register
     */
    public void showXButton(boolean visible, View.OnClickListener onClickListener) {
        mXButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mXButton.setOnClickListener(onClickListener);
    }

    /**
     * Show or hide the Home button
     *
     * @param visible         boolean - show or hide
     * @param onClickListener View.OnClickListener - the listener to register
     */
    public void showHomeButton(boolean visible, View.OnClickListener onClickListener) {
        mHomeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        // A null listener falls back to the default gotoHome listener, so the button never loses
        // its home action.
        if (null == onClickListener) {
            onClickListener = mHomeClickListener;
        }
        mHomeButton.setOnClickListener(onClickListener);
    }

    /**
     * Show or hide the search button
     *
     * @param searchListener the listener to register
     */
    public void showSearchButton(SearchListener searchListener) {
        // When the flag is off, nothing changes: no listener is stored and the action button keeps
        // its previous state.
        if (getResources().getBoolean(R.bool.has_biz_search)) {
            mSearchListener = searchListener;
            showActionImageButton(R.drawable.search, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showSearchPanel();
                }
            });
        }
    }

    /**
     * Show or hide an action image  button
     *
     * @param imgResId        the image resource id
     * @param onClickListener the listener to register
     */
    public void showActionImageButton(int imgResId, View.OnClickListener onClickListener) {
        // 0 hides the button but keeps its previous image and listener.
        if (0 == imgResId) {
            mActionImageButton.setVisibility(View.GONE);
        } else {
            mActionImageButton.setVisibility(View.VISIBLE);
            mActionImageButton.setImageResource(imgResId);
            mActionImageButton.setOnClickListener(onClickListener);
        }
    }

    /**
     * Show two tabs in the header
     *
     * @param title1                the first tab title
     * @param title2                the second tab title
     * @param tabClickListener1     the listener to register to the first tab
     * @param tabClickListener2     the listener to register to the second tab
     * @param defaultSelectedTapNum the default initial tab index
     */
    public void setTabs(String title1, String title2,
                        View.OnClickListener tabClickListener1,
                        View.OnClickListener tabClickListener2,
                        int defaultSelectedTapNum) {
        // Hide Title
        mTitle.setVisibility(View.GONE);
        // Show Tabs
        mTabs.setVisibility(View.VISIBLE);
        // Set colors
        int tabSelected = getResources().getColor(R.color.header_tab_selected);
        int tabUnSelected = getResources().getColor(R.color.header_tab_unselected);
        // Titles must be non-null when this flag is on.
        if (getResources().getBoolean(R.bool.to_upper_header_tabs)) {
            title1 = title1.toUpperCase();
            title2 = title2.toUpperCase();
        }
        // Tab 1
        TextView tab1 = (TextView) mTabs.findViewById(R.id.tab_1);
        tab1.setText(title1);
        tab1.setOnClickListener(tabClickListener1);
        // 0 selects tab 1 and 1 selects tab 2. Any other value leaves both unselected. Colours are
        // set only here.
        tab1.setTextColor(0 == defaultSelectedTapNum ? tabSelected : tabUnSelected);
        // Tab 2
        TextView tab2 = (TextView) mTabs.findViewById(R.id.tab_2);
        tab2.setText(title2);
        tab2.setOnClickListener(tabClickListener2);
        tab2.setTextColor(1 == defaultSelectedTapNum ? tabSelected : tabUnSelected);
    }

    /**
     * Hide the search panel
     */
    public void hideSearchPanel() {
        // Clearing the text first fires SearchTextWatcher, so the listener gets doSearch("")
        // before onSearchCancelled.
        mSearchEdit.setText("");
        mSearchPanel.setVisibility(View.GONE);
        ViewUtils.hideKeyboard(mSearchEdit);
        if (null != mSearchListener) {
            mSearchListener.onSearchCancelled();
        }
    }

    /**
     * reset the edit text view by changing it's text to "edit" and be in a none editable state
     */
    public void resetEditTextView() {
        if (false == Logger.isNull(mEditTv)) {
            mIsInEditMode = false;
            mEditTv.setText(getResources().getString(R.string.payment_edit));
        }
    }

    /**
     * Sets and manages the clicks of the edit button
     *
     * @param visibility - the visibility of the edit button, true = VISIBLE, false = GONE
     */
    public void showEditButton(boolean visibility, boolean isInEditMode, final EditListener listener) {
        // Shown only with a listener. Otherwise the button is hidden and reset to "edit". Each
        // call builds new animators and replaces the click listener.
        if (true == visibility && false == Logger.isNull(listener)) {
            mIsInEditMode = isInEditMode;
            final String done = getResources().getString(R.string.payment_done);
            final String edit = getResources().getString(R.string.payment_edit);
            // The label is set at once, so it is right before any animation runs.
            mEditTv.setText(mIsInEditMode ? done : edit);
            mEditTv.setVisibility(View.VISIBLE);
            final Animator fadeIn = AnimationUtils.fadeInAnimation(mEditTv, new AnimationUtils.AnimationListener() {

                @Override
                public void onAnimationStart() {
                    mEditTv.setText(mIsInEditMode ? done : edit);
                }

                @Override
                public void onAnimationDone() {
                    mEditTv.setClickable(true);
                }
            });
            final Animator fadeOut = AnimationUtils.fadeOutAnimation(mEditTv, new AnimationUtils.AnimationListener() {

                @Override
                public void onAnimationStart() {
                    // Clicks are blocked from fade-out start until fade-in ends, so a second click
                    // cannot start animations over each other.
                    mEditTv.setClickable(false);
                }

                @Override
                public void onAnimationDone() {
                    // The mode flips only after fade-out ends. The fade-in start then sets the
                    // label for the new mode while the text is still faded out.
                    mIsInEditMode = !mIsInEditMode;
                    fadeIn.start();
                }
            });

            mEditTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The listener sees the mode before the flip: onEdit when leaving normal mode,
                    // onDone when leaving edit mode.
                    if (false == mIsInEditMode) {
                        listener.onEdit();
                    } else {
                        listener.onDone();
                    }
                    fadeOut.start();
                }
            });
        } else {
            mEditTv.setVisibility(View.GONE);
            resetEditTextView();
        }
    }

    /**
     * Fires SearchTextWatcher with "" but leaves the panel visible and sends no cancel callback.
     */
    public void resetSearchPanel() {
        mSearchEdit.setText("");
    }

    /**
     * Go to home page
     */
    public void gotoHome() {
        // Ignored while locked. clear() unlocks.
        if (!mLockHeader) {
            Intent intent = new Intent(getContext(), HomeActivity.class);

            // CLEAR_TOP brings an existing HomeActivity forward and removes activities above it.
            // The current activity is then finished.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            ((Activity) getContext()).overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.hold);
            ((Activity) getContext()).finish();
        }
    }

    public void hideHeader() {
        setVisibility(GONE);
    }

    public void showHeader() {
        setVisibility(VISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        // All views are looked up here, so no other method may be called before inflation
        // finishes. The bold pass overrides the regular font on all children.
        FontUtils.setFontForChilds(this, FontUtils.Font.PROXIMA_REGULAR);
        mTitle = (TextView) findViewById(R.id.header_title);
        if (getResources().getBoolean(R.bool.bold_header)) {
            FontUtils.setFontForChilds(this, FontUtils.Font.PROXIMA_BOLD);
        }
        mTabs = findViewById(R.id.tabs);
        mRewardBtn = findViewById(R.id.rewards_btn);
        TextView countTv = (TextView) mRewardBtn.findViewById(R.id.reward_btn_text);
        // showRewardButton reads the count view from this tag.
        mRewardBtn.setTag(countTv);
        mAddAFriendBtn = findViewById(R.id.add_a_friend_btn);
        mHelperLayout = (RelativeLayout) findViewById(R.id.helper_layout);
        mBackButton = (ImageView) findViewById(R.id.header_back);
        mHomeButton = (ImageView) findViewById(R.id.header_home);
        mHomeClickListener = new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                gotoHome();
            }
        };
        mHomeButton.setOnClickListener(mHomeClickListener);
        mActionImageButton = (ImageView) findViewById(R.id.header_action_img);
        mSearchPanel = findViewById(R.id.search_panel);
        mSearchEdit = (EditText) mSearchPanel.findViewById(R.id.search_edit);
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_SEARCH == actionId && null != mSearchListener) {
                    KeyboardUtils.hideKeyboardWitoutView((Activity) getContext());
                    mSearchListener.doSearch(v.getText().toString());
                }
                return false;
            }
        });
        mSearchEdit.addTextChangedListener(new SearchTextWatcher());
        TextView search_cancel = (TextView) mSearchPanel.findViewById(R.id.search_cancel);
        search_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchPanel();
            }
        });
        // Set after the child font passes, so this font is not overwritten by them.
        if (getResources().getBoolean(R.bool.bold_search_cancel_btn)) {
            search_cancel.setTypeface(FontUtils.getFont(getContext(), FontUtils.Font.PROXIMA_BOLD));
        } else {
            search_cancel.setTypeface(FontUtils.getFont(getContext(), FontUtils.Font.PROXIMA_REGULAR));
        }
        mSearchPanel.setVisibility(View.GONE);
        mXButton = (ImageView) findViewById(R.id.header_x);
        mEditTv = (TextView) findViewById(R.id.header_edit);
        // Puts every feature in its default state. Needs all fields above assigned.
        clear();
    }

    /**
     * Initialise header padding to handle status-bar
     */
    private void initPadding() {
        setPadding(0, getStatusBarHeight(), 0, 0);
    }

    /**
     * A method to find height of the status bar
     */
    private int getStatusBarHeight() {
        int result = 0;
        // Platform dimension looked up by name. The result is 0 when the id is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Show the search panel
     */
    private void showSearchPanel() {
        mSearchPanel.setVisibility(View.VISIBLE);
        // Focus, keyboard and the analytics event run 300 ms after the panel becomes visible.
        mSearchPanel.postDelayed(new Runnable() {

            @Override
            public void run() {
                mSearchEdit.requestFocus();
                ViewUtils.showKeyboard(mSearchEdit);
                Analytics.sendEvent("Search icon");
            }
        }, 300);
    }

    /**
     * Listener for search functionality
     */
    public interface SearchListener {
        /**
         * Used for searching strings
         *
         * @param query string to search
         */
        public void doSearch(String query);

        /**
         * Search was cancelled
         */
        public void onSearchCancelled();
    }

    /**
     * Listener for edit button changes
     */
    public interface EditListener {
        /**
         * occurs when clicked and turned into edit
         */
        public void onEdit();

        /**
         * occurs when clicked and turned into done
         */
        public void onDone();
    }

    /**
     * Runs a search on every text change, including programmatic setText("") calls.
     */
    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (null != mSearchListener) {
                mSearchListener.doSearch(mSearchEdit.getText().toString());
            }
        }
    }

    /**
     * Callback for IME search registered through setOnSearchButtonPressed.
     */
    public interface SearchButtonListener {

        /**
         * Called when the search button is pressed on the header
         *
         * @param query string to search
         */
        public void searchButtonPressed(String query);
    }

}
