/*
 * Draws a full-width horizontal line under a TextView's text, after the normal text rendering.
 */
package com.albelia.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class UnderlineTextView extends TextView {

    private Paint mPaint;

    public UnderlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The line sits one pixel below the text size, measured from the view top, so 14px text
        // puts it at y 15, whatever the padding.
        float y = getPaint().getTextSize() + 1f;
        canvas.drawLine(0, y, getWidth(), y, getPaint());
    }
}
