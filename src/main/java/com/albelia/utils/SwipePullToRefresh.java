/*
 * Styles a SwipeRefreshLayout with a themed circle background, an all-white spinner and custom
 * start and end offsets for the circle.
 */
package com.albelia.utils;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;

import com.albelia.R;

public class SwipePullToRefresh {

	/**
	 * Customize pull to refresh
	 * @param context
	 * @param pullToRefreshLayout
	 */
	public static void customizePullToRefresh(Context context,SwipeRefreshLayout pullToRefreshLayout) {
		
		int endPosition = context.getResources().getDimensionPixelSize(R.dimen.progress_bar_size);
		
		pullToRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.pull_to_refresh_progress_bar_color);
		// Start is minus half of 56 dp in pixels, e.g. -84 at density 3.0, so the circle starts
		// above the top edge.
		pullToRefreshLayout.setProgressViewOffset(true, -SwipePullToRefresh.getProgressbarSize(context, 0)/2, endPosition);
		pullToRefreshLayout.setColorSchemeResources(android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white);
	}
	
	
	private static int getProgressbarSize(Context context,float size) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		// Only a size of exactly 0 gives 56 dp; anything else gives 40 dp.
		if (size==0) {
			return (int) (56* metrics.density);
		}

		return ((int) (40 * metrics.density));
	}

}
