/*
 * Holds a view and, at its first global layout callback, unregisters itself from that view's tree
 * observer.
 */
package com.albelia.utils;

import android.view.View;
import android.view.ViewTreeObserver;

public class ViewOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	
	private View mView;
	public ViewOnGlobalLayoutListener(View view)
	{
		mView = view;
	}
	
	public View getInflatedView()
	{
		return mView;
	}
	@Override
	public void onGlobalLayout()
	{
		mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}
}
