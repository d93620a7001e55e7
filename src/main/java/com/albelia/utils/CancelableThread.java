/*
 * Base thread that can be cancelled cooperatively and can cover the screen with a transparent
 * loading dialog while it works. cancel() raises the flag subclasses poll through isCancelled(),
 * aborts the APIMethod last registered with setCancelableMethod, and closes the dialog; the
 * default run() only closes it.
 */
package com.albelia.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.albelia.R;
import com.albelia.api.APIMethod;

public class CancelableThread extends Thread {
	private APIMethod	mMethod;
	private boolean		mCancelled;
	private Dialog dialogTransparent;

	public CancelableThread(Context context) {
		this(context, true);
	}

	/**
	 * Shows the dialog immediately, so it must be built on a thread that can show UI; with
	 * shouldShowWait false the dialog stays null.
	 */
	public CancelableThread(Context context, boolean shouldShowWait) {
		if (shouldShowWait) {
			dialogTransparent = new Dialog(context,android.R.style.Theme_Black);
			View view = LayoutInflater.from(context).inflate(
					R.layout.loading_dialog, null);
			 				 dialogTransparent.requestWindowFeature(Window.FEATURE_NO_TITLE);
			 				 dialogTransparent.getWindow().setBackgroundDrawableResource(R.color.transparent);
			 				 dialogTransparent.setContentView(view);

			 				 view.setOnClickListener(null);
			 				 dialogTransparent.show();
		}

	}

	public void cancel() {
		mCancelled = true;
		if (mMethod != null) {
			mMethod.cancel();
		}
		if (dialogTransparent!= null) {
			dialogTransparent.cancel();
		}
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	public void run() {
		if (dialogTransparent != null) {
			dialogTransparent.cancel();
		}
	}

	protected void setCancelableMethod(APIMethod method) {
		mMethod = method;
	}
}
