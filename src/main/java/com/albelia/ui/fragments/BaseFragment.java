/*
 * Common base for the app's fragments. It logs lifecycle events and keeps the view that a subclass
 * builds in handleCreateView, so that later onCreateView calls can return it. It also offers
 * helpers for going back, setting fonts and returning to the splash screen. The cached view is
 * dropped in onDestroy only after cleanupView has asked for that.
 */
package com.albelia.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.Logger;
import com.albelia.R;
import com.albelia.ui.MyBaseFragment;
import com.albelia.ui.SplashActivity;
import com.albelia.utils.FontUtils;

public abstract class BaseFragment extends MyBaseFragment
{
	/**
	 * Every fragment's onCreate sets this to true and nothing here resets it, so it only shows
	 * whether any such fragment has been created in the process.
	 */
	public static boolean sCreated;

	private boolean mReleaseView;
	private View mView;
	@Override
	public void onCreate(Bundle args)
	{
		super.onCreate(args);
		Logger.l("onCreate: " + getClass().getSimpleName() + " - " + args);
		sCreated = true;
	}
	@Override
	public void onPause()
	{
		super.onPause();
		Logger.l("onPause: " + getClass().getSimpleName());
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Logger.l("onDestroy: " + getClass().getSimpleName());
		if(mReleaseView && mView != null)
		{
			Logger.l("cleanup view");
			ViewGroup parent = (ViewGroup)mView.getParent();
			if(parent != null)
				parent.removeAllViews();
			mView = null;
		}
	}
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The cached view is reused only while it still has a parent, and it is detached by
		// clearing all of that parent's children. A cached view with no parent is replaced by a
		// new one from handleCreateView.
		if(mView != null && mView.getParent() != null)
			((ViewGroup)mView.getParent()).removeAllViews();
		else
			mView = handleCreateView(inflater, container, savedInstanceState);
		return mView;
	}
	@Override
	public void onDetach()
	{
		super.onDetach();
		Logger.l("onDetach: " + getClass().getSimpleName());
	}
	/**
	 * Returns null unless a subclass overrides it, so a subclass that does not override it shows
	 * no view.
	 */
	protected View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return null;
	}
	public boolean handleBackPressed()
	{
		return false;
	}
	
	public void cleanupView()
	{
		mReleaseView = true;
	}
	
	public void moveToSplashActivity() 
	{
		Intent inte = new Intent(getActivity(),SplashActivity.class);
		startActivity(inte);
		getActivity().overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
		// Result code FORCE_CLOSE goes back to whatever started this activity before it finishes.
		getActivity().setResult(HomeFragment.FORCE_CLOSE);
		getActivity().finish();
	}
	protected void popMe()
	{
		if(getActivity() != null)
		{
			getActivity().onBackPressed();
		}
	}
	protected void setTextFont(TextView tv, FontUtils.Font f)
	{
		Typeface tf = FontUtils.getFont(tv.getContext(), f);
		tv.setTypeface(tf);
	}
	protected void setTextFont(View v, int id, FontUtils.Font f)
	{
		TextView tv = (TextView)v.findViewById(id);
		Typeface tf = FontUtils.getFont(v.getContext(), f);
		tv.setTypeface(tf);
	}
	protected View getCachedView()
	{
		return mView;
	}
}
