/*
 * Puts a floating overlay image in the bottom-right corner for as long as a client is bound.
 * onBind adds the view and returns a binder whose getService lets the client call setListener;
 * onUnbind or onDestroy removes the view. mBubble is non-null only while the view is attached to
 * the window manager, which keeps showBubble and hideBubble from adding it twice or removing a
 * view that was never added.
 */
package com.albelia.ui;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.albelia.Logger;
import com.albelia.R;

/**
 * Shows the open-table bubble while bound: a small view added through the WindowManager on bind
 * and removed on unbind. A tap on the bubble calls the listener.
 */
public class BubbleService extends Service {

	public interface BubbleListener {
		void onBubbleClick();
	}

	public class MyBinder extends Binder {
		public BubbleService getService() {
			return BubbleService.this;
		}
	}

	/**
	 * One binder instance is returned for every bind.
	 */
	private final IBinder mBinder = new MyBinder();
	private BubbleListener mListener;
	private View mBubble;

	@Override
	public IBinder onBind(Intent intent) {
		showBubble();
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		hideBubble();
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		hideBubble();
		super.onDestroy();
	}

	public void setListener(BubbleListener listener) {
		mListener = listener;
	}

	private void showBubble() {
		if (null != mBubble) {
			return;
		}
		ImageView bubble = new ImageView(this);
		bubble.setImageResource(R.drawable.check_in);
		bubble.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mListener) {
					mListener.onBubbleClick();
				}
			}
		});
		// TYPE_PHONE draws the view over other apps, and FLAG_NOT_FOCUSABLE leaves key input with
		// the window underneath.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		// The bubble sits 16 dp from the right and bottom edges, since x and y count inward from
		// the gravity corner; at density 2 that is 32 px.
		int margin = (int) (16 * getResources().getDisplayMetrics().density);
		lp.x = margin;
		lp.y = margin;
		try {
			((WindowManager) getSystemService(WINDOW_SERVICE)).addView(bubble, lp);
			// Recorded only after addView succeeds, so a refused overlay leaves mBubble null and a
			// later bind tries again.
			mBubble = bubble;
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	private void hideBubble() {
		if (null != mBubble) {
			try {
				((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mBubble);
			} catch (Exception e) {
				Logger.l(e);
			}
			// Cleared even when removal throws, so the next show starts fresh.
			mBubble = null;
		}
	}
}
