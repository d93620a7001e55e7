/*
 * Binds business rows using the logo layout. Base-class fields come from updateHolder, and the
 * logo is loaded by Glide from the business image URL.
 */
package com.albelia.ui.fragments.biz;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.albelia.R;
import com.albelia.data.Business;

import java.util.ArrayList;

public class BusinessImageLogoListAdapter extends BusinessListAdapter {
    public BusinessImageLogoListAdapter(Context context, ArrayList<Business> places, int listType) {
        super(context, places, listType);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ImageViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_place_with_logo, null);
            holder = new ImageViewHolder();
            initViewHolder(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ImageViewHolder) convertView.getTag();
        }

        Business p = mVisibleItems.get(position);

        updateHolder(holder, p);
        // The logo view is looked up on every bind, not stored when the row is created.
        holder.mLogo = (ImageView) convertView.findViewById(R.id.logo);

        // The URL is passed as is, with no empty-string check.
        Glide.with(holder.mLogo.getContext())
                .load(p.getImageURL())
                .into(holder.mLogo);

        return convertView;
    }

    private class ImageViewHolder extends ViewHolder {
        public ImageView mLogo;
    }
}
