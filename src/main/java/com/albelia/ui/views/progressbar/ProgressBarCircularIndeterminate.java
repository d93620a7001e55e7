/*
 * Draws a 270-degree arc whose start angle comes from the uptime clock, then schedules its own
 * redraw about every 16 ms while visible, so the arc turns without an animator.
 */
package com.albelia.ui.views.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.albelia.R;

/**
 * Indeterminate circular progress: an arc that turns once a second while the view is shown.
 */
public class ProgressBarCircularIndeterminate extends View {

    private static final int DEFAULT_SIZE_DP = 48;

    private Paint mPaint;
    private RectF mRect;

    public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4 * density);
        mPaint.setColor(getResources().getColor(R.color.progress_circular));
        mRect = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 48 dp is the preferred side; at density 3 that is 144 px, and resolveSize lets an exact
        // or smaller parent size win.
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by the full stroke width keeps the stroke, which is centred on the arc, inside
        // the view.
        float inset = mPaint.getStrokeWidth();
        float side = Math.min(getWidth(), getHeight()) - 2 * inset;
        mRect.set((getWidth() - side) / 2f, (getHeight() - side) / 2f,
                (getWidth() + side) / 2f, (getHeight() + side) / 2f);
        // Milliseconds within the current second map to degrees: at 250 ms the arc starts at 90°.
        float start = (SystemClock.uptimeMillis() % 1000) * 360f / 1000f;
        canvas.drawArc(mRect, start, 270f, false, mPaint);
        if (getVisibility() == VISIBLE) {
            // Once the view is hidden, no more redraws are queued.
            postInvalidateDelayed(16);
        }
    }
}
