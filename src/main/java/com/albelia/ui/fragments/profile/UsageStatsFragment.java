/*
 * Shows aggregate usage figures fetched with GetUsageStats: orders, average payment, average tip,
 * favourite item and favourite place. handleCreateView hides the scroll container. loadContent
 * then fetches on a new thread and posts the result to the UI thread, where onLoadContentDone
 * fills each title/value pair and only then reveals the container. Resource flags decide the
 * header layout, whether the orders line has a currency prefix, whether values are bold and which
 * rows are hidden. Back navigation goes to the user details fragment, and the history tab swaps to
 * UsageHistoryFragment.
 */
package com.albelia.ui.fragments.profile;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.ObjectBuilder;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.GetUsageStats;
import com.albelia.data.UsageStats;
import com.albelia.stats.Analytics;
import com.albelia.ui.FragmentStackActivity;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.StringUtils;

import java.text.DecimalFormat;

public class UsageStatsFragment extends BaseFragment {

    /**
     * Attaches an empty argument Bundle; this class reads no arguments from it.
     */
    public static UsageStatsFragment newInstance() {
        final UsageStatsFragment fragment = new UsageStatsFragment();

        final Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public boolean onBackPressed() {
        // Back always goes to the user details fragment with a slide-back transition.
        replaceFragment(ObjectBuilder.buildUserDetailsFragment(), FragmentStackActivity.TRANS_SLIDE_BACK);
        return super.onBackPressed();
    }

    @Override
    protected boolean canGoBack() {
        return false;
    }

    @Override
    public View handleCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_usage_stats, container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

        // INVISIBLE keeps the layout space while the values are still empty; the container stays
        // hidden if the fetch fails.
        view.findViewById(R.id.scroller).setVisibility(View.INVISIBLE);

        loadContent();

        Analytics.sendEvent("Select States tab");

        return view;
    }

    @Override
    protected void updateHeader() {
        // When the flag is false, shows tabs with index 1 (stats) selected plus a back button.
        // Otherwise it only sets the history title without clearing the header. Unlike
        // UsageHistoryFragment, getHeader is not null-checked here.
        if (!getBooleanRes(R.bool.stats_use_history_title)) {
            getHeader().clear();
            getHeader().setTabs(getString(R.string.history), getString(R.string.stats), new View.OnClickListener() {

                @Override
                public void onClick(final View arg0) {
                    // The history tab swaps back with no transition; the stats listener is empty
                    // because this fragment is that tab.
                    replaceFragment(UsageHistoryFragment.newInstance(), FragmentStackActivity.TRANS_NONE);
                }
            }, new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                }
            }, 1);
            getHeader().showBackButton(true, new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // Routes through this fragment's onBackPressed, so the header's back button
                    // also lands on the user details fragment.
                    onBackPressed();
                }
            });
        } else {
            getHeader().setTitle(getString(R.string.history));
        }
    }

    @Override
    public boolean shouldShowOpenTableBubble() {
        return true;
    }

    private void loadContent() {
        if (!APIMethod.showNetworkNotAvailError(getActivity())) {
            // Uses BaseFragment's showLoader rather than casting the activity to MainActivity.
            showLoader(true);

            new Thread(new Runnable() {
                private UsageStats mStats;

                @Override
                public void run() {
                    final GetUsageStats method = new GetUsageStats(getActivity());
                    method.call();
                    mStats = method.getResult();

                    final Activity activity = getActivity();
                    if (activity != null) {
                        // The lock on the activity covers only the posting; the posted runnable
                        // runs later on the UI thread, outside it.
                        synchronized (activity) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // The loader is hidden whatever the result; null stats leave
                                    // the container invisible with no error shown.
                                    showLoader(false);
                                    if (mStats != null) {
                                        onLoadContentDone(mStats);
                                    }
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }

    private void onLoadContentDone(final UsageStats us) {
        // getView is null when the view was destroyed before the result arrived; nothing is
        // updated in that case.
        if (getView() != null) {
            getView().findViewById(R.id.scroller).setVisibility(View.VISIBLE);

            final TextView ordersTitle = (TextView) getView().findViewById(R.id.orders_title);
            final TextView orders = (TextView) getView().findViewById(R.id.orders);
            // Concatenating with "" turns a null name into the text "null".
            ordersTitle.setText(us.getObjectName("Orders") + "");

            if (getBooleanRes(R.bool.stats_fragment_should_remove_currency_from_order_line)) {
                // "#.##" keeps at most two decimals and drops trailing zeros, so 12.5 gives
                // "12.5", 3.0 gives "3" and 2.456 gives "2.46".
                orders.setText(new DecimalFormat("#.##").format(us.getObjectValue("Orders")));
            } else {
                orders.setText(StringUtils.getCurrency() + new DecimalFormat("#.##").format(us.getObjectValue("Orders")));
            }

            final TextView avgCostTitle = (TextView) getView().findViewById(R.id.avg_cost_title);
            final TextView avgCost = (TextView) getView().findViewById(R.id.avg_cost);
            avgCostTitle.setText(us.getObjectName("AvgPay") + "");
            avgCost.setText(StringUtils.getCurrency() + new DecimalFormat("#.##").format(us.getObjectValue("AvgPay")));

            final TextView avgTipTitle = (TextView) getView().findViewById(R.id.avg_tip_title);
            final TextView avgTip = (TextView) getView().findViewById(R.id.avg_tip);
            avgTipTitle.setText(us.getObjectName("AvgTip") + "");
            avgTip.setText(StringUtils.getCurrency() + new DecimalFormat("#.##").format(us.getObjectValue("AvgTip")));

            final TextView favItem = (TextView) getView().findViewById(R.id.fav_item);
            final TextView favItemTitle = (TextView) getView().findViewById(R.id.fav_item_title);
            // No "" concatenation here, so the name is set exactly as returned.
            favItemTitle.setText(us.getObjectName("FavItem"));
            favItem.setText(us.getStringObjectValue("FavItem"));

            final TextView favPlace = (TextView) getView().findViewById(R.id.fav_place);
            final TextView favPlaceTitle = (TextView) getView().findViewById(R.id.fav_place_title);
            favPlace.setText(us.getStringObjectValue("FavPlace"));
            favPlaceTitle.setText(us.getObjectName("FavPlace"));

            // Only the value views turn bold; the titles keep the regular font.
            if (getBooleanRes(R.bool.stats_bold_values)) {
                orders.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
                avgCost.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
                avgTip.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
                favItem.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
                favPlace.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
            }

            // GONE removes the row and its space. The flags are read after filling, so hidden rows
            // still hold their values.
            if (!getResources().getBoolean(R.bool.should_have_tip)) {
                getView().findViewById(R.id.avg_tip_line).setVisibility(View.GONE);
            }
            if (!getResources().getBoolean(R.bool.show_avg_pay)) {
                getView().findViewById(R.id.avg_pay_line).setVisibility(View.GONE);
            }
        }
    }
}
