/*
 * Shows a check-in code for a business and waits for the server to report an order before leaving
 * the screen. The screen can also show a pager of rewards and a pickup call row. newInstance
 * stores the inputs as arguments, and handleCreateView reads them to build the layout. onResume
 * starts CheckOrderReadyThread, which polls GetOrderDetails until the order is open or closed and
 * then routes to the invoice, the open-table menu or the order details fragment; onPause cancels
 * the poll and dismisses any loader. The continue and change-location buttons each run a single
 * GetOrderDetails check inside a BaseLoader. Each reward is a BenefitFragment page that pushes its
 * texts into the shared title, subtitle and remarks views through UpdateTexts and toggles
 * redemption on the server.
 */
package com.albelia.ui.fragments.dinein;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.albelia.Logger;
import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.api.methods.reward.CancelBenefit;
import com.albelia.api.methods.reward.RegisterBenefit;
import com.albelia.api.methods.table.DoPostCategoriesDetails;
import com.albelia.api.methods.table.GetOrderDetails;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.Business;
import com.albelia.data.Categories;
import com.albelia.data.OrderDetails;
import com.albelia.data.Reward;
import com.albelia.data.TableController;
import com.albelia.stats.Analytics;
import com.albelia.ui.MainActivity;
import com.albelia.ui.OrderTrackerController;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.biz.BusinessListPagerFragment;
import com.albelia.ui.fragments.table.OpenTableMenuFragment;
import com.albelia.ui.views.IndicatorsView;
import com.albelia.utils.CancelableThread;
import com.albelia.utils.FontUtils;
import com.albelia.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class CodeFragment extends BaseFragment {

    /**
     * Argument keys written by newInstance and read back throughout the fragment, so each key must
     * match between writer and readers.
     */
    protected static final String ARG_BUSINESS = "business";
    protected static final String ARG_REWARDS = "rewards";
    protected static final String ARG_SHOW_CHANGE = "show_change";
    protected static final String ARG_IS_CAME_FROM_HOME_SCREEN = "is_came_from_home_screen";
    /**
     * Chooses the route: when true, the poll and the continue check lead to the invoice, and
     * otherwise to the open-table menu or the order details screen.
     */
    protected boolean isQuickPay;
    protected static final String ARG_CODE = "code";
    protected static final String ARG_PICKUP_NUMBER = "pickup_number";
    protected static final String ARG_IS_PICKUP = "is_pick_up";
    /**
     * Created fresh in each onResume that does not route away at once, and cancelled and nulled in
     * onPause, so at most one poll runs while the fragment is resumed.
     */
    private CheckOrderReadyThread mCheckOrderReadyThread;
    /**
     * Holds whichever loader checkForOpenTable or checkSwitchLocation last showed, so onPause can
     * dismiss it; its background step only routes while the loader is still showing.
     */
    private BaseLoader mCheckLoader;
    /**
     * Filled by the prefetch in initCategoriesToMenu and null until that succeeds; when it is
     * still null, moveToOpenTableMenuFragment fetches the categories itself.
     */
    private Categories mMenuCategories;
    /**
     * Set by checkSwitchLocation when the server already has an order with a nonzero id; a later
     * onResume then skips polling and goes straight to the table screens unless isQuickPay is set.
     */
    private OrderDetails mOpenTableOrder;
    /**
     * Pickup phone number from the arguments; a non-null value shows the call row and the pickup
     * text.
     */
    private String mPickupNumber;
    /**
     * Shared reward text views, cached in handleCreateView and rewritten by the UpdateTexts
     * callback that initRewards builds for every reward page.
     */
    private TextView mRemarksTV;
    private TextView mTitle;
    private TextView mSubTitle;

    /**
     * Builds the screen without a pickup phone number, so the pickup row stays hidden.
     */
    public static CodeFragment newInstance(String code,
                                           boolean isCameFromHome, ArrayList<Reward> rewards,
                                           boolean showChange, Business business) {

        return newInstance(code, isCameFromHome, rewards, showChange, business, null);
    }

    /**
     * Packs all inputs into the fragment arguments. ARG_PICKUP_NUMBER and ARG_IS_PICKUP are
     * written only for a non-empty phone number. For null or "" neither key is stored,
     * getBoolean(ARG_IS_PICKUP) later yields false, and mPickupNumber stays null.
     */
    public static CodeFragment newInstance(String code, boolean isCameFromHome,
                                           ArrayList<Reward> rewards, boolean showChange, Business business,
                                           String phoneNumber) {

        CodeFragment fragment = new CodeFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_BUSINESS, business);
        args.putString(ARG_CODE, code);
        args.putParcelableArrayList(ARG_REWARDS, rewards);
        args.putBoolean(ARG_SHOW_CHANGE, showChange);
        args.putBoolean(ARG_IS_CAME_FROM_HOME_SCREEN, isCameFromHome);
        boolean isPickUp = false;
        if (!TextUtils.isEmpty(phoneNumber)) {
            args.putString(ARG_PICKUP_NUMBER, phoneNumber);
            isPickUp = true;
            args.putBoolean(ARG_IS_PICKUP, isPickUp);

        }
        // Sends the analytics event when the fragment is built, not when it is shown, so each call
        // to newInstance reports once.
        sendAnalyticEvent(isPickUp);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Subclasses can override this to supply another layout; that layout still needs every id that
     * handleCreateView and its helpers look up, because the lookups are used without null checks.
     */
    protected int getLayoutId() {
        return R.layout.frag_code;
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(getLayoutId(), container, false);


        // A resource flag picks the font for every child view; the code view's font is set again
        // just below from a separate flag, which overrides this choice.
        if (getBooleanRes(R.bool.all_text_bold_code_screen)) {
            FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_BOLD);
        } else {
            FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);
        }


        // Each time the view is created, this preference is set to true and "is_table_open" is
        // reset to false.
        Pref.setPrefBoolean("first_time_ratebiz", true);
        mPickupNumber = getArguments().getString(ARG_PICKUP_NUMBER);
        String code = getArguments().getString(ARG_CODE);

        TextView codeTV = (TextView) view.findViewById(R.id.code);
        codeTV.setText(code);

        if (getResources().getBoolean(R.bool.code_bold)) {
            codeTV.setTypeface(FontUtils.getFont(getActivity(),
                    FontUtils.Font.PROXIMA_BOLD));
        } else {
            codeTV.setTypeface(FontUtils.getFont(getActivity(),
                    FontUtils.Font.PROXIMA_REGULAR));
        }

        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(getAppStringValue("showClientCode"));

        initContinueButton(view);

        Business b = getArguments().getParcelable(ARG_BUSINESS);

        // Categories are prefetched only when the open-table menu feature is switched on, so a
        // later move to that menu can skip the network call.
        if (getBooleanRes(R.bool.is_open_table_menu_exist)) {
            initCategoriesToMenu(b);
        }

        initChangeLayout(view, b);
        Pref.setPrefBoolean("is_table_open", false);

        // The pickup row is hidden by default and made visible only by initPickup.
        view.findViewById(R.id.pickup).setVisibility(View.GONE);
        if (mPickupNumber != null) {
            initPickup(view);
        }


        // A non-empty reward list builds the pager. A null or empty list uses the compact layout
        // from changeLayout instead.
        ArrayList<Reward> rewards = getArguments().getParcelableArrayList(
                ARG_REWARDS);
        if (rewards != null && !rewards.isEmpty()) {
            initRewards(view, rewards);
        } else {
            changeLayout(view);
        }

        // Runs after the rewards setup because it reads the visibility of bottom_div_many_rewards,
        // which setDivIndicator sets for more than one reward.
        setDivByShowChange(view);

        // Pickup mode shows bottom_div again even when setDivByShowChange has just hidden it.
        if (mPickupNumber != null) {
            view.findViewById(R.id.bottom_div).setVisibility(View.VISIBLE);
            // setColorText gives the last ten characters of this resource string a separate color.
            SpannableStringBuilder textPickup = setColorText(getResources()
                    .getString(R.string.call_now_to_place_your_order));
            TextView pickupTextView = (TextView) view.findViewById(R.id.pickup_text_view);
            pickupTextView.setText(textPickup);

        }

        // Sent on every view creation; the pickup flag is false when newInstance stored no phone
        // number.
        Analytics.sendGotCodeEvent(b.isQuickPaySupported(), getArguments().getBoolean(ARG_IS_PICKUP));
        // These views are cached for the UpdateTexts callback built in initRewards. The remarks
        // view's id is resolved by name through ViewUtils rather than through R.id.
        mTitle = (TextView) view.findViewById(R.id.reward_title);
        mTitle.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
        mSubTitle = (TextView) view.findViewById(R.id.reward_subtitle);
        mSubTitle.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
        mRemarksTV = (TextView) view.findViewById(ViewUtils.findViewById(getActivity(), "reward_remarks"));
        mRemarksTV.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));


        return view;
    }

    /**
     * Wires the continue button. When the network is available, a nonzero order id from the host
     * activity goes straight to the table screens, unless isQuickPay is set. Otherwise
     * checkForOpenTable asks the server. The host activity must implement OrderTrackerController
     * or the cast fails.
     */
    private void initContinueButton(ViewGroup view) {
        TextView continueButton = (TextView) view.findViewById(R.id.btn_continue);
        continueButton.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.BUTTON_FONT));
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!APIMethod.showNetworkNotAvailError(getActivity())) {
                    if (((OrderTrackerController) getActivity())
                            .getOrderId() != 0
                            && !isQuickPay) {

                        if (getResources().getBoolean(
                                R.bool.is_open_table_menu_exist)) {
                            moveToOpenTableMenuFragment();
                        } else {
                            startTableFragment();
                        }

                    } else {
                        checkForOpenTable();
                    }
                }

            }
        });

    }

    /**
     * Shows the "not in <business name>?" row. A tap checks the network and then runs
     * checkSwitchLocation. Subclasses can override this to change how the row is built.
     */
    protected void initChangeLayout(ViewGroup view, Business b) {
        TextView changeText = (TextView) view.findViewById(R.id.change_text);
        View changeLocation = view.findViewById(R.id.btn_change);
        changeText.setText(getString(R.string.not_in) + " " + b.getName() + "?");
        changeLocation.setVisibility(View.VISIBLE);
        changeLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!APIMethod.showNetworkNotAvailError(getActivity())) {
                    checkSwitchLocation();
                }
            }
        });
    }

    /**
     * Fetches the menu categories in the background. The field is cleared first and set only on
     * error code 0, so a failed fetch leaves it null.
     */
    private void initCategoriesToMenu(Business business) {

        DoPostCategoriesDetails apiPostMethod = new DoPostCategoriesDetails(
                getActivity(), business.getId());

        new CustomAsyncTask(apiPostMethod, new CustomAsyncTask.DoneListener() {
            @Override
            public void onDone(APIMethod result) {
                mMenuCategories = null;
                if (result.getErrorCode() == 0) {
                    DoPostCategoriesDetails details = (DoPostCategoriesDetails) result;
                    mMenuCategories = details.getCategories();
                }
            }
        }).execute();
    }


    /**
     * With a remembered open order and no quick pay, the screen moves to the table screens right
     * away. Otherwise a new poll thread starts, and the preceding onPause has cancelled any
     * earlier one.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mOpenTableOrder != null && !isQuickPay) {

            if (getResources().getBoolean(R.bool.is_open_table_menu_exist)) {
                moveToOpenTableMenuFragment();
            } else {
                startTableFragment();
            }

        } else {
            mCheckOrderReadyThread = new CheckOrderReadyThread(getActivity());
            mCheckOrderReadyThread.start();
        }

    }

    /**
     * Stops the background poll and closes the loader, so neither can navigate after the fragment
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mCheckOrderReadyThread != null) {
            mCheckOrderReadyThread.cancel();
            mCheckOrderReadyThread = null;
        }

        if (mCheckLoader != null) {
            mCheckLoader.dismiss();
            mCheckLoader = null;
        }

    }

    /**
     * Polls the server for the current order until it is open or closed, then navigates on the UI
     * thread. Nothing is navigated once the thread has been cancelled or the fragment is detached.
     */
    private class CheckOrderReadyThread extends CancelableThread {

        private GetOrderDetails mGetOrderDetails;

        public CheckOrderReadyThread(Context context) {
            super(context, false);
        }

        @Override
        public void run() {
            boolean shouldCheckGetOrderDetails = true;
            // The interval comes from the app string "QuickPayInterval" in decimal seconds, so
            // "2.5" gives 2500 ms. A missing or unparsable value throws, is logged, and leaves the
            // 4000 ms default.
            int pollingInterval = 4 * 1000; // 4 seconds default.
            try {
                String decimalSeconds = getAppStringValue("QuickPayInterval");
                pollingInterval = (int) (Float.parseFloat(decimalSeconds) * 1000); // In milliseconds.
            } catch (Exception e) {
                Logger.l(e);
            }
            // Check for order on the server.
            while (!isCancelled() && shouldCheckGetOrderDetails) {
                // A new request is built on every pass, and the field always holds the latest one.
                mGetOrderDetails = new GetOrderDetails(getActivity(), 0, 0L);
                mGetOrderDetails.call();
                final OrderDetails result = mGetOrderDetails
                        .getResult();
                // A null result or any status other than open or closed means wait one interval
                // and ask again. An interrupted sleep is only logged, so the loop ends only on
                // cancel or a final status.
                if (result != null
                        && (result.getStatus() == OrderDetails.STATUS_OPEN || OrderDetails.STATUS_CLOSED == result
                        .getStatus())) {
                    shouldCheckGetOrderDetails = false;
                } else {
                    try {
                        sleep(pollingInterval);
                    } catch (InterruptedException e) {
                        Logger.l(e);
                    }
                }
            }
            // After the loop, the thread navigates only if it was not cancelled and the fragment
            // still has an activity; the routing runs on the UI thread because it replaces
            // fragments.
            final Activity activity = getActivity();
            if (!isCancelled() && activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (isQuickPay) {
                            moveToInvoice();
                        } else if (getResources().getBoolean(
                                R.bool.is_open_table_menu_exist)) {

                            moveToOpenTableMenuFragment();
                        } else {
                            startTableFragment();
                        }
                    }
                });
            }
        }
    }

    /**
     * Coming from anywhere but the home screen, the back transition uses the slide-back animations
     * and reports true; from the home screen it reports false and the default animation stays.
     */
    @Override
    public boolean hasCustomAnimOnBackPressed() {

        boolean overridden = false;
        if (!getArguments().getBoolean(ARG_IS_CAME_FROM_HOME_SCREEN)
                && getActivity() != null) {

            getActivity().overridePendingTransition(R.anim.slide_in_back,
                    R.anim.slide_out_back);
            overridden = true;
        }
        return overridden;
    }

    /**
     * Rebuilds the header with the business name. Coming from the home screen shows a home button;
     * otherwise a back button resets "is_table_open" to false before handing back to the activity.
     */
    @Override
    protected void updateHeader() {

        if (getHeader() != null) {
            getHeader().clear();
            Business business = getArguments().getParcelable(ARG_BUSINESS);
            getHeader().setTitle(business.getName());

            if (getArguments().getBoolean(ARG_IS_CAME_FROM_HOME_SCREEN)) {
                getHeader().showHomeButton(true);
            } else {
                getHeader().showBackButton(true,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Pref.setPrefBoolean("is_table_open", false);
                                getActivity().onBackPressed();
                            }
                        });
            }
        }
    }

    /**
     * Reports the pickup or normal open-table profile property, chosen by whether a phone number
     * was given.
     */
    protected static void sendAnalyticEvent(boolean isPickUp) {
        if (isPickUp) {
            Analytics.sendProfilePropertiesOpenTablePickup();
        } else {
            Analytics.sendProfilePropertiesOpenTableNormal();
        }
    }

    /**
     * Compact layout for the no-rewards case. It hides the reward texts, keeps the top divider's
     * space with INVISIBLE, sets the code and text top margins from integer dp resources converted
     * to pixels, and uses the no-rewards background color for the code.
     */
    protected void changeLayout(View view) {

        view.findViewById(R.id.rewards_texts).setVisibility(View.GONE);
        view.findViewById(R.id.top_div).setVisibility(View.INVISIBLE);
        TextView codeTV = (TextView) view.findViewById(R.id.code);
        TextView textTV = (TextView) view.findViewById(R.id.text);
        ViewGroup.MarginLayoutParams paramscodeTV = (ViewGroup.MarginLayoutParams) codeTV
                .getLayoutParams();
        paramscodeTV.topMargin = ViewUtils.dpToPixels(getActivity(),
                getIntegerRes(R.integer.code_page_code_top_margin));
        codeTV.setLayoutParams(paramscodeTV);

        ViewGroup.MarginLayoutParams paramsTextTv = (ViewGroup.MarginLayoutParams) textTV
                .getLayoutParams();
        paramsTextTv.topMargin = ViewUtils.dpToPixels(getActivity(),
                getIntegerRes(R.integer.code_page_top_text_margin));
        textTV.setLayoutParams(paramsTextTv);

        int color = getResources().getColor(
                R.color.code_bg_no_rewards);
        codeTV.setBackgroundColor(color);

    }

    /**
     * Runs one order check behind a loader. The result is used only while the loader is still
     * showing, so a dismissal in onPause drops it. With quick pay, only a closed order leads to
     * the invoice. Without quick pay, an order with a nonzero id opens the table screens and
     * anything else shows the "NullOrder" notice.
     */
    private void checkForOpenTable() {
        mCheckLoader = new BaseLoader(getActivity()) {
            private GetOrderDetails mGetOrderDetails;

            @Override
            protected void doInBackground() {
                mGetOrderDetails = new GetOrderDetails(getActivity(), 0, 0L);
                mGetOrderDetails.call();
                final Activity activity = getActivity();
                if (isShowing() && activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // With quick pay and an order that is missing or not closed, no branch
                            // matches, so the screen only hides the loader.
                            if (isQuickPay &&
                                    mGetOrderDetails.getResult() != null &&
                                    mGetOrderDetails.getResult().getStatus() == OrderDetails.STATUS_CLOSED) {
                                moveToInvoice();
                            }

                            else if (!isQuickPay) {
                                if (mGetOrderDetails.getResult() != null &&
                                        mGetOrderDetails.getResult().getId() != 0) {
                                    if (getResources().getBoolean(R.bool.is_open_table_menu_exist)) {

                                        moveToOpenTableMenuFragment();
                                    } else {
                                        startTableFragment();
                                    }

                                } else {
                                    showOrderNotReadyYet();
                                }
                            }

                        }
                    });
                }

            }
        };
        mCheckLoader.show();
    }

    /**
     * Asks the server for an order before leaving the business. If an order with a nonzero id
     * exists, it is remembered in mOpenTableOrder and the table-already-opened dialog is shown. If
     * not, the poll is stopped, "is_table_open" is reset, and the business list replaces this
     * screen.
     */
    private void checkSwitchLocation() {
        mCheckLoader = new BaseLoader(getActivity()) {
            private GetOrderDetails mGetOrderDetails;

            @Override
            protected void doInBackground() {
                mGetOrderDetails = new GetOrderDetails(getActivity(), 0, 0L);
                mGetOrderDetails.call();
                final Activity activity = getActivity();
                if (isShowing() && activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (mGetOrderDetails.getResult() != null &&
                                    mGetOrderDetails.getResult().getId() != 0) {
                                mOpenTableOrder = mGetOrderDetails.getResult();
                                ErrorDialog
                                        .show(getActivity(), ""
                                                , getString(R.string.table_already_opened)
                                                , getString(R.string.ok), "");
                            } else {
                                // Stops the poll before replacing the fragment, so it cannot
                                // navigate away from the business list afterwards.
                                mCheckOrderReadyThread.cancel();
                                Pref.setPrefBoolean("is_table_open", false);
                                replaceFragment(BusinessListPagerFragment
                                        .newInstance());
                            }
                        }

                    });
                }

            }
        };
        mCheckLoader.show();
    }

    /**
     * The notice text comes from the app string "NullOrder", while the title and button use local
     * resources.
     */
    private void showOrderNotReadyYet() {
        String text = getAppStringValue("NullOrder");
        ErrorDialog.show(getActivity(), getString(R.string.notice), text,
                getString(R.string.ok), null);

    }

    /**
     * Records the check-in for this business and code with Pref.ORDER_CLOSED, and both table
     * transitions call this first.
     */
    protected void prepareDetailsForOpenedTable() {
        Business b = getArguments().getParcelable(ARG_BUSINESS);
        String code =  getArguments().getString(ARG_CODE);
        Pref.setCheckInBiz(b, b.getName(), b.getId(),
                b.isQuickPaySupported(), code, Pref.ORDER_CLOSED);

    }

    /**
     * Colors the last ten characters yellow and the rest in the main text color. For a
     * 40-character string, 30 to 40 turns yellow and 0 to 30 gets the main color. The string needs
     * at least ten characters.
     */
    private SpannableStringBuilder setColorText(String string) {
        SpannableStringBuilder sb = new SpannableStringBuilder(string);
        ForegroundColorSpan fcs1 = new ForegroundColorSpan(getResources().getColor(R.color.yellow));
        ForegroundColorSpan fcs2 = new ForegroundColorSpan(getResources().getColor(R.color.main_text_color));
        int length = string.length();
        sb.setSpan(fcs1, length - 10, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(fcs2, 0, length - 10, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return sb;
    }

    /**
     * Uses the prefetched categories when present. Otherwise it fetches them with the business id
     * from TableController's current order details and opens the menu either with the result or,
     * on a nonzero error code, with null.
     */
    private void moveToOpenTableMenuFragment() {
        prepareDetailsForOpenedTable();

        if (mMenuCategories != null) {
            replaceFragment(OpenTableMenuFragment
                    .newInstance(mMenuCategories));
        } else {
            DoPostCategoriesDetails apiPostMethod = new DoPostCategoriesDetails(
                    getActivity(), TableController.getInstance().getOrderDetails().getBizId()
            );

            new CustomAsyncTask(apiPostMethod, new CustomAsyncTask.DoneListener() {
                @Override
                public void onDone(APIMethod result) {
                    if (result.getErrorCode() == 0) {
                        DoPostCategoriesDetails details = (DoPostCategoriesDetails) result;
                        Categories mCategories = details.getCategories();
                        replaceFragment(OpenTableMenuFragment
                                .newInstance(mCategories));
                    } else {
                        replaceFragment(OpenTableMenuFragment
                                .newInstance(null));
                    }
                }
            }).execute();
        }
    }

    /**
     * Records the check-in and then swaps in the order details fragment built by ObjectBuilder.
     */
    protected void startTableFragment() {
        prepareDetailsForOpenedTable();
        replaceFragment(ObjectBuilder.buildOrderDetailsItemFragment());
    }


    /**
     * Builds one BenefitFragment per reward when it is constructed and keeps them, so getItem
     * returns those same instances rather than creating new ones. Only the first page starts
     * selected, and every page shares one UpdateTexts callback.
     */
    protected class BenefitFragmentAdapter extends FragmentPagerAdapter {

        private ArrayList<Reward> mRewards;
        private List<BenefitFragment> mFragments;
        private Business mBusiness;

        public BenefitFragmentAdapter(FragmentManager fm,
                                      ArrayList<Reward> rewards, Business b,
                                      UpdateTexts updateTexts) {
            super(fm);
            mRewards = rewards;
            mFragments = new ArrayList<>();
            int rewardSize = mRewards.size();

            for (int i = 0; i < rewardSize; i++) {
                Reward reward = mRewards.get(i);
                BenefitFragment fragment = BenefitFragment.newInstance(
                        reward, b.getId(), i == 0);
                fragment.setUpdateTexts(updateTexts);
                mFragments.add(fragment);
            }

            mBusiness = b;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        /**
         * Tells every page whether it is the focused one, so exactly the page at position shows
         * its texts and the others dim.
         */
        public void focusedReward(int position) {
            if (mFragments != null) {
                for (int i = 0; i < mFragments.size(); i++) {
                    BenefitFragment fragment = mFragments.get(i);
                    if (fragment != null) {
                        if (position == i) {
                            fragment.onFocus(true);
                        } else {
                            fragment.onFocus(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets up the reward pager. The side padding with clipToPadding off lets neighbouring pages
     * show at the edges, and the page margin separates them. The indicators come from
     * setDivIndicator. The adapter's UpdateTexts callback fades the three shared text views out
     * and writes the new reward's texts when a fade ends.
     */
    protected void initRewards(View view, ArrayList<Reward> rewards) {
        Business b = getArguments().getParcelable(ARG_BUSINESS);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setClipToPadding(false);
        int paddingPixelSize = getResources().getDimensionPixelSize(
                R.dimen.code_page_horizonatal_padding);
        pager.setPadding(paddingPixelSize, 0, paddingPixelSize, 0);
        int marginPixels = getResources().getDimensionPixelSize(
                R.dimen.code_page_horizontal_margin);
        pager.setPageMargin(marginPixels);
        setDivIndicator(view, rewards.size());
        final int rewardSize = rewards.size();
        final BenefitFragmentAdapter adapter = new BenefitFragmentAdapter(
                getChildFragmentManager(), rewards, b, new UpdateTexts() {
            @Override
            public void updateTexts(final String title, final String subtitle,
                                    final String remarks, final TextsHideAnimationEnd textListener) {

                // One listener is shared by the three fade-outs. The first end rewrites all three
                // texts and clears the listener as they fade back in, so it does not fire again.
                Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Each text is written and faded back in only when non-empty; an empty
                        // value hides its view, which keeps alpha 0 until a later non-empty value
                        // restores it.
                        if (!TextUtils.isEmpty(
                                subtitle)) {

                            mSubTitle.setText(subtitle);
                            mSubTitle.animate().setListener(null).alpha(1f);
                            mSubTitle.setVisibility(View.VISIBLE);
                        } else {
                            mSubTitle.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(title)) {
                            mTitle.setText(title);
                            mTitle.animate().setListener(null).alpha(1f);
                            mTitle.setVisibility(View.VISIBLE);

                        } else {
                            mTitle.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(remarks)) {
                            mRemarksTV.setText(remarks);
                            mRemarksTV.animate().setListener(null).alpha(1f);
                            mRemarksTV.setVisibility(View.VISIBLE);

                        } else {
                            mRemarksTV.setVisibility(View.GONE);
                        }

                        // This tells the page that the texts have changed, and the page can then
                        // fade its toggle back in.
                        if (textListener != null) {
                            textListener.onTextHideAnimationEnd();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                };

                // All three fades start at once with the same listener. Starting a new animation
                // cancels any fade still running on that view.
                mSubTitle.animate().alpha(0).setListener(listener);
                mTitle.animate().alpha(0).setListener(listener);
                mRemarksTV.animate().alpha(0).setListener(listener);

            }
        });

        pager.setAdapter(adapter);
        // Selecting a page moves the indicator dot and the focus to that reward.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                IndicatorsView.onPageSelected(view, rewardSize, position,
                        R.drawable.undot, R.drawable.dot);
                adapter.focusedReward(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

    /**
     * Zero rewards change nothing. One reward shows the plain bottom divider. Two or more swap in
     * the divider with indicator dots, one dot per reward.
     */
    protected void setDivIndicator(View view, int rewardsSize) {
        if (rewardsSize > 0) {
            if (rewardsSize > 1) {
                view.findViewById(R.id.bottom_div).setVisibility(View.GONE);
                view.findViewById(R.id.bottom_div_many_rewards).setVisibility(
                        View.VISIBLE);
                LinearLayout dots = (LinearLayout) view
                        .findViewById(R.id.indicator_dots);
                IndicatorsView.setIndicators(getActivity(), view,
                        dots, rewardsSize, R.drawable.undot,
                        R.drawable.dot);
            } else {
                view.findViewById(R.id.bottom_div).setVisibility(View.VISIBLE);
            }

        }
    }


    /**
     * Shows the pickup row, and a tap dials mPickupNumber at once with ACTION_CALL, which Android
     * allows only with the CALL_PHONE permission.
     */
    private void initPickup(View view) {
        LinearLayout pickupLayout = (LinearLayout) view
                .findViewById(R.id.pickup);
        pickupLayout.setVisibility(View.VISIBLE);
        pickupLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(
                        Intent.ACTION_CALL);
                callIntent.setData(Uri
                        .parse("tel:" + mPickupNumber));
                startActivity(callIntent);

            }
        });

    }


    /**
     * Without ARG_SHOW_CHANGE, the bottom divider and change row are hidden. With it, the bottom
     * divider appears unless the many-rewards divider is already visible, and a resource flag can
     * still hide both.
     */
    public void setDivByShowChange(View view) {
        if (!getArguments().getBoolean(ARG_SHOW_CHANGE)) {
            view.findViewById(R.id.bottom_div).setVisibility(View.GONE);
            view.findViewById(R.id.change_line).setVisibility(View.INVISIBLE);
        } else {
            if ((view.findViewById(R.id.bottom_div_many_rewards))
                    .getVisibility() != View.VISIBLE) {
                view.findViewById(R.id.bottom_div).setVisibility(View.VISIBLE);
            }

            if (!getResources().getBoolean(
                    R.bool.should_show_change_location_on_code_screen)) {
                view.findViewById(R.id.change_line).setVisibility(View.GONE);
                view.findViewById(R.id.bottom_div).setVisibility(View.GONE);
            }
        }
    }

    private void moveToInvoice() {
        Business b = getArguments().getParcelable(ARG_BUSINESS);
        String code =  getArguments().getString(ARG_CODE);

        // The status comes from the TableController singleton, not from the poll result that led
        // here.
        int status = TableController.getInstance().getOrderDetails().getStatus();
        Intent intent;
        // Status 1 or 2 records the check-in with the table marked closed, and status 0 with it
        // open. Any other status stores nothing, but MainActivity is still started with
        // SCREEN_TABLE.
        if (status == OrderDetails.STATUS_CLOSED || status == OrderDetails.STATUS_CANCELLED) {
            Pref.setCheckInBiz(b, b.getName(), b.getId(),
                    b.getIsQuickPay(), code, Pref.ORDER_CLOSED);
            Pref.setPrefBoolean("is_table_open", false);

        } else  if (status == OrderDetails.STATUS_OPEN) {
            Pref.setCheckInBiz(b, b.getName(), b.getId(),
                    b.getIsQuickPay(), code, Pref.ORDER_CLOSED);
            Pref.setPrefBoolean("is_table_open", true);
        }

        // Restarts MainActivity on its table screen, whatever the status was above.
        intent = new Intent(getActivity(), MainActivity.class);

        intent.putExtra("start_screen", MainActivity.SCREEN_TABLE);
        startActivity(intent);

    }

    /**
     * One reward page with an image and a toggle. Tapping the texts or the toggle, as allowed by
     * resource flags, registers the reward or cancels it on the server; auto rewards cannot be
     * tapped.
     */
    public static class BenefitFragment extends Fragment {

        private static final String ARG_REWARD = "reward";
        private static final String ARG_BID = "bid";
        private static final String ARG_SELECTED = "selected";

        private Reward mReward;
        private View mToggleProgress;

        /**
         * True while a register or cancel request is running, so further taps are ignored until it
         * finishes.
         */
        protected boolean isRewardsBtnClicked;
        /**
         * The latest register or cancel request; a new tap cancels the one before it.
         */
        private APIPostMethod mMethod;
        private boolean mSelected;

        private ImageView mToggle;
        private ImageView iv;
        private UpdateTexts mUpdateTexts;
        /**
         * Set by hideTexts and cleared by showTexts, and checked after the text fade so a page
         * swiped away meanwhile keeps its toggle hidden.
         */
        private boolean mIsHidden;

        /**
         * Stores the reward, the business id used for server calls, and whether this page starts
         * focused.
         */
        public static BenefitFragment newInstance(Reward r, int bid,
                                                  boolean selected) {
            BenefitFragment fragment = new BenefitFragment();

            Bundle args = new Bundle();
            args.putParcelable(ARG_REWARD, r);
            args.putInt(ARG_BID, bid);
            args.putBoolean(ARG_SELECTED, selected);

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_page_reward,
                    container, false);

            FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);
            mReward = getArguments().getParcelable(ARG_REWARD);
            mSelected = getArguments().getBoolean(ARG_SELECTED);
            mToggleProgress = view.findViewById(R.id.toggle_progress);
            iv = (ImageView) view.findViewById(R.id.reward_image);

            // The image loads through Glide only when the reward has a non-empty image URL.
            if (!TextUtils.isEmpty(mReward.getImage())) {
                String imageURL = mReward.getImage();
                Logger.l("reward image: " + imageURL);
                Glide.with(getActivity())
                        .load(imageURL)
                        .into(iv);
            }

            // Clears the tap guard so the page starts out able to accept a redeem tap.
            redeemImageSet(false);

            if (getResources().getBoolean(
                    R.bool.should_rewads_clicked_by_texts)) {
                view.findViewById(R.id.rewards_texts).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (!isRewardsBtnClicked
                                        && !mReward.isAuto()) {
                                    reddem(getArguments().getInt(
                                            ARG_BID));
                                }

                            }
                        });
            }


            if (getResources().getBoolean(
                    R.bool.should_rewads_clicked_by_toggle)) {
                view.findViewById(R.id.toggle).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (!isRewardsBtnClicked
                                        && !mReward.isAuto()) {
                                    reddem(getArguments().getInt(
                                            ARG_BID));
                                }

                            }
                        });
            }

            mToggle = (ImageView) view.findViewById(R.id.toggle);

            // Sets the toggle icon from the stored state without sending an analytics event.
            updateRewardStatus();

            return view;
        }

        /**
         * Applies the small-screen sizing after the view exists and then shows or hides the texts
         * according to the initial selection.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            checkIfImageShouldReduce(view);
            onFocus(mSelected);
        }

        public void onFocus(boolean focused) {
            if (!focused) {
                hideTexts();
            } else if (focused) {
                showTexts();
            }
        }

        public void setUpdateTexts(UpdateTexts mUpdateTexts) {
            this.mUpdateTexts = mUpdateTexts;
        }

        /**
         * Dims the reward image to 0.6 and hides the toggle; the shared texts are left for the
         * focused page to replace.
         */
        private void hideTexts() {
            mIsHidden = true;

            if (iv != null) {
                iv.animate().alpha(0.6f);
            }

            if (mToggle != null) {
                mToggle.animate().alpha(0f);
            }
        }

        /**
         * Asks the shared views to show this reward's title, subtitle and description, brings the
         * image to full opacity, and fades the toggle in once the text fade has ended, but only if
         * the page is still focused.
         */
        private void showTexts() {
            mIsHidden = false;

            if (mUpdateTexts != null) {
                mUpdateTexts.updateTexts(mReward.getTitle(), mReward.getSubtitle(), mReward.getDescription(), new TextsHideAnimationEnd() {
                    @Override
                    public void onTextHideAnimationEnd() {
                        if (!mIsHidden) {
                            mToggle.animate().alpha(1f);
                        }
                    }
                });
            }

            if (iv != null) {
                iv.animate().alpha(1f);
            }
        }

        /**
         * When the screen width is at most 480, the image area shrinks to 119 dp square (170 times
         * 0.7) and the toggle to 42 dp (60 times 0.7), with a 15 top margin.
         */
        private void checkIfImageShouldReduce(View view) {
            if (ViewUtils.getScreenWidth(getActivity()) <= 480) {
                float scale = 0.7f;
                RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.reward_image_layout);
                layout.getLayoutParams().width = ViewUtils.dpToPixels(getActivity(), (int) (170 * scale));
                layout.getLayoutParams().height = ViewUtils.dpToPixels(getActivity(), (int) (170 * scale));
                ((RelativeLayout.LayoutParams) mToggle.getLayoutParams()).topMargin = ViewUtils.dipToPixels(getActivity(), 15);
                mToggle.getLayoutParams().width = ViewUtils.dpToPixels(getActivity(), (int) (60 * scale));
                mToggle.getLayoutParams().height = ViewUtils.dpToPixels(getActivity(), (int) (60 * scale));
            }
        }

        private void updateRewardStatus() {
            updateRewardStatus(false);
        }

        /**
         * Redeemed or auto rewards show the vv2 icon and the rest vv1. The event, when requested,
         * reports the redemption state after the change.
         */
        private void updateRewardStatus(boolean shouldSendEvent) {

            if (mReward.isRedeemed() || mReward.isAuto()) {
                mToggle.setImageResource(R.drawable.vv2);

            } else {
                mToggle.setImageResource(R.drawable.vv1);
            }

            if (shouldSendEvent) {
                Analytics.sendProfilePropertiesRedeemedReward(mReward
                        .isRedeemed());
            }
        }

        protected void redeemImageSet(boolean in) {
            isRewardsBtnClicked = in;

        }

        /**
         * Sends one request that flips redemption: CancelBenefit when the reward is redeemed and
         * RegisterBenefit otherwise, with both ids as strings. On error code 0 the local flag
         * flips and the icon updates with an event; any other code shows the server's return
         * string. The progress indicator is hidden whenever the fragment still has an activity.
         */
        protected void reddem(int businessId) {
            isRewardsBtnClicked = true;
            mToggleProgress.setVisibility(View.VISIBLE);

            if (mMethod != null) {
                mMethod.cancel();
                mMethod = null;
            }

            String bid = String.valueOf(businessId);

            if (mReward.isRedeemed()) {
                mMethod = new CancelBenefit(getActivity(), ""
                        + mReward.getId(), bid);
            } else {
                mMethod = new RegisterBenefit(getActivity(), ""
                        + mReward.getId(), bid);
            }

            new Thread(new Runnable() {

                @Override
                public void run() {
                    mMethod.call();
                    final Activity activity = getActivity();
                    if (!mMethod.isCancelled()) {
                        if (mMethod.getErrorCode() == 0) {
                            // The flip happens on the worker thread before the icon update on the
                            // UI thread reads it.
                            mReward.setRedeemed(!mReward.isRedeemed());
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        updateRewardStatus(true);
                                    }
                                });
                            }
                        } else if (activity != null) {
                            activity.runOnUiThread(
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            ErrorDialog
                                                    .show(getActivity(),
                                                            getString(R.string.error),
                                                            mMethod.getReturnString(),
                                                            getString(R.string.ok),
                                                            null
                                                    );
                                        }
                                    });
                        }

                        // Releases the tap guard after a request that was not cancelled, whether
                        // it succeeded or failed.
                        isRewardsBtnClicked = false;

                    }
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mToggleProgress.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }).start();

        }
    }

    /**
     * Lets a reward page replace the shared title, subtitle and remarks and be told when the old
     * texts have finished fading out.
     */
    public interface UpdateTexts {
        void updateTexts(String title, String subtitle, String remarks, TextsHideAnimationEnd textListener);
    }

    /**
     * Called once the shared texts have finished fading out and the new texts have been written.
     */
    public interface TextsHideAnimationEnd {
        void onTextHideAnimationEnd();
    }

}
