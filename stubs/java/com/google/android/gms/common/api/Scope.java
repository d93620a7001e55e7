// Stand-in for Google Play services' Scope (an OAuth scope), written from this app's callers
// (GoogleManager).
package com.google.android.gms.common.api;

public final class Scope {
    private final String mUri;

    public Scope(String uri) {
        mUri = uri;
    }
}
