// Stand-in for Urban Airship (com.urbanairship.UAirship), written from this app's callers (MCApp,
// LoginBaseCall, Register, GetClientCode): takeOff keeps the options and makes the shared instance,
// whose push manager has a channel id. No push message ever arrives here.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {
    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sShared;

    private final AirshipConfigOptions mOptions;
    private final PushManager mPushManager;

    private UAirship(Application application, AirshipConfigOptions options) {
        mOptions = options;
        mPushManager = new PushManager(application);
    }

    public static synchronized void takeOff(Application application, AirshipConfigOptions options,
            OnReadyCallback callback) {
        sShared = new UAirship(application, options);
        if (callback != null) {
            callback.onAirshipReady(sShared);
        }
    }

    public static synchronized UAirship shared() {
        if (sShared == null) {
            throw new IllegalStateException("UAirship.takeOff must be called first");
        }
        return sShared;
    }

    public PushManager getPushManager() {
        return mPushManager;
    }
}
