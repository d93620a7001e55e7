/*
 * Renders each visible business as a row with its name and a single image loaded through Glide,
 * reusing recycled row views through a holder kept in the view's tag. Subclasses can change where
 * the image URL comes from with getImageURL, and can choose with shouldHideImageIfNull whether a
 * row without an image drops its image view.
 */
package com.albelia.ui.fragments.biz;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.albelia.R;
import com.albelia.data.Business;
import com.albelia.utils.FontUtils;

import java.util.ArrayList;

public class BusinessSimpleImageListAdapter extends BusinessListAdapter {

    private static final int SHOW_ITEMS_PER_SCREEN = 2;

    private int mlistViewHeight;
    private int mlistViewWidth;

    public BusinessSimpleImageListAdapter(Context context, ArrayList<Business> places, int listType, int listViewWidth,
                                          int listViewHeight) {
        super(context, places, listType);
        this.mlistViewHeight = listViewHeight;
        this.mlistViewWidth = listViewWidth;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageViewHolder holder;
        // A new row gets the regular font for the name, replaced by the bold font when
        // bold_biz_name is true, and caches its child views in the holder.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_place_with_simple_image, null);
            holder = new ImageViewHolder();
            holder.mName = (TextView) convertView.findViewById(R.id.name);
            holder.mName.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.PROXIMA_REGULAR));
            if (mContext.getResources().getBoolean(R.bool.bold_biz_name)) {
                holder.mName.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.PROXIMA_BOLD));
            }
            holder.mImage = (ImageView) convertView.findViewById(R.id.image);
            holder.mListItem = (LinearLayout) convertView.findViewById(R.id.list_item_with_image);
            convertView.setTag(holder);
        } else {
            holder = (ImageViewHolder) convertView.getTag();
        }

        Business place = mVisibleItems.get(position);
        updateHolder(holder, place);

        String imageURL = getImageURL(place);
        // A null URL, an empty string and the literal text "null" all count as having no image.
        if (TextUtils.isEmpty(imageURL) || imageURL.equals("null")) {
            // By default the image view stays in place but is cleared. Subclasses can override
            // shouldHideImageIfNull to remove it.
            Glide.with(convertView.getContext()).load((String) null).into(holder.mImage);
            if (shouldHideImageIfNull()) {
                holder.mImage.setVisibility(View.GONE);
            }
        } else {
            holder.mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Set back to VISIBLE because a recycled row may have been hidden by
            // shouldHideImageIfNull while showing an earlier item.
            holder.mImage.setVisibility(View.VISIBLE);
            Glide.with(convertView.getContext()).load(imageURL).into(holder.mImage);
        }
        return convertView;
    }

    protected String getImageURL(Business place) {
        return place.getImageURL();
    }

    @Override
    protected void updateHolder(ViewHolder holder, Business place) {
        holder.mName.setText(place.getName());

    }

    protected boolean shouldHideImageIfNull() {
        return false;
    }

    private class ImageViewHolder extends ViewHolder {
        ImageView mImage;
        LinearLayout mListItem;
    }
}
