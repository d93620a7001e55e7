/*
 * Extends ViewPager with a flag that, when false, makes both touch hooks return false before the
 * pager sees the event.
 */
package com.albelia.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off. Pages can still be set from code.
 */
public class CustomViewPager extends ViewPager {

    private boolean mPagingSwipeable = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingSwipeable(boolean swipeable) {
        mPagingSwipeable = swipeable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When swiping is off, the pager never steals a gesture from its children, so they still
        // get taps and drags.
        return mPagingSwipeable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here also means the pager never drags itself.
        return mPagingSwipeable && super.onTouchEvent(event);
    }
}
