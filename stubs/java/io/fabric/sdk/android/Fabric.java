// Stand-in for Fabric (io.fabric.sdk.android.Fabric), written from this app's callers (MCApp,
// Logger): it only records that it was set up.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static volatile boolean sInitialized;

    public static void with(Context context, Object... kits) {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
