/*
 * Draws a row of filled dots across the view in the current text color, sized from the view's
 * height; the text itself is not drawn. Each constructor runs init to build the paint once.
 */
package com.albelia.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomDotedLine extends TextView{
	private static final int GAP_BETWEEN_DOTS = 7;
	private Paint mPaint;
	
	public CustomDotedLine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public CustomDotedLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CustomDotedLine(Context context) {
		super(context);
		init();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setColor(getCurrentTextColor());
		int radius = getHeight()/2;
		// A zero height, such as before layout, gives no radius, so nothing is drawn.
		if (radius <= 0) {
			return;
		}
		int maxWidth = getWidth();
		// Dots are spaced seven radii apart. For height 10 and width 100: radius 5, centers at 5,
		// 40 and 75, and the loop stops at 110.
		for (int i = radius; i + (radius * 2)  < maxWidth; i += radius*GAP_BETWEEN_DOTS) {
			canvas.drawCircle(i,
					radius,
					radius,
					mPaint);
		}
	}
	
	private void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(5);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		// The last style set wins, so the dots are filled.
		mPaint.setStyle(Paint.Style.FILL);
	}
}
