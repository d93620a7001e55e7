/*
 * Renders a horizontal tip slider: a rounded track, a filled part up to a thumb bitmap, and the
 * thumb itself. Touches map the x position to a share of mMaxTip, pass it through setValue to
 * store mValue as a bar position, and report it to OnTipUpdatedListener. onDraw reads only mValue.
 * setMaxTip should be called before touches, because mMaxTip scales both directions. brazilModeOn
 * limits the reachable part of the bar to activePercent and moves the thumb to that limit.
 */
package com.albelia.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.albelia.R;
import com.albelia.utils.FontUtils;
import com.albelia.utils.ViewUtils;

import java.math.BigDecimal;

public class TipBar extends FrameLayout {

    /**
     * Share of the bar width the user can reach in Brazil mode, from 0 to 1; it also divides the
     * tip reported to the listener.
     */
    private float activePercent = 1f;
    boolean isBrazil = false;
    float service = 0f;

    private int mTextColor;
    private int mBarColor;
    private int mBarColorFill;
    private float mValue;
    private float mBarPercentValue;
    /**
     * Largest tip as a fraction, so 20 percent is 0.2; setValue divides by it and onTouchEvent
     * multiplies by it.
     */
    float mMaxTip = 1;

    private Paint mPaint;
    private Paint mPaintBg;

    private Bitmap mThumb;
    private RectF mRect;

    private OnTipUpdatedListener mListener;

    public TipBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarColor = context.getResources().getColor(R.color.percentage_bar);
        mBarColorFill = context.getResources().getColor(R.color.percentage_bar_fill);
        mTextColor = context.getResources().getColor(R.color.text_black);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(context.getResources().getColor(R.color.percentage_bar));
        mPaint.setTypeface(FontUtils.getFont(context, FontUtils.Font.PROXIMA_REGULAR));
        mPaint.setTextAlign(Paint.Align.RIGHT);

        mPaintBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintBg.setColor(context.getResources().getColor(R.color.percentage_bar_unfill));
        mPaintBg.setTypeface(FontUtils.getFont(context, FontUtils.Font.PROXIMA_REGULAR));
        mPaintBg.setTextAlign(Paint.Align.RIGHT);

        mThumb = BitmapFactory.decodeResource(getResources(), R.drawable.tip);
        mRect = new RectF();
        // FrameLayout, as a ViewGroup, skips onDraw by default, so this flag is needed for the bar
        // to be painted.
        setWillNotDraw(false);
    }

    /**
     * Rounds the float's decimal string rather than its binary value, so 0.125f becomes 0.13 with
     * HALF_UP.
     */
    private float round(float d, int decimalPlace) {
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * Expects a tip fraction. Input is clamped to 0..1, capped at activePercent of mMaxTip in
     * Brazil mode, then divided by mMaxTip. For example, 0.1 with mMaxTip 0.2 gives mValue 0.5.
     * Values above mMaxTip give mValue above 1, and onDraw pins the thumb to the right edge.
     */
    public void setValue(float value) {
        if (value < 0) {
            value = 0;
        } else if (value > 1) {
            value = 1;
        }

        // value is valid for brazil if it is between 0 and activePercent of mMaxTip
        float maxValueInBrazil = value;
        if (isBrazil && value > activePercent * mMaxTip) {
            maxValueInBrazil = activePercent * mMaxTip;
        }

        mValue = maxValueInBrazil / mMaxTip;

        postInvalidate();
    }

    public float getValue() {
        return mValue;
    }

    public void setOnTipUpdatedListener(OnTipUpdatedListener listener) {
        mListener = listener;
    }

    /*
    * set maxTip value from 0 to 100
     */
    public void setMaxTip(float maxTip) {
        this.mMaxTip = maxTip / 100;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                // Example: on a 500px bar a touch at x 250 gives 0.5; with mMaxTip 0.2 the tip is
                // 0.1, setValue stores mValue 0.5, and with activePercent 1 the listener gets 0.1.
                float xPercent = x / getWidth();
                if (xPercent < 0) {
                    xPercent = 0;
                }
                if (xPercent > 1) {
                    xPercent = 1;
                }

                // If it's is Brazil and the x percent value is biggest than the max available we coerce to max
                float xPercentMaxAvailable = xPercent;
                if (isBrazil && xPercent > activePercent) {
                    xPercentMaxAvailable = activePercent;
                }

                // Real tip's percent according to mMaxTip
                float mRealPercentValue = round(mMaxTip * xPercentMaxAvailable, 2);

                setValue(mRealPercentValue);

                if (mListener != null) {
                    // Tip value relative to the active percent
                    float value = activePercent > 0 ? (round(mRealPercentValue, 2) / activePercent) : 0;
                    mListener.onTipUpdated(value);
                }

                // Returning true on ACTION_DOWN keeps the following move events coming to this
                // view; other actions go to the superclass.
                return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The track is 8 percent of the view height, centred at 55 percent of it.
        float baseHeight = getHeight() * 0.08f;

        mRect.left = 0;
        mRect.top = getHeight() * 0.55f - baseHeight / 2f;
        mRect.right = getWidth();
        mRect.bottom = mRect.top + baseHeight;

        float roundRadius = ViewUtils.dipToPixels(getContext(), 3);

        mPaint.setColor(mBarColor);

        canvas.drawRoundRect(mRect, roundRadius, roundRadius, mPaintBg);

        // Centres the thumb on mValue and keeps it inside the view; width 500, thumb 40 and mValue
        // 0.5 give 230.
        float thumbLeft = mValue * getWidth() - mThumb.getWidth() / 2;

        if (thumbLeft < 0) {
            thumbLeft = 0;
        } else if (thumbLeft + (mThumb.getWidth()) > getWidth()) {
            thumbLeft = getWidth() - mThumb.getWidth();
        }

        mPaint.setColor(mBarColorFill);
        mRect.right = thumbLeft;

        canvas.drawRoundRect(mRect, roundRadius, roundRadius, mPaint);
        // A square-cornered strip from 10dp before the thumb to its centre covers the rounded end
        // of the fill, so the fill runs on under the thumb.
        mRect.left = mRect.right - ViewUtils.dipToPixels(getContext(), 10);

        if (mRect.left < 0) {
            mRect.left = 0;
        }

        mRect.right = thumbLeft + (mThumb.getWidth() / 2);
        canvas.drawRect(mRect, mPaint);

        // The thumb's top sits 40 percent of its height above the track top.
        canvas.drawBitmap(mThumb, thumbLeft, mRect.top - (float) mThumb.getHeight() * 0.4f, mPaint);

        mPaint.setColor(mTextColor);
        mPaint.setTextSize(getHeight() / 4);

    }

    public interface OnTipUpdatedListener {

        void onTipUpdated(float percent);
    }

    // Limits the selectable tip to the part of the service not yet paid
    public void brazilModeOn(float service, float requiredTips) {
        // Example: service 100 with requiredTips 40 gives activePercent 0.6; a remainder of zero
        // or less, including service 0, gives 0 and avoids dividing by zero.
        this.service = service;
        this.isBrazil = true;
        if (service - requiredTips <= 0) {
            activePercent = 0f;
        } else {
            activePercent = (service - requiredTips) / service;
        }
        // Assigned directly rather than through setValue, so it is a bar position and is not
        // divided by mMaxTip.
        mValue = activePercent; // set Tip in the available position for this country

        postInvalidate();
    }

}
