// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), written from this app's callers
// (Logger, MCApp). Reports go to the device log instead of a crash service.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {
    private static Crashlytics sInstance;

    public final CrashlyticsCore core = new CrashlyticsCore();

    /** The newest kit made (MCApp hands it to Fabric.with) is the shared one. */
    public Crashlytics() {
        sInstance = this;
    }

    /** Never null: before MCApp makes its kit, a kit is made here so reports are not lost. */
    public static synchronized Crashlytics getInstance() {
        return sInstance != null ? sInstance : new Crashlytics();
    }
}
