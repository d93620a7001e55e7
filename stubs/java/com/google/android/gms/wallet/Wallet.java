// Stand-in for Google Play services' wallet (com.google.android.gms.wallet.Wallet), written from
// this app's callers (GoogleManager, FullWalletConfirmationButtonFragment). The wallet is a billing
// service that this host has no account with, so it answers unpaid: every request for a masked or
// full wallet comes back, on the main thread, to onActivityResult of the activity that built the
// client, with the request's code, result RESULT_ERROR (1) and EXTRA_ERROR_CODE 402 (service
// unavailable). No wallet is ever loaded.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Wallet {
    private static final int RESULT_ERROR = Activity.RESULT_FIRST_USER;
    private static final int ERROR_CODE_SERVICE_UNAVAILABLE = 402;

    public static final Api<WalletOptions> API = new Api<WalletOptions>();

    private Wallet() {
    }

    public static final class WalletOptions {
        private final int mEnvironment;

        private WalletOptions(int environment) {
            mEnvironment = environment;
        }

        public static final class Builder {
            private int mEnvironment;

            public Builder setEnvironment(int environment) {
                mEnvironment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(mEnvironment);
            }
        }
    }

    public static final class Payments {
        private Payments() {
        }

        public static void loadFullWallet(GoogleApiClient client, FullWalletRequest request,
                int requestCode) {
            answerUnpaid(client, requestCode);
        }

        /** Nothing was charged, so there is nothing to tell. */
        public static void notifyTransactionStatus(GoogleApiClient client,
                NotifyTransactionStatusRequest request) {
        }
    }

    public static void loadMaskedWallet(GoogleApiClient client, MaskedWalletRequest request,
            int requestCode) {
        answerUnpaid(client, requestCode);
    }

    public static void changeMaskedWallet(GoogleApiClient client, String googleTransactionId,
            String merchantTransactionId, int requestCode) {
        answerUnpaid(client, requestCode);
    }

    private static void answerUnpaid(GoogleApiClient client, final int requestCode) {
        if (!(client.getContext() instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) client.getContext();
        final Intent data = new Intent()
                .putExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", ERROR_CODE_SERVICE_UNAVAILABLE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // the public form of the protected onActivityResult(int, int, Intent)
                activity.onActivityResult(requestCode, RESULT_ERROR, data, null);
            }
        });
    }
}
