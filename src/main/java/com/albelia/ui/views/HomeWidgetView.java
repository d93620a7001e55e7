package com.albelia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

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
     * init and both setNikovim overloads have empty bodies, so calls have no effect and the view
     * acts as a plain LinearLayout.
     */
    private void init(Context context) {
    }


    public void setNikovim(int newPrevNum, int newNumOf9){
    }

    public void setNikovim(float level) {
    }
}
