/*
 * Passes a click on to handleOnClick only when more than 1200 ms have passed since the last
 * accepted click.
 */
package com.albelia.utils;

import android.view.View;

public abstract class SafeOnClickListener implements View.OnClickListener
{
	public final static long TIME_BETWEEN_CLICKS = 1200;
	/**
	 * Starts at 0, so the first click always passes.
	 */
	private long mLastClickTime;
	@Override
	public void onClick(View v)
	{
		if((System.currentTimeMillis() - mLastClickTime) > TIME_BETWEEN_CLICKS)
		{
			mLastClickTime  = System.currentTimeMillis();
			handleOnClick(v);
		}
	}
	public abstract void handleOnClick(View v);
}
