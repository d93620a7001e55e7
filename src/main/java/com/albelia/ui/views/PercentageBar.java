/*
 * Horizontal slider whose position is a fraction from 0 to 1, set by touch or by setPercent. That
 * fraction maps linearly onto an integer range that defaults to 1 to 100. A touch sets the
 * fraction to its x over the view width and reports both the fraction and the mapped value to the
 * listener. Drawing layers a track, a fill up to the fraction, a thumb centered on the fill end,
 * and integer labels at the indicator fractions. The color, range and indicator setters request no
 * redraw themselves.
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

import java.math.BigDecimal;

public class PercentageBar extends FrameLayout {

	private Paint mPaint;
	private Bitmap mThumb;
	private float mPercent;
	private RectF mRect;
	private int mBarColor, mTextColor;
	private int mFillColor;
	private OnPercentUpdatedListener mListener;
	/**
	 * Fractions of the width where range labels are drawn; the first label is left-aligned, the
	 * last right-aligned, and the rest centered.
	 */
	private float[] mTextIndicators;
	private int mMinValue, mMaxValue;

	public PercentageBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mBarColor = context.getResources().getColor(R.color.percentage_bar);
		mFillColor = context.getResources().getColor(R.color.percentage_bar_fill);
		mTextColor = context.getResources().getColor(R.color.percentage_text);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTypeface(FontUtils.getFont(context, FontUtils.Font.PROXIMA_REGULAR));

		mThumb = BitmapFactory.decodeResource(getResources(),
				R.drawable.percentage_thumb);

		mRect = new RectF();
		mTextIndicators = new float[] { 0F, 0.25f, 0.5f, 0.75f, 1.0f };
		mMinValue = 1;
		mMaxValue = 100;
	}

	/**
	 * Values outside 0 to 1 are clamped, so a drag past either edge pins the bar at that end.
	 * postInvalidate lets this be called off the UI thread.
	 */
	public void setPercent(float percent) {
		if (percent < 0f)
			percent = 0f;
		else if (percent > 1.0f)
			percent = 1.0f;
		mPercent = percent;
		postInvalidate();
	}

	public float getPercent() {
		BigDecimal bd = new BigDecimal(Float.toString(mPercent));
		// Going through Float.toString keeps the decimal form of the float, and scale 2 with
		// rounding mode 4 (half up) turns 0.125 into 0.13.
		return bd.setScale(2, 4).floatValue();
	}

	public int getValue(){
		return getValue(mPercent);
	}
	
	public void setOnPercentUpdatedListener(OnPercentUpdatedListener listener) {
		mListener = listener;
	}

	public void setColor(int color) {
		mBarColor = color;
	}

	public void setFillColor(int color) {
		mFillColor = color;
	}

	public void setMinValue(int minValue) {
		mMinValue = minValue;
	}
	
	public void setMaxValue(int maxValue) {
		mMaxValue = maxValue;
	}
	
	public void setTextIndicators(float[] indicators) {
		mTextIndicators = indicators;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean sup = false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				float x = event.getX();
				
				// Example: x 150 on a 300-pixel view gives 0.5, which is reported as value 50 with
				// the default 1 to 100 range.
				float per = x / getWidth();				
				setPercent(per);
				if (mListener != null)
					mListener.onPercentUpdated(mPercent, getValue(mPercent));
				sup = true;
				break;
			default:
				sup = super.onTouchEvent(event);
		}
		return sup;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The track sits just below the thumb's height and is a tenth of the thumb's height thick,
		// while its corner radius follows the view height instead.
		float hBar = mThumb.getHeight() * 0.1f;

		mRect.left = 0.0f;
		mRect.top = mThumb.getHeight();
		mRect.right = getWidth();
		mRect.bottom = mRect.top + hBar;

		float radius = getHeight() / 7.5f;
		mPaint.setColor(mBarColor);

		canvas.drawRoundRect(mRect, radius, radius, mPaint);

		mRect.right = getWidth() * mPercent;
		mPaint.setColor(mFillColor);
		canvas.drawRoundRect(mRect, radius, radius, mPaint);

		// The thumb is centered on the fill end and then clamped so it stays wholly inside the
		// view at 0 and at 1.
		float valx = mPercent * getWidth() - mThumb.getWidth() / 2;
		if (valx < 0) {
			valx = 0;
		}
		else if (valx + mThumb.getWidth() > getWidth()) {
			valx = getWidth() - mThumb.getWidth();
		}
		canvas.drawBitmap(mThumb, valx, mRect.top - mThumb.getHeight()
				* 0.4f, mPaint);

		mPaint.setTextSize((int)(getHeight() * 0.19));
		mPaint.setColor(mTextColor);

		// Labels sit one text size above the bottom, and the text size is 19% of the view height.
		float ty = getHeight() - mPaint.getTextSize();

		if (mTextIndicators != null && mTextIndicators.length > 0) {
			mPaint.setTextAlign(Paint.Align.LEFT);
			String s = String.valueOf( getValue(mTextIndicators[0]));
			canvas.drawText(s, getWidth()
					* mTextIndicators[0], ty, mPaint);
			mPaint.setTextAlign(Paint.Align.CENTER);
			for (int i = 1; i < mTextIndicators.length - 1; i++) {
				s = String.valueOf(getValue(mTextIndicators[i]));
				canvas.drawText(s, getWidth()
						* mTextIndicators[i], ty, mPaint);

			}
			
			int n = mTextIndicators.length - 1;
			mPaint.setTextAlign(Paint.Align.RIGHT);
			s = String.valueOf(getValue(mTextIndicators[n]));
			canvas.drawText(s, getWidth()
					* mTextIndicators[n], ty, mPaint);
		}


	}
	
	private int getValue(float percent){
		// Example: with a range of 1 to 100, 0.5 gives 1 + 49.5 = 50.5, which truncates to 50; 0
		// gives the minimum and 1 the maximum.
		return (int)(mMinValue + (mMaxValue - mMinValue) * percent);
	}

	public interface OnPercentUpdatedListener {

		public void onPercentUpdated(float per, int value);
	}

}
