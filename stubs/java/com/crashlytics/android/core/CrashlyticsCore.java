// Stand-in for Crashlytics' core kit (com.crashlytics.android.core.CrashlyticsCore), written from
// this app's callers (Logger): logged exceptions go to the device log.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    public void logException(Throwable throwable) {
        Log.w("Crashlytics", "logged exception", throwable);
    }
}
