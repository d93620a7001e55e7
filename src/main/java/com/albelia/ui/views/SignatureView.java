/*
 * Records touch positions into one list and draws straight segments between each consecutive pair,
 * so a new stroke is joined to the end of the last one. A down touch in the top-right corner,
 * within the right 10% and the top 10%, empties the list.
 */
package com.albelia.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class SignatureView extends FrameLayout {

	private Paint mPaint;
	private ArrayList<PointF> mPoints;

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(0xffe7e6e6);
		mPaint.setStrokeWidth(4.0f);
		mPoints = new ArrayList<PointF>();
		setWillNotDraw(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean done = false;
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// a touch in the top-right corner clears the signature
				if (x >= getWidth() * 0.9 && y <= getHeight() * 0.1f) {
					mPoints.clear();
				}
				else {
					mPoints.add(new PointF(x, y));
				}
				invalidate();
			// With no break above, a down event also runs this case, which appends the touch point
			// and claims the gesture.
			case MotionEvent.ACTION_MOVE:
				mPoints.add(new PointF(x, y));
				invalidate();
				done = true;
				break;
			default:
				done = super.onTouchEvent(event);
		}
		return done;
	}

	@Override
	public boolean isDirty() {
		// Reports whether anything has been drawn, rather than whether the view needs redrawing.
		return !mPoints.isEmpty();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Starting at 1 pairs each point with the one before it, so zero or one point draws
		// nothing.
		for (int i = 1; i < mPoints.size(); i++) {
			PointF p0 = mPoints.get(i - 1);
			PointF p1 = mPoints.get(i);
			canvas.drawLine(p0.x, p0.y, p1.x, p1.y, mPaint);
		}
	}

}
