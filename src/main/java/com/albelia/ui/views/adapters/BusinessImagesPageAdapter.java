/*
 * Backs a ViewPager with one inflated image page per URL in the list. Each page is its own key:
 * instantiateItem attaches the view and returns it, isViewFromObject compares by identity, and
 * destroyItem detaches it. Glide fills in the image asynchronously, and a click hands that page's
 * URL to the listener.
 */
package com.albelia.ui.views.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.albelia.R;

import java.util.List;

/**
 * Pages of business images loaded from their URLs. A click on a page reports its URL.
 */
public class BusinessImagesPageAdapter extends PagerAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * The caller's list is held as given, so its current size decides the page count.
     */
    private List<String> mImageList;
    private OnImageClickListener mListener;

    public interface OnImageClickListener {
        void onImageClicked(String imageUrl);
    }

    public BusinessImagesPageAdapter(Context context, List<String> imageList, OnImageClickListener listener) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageList = imageList;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mImageList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With attachToRoot false, inflate returns the page itself rather than the container,
        // which the adapter needs as its key.
        View itemView = mLayoutInflater.inflate(R.layout.item_pager_business_image, container, false);
        final ImageView imageView = (ImageView) itemView.findViewById(R.id.business_image_item);
        // Captured for each page, so the click listener reports the URL of the page that was
        // clicked.
        final String imageUrl = mImageList.get(position);
        Glide.with(mContext).load(imageUrl).into(imageView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onImageClicked(imageUrl);
                }
            }
        });
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
