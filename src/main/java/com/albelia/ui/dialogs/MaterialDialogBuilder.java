package com.albelia.ui.dialogs;

import android.content.Context;
import android.view.View;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class MaterialDialogBuilder {
	
	private MaterialDialogBuilder() {
		
	}
	
	/**
	 * Shows material design dialog with two buttons: "Yes" and "No"
	 * @param context Context
	 * @param title Dialog's title
	 * @param msg Message. Can be NULL.
	 * @param yesBtn Name of button "Yes"
	 * @param noBtn Name of button "No"
	 * @param listener Listener for buttons
	 */
	public static void showYesNoDialog(Context context, String title, String msg, String yesBtn, String noBtn, final OnDialogClickListener listener){
		final MaterialDialog dialog = new MaterialDialog(context);
        // msg may be null, in which case no message text is set.
        if (msg != null)
            dialog.setMessage(msg);
		dialog.setPositiveButton(yesBtn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed before the callback, so the dialog closes even if the listener throws.
				dialog.dismiss();
				// listener must be non-null here, unlike in the other two helpers.
				listener.onYesDefaultClick();
			}
		});
		dialog.setNegativeButton(noBtn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onNoClick();
			}
		});
	    dialog.show();
	}
	
	public static void showMessageDialog(Context context, String title, String message, String okText, final OnDialogClickListener listener){
		final MaterialDialog dialog = new MaterialDialog(context);
		dialog.setMessage(message);
		dialog.setPositiveButton(okText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null)
					listener.onYesDefaultClick();
			}
		});
	    dialog.show();
	}
	
	public static void showErrorDialog(Context context, String title, String msg, String buttonText, final OnDialogClickListener listener){
		final MaterialDialog dialog = new MaterialDialog(context);
		dialog.setMessage(msg);
		dialog.setPositiveButton(buttonText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null)
					listener.onYesDefaultClick();
			}
		});
	    dialog.show();
	}
}
