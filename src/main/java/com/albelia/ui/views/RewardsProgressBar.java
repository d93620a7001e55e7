/*
 * Draws a fixed ten-block rewards bar whose fill shows the current value. Everything is laid out
 * in raw pixel offsets from a background bitmap centered near the bottom of the canvas. The bar is
 * inset 40 pixels from each side of the background, with end labels 0 and 10 in those margins and
 * divider lines between blocks. A bubble above the fill end holds the value, and a caption row
 * shows the rewards title and the count of visits left. setValue stores the value and posts a
 * redraw, and only onDraw reads it.
 */
package com.albelia.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.albelia.R;
import com.albelia.utils.FontUtils;

/**
 * Rewards progress bar
 * 
 */
public class RewardsProgressBar extends FrameLayout {

	// Constants
	private int mBlocksNum = 10;
	final int mSmallBubbleTextCubeSize = 43;
	final int mRewarsTextSize = 36;
	final int mVisitsTextSize = 30;
	final int mSpaceTextSize = 5;
	// Bitmaps
	private Bitmap mBubble;
	private Bitmap mBarBackground;
	// Colors
	private int mBarColor, mTextColor;
	// Paint
	private Paint mPaint;
	// Rect
	private RectF mRect;
	private Rect mRectText;
	// Global size variables
	private float mSizeOfCube;
	private float mRoundSize;
	// Values
	private int mValue;

	public RewardsProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBubble = BitmapFactory.decodeResource(getResources(), R.drawable.pbar_bubble);
		mBarBackground = BitmapFactory.decodeResource(getResources(), R.drawable.pbar_background);
		mBarColor = context.getResources().getColor(R.color.yellow);
		mTextColor = context.getResources().getColor(R.color.white);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRect = new RectF();
		mRectText = new Rect();
		mRoundSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources()
				.getDisplayMetrics());
		// FrameLayout skips onDraw by default; clearing this flag lets the bar draw.
		setWillNotDraw(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public void setValue(int value) {
		mValue = value;
		postInvalidate();
	}

	public float getValue() {
		return mValue;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.translate(0.07f, 0.07f);
		int H = canvas.getHeight();
		int W = canvas.getWidth();
		// Image background sizes
		int Bh = mBarBackground.getHeight();
		int Bw = mBarBackground.getWidth();
		// The background is centered horizontally, with its bottom 10 pixels above the canvas
		// bottom.
		int Bx = (W - Bw) / 2;
		int By = H - Bh - 10;
		// Progress bar sizes
		int Ph = (By + Bh - 38) - 25;
		int Pw = Bx + Bw - 40;
		int Px = Bx + 40;
		int Py = By + 25;
		// Background image
		canvas.drawBitmap(mBarBackground, Bx, By, mPaint);

		// 0 TEXT
		mPaint.setTypeface(FontUtils.getFont(getContext(), FontUtils.Font.PROXIMA_REGULAR));
		mPaint.setColor(mTextColor);
		mPaint.setTextSize(25);
		mPaint.getTextBounds("0", 0, 1, mRectText);
		// Each end label is centered in the 40-pixel margin beside the bar and vertically centered
		// on the bar.
		canvas.drawText("0", (Px - Bx - mRectText.width()) / 2 + Bx, (Ph - Py + mRectText.height()) / 2
				+ Py,
				mPaint);
		mPaint.getTextBounds("10", 0, 2, mRectText);
		canvas.drawText("10", (Px - Bx - mRectText.width()) / 2 + Pw, (Ph - Py + mRectText.height()) / 2
				+ Py,
				mPaint);
		// PROGRESS BAR
		mRect.left = Px;
		mRect.top = Py;
		mRect.right = Pw;
		mRect.bottom = Ph;
		// Example: a 400-pixel bar gives blocks of 40, so value 3 fills to Px + 120.
		mSizeOfCube = (mRect.right - mRect.left) / mBlocksNum;
		mPaint.setColor(0xFF722B0C);
		canvas.drawRoundRect(mRect, mRoundSize, mRoundSize, mPaint);
		// A full bar is drawn as one rounded rectangle. A partial fill draws a rounded first block
		// and then a square-ended rectangle from Px + 10, so only the left end looks rounded.
		// Values of 0 or below draw no fill.
		if (mBlocksNum == mValue) {
			mRect.left = Px;
			mRect.top = Py;
			mRect.right = (Bx + Bw - 40);
			mRect.bottom = Ph;
			mPaint.setColor(mBarColor);
			canvas.drawRoundRect(mRect, mRoundSize, mRoundSize, mPaint);
		} else if (mValue > 0) {
			mRect.left = Px;
			mRect.top = Py;
			mRect.right = Px + mSizeOfCube;
			mRect.bottom = Ph;
			mPaint.setColor(mBarColor);
			canvas.drawRoundRect(mRect, mRoundSize, mRoundSize, mPaint);
			mRect.left = Px + 10;
			mRect.top = Py;
			mRect.right = Px + mValue * mSizeOfCube;
			mRect.bottom = Ph;
			mPaint.setColor(mBarColor);
			canvas.drawRect(mRect, mPaint);
		}
		// LINES BETWEEN CUBES
		mPaint.setColor(0xFF000000);
		for (int x = 1; x < mBlocksNum; x++) {
			canvas.drawLine(x * mSizeOfCube + Px, Py, x * mSizeOfCube + Px, Ph, mPaint);
		}
		// SMALL BUBBLE
		int PBx = (int) (Px + mValue * mSizeOfCube - 10);
		int PBy = H - Bh - mBubble.getHeight() + 25 - 12;
		// Bubble
		canvas.drawBitmap(mBubble, PBx, PBy, mPaint);
		// Bubble text
		mPaint.setColor(mTextColor);
		mPaint.setTextSize(mVisitsTextSize);
		mPaint.getTextBounds(String.valueOf(mValue), 0, String.valueOf(mValue).length(), mRectText);
		canvas.drawText(String.valueOf(mValue),
				(mSmallBubbleTextCubeSize - mRectText.width()) / 2 + PBx,
				(mRectText.height() + mSmallBubbleTextCubeSize) / 2 + PBy, mPaint);
		// STRING SIZE CALCULATION
		// BIG TEXT : "MY REWARDS" AND "VISIT TO GO"
		int rightX = 0;
		int descWidth = 0;
		int textWidth = 0;
		String text = "";
		String desc = getContext().getString(R.string.my_rewards);
		mPaint.setTextSize(mRewarsTextSize);
		mPaint.getTextBounds(desc, 0, desc.length(), mRectText);
		descWidth = mRectText.width();
		// The X placeholder in the visits string becomes 10 minus the value, e.g. 7 at value 3.
		text = getContext().getString(R.string.visits_togo).replace("X", String.valueOf(10 - mValue));
		mPaint.setTextSize(mVisitsTextSize);
		mPaint.getTextBounds(text, 0, text.length(), mRectText);
		textWidth = mRectText.width();
		rightX = descWidth + mSpaceTextSize + textWidth;
		// BIG TEXT LEFT
		mPaint.setTextSize(mRewarsTextSize);
		// The title starts at the total caption width plus 40 left of the right edge, so it ends
		// 10 pixels before the visits text.
		canvas.drawText(desc, W - rightX - 40, H - 8, mPaint);
		// BIG TEXT RIGHT
		mPaint.setColor(getContext().getResources().getColor(R.color.text_lightgray));
		mPaint.setTextSize(mVisitsTextSize);
		// The visits text is drawn in light gray at its own smaller size and ends 35 pixels from
		// the right edge.
		canvas.drawText(text, W - textWidth - 40 + mSpaceTextSize, H - 8, mPaint);
	}
}
