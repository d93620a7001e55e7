// Stand-in for Google Play services' GoogleAuthUtil, written from this app's callers
// (GoogleManager). Google's servers can't be reached from this host, so the token is made here for
// a Google account on the device (type "com.google" in Android's AccountManager), in a plain form
// that the backend stand-in reads: "google-account:" followed by the account's email. An account
// that the device doesn't hold gets no token (IllegalArgumentException).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return "google-account:" + account.name;
            }
        }
        throw new IllegalArgumentException("No Google account " + accountName + " on this device");
    }
}
