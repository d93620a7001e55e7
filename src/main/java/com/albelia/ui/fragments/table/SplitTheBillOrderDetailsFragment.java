/*
 * Order-details item screen that also shows a split-the-bill option in its tab header and uses an
 * X button in place of home. mShouldNotGoToHome is cleared on view creation and set when the
 * select-items tab or split evenly is chosen. It decides whether X goes home or leaves that mode
 * and restores the header.
 */
package com.albelia.ui.fragments.table;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.albelia.R;

public class SplitTheBillOrderDetailsFragment extends OrderDetailsItemNewFragment {

	protected boolean mShouldNotGoToHome;
	
	public static SplitTheBillOrderDetailsFragment newInstance(int tabToOpen) {
		SplitTheBillOrderDetailsFragment f = new SplitTheBillOrderDetailsFragment();
		
		Bundle args = new Bundle();
		args.putInt("tab_to_open", tabToOpen);
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	protected void initTabs(View view) {
		super.initTabs(view);
		mTabHeaderView.setShoudShowSplitTheBill(true);
	}
	
	@Override
	protected void addXButtonToHeader() {
		OnClickListener xButtonListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (!mShouldNotGoToHome) {
					gotoHome();
				} else {
					mTabHeaderView.onXHeaderButtonClicked();
					onXHeaderButtonClicked();
					// After the toggle the flag is false, so the header returns to a home button
					// with this same listener and the default title; that button's next press goes
					// home.
					mShouldNotGoToHome = !mShouldNotGoToHome;
					
					if (!mShouldNotGoToHome) {
						if (getHeader() != null) {
							getHeader().showHomeButton(true, this);
							getHeader().showXButton(false, null);
							getHeader().setTitle(R.string.frag_order_details_item_new_title);
						}
					} else {
						if (getHeader() != null) {
							getHeader().showHomeButton(false, null);
							getHeader().showXButton(true, this);
						}
					}
				}
			}
		};
		
		if (getHeader() != null) {
			getHeader().showHomeButton(false, null);
			getHeader().showXButton(true, xButtonListener);
		}
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each new view starts with the X button going home.
		mShouldNotGoToHome = false;
		return super.handleCreateView(inflater, container, savedInstanceState);
	}	
	
	@Override
	protected void onSelectItemsTabClicked() {
		// Entering item selection or an even split makes the next X press leave that mode instead
		// of going home.
		mShouldNotGoToHome = true;
		super.onSelectItemsTabClicked();
	}
	
	@Override
	protected void onSplitEvenlySelected() {
		mShouldNotGoToHome = true;
		super.onSplitEvenlySelected();
	}
}
