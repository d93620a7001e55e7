// Stand-in for Google Play services' MaskedWallet, written from this app's callers (GoogleManager,
// GoogleConfirmationActivity). The stand-in wallet answers unpaid and never loads a wallet, so
// nothing implements it.
package com.google.android.gms.wallet;

import android.os.Parcelable;

public interface MaskedWallet extends Parcelable {
    String getGoogleTransactionId();

    String getMerchantTransactionId();
}
