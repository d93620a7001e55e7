// Stand-in for Google Play services' MaskedWalletRequest, written from this app's callers
// (WalletUtil): it keeps what it is built with.
package com.google.android.gms.wallet;

/**
 * Keeps the merchant name, currency and estimated total, but offers no getters, unlike Play
 * services' class.
 */
public final class MaskedWalletRequest {
    private String mMerchantName;
    private String mCurrencyCode;
    private String mEstimatedTotalPrice;

    private MaskedWalletRequest() {
    }

    public static Builder newBuilder() {
        return new MaskedWalletRequest().new Builder();
    }

    public final class Builder {
        public Builder setMerchantName(String merchantName) {
            mMerchantName = merchantName;
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            mCurrencyCode = currencyCode;
            return this;
        }

        public Builder setEstimatedTotalPrice(String estimatedTotalPrice) {
            mEstimatedTotalPrice = estimatedTotalPrice;
            return this;
        }

        public MaskedWalletRequest build() {
            return MaskedWalletRequest.this;
        }
    }
}
