// Stand-in for Urban Airship's AirshipConfigOptions, written from this app's callers (MCApp):
// the settings that MCApp fills in before takeOff.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
    public String developmentAppKey;
    public String developmentAppSecret;
    public String productionAppKey;
    public String productionAppSecret;
    public String gcmSender;
    public boolean inProduction;

    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
