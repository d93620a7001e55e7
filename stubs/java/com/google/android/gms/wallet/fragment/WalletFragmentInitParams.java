// Stand-in for Google Play services' WalletFragmentInitParams, written from this app's callers
// (GoogleManager, GoogleConfirmationActivity): it keeps what it is built with.
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;

/**
 * Holds the masked wallet request or wallet, request code and account name, but offers no getters
 * for them, unlike Play services' class.
 */
public final class WalletFragmentInitParams {
    private MaskedWalletRequest mMaskedWalletRequest;
    private MaskedWallet mMaskedWallet;
    private int mMaskedWalletRequestCode;
    private String mAccountName;

    private WalletFragmentInitParams() {
    }

    public static Builder newBuilder() {
        return new WalletFragmentInitParams().new Builder();
    }

    public final class Builder {
        public Builder setMaskedWalletRequest(MaskedWalletRequest request) {
            mMaskedWalletRequest = request;
            return this;
        }

        public Builder setMaskedWallet(MaskedWallet maskedWallet) {
            mMaskedWallet = maskedWallet;
            return this;
        }

        public Builder setMaskedWalletRequestCode(int requestCode) {
            mMaskedWalletRequestCode = requestCode;
            return this;
        }

        public Builder setAccountName(String accountName) {
            mAccountName = accountName;
            return this;
        }

        public WalletFragmentInitParams build() {
            return WalletFragmentInitParams.this;
        }
    }
}
