/*
 * Text view that draws its own single line, shrinking the text size until it fits the width, and
 * draws the right compound drawable just after the text.
 */
package com.albelia.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class ResizeableTextView extends TextView {

	private Rect mBounds = new Rect();

	public ResizeableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizeableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		float sp = 18f;
		float factor = 0.95f;
		int w = getWidth();
		String s = getText().toString();

		Bitmap icon = null;

		Drawable[] draw = getCompoundDrawables();
		// Index 2 is the right drawable; its width plus half again is kept free of text.
		if (draw != null && draw[2] != null) {
			icon = ((BitmapDrawable) draw[2]).getBitmap();
			w = (int) (w - icon.getWidth() * 1.5f);
		}

		// Every draw starts again from 18sp, so text that becomes shorter later grows back. Each
		// failed fit tries a factor 0.05 smaller, e.g. 17.1sp and then 16.2sp.
		setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);

		TextPaint tp = getPaint();
		tp.getTextBounds(s, 0, s.length(), mBounds);
		while (mBounds.width() > w) {
			float f = factor * sp;
			setTextSize(TypedValue.COMPLEX_UNIT_SP, f);
			tp.getTextBounds(s, 0, s.length(), mBounds);
			factor -= 0.05f;
		}

		// super.onDraw is not called, so only this text and icon appear. The baseline is the
		// view's middle plus half the measured text height.
		canvas.drawText(getText().toString(),
				0,
				getHeight() / 2 + mBounds.height() / 2,
				getPaint());

		if (icon != null) {
			canvas.drawBitmap(icon,
					mBounds.width() + 0.5f * icon.getWidth(),
					getHeight() / 2 - icon.getHeight() / 2,
					getPaint());
		}
	}
}
