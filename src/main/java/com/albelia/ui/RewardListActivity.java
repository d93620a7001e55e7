/*
 * Hosts the reward list. The fragment is added in onPostCreate after the loader is hidden. If
 * ObjectBuilder returns null, the container stays empty and no root fragment is set.
 */
package com.albelia.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.albelia.ObjectBuilder;
import com.albelia.R;

public class RewardListActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reward_list);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		showLoader(false);
		
		MyBaseFragment frag = ObjectBuilder.buildRewardListFragment();
		if(frag != null){
	        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        ft.replace(R.id.container, frag);
	        ft.commitAllowingStateLoss();

	        setRootFragment(frag);
		}
	}
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the normal back handling, the exit uses the slide_up_back animation and no enter
        // animation.
        overridePendingTransition(0, R.anim.slide_up_back);
    }

}
