/*
 * Common base for the app's screens: every live instance is tracked on a shared static stack, and
 * the login password and login time are stashed in fields while the screen is paused, then written
 * back on resume when the "opened_dialog" preference is set. It also offers helpers for fonts,
 * text that shrinks to fit, returning home and reading strings from the database. Fragment
 * navigation and the floating bubble come from FragmentStackActivity, and each lifecycle override
 * here calls the superclass first.
 */
package com.albelia.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.utils.FontUtils;
import com.albelia.utils.database.DatabaseHelper;

import java.util.Stack;

/**
 * Each instance is pushed onto the shared static stack in onCreate and removed in onDestroy while
 * mPopOnDestroy is set.
 */
public class BaseActivity extends FragmentStackActivity {
	/**
	 * Static, so one stack is shared by every subclass in the process; instances are pushed in
	 * onCreate and removed in onDestroy while mPopOnDestroy is true.
	 */
	private static Stack<BaseActivity> sActivityStack = new Stack<BaseActivity>();
	
	private boolean mPopOnDestroy;
	/**
	 * Per-instance copies of the login preferences taken in onPause, so only this activity's own
	 * onResume can write them back.
	 */
	private String mBackedUpPassword;
	private long mBackedUpTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.l("onCreate: " + getClass().getSimpleName() + " - " + savedInstanceState);
		sActivityStack.push(this);
		mPopOnDestroy = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.l("onDestroy: " + getClass().getSimpleName());
		if (mPopOnDestroy) {
			// remove(Object) rather than pop, because the activity being destroyed need not be on
			// top of the stack.
			sActivityStack.remove(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The values are restored only when the flag is set; otherwise the values cleared in
		// onPause stay cleared. Resetting the flag stops a later resume from restoring them again.
		if (Pref.getPrefBoolean("opened_dialog")) {
			Pref.setPrefString("login_password", mBackedUpPassword);
			Pref.setPrefLong("time_logged_in", mBackedUpTime);
			Pref.setPrefBoolean("opened_dialog", false);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Back up the login data and clear it from the preferences while paused
		mBackedUpTime = Pref.getPrefLong("time_logged_in");
		mBackedUpPassword = Pref.getPrefString("login_password");
		Pref.setPrefLong("time_logged_in", 0);
		Pref.setPrefString("login_password", null);
	}
	
	/**
	 * After layout, the text shrinks by one sp for each line beyond maxLines. For example, size 18
	 * with 5 lines and maxLines 3 gives 16sp. The listener removes itself after its first pass, so
	 * the new size is not measured again.
	 */
	protected void updateValueTextSize(final TextView view, final float size, final int maxLines){
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
			@Override
            public void onGlobalLayout() {
                    int linesCount = view.getLineCount();
                    if (linesCount > maxLines) {
                            int diff = linesCount - maxLines;
                            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - diff);
                    }

                    ViewTreeObserver obs = view.getViewTreeObserver();

                    // removeOnGlobalLayoutListener exists from API 16; older versions only have
                    // removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= 16) {
                            obs.removeOnGlobalLayoutListener(this);
                    } else {
                            obs.removeGlobalOnLayoutListener(this);
                    }
            }
        });
	}
	
	protected void setTextFont(View view, int viewId, FontUtils.Font font) {
		TextView text = (TextView) view.findViewById(viewId);
		text.setTypeface(FontUtils.getFont(view.getContext(), font));
	}
	
	protected void setTextFont(TextView text, FontUtils.Font font) {
		text.setTypeface(FontUtils.getFont(text.getContext(), font));
	}
	
	/**
	 * CLEAR_TOP brings back an existing HomeActivity and drops everything above it instead of
	 * stacking a new copy; this activity then finishes.
	 */
	public void gotoHome() {
		Intent intent = new Intent(BaseActivity.this, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_fade_out);
		finish();
	}
	
	/**
	 * Looks up the text for a key through the DatabaseHelper singleton for this context;
	 * getPageContentValue does the same with the page-content repository.
	 */
	public String getAppStringValue(String name)
	{
  	  	return DatabaseHelper.getInstance(this).getAppStringRepo().getDataByAppStringKey(name);
	}
  
	public String getPageContentValue(String name)
	{
  	  	return DatabaseHelper.getInstance(this).getPageContentRepo().getDataByPageContentKey(name);
	}
}
