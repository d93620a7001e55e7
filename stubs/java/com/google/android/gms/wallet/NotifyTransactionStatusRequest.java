// Stand-in for Google Play services' NotifyTransactionStatusRequest, written from this app's callers
// (WalletUtil): it keeps what it is built with.
package com.google.android.gms.wallet;

public final class NotifyTransactionStatusRequest {
    private String mGoogleTransactionId;
    private int mStatus;

    private NotifyTransactionStatusRequest() {
    }

    public static Builder newBuilder() {
        return new NotifyTransactionStatusRequest().new Builder();
    }

    public final class Builder {
        public Builder setGoogleTransactionId(String googleTransactionId) {
            mGoogleTransactionId = googleTransactionId;
            return this;
        }

        public Builder setStatus(int status) {
            mStatus = status;
            return this;
        }

        public NotifyTransactionStatusRequest build() {
            return NotifyTransactionStatusRequest.this;
        }
    }
}
