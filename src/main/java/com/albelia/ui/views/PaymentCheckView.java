/*
 * Turns a drawn check-mark gesture into a confirmation. A touch must start near the first of nine
 * checkpoints and then pass each later one in order, and reaching the last one calls the
 * registered listener once per gesture. Touch positions and checkpoints are both fractions of the
 * view's size, so the gesture scales with the view. Drawing adds four runs of three arrow bitmaps
 * along the path, with a brightest arrow that cycles. Every draw requests the next one, so this
 * animation keeps running.
 */
package com.albelia.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.albelia.R;

public class PaymentCheckView extends ImageView {

	/**
	 * Half-width of the square accepted around a checkpoint, as a fraction of the view's width or
	 * height.
	 */
	private static final float MAX_DELTA = 0.2f;
	/**
	 * Checkpoint y values grow through index 3 and then shrink while x keeps growing, so the path
	 * runs down to the right and then up to the right.
	 */
	private static final PointF[] POINTS;

	private boolean mDraging;
	private Bitmap mArrowDown, mArrowUp;
	private long mLastArrowAnim;
	private int mArrowAnimCounter;

	private Paint mPaint;

	/**
	 * Index of the furthest checkpoint passed in the current gesture; each down event resets it to
	 * 0.
	 */
	private int mLastPointVerified;

	static {
		POINTS = new PointF[9];
		POINTS[0] = new PointF(0.074418604f, 0.5843521f);
		POINTS[1] = new PointF(0.18837209f, 0.6870416f);
		POINTS[2] = new PointF(0.28372094f, 0.80684596f);
		POINTS[3] = new PointF(0.3883721f, 0.8826406f);
		POINTS[4] = new PointF(0.4372093f, 0.6968215f);
		POINTS[5] = new PointF(0.55813956f, 0.5623472f);
		POINTS[6] = new PointF(0.66976744f, 0.43765283f);
		POINTS[7] = new PointF(0.76046515f, 0.2982885f);
		POINTS[8] = new PointF(0.88139534f, 0.14180928f);

	}

	private OnCheckDoneListener mListener;

	public PaymentCheckView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mArrowDown = ((BitmapDrawable) context.getResources().getDrawable(
				R.drawable.payment_v_arrow)).getBitmap();
		mArrowUp = ((BitmapDrawable) context.getResources().getDrawable(
				R.drawable.payment_v_arrow_up)).getBitmap();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean sup = false;
		float x = event.getX() / getWidth();
		float y = event.getY() / getHeight();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastPointVerified = 0;
				// A gesture that starts outside the first checkpoint's box never advances, but
				// returning true still keeps its later events coming here.
				mDraging = isAroundPoint(POINTS[0], x, y);
				sup = true;
				break;
			default:
				if (mDraging && mLastPointVerified + 1 < POINTS.length) {
					if (MotionEvent.ACTION_MOVE == event.getAction()) {
						// Example: after index 0, a move at (0.25, 0.60) lies 0.062 and 0.087 from
						// index 1 at (0.188, 0.687), both under 0.2, so the count moves to 1. A
						// move outside both the next box and the current box ends the gesture.
						if (isAroundPoint(POINTS[mLastPointVerified + 1], x, y)) {
							mLastPointVerified++;
							if (mLastPointVerified == POINTS.length - 1) {
								if (mListener != null)
									mListener.onCheckDone();
								mDraging = false;
							}
						}
						else if (!isAroundPoint(POINTS[mLastPointVerified], x, y)) {
							mDraging = false;
						}
					}

				}
				// Moves and all other non-down events are also passed to ImageView, whose result
				// becomes the return value.
				sup = super.onTouchEvent(event);
		}
		return sup;
	}

	public void setOnCheckDoneListener(OnCheckDoneListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The highlighted arrow index steps 0, 1, 2, 0 once more than 150 ms have passed since the
		// last step, so each run of three lights one arrow at a time.
		if (System.currentTimeMillis() - mLastArrowAnim > 150) {
			mLastArrowAnim = System.currentTimeMillis();
			mArrowAnimCounter = (mArrowAnimCounter + 1) % 3;
		}
		float x = 0.090f;
		float y = 0.57f;
		float dx = 0.035f;
		float dy = 0.035f;

		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		// This compares the default display's pixel width, not the view's width, and on narrower
		// screens shifts the start and the vertical step of the down arrows.
		if (width < 900){
			x += 0.036f;
			y += 0.006f;
			dy = 0.039f;
		}
		
		for (int i = 0; i < 3; i++) {
			float alpha = 0.7f;
			if (mArrowAnimCounter == i) {
				alpha = 1.0f;
			}
			drawArrow(canvas, x, y, alpha, mArrowDown);
			x += dx;
			y += dy;
		}
		// A gap of 1.1 steps separates the two runs of down arrows.
		x += 1.1f * dx;
		y += 1.1f * dy;
		for (int i = 0; i < 3; i++) {
			float alpha = 0.7f;
			if (mArrowAnimCounter == i) {
				alpha = 1.0f;
			}
			drawArrow(canvas, x, y, alpha, mArrowDown);
			x += dx;
			y += dy;
		}
		float factor = 0.8f; 
		// The up runs start 1.7 steps right of and 2.8 steps above the end of the down runs. They
		// step right by only 0.8 of dx while y falls.
		x += 1.7f * dx;
		y -= 2.8f * dy;
		
		if (width < 900){
			x -= 0.01f;
			y -= 0.056f;
			dy = 0.042f;
		}
		
		for (int i = 0; i < 3; i++) {
			float alpha = 0.7f;
			if (mArrowAnimCounter == i) {
				alpha = 1.0f;
			}
			drawArrow(canvas, x, y, alpha, mArrowUp);
			x += dx * factor;
			y -= dy;
		}
		x += dx * factor * 1.1f;
		y -= 1.1f * dy;
		for (int i = 0; i < 3; i++) {
			float alpha = 0.7f;
			if (mArrowAnimCounter == i) {
				alpha = 1.0f;
			}
			drawArrow(canvas, x, y, alpha, mArrowUp);
			x += dx * factor;
			y -= dy;
		}
		// Requesting another draw from inside onDraw makes the view redraw continuously, which is
		// what lets the 150 ms timer above advance.
		invalidate();
	}

	/**
	 * This is a box test, not a circle: both axis distances must be under MAX_DELTA.
	 */
	private boolean isAroundPoint(PointF p, float x, float y) {
		float dx = Math.abs(p.x - x);
		float dy = Math.abs(p.y - y);
		return dx < MAX_DELTA && dy < MAX_DELTA;
	}

	private void drawArrow(Canvas canvas, float x, float y, float alpha, Bitmap bm) {
		// Positions are fractions of the view size. For example, alpha 0.7 gives paint alpha 178,
		// and x 0.09 on a 1000-pixel-wide view puts the bitmap's left edge at 90.
		mPaint.setAlpha((int) (255.0f * alpha));
		canvas.drawBitmap(bm, getWidth() * x, getHeight() * y, mPaint);
	}

	public interface OnCheckDoneListener {

		public void onCheckDone();
	}
	
	

}
