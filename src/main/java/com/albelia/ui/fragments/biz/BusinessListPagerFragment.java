/*
 * Shows three business-list pages (around me, recent and cities) in a ViewPager under a row of tab
 * labels with indicator views, and sends header search text to whichever page is showing.
 * handleCreateView wires the tab arrays, the click listeners, the pager and its adapter, and then
 * initOnCreateTab selects tab 0. A page change, from a swipe or from a tab click that moves the
 * pager, runs onPageSelected, which rebuilds the header and repaints the tabs through updateTab.
 * The inner ViewPageAdapter keeps its own array of the page fragments it has built or restored.
 * The outer methods reach pages by index through getFragment, which returns null for a page that
 * has not been created yet.
 */
package com.albelia.ui.fragments.biz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.Constants;
import com.albelia.Logger;
import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.stats.Analytics;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.views.Header;
import com.albelia.utils.FontUtils;
import com.albelia.utils.GPSUtil;

/**
 * Implements ResetHeaderEmptySearch so it can be passed as the listener to each page fragment
 * built in the getBusinessListFragmentTab methods; resetHeaders is the callback it supplies.
 */
public class BusinessListPagerFragment extends BaseFragment implements BusinessListFragment.ResetHeaderEmptySearch {

    protected View mTabsIndicatorsLayout;
    /**
     * Tab labels indexed by pager position; each label's tag holds its own index so the shared
     * click logic can tell which tab was hit.
     */
    private TextView[] mTabs;
    /**
     * Indicator views parallel to mTabs; after updateTab only the one at the selected index is
     * VISIBLE.
     */
    private View[] mTabsIndicators;
    protected View mTabsLayout;
    protected ViewPager mPager;
    protected ViewPageAdapter mAdapter;

    public static BusinessListPagerFragment newInstance() {
        return newInstance(false);
    }

    /**
     * Arguments are set to an empty bundle, so getArguments returns a bundle rather than null.
     */
    public static BusinessListPagerFragment newInstance(boolean isPickup) {
        BusinessListPagerFragment fragment = new BusinessListPagerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void updateHeader() {
        Header header = getHeader();
        if (header != null) {
            header.clear();
            header.setTitle(R.string.participating_locations);
            header.showHomeButton(true);
            if (getResources().getBoolean(R.bool.should_show_search_in_business_list)) {
                header.showSearchButton(new Header.SearchListener() {

                    @Override
                    public void doSearch(String text) {
                        // Live typing filters the current page through filter(text), which passes
                        // false for the search popup.
                        mAdapter.filter(text);
                    }

                    @Override
                    public void onSearchCancelled() {
                        // An empty string is the no-filter value, so cancelling restores the
                        // page's full list.
                        mAdapter.filter("");

                    }
                });
                header.setOnSearchButtonPressed(new Header.SearchButtonListener() {

                    @Override
                    public void searchButtonPressed(String text) {
                        // An explicit press of the search button passes true, letting the page
                        // show its search popup.
                        mAdapter.filter(text, true);
                        Analytics.sendEvent("Search icon");
                    }
                });
            }
            // Only the cities page at index 2 adds its own header state on top, and only once that
            // page exists.
            if (2 == mPager.getCurrentItem()) {
                BusinessListFragment f = mAdapter.getFragment(2);
                if (!Logger.isNull(f)) {
                    f.handleParentUpdateHeader();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code alone decides this, whatever the resultCode; the search panel and
        // filter are cleared only when search is enabled for this list.
        if (requestCode == BusinessListFragment.RETURN_CODE_NO_SEARCH_RESULT) {
            if (getResources().getBoolean(R.bool.should_show_search_in_business_list)) {
                resetSearchResult();
            }
        }
    }

    @Override
    protected boolean canGoBack() {
        return (mAdapter.getFragment(2) == null || mAdapter.getFragment(2).getListType() != BusinessListFragment.TYPE_CITY);
    }

    @Override
    public boolean onBackPressed() {
        // The cities page is reset and the header rebuilt before the base back handling runs.
        resetCitiesTab();
        return super.onBackPressed();
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_business_list_pager, container, false);
        mTabsLayout = view.findViewById(R.id.header_tabs);
        mTabsIndicatorsLayout = view.findViewById(R.id.header_tabs_indicators);
        mTabs = new TextView[Constants.BUSINESS_LIST_NUMBER_OF_TABS];
        // Slots 0, 1 and 2 match the adapter positions that getItem fills with the nearby, recent
        // and cities fragments.
        mTabs[0] = (TextView) view.findViewById(R.id.tab_around_me);
        mTabsIndicators = new View[Constants.BUSINESS_LIST_NUMBER_OF_TABS];
        mTabsIndicators[0] = view.findViewById(R.id.tab_indicator_around_me);

        mTabs[1] = (TextView) view.findViewById(R.id.tab_recent);
        mTabsIndicators[1] = view.findViewById(R.id.tab_indicator_recent);

        mTabs[2] = (TextView) view.findViewById(R.id.tab_cities);
        mTabsIndicators[2] = view.findViewById(R.id.tab_indicator_cities);

        for (int i = 0; i < mTabs.length; i++) {
            // The tag stores the index so onClick can read it back from the clicked view.
            mTabs[i].setTag(i);
            if (getBooleanRes(R.bool.should_tabs_be_bold)) {
                mTabs[i].setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
            } else {
                mTabs[i].setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
            }
            mTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (Integer) view.getTag();
                    // The click is recorded under biz_list_last_click before the network check, so
                    // it is saved even when the click then does nothing else.
                    Pref.setPrefInt("biz_list_last_click", index);

                    // When showNetworkNotAvailError returns true, the click stops here and the
                    // pager does not move.
                    if (!APIMethod.showNetworkNotAvailError(getActivity())) {
                        if (index == 0) {
                            // Tab 0 resets the nearby page only when checkGPS passes, but the
                            // pager still switches to it either way.
                            if (GPSUtil.checkGPS(getActivity(), true)) {
                                resetNearByTab();
                            }
                        }
                        if (index == 2) {
                            Analytics.sendEvent("Select States tab");
                        }
                        // onPageSelected follows only if the page actually changes, whereas
                        // resetCitiesTab runs on every accepted click, including one on the tab
                        // already shown.
                        mPager.setCurrentItem(index);
                        resetCitiesTab();
                    }
                }
            });
        }
        mPager = (ViewPager) view.findViewById(R.id.pager);
        // The child fragment manager ties the page fragments to this fragment rather than to the
        // activity.
        mAdapter = new ViewPageAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                // The search panel is hidden on every page change; the filter already applied to
                // the page being left is not cleared here.
                if (getResources().getBoolean(R.bool.should_show_search_in_business_list)) {
                    if (getHeader() != null) {
                        getHeader().hideSearchPanel();
                    }
                }
                updateHeader();
                updateTab(index);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Called last because it needs the tab arrays filled above.
        initOnCreateTab();
        return view;
    }

    private void hideTabsAndIndicators(ViewGroup view) {
        mTabsLayout.setVisibility(View.GONE);
        mTabsIndicatorsLayout.setVisibility(View.GONE);
    }

    @Override
    public void resetHeaders() {
        if (getResources().getBoolean(R.bool.should_show_search_in_business_list)) {
            resetSearchResult();
        }
    }

    private void initOnCreateTab() {
        // Each new view starts on tab 0 and records that as the last click, overwriting any
        // earlier saved value.
        Pref.setPrefInt("biz_list_last_click", 0);
        updateTab(0);
        mTabs[0].setTextColor(getResources().getColor(R.color.tab_selected));
        // The boolean returned by checkGPS is ignored here, so tab 0 is selected whether or not
        // the check passes.
        GPSUtil.checkGPS(getActivity(), true);
    }

    private void resetSearchResult() {
        // The header's search panel is cleared before the current page's filter is reset to the
        // empty string.
        getHeader().resetSearchPanel();
        mAdapter.filter("");
    }

    private void updateTab(int index) {
        // Every tab is first marked unselected, so only the one at index ends up highlighted;
        // index must lie between 0 and BUSINESS_LIST_NUMBER_OF_TABS minus 1, or the array access
        // throws.
        for (int i = 0; i < Constants.BUSINESS_LIST_NUMBER_OF_TABS; i++) {
            mTabsIndicators[i].setVisibility(View.INVISIBLE);
            mTabs[i].setTextColor(getResources().getColor(R.color.tab_unselected));
        }
        mTabsIndicators[index].setVisibility(View.VISIBLE);
        mTabs[index].setTextColor(getResources().getColor(R.color.tab_selected));
    }

    protected void resetCitiesTab() {
        // Does nothing until the cities page exists; otherwise the page is reset and then the
        // header is rebuilt, so handleParentUpdateHeader sees the page after the reset.
        if (mAdapter.getFragment(2) != null) {
            mAdapter.getFragment(2).resetCitiesFragment();
            updateHeader();
        }
    }

    /**
     * Reached only from a tab 0 click after the GPS check passes.
     */
    private void resetNearByTab() {
        // getFragment(0) stays null until the pager has created page 0, and then this does
        // nothing.
        if (mAdapter.getFragment(0) != null) {
            mAdapter.getFragment(0).resetNearByFragment();
        }
    }

    /**
     * These factory names count tabs from 1, so Tab3 fills position 2 (cities), Tab2 position 1
     * and Tab1 position 0; each passes this fragment as the header-reset listener, and subclasses
     * may override them.
     */
    protected BusinessListFragment getBusinessListFragmentTab3() {
        return ObjectBuilder.buildBusinessListFragment(BusinessListFragment.TYPE_CITIES, this);
    }

    protected BusinessListFragment getBusinessListFragmentTab2() {
        return ObjectBuilder.buildBusinessListFragment(BusinessListFragment.TYPE_RECENT, this);
    }

    protected BusinessListFragment getBusinessListFragmentTab1() {
        return ObjectBuilder.buildBusinessListFragment(BusinessListFragment.TYPE_NEARBY, this);
    }

    /**
     * Besides serving pages, it records each page fragment in mFragments so the outer class can
     * reach pages by position.
     */
    public class ViewPageAdapter extends FragmentPagerAdapter {

        /**
         * Indexed by pager position; an entry stays null until that page is first built or
         * restored, and its length is also the page count.
         */
        private BusinessListFragment[] mFragments = new BusinessListFragment[Constants.BUSINESS_LIST_NUMBER_OF_TABS];

        public ViewPageAdapter(FragmentManager fm) {
            super(fm);
        }

        public void filter(String searchString) {
            filter(searchString, false);
        }

        public void filter(String searchString, boolean shouldShowSearchPopup) {
            // Only the page currently shown is filtered; a missing pager, or a current page not
            // yet instantiated, makes the call a no-op.
            if (!Logger.isNull(mPager) && !Logger.isNull(mFragments) && !Logger.isNull(mFragments[mPager.getCurrentItem()])) {
                mFragments[mPager.getCurrentItem()].filter(searchString, shouldShowSearchPopup);
            }
        }

        public BusinessListFragment getFragment(int position) {
            // A position outside the array returns null instead of throwing.
            if (position >= 0 && position < mFragments.length) {
                return mFragments[position];
            } else {
                return null;
            }
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // When the fragment manager already holds a fragment for this position, as after
            // recreation, super returns it without calling getItem, so recording it here keeps
            // mFragments filled in that case too.
            BusinessListFragment f = (BusinessListFragment) super.instantiateItem(container, position);
            mFragments[position] = f;
            return f;
        }

        @Override
        public Fragment getItem(int position) {
            // A cached fragment is reused; a position other than 0, 1 or 2 matches no case and
            // returns whatever the slot holds.
            if (mFragments[position] == null) {
                switch (position) {
                    case 0:
                        mFragments[position] = getBusinessListFragmentTab1();
                        break;
                    case 1:
                        mFragments[position] = getBusinessListFragmentTab2();
                        break;
                    case 2:
                        mFragments[position] = getBusinessListFragmentTab3();
                        break;
                }

            }
            return mFragments[position];
        }
    }
}
