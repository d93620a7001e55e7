/*
 * Shows a list of past orders and opens the details of one when it is tapped. When the view is
 * created, loadContent checks the network, shows the activity's loader and fetches orders with
 * GetOrderList on a new thread. The result is posted back to the UI thread, where
 * onLoadContentDone sets a HistoryListAdapter and an item click listener. A click starts a
 * PastPaymentLoader, which fetches that order's details and then shows either an error dialog or
 * the past-payment details fragment. Depending on a resource flag, the header shows history/stats
 * tabs that swap to UsageStatsFragment, and back navigation goes to the user details fragment.
 */
package com.albelia.ui.fragments.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.albelia.Logger;
import com.albelia.ObjectBuilder;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.GetOrderList;
import com.albelia.api.methods.user.GetPreviousOrderDetails;
import com.albelia.data.HistoryOrder;
import com.albelia.data.OrderDetails;
import com.albelia.stats.Analytics;
import com.albelia.ui.FragmentStackActivity;
import com.albelia.ui.MainActivity;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.DateUtils;
import com.albelia.utils.FontUtils;
import com.albelia.utils.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class UsageHistoryFragment extends BaseFragment {

    // gui
    private ListView mList;

    /**
     * Attaches an empty argument Bundle; this class reads no arguments from it.
     */
    public static UsageHistoryFragment newInstance() {
        final UsageHistoryFragment fragment = new UsageHistoryFragment();

        final Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void updateHeader() {
        // The header may be absent, so every header call is guarded; clearing first drops whatever
        // the previous fragment set.
        if (getHeader() != null) {
            getHeader().clear();
            getHeader().showBackButton(true, new View.OnClickListener() {

                @Override
                public void onClick(final View arg0) {
                    getActivity().onBackPressed();
                }
            });
            // With the stats screen enabled, two tabs are shown with index 0 (history) selected.
            // The history listener is empty because this fragment already is that tab, and the
            // stats tab replaces it with no transition.
            if (getResources().getBoolean(R.bool.should_show_stats_screen)) {
                getHeader().setTabs(getString(R.string.history), getString(R.string.stats), new View.OnClickListener() {

                    @Override
                    public void onClick(final View arg0) {

                    }
                }, new View.OnClickListener() {

                    @Override
                    public void onClick(final View arg0) {
                        replaceFragment(UsageStatsFragment.newInstance(), FragmentStackActivity.TRANS_NONE);
                    }
                }, 0);
            } else {
                getHeader().setTitle(R.string.history);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back always lands on the user details fragment with a slide-back transition; the base
        // implementation still supplies the return value.
        replaceFragment(ObjectBuilder.buildUserDetailsFragment(), FragmentStackActivity.TRANS_SLIDE_BACK);
        return super.onBackPressed();
    }

    @Override
    protected boolean canGoBack() {
        return false;
    }

    @Override
    public View handleCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_usage_history, container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

        mList = (ListView) view.findViewById(R.id.list);
        mList.setDivider(null);

        // Loading starts on every view creation, so coming back to this fragment fetches the list
        // again.
        loadContent();

        Analytics.sendEvent("Select History Tab");

        return view;
    }

    /**
     * Hides the activity's loader so a fetch still running does not leave it over the next screen.
     * This and loadContent assume the host activity is a MainActivity.
     */
    @Override
    public void onPause() {
        ((MainActivity) getActivity()).showLoader(false);
        super.onPause();
    }

    @Override
    public boolean shouldShowOpenTableBubble() {
        return true;
    }

    private void loadContent() {
        // When this call returns true, no fetch starts and the list stays empty.
        if (!APIMethod.showNetworkNotAvailError(UsageHistoryFragment.this.getActivity())) {
            ((MainActivity) getActivity()).showLoader(true);

            new Thread(new Runnable() {
                // The result is held in a field so the UI-thread runnable can read it after the
                // worker thread has written it.
                private ArrayList<HistoryOrder> mHistory;

                @Override
                public void run() {
                    final GetOrderList method = new GetOrderList(getActivity());
                    method.call();
                    mHistory = method.getResult();

                    // The activity is read again after the blocking call because the fragment may
                    // have been detached meanwhile; if it is null, the result is dropped.
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Checked again on the UI thread, since the fragment can detach
                                // between posting and running.
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).showLoader(false);
                                }

                                // Called even without an activity; onLoadContentDone does its own
                                // null check.
                                onLoadContentDone(mHistory);
                            }
                        });
                    }
                }
            }).start();

        }
    }

    private void onLoadContentDone(final ArrayList<HistoryOrder> orders) {
        // A null list, for example from a failed call, leaves the ListView without an adapter, and
        // no error is shown.
        if (orders != null && getActivity() != null) {

            mList.setAdapter(new HistoryListAdapter(getActivity(), orders));

            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
                    // Looks up the HistoryOrder at the clicked position through the adapter.
                    final HistoryOrder order = (HistoryOrder) arg0.getItemAtPosition(arg2);

                    final PastPaymentLoader loader = new PastPaymentLoader(getActivity(), order.getOrderId());
                    loader.show();
                }
            });
        }
    }

    private class HistoryListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<HistoryOrder> mOrders;
        private float mFontSize;

        public HistoryListAdapter(final Context context, final ArrayList<HistoryOrder> orders) {
            mInflater = LayoutInflater.from(context);
            mOrders = orders;

            // Defaults to 14 dip and drops to 13 when the display is under 500 pixels wide; for
            // example, a 480-pixel-wide display gets 13.
            mFontSize = 14;

            // narrow screens get a smaller font
            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            if (width < 500) {
                mFontSize = 13;
            }
        }

        @Override
        public int getCount() {
            return mOrders.size();
        }

        @Override
        public Object getItem(final int position) {
            return mOrders.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // Inflating with a null parent means the row root's layout params are not resolved
                // against the list.
                convertView = mInflater.inflate(R.layout.list_item_history, null);
                FontUtils.setFontForChilds((ViewGroup) convertView, FontUtils.Font.PROXIMA_REGULAR);

                holder = new ViewHolder();
                holder.mName = (TextView) convertView.findViewById(R.id.name);
                holder.mDate = (TextView) convertView.findViewById(R.id.date);
                holder.mPayment = (TextView) convertView.findViewById(R.id.payment);

                // Sizes are only overridden in the narrow case; at 14 the rows keep the sizes from
                // the layout. The override happens only when a row is first inflated, and recycled
                // rows keep it because mFontSize never changes.
                if (mFontSize == 13) {
                    holder.mName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
                    holder.mDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
                    holder.mPayment.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final HistoryOrder order = mOrders.get(position);

            holder.mName.setText(order.getBizName());
            // The date is passed to DateUtils together with the "MM/dd/yyyy" pattern.
            holder.mDate.setText(DateUtils.convertDate(order.getDateTime(), "MM/dd/yyyy"));
            // Appends the amount to the currency prefix with exactly two decimals, so 12.5 becomes
            // "12.50". String.format uses the default locale, so the separator may be a comma.
            holder.mPayment.setText(StringUtils.getCurrency() + String.format("%.2f", order.getPayment()));

            return convertView;
        }

        /**
         * When the convert_date flag is set, parses an "MM/dd/yyyy" string and reformats it as a
         * US medium-style date such as an abbreviated month, day and year. If the flag is off or
         * parsing fails, it logs and returns the input unchanged.
         */
        private String dateConvert(final String serverDateFormat) {
            if (getResources().getBoolean(R.bool.convert_date)) {
                final SimpleDateFormat format1 = new SimpleDateFormat("MM/dd/yyyy");
                final DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
                try {
                    final Date date = format1.parse(serverDateFormat);
                    return df.format(date);
                } catch (final ParseException e) {
                    Logger.l(e);
                }
            }
            return serverDateFormat;
        }

        /**
         * Caches the row's three text views; it is stored as the row's tag so recycled rows skip
         * findViewById.
         */
        private class ViewHolder {
            TextView mName;
            TextView mDate;
            TextView mPayment;
        }

    }

    /**
     * A loader dialog that fetches one order's details and hands all UI work to the UI thread
     * through runOnUiThread.
     */
    private class PastPaymentLoader extends BaseLoader {

        private int mOrderId;
        private GetPreviousOrderDetails mMethod;

        public PastPaymentLoader(final Context context, final int orderId) {
            super(context);
            mOrderId = orderId;
        }

        @Override
        protected void doInBackground() {
            // Kept in a field so the error runnable can read its return string.
            mMethod = new GetPreviousOrderDetails(getActivity(), mOrderId);
            mMethod.call();

            final Activity activity = getActivity();
            // Results are applied only while the dialog is still showing and the fragment still
            // has an activity; otherwise they are dropped without notice.
            if (isShowing() && activity != null) {
                final OrderDetails od = mMethod.getResult();
                // A null result counts as failure, and the API method's return string becomes the
                // dialog message.
                if (od == null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ErrorDialog.show(getActivity(), getString(R.string.error), mMethod.getReturnString(), getString(R.string.ok), null);
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // On success, switches to the past-payment details fragment built with
                            // true.
                            switchFragment(ObjectBuilder.buildPastPaymentDetailsFragment(true));
                        }
                    });
                }
            }
        }

    }
}
