/*
 * Number picker whose inner field never takes focus. Its text and divider colors come from
 * resources and are applied by reflection on NumberPicker's private fields, found by name; a
 * resource color of 0 is skipped.
 */
package com.albelia.ui.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.albelia.Logger;
import com.albelia.R;

import java.lang.reflect.Field;

public class SplitCountPicker extends NumberPicker {

	public SplitCountPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

		int textColor = context.getResources().getColor(R.color.split_divider_text_color);
		if(textColor != 0){
			setNumberPickerTextColor(textColor);
		}
		
		int divColor = context.getResources().getColor(R.color.split_divider_color);
		if(divColor != 0){
			setDividerColor(divColor);
		}
	}

	public void setDividerColor(int color) {
		// If no field has this name, nothing changes; a failed set is logged, and the loop ends
		// either way.
		java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
		for (java.lang.reflect.Field pf : pickerFields) {
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);
				try {
					ColorDrawable colorDrawable = new ColorDrawable(color);
					pf.set(this, colorDrawable);
				} catch (Exception e) {
					Logger.l(e);
				}
				break;
			}
		}
	}

	/**
	 * Returns true after the first EditText child is recolored along with the wheel paint. A
	 * failure is logged and the search moves on to later children, and false means no child
	 * succeeded.
	 */
	public boolean setNumberPickerTextColor(int color) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child instanceof EditText) {
				try {
					for (Field pf : NumberPicker.class.getDeclaredFields()) {
						if (pf.getName().equals("mSelectorWheelPaint")) {
							pf.setAccessible(true);
							((Paint) pf.get(this)).setColor(color);
						}
					}

					((EditText) child).setTextColor(color);
					invalidate();
					return true;
				} catch (Exception e) {
					Logger.l(e);
				}
			}
		}
		return false;
	}
}
