/*
 * Draws a horizontal progress bar: a gray rounded background over the whole view, then a colored
 * fill whose length follows a value from 0 to 1. setValue clamps and stores that value, then
 * requests a redraw, and onDraw reads it back.
 */
package com.albelia.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.albelia.R;

/**
 * Custom loyalty progressbar with rounded BG
 */
public class LoyaltyProgressBar extends FrameLayout {
    private Paint mPaint;
    private RectF mRect;
    private float mRoundSize;
    private int mBarColor;
    private float mValue;

    public LoyaltyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRect = new RectF();
        // The 5dp corner radius is converted to pixels, for example 10px at density 2.
        mRoundSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        mBarColor = context.getResources().getColor(R.color.reward_bar_color);
        // A FrameLayout skips onDraw by default, so without this line no bar would appear.
        setWillNotDraw(false);
    }

    /**
     * Input is clamped to [0, 1], so 1.4 becomes 1. postInvalidate also works when called off the
     * UI thread.
     */
    public void setValue(float valuePercent) {
        if (0f > valuePercent) {
            valuePercent = 0f;
        } else if (1f < valuePercent) {
            valuePercent = 1f;
        }
        mValue = valuePercent;
        postInvalidate();
    }

    public float getValue() {
        return mValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mRect.left = 0;
        mRect.top = 0;
        mRect.right = getWidth();
        mRect.bottom = getHeight();
        mPaint.setColor(0xff666666);
        canvas.drawRoundRect(mRect, mRoundSize, mRoundSize, mPaint);

        // A full bar reuses the whole rounded rectangle, so both ends stay rounded.
        if (1.0f == mValue) {
            mRect.left = 0;
            mRect.top = 0;
            mRect.right = getWidth();
            mRect.bottom = getHeight();
            mPaint.setColor(mBarColor);
            canvas.drawRoundRect(mRect, mRoundSize, mRoundSize, mPaint);
        } else if (0 < mValue) {
            // A partial bar draws a rounded cap 1.5% of the width at the left, then a square-ended
            // fill. For width 200 and value 0.5, the cap spans 0 to 3 and the fill spans 1.5 to
            // 100. A value of 0 shows only the background.
            float xMinus = (getWidth()) * 0.015f;
            mRect.left = 0;
            mRect.top = 0;
            mRect.right = xMinus;
            mRect.bottom = getHeight();
            mPaint.setColor(mBarColor);
            canvas.drawRoundRect(mRect, mRoundSize, mRoundSize, mPaint);
            mRect.left = xMinus / 2;
            mRect.top = 0;
            mRect.right = mRect.left + (mValue * (getWidth() - xMinus));
            mRect.bottom = getHeight();
            mPaint.setColor(mBarColor);
            canvas.drawRect(mRect, mPaint);
        }
    }
}
