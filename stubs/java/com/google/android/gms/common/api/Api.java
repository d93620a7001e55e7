// Stand-in for Google Play services' Api (an API a client is built with, with options of type O),
// written from this app's callers (GoogleManager, via Plus.API and Wallet.API).
package com.google.android.gms.common.api;

public final class Api<O> {
}
