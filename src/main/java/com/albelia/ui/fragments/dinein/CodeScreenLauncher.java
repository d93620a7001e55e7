/*
 * Packs a business, a code, a reward list and several flags into one Bundle when it is
 * constructed. On launch it opens the main activity at its code screen and passes that Bundle as
 * the "params" extra. The PARAM_ constants are the keys for each value, and subclasses can change
 * how the Intent is built by overriding getIntent.
 */
package com.albelia.ui.fragments.dinein;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.albelia.ObjectBuilder;
import com.albelia.R;
import com.albelia.data.Business;
import com.albelia.data.Reward;
import com.albelia.ui.MainActivity;

import java.util.ArrayList;

public class CodeScreenLauncher
{
	protected Bundle mParams = new Bundle();
	
	public static final String PARAM_BUSINESS = "business";
	public static final String PARAM_CODE = "code";
	public static final String PARAM_SHOW_CHANGE = "show_change";
	public static final String PARAM_TEXT = "text";
	public static final String PARAM_REWARDS = "rewards";
	public static final String PARAM_IS_CAME_FROM_HOME = "came_from_home";
	public static final String PARAM_IS_PICKUP = "pickup";
	public static final String PARAM_IS_QUICK_PAY = "is_quick_pay";
	
	public CodeScreenLauncher(Business b, String code, ArrayList<Reward> rewards, boolean showChange, boolean isPickup, boolean isCameFromHome)
	{
		// The six-argument form stores false under PARAM_IS_QUICK_PAY, so callers that don't
		// mention quick pay get the plain code screen.
		this(b, code, rewards, showChange, isPickup, isCameFromHome, false);
	}
	
	public CodeScreenLauncher(Business b, String code, ArrayList<Reward> rewards, boolean showChange, boolean isPickup, boolean isCameFromHome, boolean isQuickPay)
	{
		mParams.putParcelable(PARAM_BUSINESS, b);
		mParams.putString(PARAM_CODE, code);
		mParams.putParcelableArrayList(PARAM_REWARDS, rewards);
		mParams.putBoolean(PARAM_SHOW_CHANGE, showChange);
		mParams.putBoolean(PARAM_IS_PICKUP, isPickup);
		mParams.putBoolean(PARAM_IS_CAME_FROM_HOME, isCameFromHome);
		mParams.putBoolean(PARAM_IS_QUICK_PAY, isQuickPay);
	}
	
	public void launch(Activity activity)
	{
		// A null activity makes launch do nothing at all, with no Intent built and no error.
		if (activity != null) {
			Intent intent = getIntent(activity);
			// screen 2 is the code screen
			intent.putExtra("start_screen", MainActivity.SCREEN_CODE);
			intent.putExtra("params", mParams);
			activity.startActivity(intent);
			// The slide animation must be set right after startActivity to apply to this
			// transition.
			activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}
	
	@NonNull
	protected Intent getIntent(Activity activity)
	{
		// The cast throws ClassCastException if the given Activity is not a FragmentActivity.
		return ObjectBuilder.getMainActivityIntent((FragmentActivity) activity);
	}
	
}
