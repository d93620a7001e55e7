package com.albelia.ui.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.albelia.utils.ViewUtils;

/**
 * Show indicators (dots /circles) upon viewPager
 */
public class IndicatorsView {

    /**
     * Add specific amount of indicators into LInearLayout.
     * @param context A Context.
     * @param view View used to retrieve current selected indicator.
     * @param indicatorsLinearLayout LinearLayout to fill indicators.
     * @param size Amount of indicators.
     * @param indicator Indicator view source.
     * @param selectedIndicator Currently selected indicator.
     */
    public static void setIndicators(Context context,
                                     View view,
                                     LinearLayout indicatorsLinearLayout,
                                     int size,
                                     int indicator,
                                     int selectedIndicator) {
        for (int i = 0; i < size; i++) {
            ImageView imageView = new ImageView(context);
            // The ids 0..size-1 are how onPageSelected finds each dot. No other view under the
            // lookup view may use these ids.
            imageView.setId(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // 3dp on each side, so adjacent dots are 6dp apart.
            int marginDP = ViewUtils.dipToPixels(context, 3);
            params.setMargins(marginDP, 0, marginDP, 0);
            params.gravity = Gravity.CENTER;
            imageView.setLayoutParams(params);
            imageView.setImageResource(indicator);
            // Dots are appended to existing children. Calling this twice doubles them.
            indicatorsLinearLayout.addView(imageView);

        }
        // Always marks the first dot as selected. Expects size of at least 1.
        ImageView currentSelected = (ImageView) view.findViewById(0);
        currentSelected.setImageResource(selectedIndicator);
    }

    /**
     * Set current selected indicator.
     * @param view View used to retrieve current selected indicator.
     * @param size Amount of indicators.
     * @param position Currently selected indicator.
     * @param indicator Indicator view source.
     * @param selectedIndicator Selected indicator view source.
     */
    public static void onPageSelected(View view, int size,int position, int indicator, int selectedIndicator) {
        // With one page or none, nothing changes. position must be within 0..size-1.
        if (size > 1) {
            for (int i = 0; i < size; i++) {
                ImageView imgView = (ImageView) view.findViewById(i);
                imgView.setImageResource(indicator);
            }
            ImageView imgView = (ImageView) view.findViewById(position);
            imgView.setImageResource(selectedIndicator);
        }
    }
}
