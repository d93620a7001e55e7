// Stand-in for Google Play services' GoogleAuthUtil, written from this app's callers
// (GoogleManager). Google's servers can't be reached from this host, so no token is ever issued:
// getToken fails as it does without a network, with an IOException.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException {
        throw new IOException("Google can't be reached from this host");
    }
}
