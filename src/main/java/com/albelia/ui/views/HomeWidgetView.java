package com.albelia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albelia.R;

/**
 * Custom LinearLayout with widget used on home screen
 */
public class HomeWidgetView extends LinearLayout {

    public HomeWidgetView(Context context) {
        super(context);
        init(context);
    }

    public HomeWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HomeWidgetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The widget is a column; its label, progress text and bar are its children in the layout.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
    }

    /** Shows the visits counted so far out of those the reward needs, e.g. "4 of 5", and fills the bar as far. */
    public void setNikovim(int count, int quantity){
        ((TextView) findViewById(R.id.home_widget_text)).setText(count + " of " + quantity);
        setNikovim(quantity > 0 ? (float) count / quantity : 0f);
    }

    public void setNikovim(float level) {
        ((LoyaltyProgressBar) findViewById(R.id.home_widget_progress)).setValue(level);
    }
}
