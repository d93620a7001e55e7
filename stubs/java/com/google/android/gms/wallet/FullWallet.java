// Stand-in for Google Play services' FullWallet and the card, instrument and address it holds,
// written from this app's callers (GoogleManager). The stand-in wallet answers unpaid and never
// loads a wallet, so nothing implements them.
package com.google.android.gms.wallet;

import android.os.Parcelable;

public interface FullWallet extends Parcelable {
    String getGoogleTransactionId();

    String[] getPaymentDescriptions();

    ProxyCard getProxyCard();

    InstrumentInfo[] getInstrumentInfos();

    Address getBillingAddress();

    interface ProxyCard {
        String getPan();

        int getExpirationMonth();

        int getExpirationYear();
    }

    interface InstrumentInfo {
        String getInstrumentType();
    }

    interface Address {
        String getPostalCode();
    }
}
