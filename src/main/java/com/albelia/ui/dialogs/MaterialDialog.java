package com.albelia.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * Small message dialog with up to two buttons. A button click only calls its listener, which
 * dismisses the dialog itself.
 */
public class MaterialDialog {

	private Context mContext;
	private AlertDialog mDialog;
	private String mMessage;
	private String mPositiveText;
	private String mNegativeText;
	private View.OnClickListener mPositiveListener;
	private View.OnClickListener mNegativeListener;

	public MaterialDialog(Context context) {
		mContext = context;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		mPositiveText = text;
		mPositiveListener = listener;
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		mNegativeText = text;
		mNegativeListener = listener;
	}

	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mMessage);
		if (mPositiveText != null) {
			builder.setPositiveButton(mPositiveText, null);
		}
		if (mNegativeText != null) {
			builder.setNegativeButton(mNegativeText, null);
		}
		mDialog = builder.create();
		mDialog.show();
		// Set after show, when the buttons exist, so a click does not dismiss on its own.
		if (mPositiveText != null) {
			mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(mPositiveListener);
		}
		if (mNegativeText != null) {
			mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(mNegativeListener);
		}
	}

	public void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}
}
