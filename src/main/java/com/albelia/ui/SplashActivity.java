/*
 * Shows a logo splash over a paged tutorial, then after a delay either forwards a logged-in user
 * to HomeActivity or fades the logo out to reveal the tutorial pager, page dots and the sign-in,
 * join and browse buttons. onCreate builds the pager, dots and buttons; onResume posts hideSplash
 * on a Handler that onPause and onBackPressed can cancel; hideSplash first checks the server's
 * minimum version and may open BlockActivity instead. Shared preference flags steer the delay, the
 * fade, the target screen and its extras. Started with EXTRA_FROM_HELP, it shows a close button
 * instead of the login buttons and back leaves without a prompt.
 */
package com.albelia.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.albelia.Constants;
import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.stats.Analytics;
import com.albelia.ui.dialogs.OnDialogClickListener;
import com.albelia.ui.dialogs.YesNoDialog;
import com.albelia.ui.fragments.splash.SplashPageFragment;
import com.albelia.ui.views.CustomViewPager;
import com.albelia.utils.FontUtils;
import com.albelia.utils.ViewUtils;

public class SplashActivity extends BaseActivity {
	/**
	 * Paging is off from onCreate until hideSplash turns it on.
	 */
	private CustomViewPager mPager;
	/**
	 * Created anew on each onResume; it holds the delayed hideSplash so onPause and onBackPressed
	 * can cancel it.
	 */
	private Handler mHandler;
	private ImageView[] mIndicators;
	/**
	 * Set while the pager scrolls at page 0 and cleared once page 1 is reached, so "Swipe for step
	 * 1" is sent once per move from the first page to the second.
	 */
	private Boolean firstPage;
	/**
	 * Set by the first button tap so further taps start nothing; onResume resets it so the buttons
	 * work again after returning.
	 */
	private boolean lockBtns;
	public static final String EXTRA_FROM_HELP = "from_help";
	public static final String EXTRA_SKIP_SPLASH = "skip_splash";
	private boolean comeFromHelp;
	/**
	 * Allows at most one 1000 ms fade: cleared after the first animated hide, or before it when
	 * arriving from browse mode.
	 */
	private boolean shouldAnimate;
	/**
	 * Request code shared by the exit YesNoDialog and onActivityResult.
	 */
	public static final int REQUEST_EXIT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		initTranslucentStatusBarPadding();
		shouldAnimate = true;
		firstPage = false;
		
		mPager = (CustomViewPager) findViewById(R.id.pager);
		mPager.setPagingSwipeable(false);
		mPager.setAdapter(new ImagePageAdapter(getSupportFragmentManager()));
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				updatePageIndicator(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (position == 0) {
					firstPage = true;
				}

				if (firstPage && position == 1) {
					Analytics.sendEvent("Swipe for step 1");
					firstPage = false;
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		initPageIndicators();
		// With this flag the pager stays hidden until hideSplash fades it in.
		if (getResources().getBoolean(R.bool.should_hide_logo_on_splash)) {
			mPager.setVisibility(View.GONE);
		}

		comeFromHelp = getIntent().getBooleanExtra(EXTRA_FROM_HELP, false);

		// initButtons reads comeFromHelp, so the extra must be read first.
		initButtons();

		if (comeFromHelp) {
			View close = findViewById(R.id.close);
			close.setVisibility(View.VISIBLE);

			close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		} else {
			Pref.setPrefBoolean("should_show_insert_code_pin", true);
		}
	}

	/**
	 * The main layout gets top padding equal to the status bar height; the close button keeps its
	 * own padding on every side and adds the bar height on top, e.g. padding 16 and bar 24 give a
	 * top of 40.
	 */
	private void initTranslucentStatusBarPadding() {
		// init translucent area padding
		int statusbarPadding = ViewUtils.getStatusBarHeight(this);
		// set padding to main layout
		findViewById(R.id.activity_splash_ll).setPadding(0, statusbarPadding, 0, 0);
		// set padding to exit button
		int originalPadding = findViewById(R.id.close).getPaddingTop();
		findViewById(R.id.close).setPadding(originalPadding, originalPadding + statusbarPadding, originalPadding,
				originalPadding);
	}

	@Override
	protected void onResume() {
		super.onResume();
		lockBtns = false;

		mHandler = new Handler();

		// The skip extra calls hideSplash at once with no fade and leaves the browse flag as it
		// is.
		if (getIntent().getBooleanExtra(EXTRA_SKIP_SPLASH, false)) {
			// skip the splash delay
			hideSplash(false);
		} else {
			int splashDelay = 2000;
			// Coming back from browse mode drops both the delay and the fade; the flag is then
			// cleared so only this resume is affected.
			if (Pref.getPrefBoolean("came_from_browse_app")) {
				splashDelay = 0;
				shouldAnimate = false;
			}

			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					hideSplash(true);
				}
			}, splashDelay);

			Pref.setPrefBoolean("came_from_browse_app", false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops a pending hideSplash from running while paused; onResume posts a new one.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onBackPressed() {
		if (!comeFromHelp) {
			// Yes finishes the activity; No lets a logged-in user go on through hideSplash, which
			// then opens HomeActivity.
			OnDialogClickListener listener = new OnDialogClickListener() {
				@Override
				public void onYesDefaultClick() {
					finish();
				}

				@Override
				public void onNoClick() {
					// In-window dialogs give no resume, so a logged-in user who stays goes on here.
					if (Pref.getPrefBoolean("is_looged_in")) {
						hideSplash(false);
					}
				}
			};

			YesNoDialog.show(this, REQUEST_EXIT, null, getString(R.string.are_your_sure_you_want_to_exit),
					getString(R.string.yes), getString(R.string.no), listener);
			// For a user who is not logged in, the splash is removed at once without a fade and
			// the exit dialog is shown over the tutorial rather than the logo. A logged-in user
			// stays on the logo until the dialog is answered.
			if (Pref.getPrefBoolean("is_looged_in")) {
				// Keeps the timer from sending a logged-in user to HomeActivity while the dialog
				// is open.
				mHandler.removeCallbacksAndMessages(null);
			} else {
				hideSplash(false);
			}
		} else {
			// A help viewer closes without a prompt.
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK for the exit request finishes this activity as well.
		if (requestCode == REQUEST_EXIT && resultCode == RESULT_OK) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * open Home Activity if logged in already, otherwise fade out the splash image and show the tutorial and buttons
	 * 
	 */
	private void hideSplash(boolean shouldShowFadeAnimation) {
		// When blocked, BlockActivity is started and nothing else runs: paging stays off and this
		// activity is not finished.
		if (shouldBlockVersion()) {
			return;
		}

		mPager.setPagingSwipeable(true);

		// A logged-in user who opened this from help still gets the tutorial, not HomeActivity.
		if (Pref.getPrefBoolean("is_looged_in") && !comeFromHelp) {
			Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
			// The goto_order extra is added only when a table is open and the network is
			// available.
			if (Pref.getPrefBoolean("is_table_open") && APIMethod.isNetworkAvail(this)) {
				intent.putExtra("goto_order", true);
			}
			startActivity(intent);
			finish();

			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		} else {
			View splash = findViewById(R.id.splash_image);
			View bottomLayout = findViewById(R.id.bottom_layout);
			View browseAppBtn = findViewById(R.id.browse_to_app);

			// Without a set duration both animations run in zero time, and fill-after keeps their
			// end state, so the logo vanishes and the buttons appear at once.
			Animation goneAnimation = new AlphaAnimation(1.0f, 0.0f);
			Animation shownAnimation = new AlphaAnimation(0.0f, 1.0f);

			goneAnimation.setFillAfter(true);
			shownAnimation.setFillAfter(true);

			if (shouldAnimate && shouldShowFadeAnimation) {
				goneAnimation.setDuration(1000);
				shownAnimation.setDuration(1000);
				shouldAnimate = false;
			}

			// One shown animation is shared by every view that fades in, so they all fade
			// together.
			browseAppBtn.startAnimation(shownAnimation);
			bottomLayout.startAnimation(shownAnimation);
			if (getResources().getBoolean(R.bool.should_hide_logo_on_splash)) {
				mPager.setVisibility(View.VISIBLE);
				mPager.startAnimation(shownAnimation);
			}
			splash.startAnimation(goneAnimation);
		}
	}

	// opens the block screen when the installed version code is below the server's minimum allowed version
	private boolean shouldBlockVersion() {
		boolean blocked = false;
		try {
			String minAllowedVersionAndroidString = getAppStringValue("minAllowedVersionAndroid");
			// No stored value means no check and no block.
			if (minAllowedVersionAndroidString != null) {
				int minAllowedVersion = 0;
				try {
					// A value that is not a number leaves the minimum at 0, which blocks no
					// non-negative version code.
					minAllowedVersion = Integer.parseInt(minAllowedVersionAndroidString);
				} catch (NumberFormatException nfe) {
					Logger.l(nfe);
				}
				int currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				// For example a minimum of "42" with version code 40 opens BlockActivity and
				// returns true.
				if (currentVersionCode < minAllowedVersion) {
					Intent intent = new Intent(this, BlockActivity.class);
					startActivity(intent);
					blocked = true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the package info cannot be found, this is logged and the method returns false.
			Logger.l(e);
		}

		return blocked;
	}

	private void initPageIndicators() {
		mIndicators = new ImageView[Constants.SPLASH_STEPS];

		for (int i = 0; i < Constants.SPLASH_STEPS; i++) {
			// Dots are named from page_1 up to page_N, one per tutorial step, and looked up by the
			// id that name resolves to.
			mIndicators[i] = (ImageView) findViewById(ViewUtils.findViewById(this, "page_" + (i + 1)));
		}
		updatePageIndicator(0);
	}

	private void updatePageIndicator(int selectedIndex) {
		// An index past the last dot hides every dot; otherwise all dots get guide_dot1 and the
		// selected one guide_dot2, e.g. index 1 of 3 marks only the middle dot.
		if (selectedIndex >= mIndicators.length) {
			for (int i = 0; i < mIndicators.length; i++) {
				mIndicators[i].setVisibility(View.INVISIBLE);
			}
		} else {
			for (int i = 0; i < mIndicators.length; i++) {
				mIndicators[i].setImageResource(R.drawable.guide_dot1);
				mIndicators[i].setVisibility(View.VISIBLE);
			}
			mIndicators[selectedIndex].setImageResource(R.drawable.guide_dot2);
		}
	}

	/**
	 * All three buttons share one font choice and the lockBtns guard; the login buttons clear the
	 * browse flag, while browse sets it for the next resume.
	 */
	private void initButtons() {
		if (!comeFromHelp) {
			TextView signin = (TextView) findViewById(R.id.sign_in);
			TextView joinNow = (TextView) findViewById(R.id.join_now);

			if (getResources().getBoolean(R.bool.bold_buttons_on_splash)) {
				signin.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_BOLD));
			} else {
				signin.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_REGULAR));
			}
			signin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!lockBtns) {
						lockBtns = true;
						Pref.setPrefBoolean("came_from_browse_app", false);
						Analytics.sendEvent("Sign In");
						Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
						intent.putExtra("type", LoginActivity.TYPE_SIGN_IN);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
					}
				}
			});

			if (getResources().getBoolean(R.bool.bold_buttons_on_splash)) {
				joinNow.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_BOLD));
			} else {
				joinNow.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_REGULAR));
			}
			joinNow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!lockBtns) {
						lockBtns = true;
						Pref.setPrefBoolean("came_from_browse_app", false);

						Analytics.sendEvent("Sign Up");
						Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
						intent.putExtra("type", LoginActivity.TYPE_REGISTER);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
					}
				}
			});

			TextView browseToApp = (TextView) findViewById(R.id.browse_to_app);
			if (getResources().getBoolean(R.bool.bold_buttons_on_splash)) {
				browseToApp.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_BOLD));
			} else {
				browseToApp.setTypeface(FontUtils.getFont(this, FontUtils.Font.PROXIMA_REGULAR));
			}
			browseToApp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!lockBtns) {
						lockBtns = true;
						// This flag makes the next onResume skip the delay and the fade.
						Pref.setPrefBoolean("came_from_browse_app", true);

						Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
						startActivity(intent);

						Analytics.sendEvent("Skip button");
						overridePendingTransition(R.anim.slide_up, R.anim.hold);
						finish();
					}
				}
			});
		} else {
			// The login panel goes invisible and still takes its space, while the browse button is
			// removed from layout.
			findViewById(R.id.login_register_panel).setVisibility(View.INVISIBLE);
			findViewById(R.id.browse_to_app).setVisibility(View.GONE);
		}
	}

	/**
	 * Fragments are created on first request and cached in an array whose length is the page
	 * count.
	 */
	private class ImagePageAdapter extends FragmentPagerAdapter {
		private Fragment[] mFragments;

		public ImagePageAdapter(FragmentManager fm) {
			super(fm);
			mFragments = new Fragment[Constants.SPLASH_STEPS];
		}

		@Override
		public int getCount() {
			return mFragments.length;
		}

		@Override
		public Fragment getItem(int position) {
			if (mFragments[position] == null) {

				// Resource names count pages from 0, unlike the dots that count from 1;
				// getIdentifier returns 0 when no resource has that name.
				int imageResId = getResources().getIdentifier("guide_step" + position, "drawable", getPackageName());

				// Finds the strings named tutorial_title_# and tutorial_subtitle_# for this page.
				int titleResId = getResources().getIdentifier("tutorial_title_" + position, "string", getPackageName());
				int subTitleResId = getResources().getIdentifier("tutorial_subtitle_" + position, "string",
						getPackageName());
				// Finds the drawable named guide_step0# for this page.
				int numberImgId = getResources().getIdentifier("guide_step0" + position, "drawable", getPackageName());

				// Only the page at position 2 is marked as the third page.
				boolean isThirdPage = (position == 2) ? true : false;
				mFragments[position] = SplashPageFragment.newInstance(imageResId, titleResId, subTitleResId,
						numberImgId, isThirdPage);
			}
			return mFragments[position];
		}
	}
}
