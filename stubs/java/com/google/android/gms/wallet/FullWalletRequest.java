// Stand-in for Google Play services' FullWalletRequest, written from this app's callers
// (WalletUtil): it keeps what it is built with.
package com.google.android.gms.wallet;

public final class FullWalletRequest {
    private String mGoogleTransactionId;
    private Cart mCart;

    private FullWalletRequest() {
    }

    public static Builder newBuilder() {
        return new FullWalletRequest().new Builder();
    }

    public final class Builder {
        public Builder setGoogleTransactionId(String googleTransactionId) {
            mGoogleTransactionId = googleTransactionId;
            return this;
        }

        public Builder setCart(Cart cart) {
            mCart = cart;
            return this;
        }

        public FullWalletRequest build() {
            return FullWalletRequest.this;
        }
    }
}
