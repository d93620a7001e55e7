// Stand-in for Google Play services' wallet Cart, written from this app's callers (WalletUtil): it
// keeps what it is built with.
package com.google.android.gms.wallet;

public final class Cart {
    private String mCurrencyCode;
    private String mTotalPrice;

    private Cart() {
    }

    public static Builder newBuilder() {
        return new Cart().new Builder();
    }

    public final class Builder {
        public Builder setCurrencyCode(String currencyCode) {
            mCurrencyCode = currencyCode;
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            mTotalPrice = totalPrice;
            return this;
        }

        public Cart build() {
            return Cart.this;
        }
    }
}
