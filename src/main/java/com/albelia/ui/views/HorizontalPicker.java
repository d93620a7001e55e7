/*
 * Draws up to five values in equal slots across its width, centred on mSelectedItem, and turns a
 * finger-up into a new selection: a long horizontal move counts whole slots as a swipe, while a
 * short one counts as a tap on the slot under the finger. Both paths clamp the index in
 * selectByUser, which redraws and notifies only on a change. Attributes are read once in the
 * constructor, and the values array is never null afterwards.
 */
package com.albelia.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.albelia.R;

/**
 * Horizontal picker of the values given by android:entries. The selected value is drawn
 * in the middle with SIDE_ITEMS values on each side. Tapping a side value or swiping selects
 * another value and tells the listener; setSelectedItem does not.
 */
public class HorizontalPicker extends View {

    /**
     * Number of values shown on each side of the middle; the width is split into 2 * SIDE_ITEMS +
     * 1 slots.
     */
    private static final int SIDE_ITEMS = 2;

    private CharSequence[] mValues;
    private int mSelectedItem;
    private Paint mTextPaint;
    private int mTextColor;
    private float mDownX;
    private OnItemSelected mListener;

    public interface OnItemSelected {
        void onItemSelected(int index);
    }

    public HorizontalPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalPicker);
        mValues = a.getTextArray(R.styleable.HorizontalPicker_android_entries);
        mTextColor = a.getColor(R.styleable.HorizontalPicker_android_textColor, Color.BLACK);
        float textSize = a.getDimension(R.styleable.HorizontalPicker_android_textSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, getResources().getDisplayMetrics()));
        a.recycle();
        // A missing entries attribute becomes an empty array, so length checks work without null
        // tests.
        if (mValues == null) {
            mValues = new CharSequence[0];
        }
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(textSize);
    }

    public void setTypeFace(Typeface typeface) {
        mTextPaint.setTypeface(typeface);
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelected listener) {
        mListener = listener;
    }

    public CharSequence[] getValues() {
        return mValues;
    }

    public int getSelectedItem() {
        return mSelectedItem;
    }

    public void setSelectedItem(int index) {
        // Clamped to 0..length-1; with no values, min gives -1 and max turns it into 0.
        mSelectedItem = Math.max(0, Math.min(index, mValues.length - 1));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // The height is one line of text, ascent to descent, plus vertical padding; the width
        // comes from the parent's spec.
        int height = (int) Math.ceil(fm.descent - fm.ascent) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemWidth = getItemWidth();
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Subtracting half of ascent plus descent, a negative sum, puts the text's vertical middle
        // at the view's middle.
        float y = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
        for (int offset = -SIDE_ITEMS; offset <= SIDE_ITEMS; offset++) {
            int index = mSelectedItem + offset;
            if (index < 0 || index >= mValues.length) {
                continue;
            }
            // side values fade with their distance from the middle
            int alpha = 255 - Math.abs(offset) * 255 / (SIDE_ITEMS + 1);
            mTextPaint.setColor(mTextColor);
            // The fade is scaled by the text colour's own alpha; with an opaque colour the values
            // at offsets 0, 1 and 2 get 255, 170 and 85.
            mTextPaint.setAlpha(alpha * Color.alpha(mTextColor) / 255);
            // Slots are one item width apart; with width 500 the item width is 100, and offsets -2
            // to 2 land at x 50, 150, 250, 350 and 450.
            float x = getWidth() / 2f + offset * itemWidth;
            String text = mValues[index].toString();
            canvas.drawText(text, 0, text.length(), x, y, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Refusing the gesture while disabled or empty keeps selectByUser from clamping into an
        // empty range.
        if (!isEnabled() || mValues.length == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                // Claiming the down event is what makes the view receive the matching up.
                return true;
            case MotionEvent.ACTION_UP:
                float itemWidth = getItemWidth();
                float dx = event.getX() - mDownX;
                int offset;
                // A move beyond half a slot counts as a swipe: dx -230 with item width 100 rounds
                // to -2, so the selection moves up by 2.
                if (Math.abs(dx) > itemWidth / 2f) {
                    // a swipe to the left moves to the higher values
                    offset = -Math.round(dx / itemWidth);
                } else {
                    // A tap picks the slot under the finger: with width 500, a tap at x 420 gives
                    // round(170 / 100) = 2 positions to the right.
                    offset = Math.round((event.getX() - getWidth() / 2f) / itemWidth);
                }
                selectByUser(mSelectedItem + offset);
                return true;
            default:
                // Moves and other actions are also consumed, so the gesture stays with this view.
                return true;
        }
    }

    private void selectByUser(int index) {
        index = Math.max(0, Math.min(index, mValues.length - 1));
        // Taps on the middle value, or swipes past an end that clamp back to the current index,
        // cause no redraw or callback.
        if (index != mSelectedItem) {
            mSelectedItem = index;
            invalidate();
            if (mListener != null) {
                mListener.onItemSelected(index);
            }
        }
    }

    private float getItemWidth() {
        return getWidth() / (2f * SIDE_ITEMS + 1);
    }
}
