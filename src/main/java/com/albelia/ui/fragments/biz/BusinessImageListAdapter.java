/*
 * Binds business rows that show a name, a distance and an image loaded with Glide. Outside
 * one-line city lists, each new row is sized to the full list width and half the list height, so
 * two rows fill the list. In one-line city mode the image and distance are hidden and the row
 * keeps its inflated size.
 */
package com.albelia.ui.fragments.biz;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.albelia.R;
import com.albelia.data.Business;
import com.albelia.utils.FontUtils;
import com.albelia.utils.GPSUtil;

import java.util.ArrayList;

public class BusinessImageListAdapter extends BusinessListAdapter {
    /**
     * Kilometres per mile, used to turn a distance in kilometres into miles.
     */
    private static final float MILES_CONVERTOR = 1.60934f;
    private static final int SHOW_ITEMS_PER_SCREEN = 2;
    private int mlistViewHeight;
    private int mlistViewWidth;

    public BusinessImageListAdapter(Context context, ArrayList<Business> places, int listType, int listViewWidth, int listViewHeight) {
        super(context, places, listType);
        mlistViewHeight = listViewHeight;
        mlistViewWidth = listViewWidth;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Business p = mVisibleItems.get(position);

        final ImageViewHolder holder;
        // Fonts, view lookups and row size are set only when a row is inflated; recycled rows
        // reuse the holder stored in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_place_with_image, null);
            holder = new ImageViewHolder();
            initViewHolder(holder, convertView);

            holder.mName.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.PROXIMA_REGULAR));
            // The bold name font replaces the regular one when the resource flag is set.
            if (mContext.getResources().getBoolean(R.bool.bold_biz_name)) {
                holder.mName.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.PROXIMA_BOLD));
            }

            holder.mDistance = (TextView) convertView.findViewById(R.id.distance);
            if (mContext.getResources().getBoolean(R.bool.is_distance_on_business_list_should_be_bold)) {
                holder.mDistance.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.PROXIMA_BOLD));
            } else {
                holder.mDistance.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.PROXIMA_REGULAR));
            }
            holder.mImage = (ImageView) convertView.findViewById(R.id.image);
            holder.mListItem = (LinearLayout) convertView.findViewById(R.id.list_item_with_image);


            convertView.setTag(holder);
            setLayoutSizes(convertView);
        } else {
            holder = (ImageViewHolder) convertView.getTag();
        }

        setBusinessDistance(holder, p);
        updateHolder(holder, p);

        final String imageURL = p.getImageURL();
        // An empty URL still loads null, so Glide clears any image left from a recycled row.
        if (!TextUtils.isEmpty(imageURL)) {
            Glide.with(convertView.getContext())
                    .load(imageURL)
                    .into(holder.mImage);
        } else {
            Glide.with(convertView.getContext())
                    .load((String) null)
                    .into(holder.mImage);
        }
        if (mListType == BusinessListFragment.TYPE_CITIES && mContext.getResources().getBoolean(R.bool.should_city_list_be_one_line)) {
            holder.mImage.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Hides the distance in one-line city lists. It shows the distance when the resource flag and
     * GPSUtil.checkGPS both allow it, and otherwise uses INVISIBLE so the row keeps its space.
     */
    private void setBusinessDistance(final ImageViewHolder holder, final Business p) {
        if (mListType == BusinessListFragment.TYPE_CITIES && mContext.getResources().getBoolean(R.bool.should_city_list_be_one_line)) {
            holder.mDistance.setVisibility(View.GONE);
        } else if (mContext.getResources().getBoolean(R.bool.should_show_distance) && GPSUtil.checkGPS(mContext, false)) {
            holder.mDistance.setVisibility(View.VISIBLE);
            float distance = p.getDistance();
            if (mContext.getResources().getBoolean(R.bool.should_show_distance_in_miles)){
                // Divides by 1000 and then by MILES_CONVERTOR. For example, 2500 becomes about
                // 1.553 and displays as "1.55 mi."
                float distanceLong = distance / 1000 / MILES_CONVERTOR;
                holder.mDistance.setText(String.format("%.2f",  distanceLong) + " mi.");
            } else {
                distance = p.getDistance() / 1000;
                // Below 1 km the raw getDistance value is shown with " m"; otherwise kilometres
                // are shown to one decimal. String.format uses the default locale, so the decimal
                // separator may vary.
                if (distance < 1) {
                    holder.mDistance.setText(p.getDistance() + " m");
                } else {
                    holder.mDistance.setText(String.format("%.1f", distance) + " km");
                }
            }
        } else {
            holder.mDistance.setVisibility(View.INVISIBLE);
        }
    }

    private void setLayoutSizes(final View convertView) {
        if (mListType != BusinessListFragment.TYPE_CITIES || !mContext.getResources().getBoolean(R.bool.should_city_list_be_one_line)) {
            // The height is half the list height passed to the constructor.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(mlistViewWidth, mlistViewHeight / 2);
            convertView.setLayoutParams(params);
        }
    }

    private class ImageViewHolder extends ViewHolder {
        LinearLayout mListItem;
        TextView mDistance;
        ImageView mImage;
    }
}
