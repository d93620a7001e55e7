/*
 * Shows the guests on the current order in a list and offers a button that opens the add-guest
 * screen. Each resume starts a background GetMemberList call for the order id kept in Pref. When
 * the call finishes, the UI thread builds a new GuestListAdapter from the result and attaches it
 * to the ListView. The running thread is kept in mGetMembersThread so that pausing, or a later
 * resume, cancels it. The UI-thread callback checks cancellation again because cancel can happen
 * after the network call has already returned.
 */
package com.albelia.ui.fragments.table;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.biz.GetMemberList;
import com.albelia.data.Member;
import com.albelia.stats.Analytics;
import com.albelia.ui.MainActivity;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.CancelableThread;
import com.albelia.utils.FontUtils;
import com.albelia.utils.SafeOnClickListener;
import com.albelia.utils.StringUtils;

import java.util.ArrayList;

public class GuestListFragment extends BaseFragment {

    private ListView mMembersList;

    /**
     * Worker for the current member fetch, or null when none has been started since the last
     * pause; getMembers and onPause cancel it and clear it.
     */
    private GetMembersThread mGetMembersThread;

    /**
     * The fragment takes no parameters, so an empty Bundle is attached as its arguments.
     */
    public static GuestListFragment newInstance() {
        GuestListFragment fragment = new GuestListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void updateHeader() {
        getHeader().clear();
        getHeader().setTitle(R.string.add_guest_title);

        // The back button hands off to the activity's own back handling, so it acts like the
        // system back key.
        getHeader().showBackButton(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole layout gets the regular font first and the title group is then switched to
        // bold; in the other order the title would end up regular.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_guest_list, container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);
        FontUtils.setFontForChilds((ViewGroup) view.findViewById(R.id.title_guest_list), FontUtils.Font.PROXIMA_BOLD);

        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        subtitle.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
        subtitle.setText(getString(R.string.guest_list));

        mMembersList = (ListView) view.findViewById(R.id.guest_list);

        TextView addGuestBtn = (TextView) view.findViewById(R.id.add_a_friend);
        addGuestBtn.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.BUTTON_FONT));
        addGuestBtn.setOnClickListener(new SafeOnClickListener() {

            @Override
            public void handleOnClick(View v) {
                // The add-guest screen opens only when this network check returns false; otherwise
                // the click does nothing more.
                if (!APIMethod.showNetworkNotAvailError(getActivity())) {
                    Analytics.sendEvent("Add a Friend to the table selected");

                    // A boolean resource picks how AddGuestFragment appears: as a floating
                    // fragment over MainActivity, or as a normal fragment switch.
                    if (getBooleanRes(R.bool.add_friend_use_transparent_layout)) {
                        ((MainActivity) getActivity()).showFloatingFragment(AddGuestFragment.newInstance());
                    } else {
                        switchFragment(AddGuestFragment.newInstance());
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        // The fetch runs on every resume, before super.onResume, so the list reloads each time the
        // user comes back here, for example after adding a guest.
        getMembers();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Cancelling on pause keeps a late result away from a paused screen, and nulling the field
        // lets the next getMembers start clean.
        if (mGetMembersThread != null) {
            mGetMembersThread.cancel();
            mGetMembersThread = null;
        }
        super.onPause();
    }

    private void getMembers() {
        // Any earlier fetch is cancelled first so that its isCancelled checks stop an older
        // response from replacing the list of a newer one.
        if (mGetMembersThread != null) {
            mGetMembersThread.cancel();
            mGetMembersThread = null;
        }

        mGetMembersThread = new GetMembersThread(getActivity());
        mGetMembersThread.start();
    }

    /**
     * Each result gets a fresh adapter that wraps the list it was given, rather than updating the
     * old one.
     */
    private void updateMembersList(ArrayList<Member> membersList) {
        mMembersList.setAdapter(new GuestListAdapter(getActivity(), membersList));
    }

    /**
     * Holds the caller's ArrayList itself, not a copy, and reads names and paid amounts from it
     * for each row.
     */
    private class GuestListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private ArrayList<Member> mMembers;

        private float mFontSize;

        public GuestListAdapter(Context context, ArrayList<Member> membersList) {
            mInflater = LayoutInflater.from(context);
            mMembers = membersList;

            // Text size is 14dp, dropped to 13dp when the default display is narrower than 500
            // pixels; a 480-pixel-wide screen gets 13, a 720-pixel one keeps 14.
            mFontSize = 14;
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm.getDefaultDisplay().getWidth() < 500) {
                mFontSize = 13;
            }
        }

        @Override
        public int getCount() {
            return mMembers.size();
        }

        @Override
        public Object getItem(int position) {
            return mMembers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, since members carry no id used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: only a new view is inflated, given fonts and sizes, and tagged
            // with a holder; a recycled view reuses the TextViews from its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_guests, null);
                FontUtils.setFontForChilds((ViewGroup) convertView, FontUtils.Font.PROXIMA_REGULAR);

                holder = new ViewHolder();
                holder.mName = (TextView) convertView.findViewById(R.id.guest_name);
                holder.mName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
                holder.mPayment = (TextView) convertView.findViewById(R.id.guest_paid);
                holder.mPayment.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.mName.setText(mMembers.get(position).getName());
            // The paid amount is shown as the currency prefix joined directly to the value's
            // string form, with no formatting applied here.
            holder.mPayment.setText(StringUtils.getCurrency() + mMembers.get(position).getPaid());

            return convertView;
        }

        private class ViewHolder {

            TextView mName;

            TextView mPayment;
        }
    }

    private class GetMembersThread extends CancelableThread {

        private GetMemberList mMethod;

        public GetMembersThread(Context context) {
            super(context, false);
        }

        @Override
        public void run() {
            // The fragment's activity is null once it is detached, and then no request is made at
            // all.
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // The request runs on this worker thread, and its result is read later on the UI
            // thread through getResult.
            mMethod = new GetMemberList(activity, Pref.getPrefInt("order_id"));
            mMethod.call();

            // Cancellation is checked here, after the network call, and again inside the runnable,
            // because onPause can cancel between posting and running.
            if (!isCancelled()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isCancelled() || getActivity() == null) {
                            return;
                        }
                        ArrayList<Member> items = mMethod.getResult();
                        // An empty result leaves the current adapter in place, so a shown list is
                        // never replaced by an empty one.
                        if (!items.isEmpty()) {
                            updateMembersList(items);
                        }
                    }
                });
            }
        }
    }
}
