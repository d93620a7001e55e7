// Stand-in for Google Play services' SupportWalletFragment (the buy button and masked wallet
// details), written from this app's callers (GoogleManager, GoogleConfirmationActivity). The wallet
// answers unpaid here, so the fragment keeps its options and parameters and shows nothing.
package com.google.android.gms.wallet.fragment;

import android.support.v4.app.Fragment;

public final class SupportWalletFragment extends Fragment {
    private WalletFragmentOptions mOptions;
    private WalletFragmentInitParams mInitParams;

    public static SupportWalletFragment newInstance(WalletFragmentOptions options) {
        SupportWalletFragment fragment = new SupportWalletFragment();
        fragment.mOptions = options;
        return fragment;
    }

    public void initialize(WalletFragmentInitParams initParams) {
        mInitParams = initParams;
    }
}
