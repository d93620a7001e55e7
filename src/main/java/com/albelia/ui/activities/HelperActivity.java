/*
 * Hosts one fragment, chosen by the integer screen extra in the launching intent, inside the
 * helper_activity layout. onCreate inflates the layout and hides the header when the show-header
 * extra is false; it defaults to shown. onPostCreate then builds the fragment for the chosen
 * screen from the parcelable extra and swaps it into the container. Activity results are passed on
 * to the current fragment.
 */
package com.albelia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.albelia.ObjectBuilder;
import com.albelia.R;
import com.albelia.data.Business;
import com.albelia.ui.BaseActivity;
import com.albelia.ui.fragments.BaseFragment;

public class HelperActivity extends BaseActivity {

    /**
     * Key of the int extra that picks the fragment to show; its values are the SCREEN_ constants.
     */
    public final static String EXTRA_SCREEN = "screen";

    public final static int SCREEN_NEW_BUSINESS_DETAILS = 1;

    /**
     * Key of the parcelable extra handed to the fragment builder; for SCREEN_NEW_BUSINESS_DETAILS
     * it is read as a Business.
     */
    public final static String EXTRA_PARAM = "extra_param";

    public final static String EXTRA_SHOW_HEADER = "should_show_header";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.helper_activity);

        // Must run after setContentView, because it looks up the header view in the inflated
        // layout.
        checkIfNeedToHideHeader();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        loadContent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results reach the hosted fragment only once one has been set; before that they are
        // dropped here.
        if (getCurrFragment() != null) {
            getCurrFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    private void loadContent() {
        showLoader(true);

        // A missing extra gives -1, which matches no case, so no fragment is loaded and
        // showLoader(false) in onLoadContentDone is never reached.
        int type = getIntent().getIntExtra(EXTRA_SCREEN, -1);

        switch (type) {
            case SCREEN_NEW_BUSINESS_DETAILS:
                showNewBusinessDetailsFragment();
                break;
        }
    }

    private void onLoadContentDone(BaseFragment fragment) {
        showLoader(false);
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.container, fragment);
        // The commit goes ahead even if the activity state was already saved; the transaction is
        // then lost if that state is restored.
        transaction.commitAllowingStateLoss();

        setRootFragment(fragment);
        showBubble(fragment);
    }

    private void showNewBusinessDetailsFragment() {
        Business business = getIntent().getParcelableExtra(EXTRA_PARAM);
        BaseFragment fragment = ObjectBuilder
                .buildBusinessDetails(business);
        onLoadContentDone(fragment);
    }

    private void checkIfNeedToHideHeader() {
        boolean shouldShowHeader = getIntent().getBooleanExtra(EXTRA_SHOW_HEADER, true);

        if (!shouldShowHeader) {
            findViewById(R.id.header).setVisibility(View.GONE);
        }
    }

}
