/*
 * Loads custom typefaces from the app's assets and applies them to views. Each Font value maps by
 * ordinal to an asset file, and getFont creates each Typeface once and caches it, so the
 * tree-walking setFontForChilds methods reuse one instance per font. fitTextSize shrinks a
 * TextView's text until it fits, deferring the work to the first layout pass when the view has no
 * width yet.
 */
package com.albelia.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextPaint;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import com.albelia.Logger;

public class FontUtils {

	public enum Font {
		PROXIMA_BOLD, PROXIMA_REGULAR, SCHUSS_BOLD, BUTTON_FONT, MENLO_REGULAR, GUIDE
	}

	/**
	 * Typeface cache keyed by Font ordinal, filled lazily by getFont and never cleared.
	 */
	private static SparseArray<Typeface> sFontMap = new SparseArray<Typeface>();
	/**
	 * Asset file names keyed by Font ordinal; a Font with no entry here gives getFont a null name.
	 */
	private static SparseArray<String> sFontFileMap = new SparseArray<String>();

	static {
		sFontFileMap.put(Font.PROXIMA_BOLD.ordinal(), "ProximaNovaSoftBold.ttf");
		sFontFileMap.put(Font.PROXIMA_REGULAR.ordinal(), "ProximaNovaSoftRegular.otf");
		sFontFileMap.put(Font.SCHUSS_BOLD.ordinal(), "SchussHandItcBold.ttf");
		sFontFileMap.put(Font.MENLO_REGULAR.ordinal(), "MenloRegular.ttc");
		sFontFileMap.put(Font.BUTTON_FONT.ordinal(), "ProximaNovaSoftRegular.otf");
		sFontFileMap.put(Font.GUIDE.ordinal(), "BradleyHandITCBold.ttf");
	}

	public static void setFontForChilds(ViewGroup viewGroup, Font fontType) {
		setFontForChilds(viewGroup, getFont(viewGroup.getContext(), fontType));
	}

	public static void setFontForChilds(ViewGroup viewGroup, Typeface font) {
		int size = viewGroup.getChildCount();
		for (int i = 0; i < size; ++i) {
			View child = viewGroup.getChildAt(i);
			// Recurses into nested groups; EditText children always get PROXIMA_REGULAR instead of
			// the given font, and every text view also gets subpixel text rendering.
			if (child instanceof ViewGroup) {
				setFontForChilds((ViewGroup) child, font);
			}
			else if (child instanceof EditText) {
				((TextView) child).setTypeface(getFont(viewGroup.getContext(), FontUtils.Font.PROXIMA_REGULAR));
				((TextView) child).getPaint().setFlags(((TextView) child).getPaint().getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			}
			else if (child instanceof TextView) {
				((TextView) child).setTypeface(font);
				((TextView) child).getPaint().setFlags(((TextView) child).getPaint().getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			}
		}
	}

	/**
	 * The first call for a font reads the asset through ctx; later calls return the cached
	 * Typeface whatever context is passed.
	 */
	public static Typeface getFont(Context ctx, Font fontType) {
		if (sFontMap.get(fontType.ordinal()) == null) {
			String fontName = sFontFileMap.get(fontType.ordinal());
			Logger.l("fontName: " + fontName);
			
			Typeface tf = Typeface.createFromAsset(ctx.getAssets(), fontName);
			Logger.l("tf: " + tf);
			sFontMap.put(fontType.ordinal(), tf);
		}
		return sFontMap.get(fontType.ordinal());
	}

	public static void fitTextSize(final TextView view, final int initialSize) {
		if (view.getWidth() == 0) {
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Removed first so the fit runs only on the first layout pass, not on every
					// later one.
					view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					fitTextSizeRec(view, initialSize, view.getWidth());
				}
			});
		}
		else {
			fitTextSizeRec(view, initialSize, view.getWidth());
		}
	}

	private static void fitTextSizeRec(TextView view, int initialSize, int maxWidth) {
		// Keeps a 5% margin: a 200 px wide view gives a 190 px limit.
		maxWidth = (int)(maxWidth * 0.95f);
		float size = initialSize;
		float percent = 0.95f;
		String text = view.getText().toString();
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		TextPaint tp = view.getPaint();
		Rect rect = new Rect();
		tp.getTextBounds(text, 0, text.length(), rect);
		// Empty text or a zero-width view leaves the text at initialSize.
		if (rect.width() == 0 || maxWidth == 0) {
			return;
		}
		// shrink from the initial size by a growing step until the text fits
		while (rect.width() > maxWidth) {
			// percent drops by 0.025 each pass but always multiplies the original size, so 20sp
			// becomes 19, then 18.5, then 18.
			float newSize = percent * size;
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
			tp.getTextBounds(text, 0, text.length(), rect);
			Logger.l("fit: " + text + " => " + newSize + ",  " + rect.width() + "x" + rect.height() + ",  " + maxWidth);
			percent -= 0.025f;
		}
	}

	/**
	 * text is placed inside the HTML unescaped, so any markup in it is interpreted too.
	 */
	public static void setUnderlineText(TextView view, String text) {
		view.setText(Html.fromHtml("<u>" + text + "</u>"));
	}
}
