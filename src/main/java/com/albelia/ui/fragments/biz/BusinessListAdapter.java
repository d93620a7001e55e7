/*
 * Backs a list of Business rows, keeping the full source list and a filtered visible copy that
 * getCount, getItem and getView read. filter rebuilds the visible copy by a case-insensitive name
 * match and tells the list to redraw. The constructor runs filter with an empty query so every
 * item starts visible. getView reuses rows through a ViewHolder, and updateHolder sets address and
 * arrow visibility from the list type and boolean resources.
 */
package com.albelia.ui.fragments.biz;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.data.Business;
import com.albelia.utils.FontUtils;

import java.util.ArrayList;

public class BusinessListAdapter extends BaseAdapter {

    public interface BizInfo {
        void goToBizInfo(Business p);
    }

    protected LayoutInflater mInflater;

    protected Context mContext;
    /**
     * Source list, held by the reference passed in; mVisibleItems is what the adapter exposes.
     */
    protected ArrayList<Business> mItems;
    protected ArrayList<Business> mVisibleItems;
    protected int mListType;

    protected BizInfo mBizInfo;


    public BusinessListAdapter(Context context, ArrayList<Business> places, int listType) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mItems = places;
        mVisibleItems = new ArrayList<>();
        mListType = listType;
        // The two-argument overload passes false for the popup flag, so the null callback is never
        // run here.
        filter("", null);
    }

    public void filter(String query, boolean shouldShowSearchPopup, Runnable onNoResults) {
        // A null query would throw here; only the two-argument overload guards against null.
        query = query.trim().toLowerCase();
        mVisibleItems.clear();
        if (TextUtils.isEmpty(query)) {
            for (int i = 0 ; i < mItems.size() ; ++i) {
                mVisibleItems.add(mItems.get(i));
            }
        } else {
            for (int i = 0 ; i < mItems.size() ; ++i) {
                Business p = mItems.get(i);
                String name = p.getName().toLowerCase();
                // The match goes both ways: "hut" matches "Pizza Hut", and so does "pizza hut
                // downtown", because the query contains the name. A business with an empty name
                // matches every query.
                if (name.contains(query) || query.contains(name)) {
                    mVisibleItems.add(p);
                }
            }
        }
        // The callback runs only when the flag is true, nothing matched and a callback was given.
        if (shouldShowSearchPopup) {
            if (mVisibleItems.isEmpty()
                    && onNoResults != null) {
                onNoResults.run();
            }
        }
        // Makes the list query getCount and getView again for the new visible set.
        notifyDataSetChanged();
    }

    public void filter(String query, Runnable onNoResults) {
        // A null query leaves the visible list and the display unchanged.
        if (query != null) {
            filter(query, false, onNoResults);
        }
    }

    public void setBizInfo(final BizInfo bizInfo) {
        mBizInfo = bizInfo;
    }

    protected class ViewHolder {
        public TextView mName;
        public TextView mAddress;
        public ImageView mInfoArrow;
    }

    protected void updateHolder(ViewHolder holder, final Business p) {
        holder.mName.setText(p.getName());
        String addressText = p.getAddress();

        // list type 2 is the city list
        if (BusinessListFragment.TYPE_CITIES == mListType) {
            holder.mAddress.setVisibility(View.GONE);
            if (holder.mInfoArrow != null) {
                // In the city list the arrow is hidden when the pickup flag is set, but the
                // one-line flag below shows it again, so the one-line flag wins.
                if (mContext.getResources().getBoolean(R.bool.should_load_pickup_on_item_clicked)) {
                    holder.mInfoArrow.setVisibility(View.GONE);
                }
                if (mListType == BusinessListFragment.TYPE_CITIES) {
                    if (mContext.getResources().getBoolean(R.bool.should_city_list_be_one_line)) {
                        holder.mInfoArrow.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            if (mContext.getResources().getBoolean(R.bool.should_show_adress_line_on_biz_list)) {
                holder.mAddress.setVisibility(View.VISIBLE);
                if (mContext.getResources().getBoolean(R.bool.show_city_in_address)
                        && !TextUtils.isEmpty(p.getCity())) {
                    // Joins the address and city with a comma: "12 Main St" and "Springfield" give
                    // "12 Main St, Springfield". An empty address gives just the city.
                    if (!addressText.isEmpty()) {
                        addressText += ", ";
                    }
                    addressText += p.getCity();
                }

                holder.mAddress.setText(addressText);
            } else {
                holder.mAddress.setVisibility(View.GONE);
            }
        }

        // Outside the city list, whenever the arrow exists it ends up visible.
        if (BusinessListFragment.TYPE_CITIES != mListType && holder.mInfoArrow != null) {
            holder.mInfoArrow.setVisibility(View.VISIBLE);
        }
    }

    protected void initViewHolder(ViewHolder holder, View convertView) {
        holder.mName = (TextView) convertView.findViewById(R.id.name);
        holder.mName.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.PROXIMA_REGULAR));
        holder.mAddress = (TextView) convertView.findViewById(R.id.address);
        holder.mAddress.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.PROXIMA_REGULAR));
        // The arrow is looked up only when one of these flags is set. Otherwise mInfoArrow stays
        // null, which is why other methods check it.
        if (mContext.getResources().getBoolean(R.bool.should_load_pickup_on_item_clicked)
                || mContext.getResources().getBoolean(R.bool.should_city_list_be_one_line)) {
            holder.mInfoArrow = (ImageView) convertView.findViewById(R.id.arrow);
        }
    }

    @Override
    public int getCount() {
        return mVisibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mVisibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the filtered list, so the same business can get a different id
        // after filter runs.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_place, null);
            holder = new ViewHolder();
            initViewHolder(holder, convertView);
            // Storing the holder in the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Business p = mVisibleItems.get(position);
        updateHolder(holder, p);
        // The listener is set again on every bind so a recycled row captures its current business.
        // setBizInfo must have been called before the arrow is clicked.
        if (mContext.getResources().getBoolean(R.bool.should_load_pickup_on_item_clicked)) {
            if (holder.mInfoArrow != null) {
                holder.mInfoArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        mBizInfo.goToBizInfo(p);
                    }
                });
            }
        }
        return convertView;
    }
}
