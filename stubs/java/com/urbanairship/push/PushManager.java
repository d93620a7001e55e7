// Stand-in for Urban Airship's PushManager, written from this app's callers (MCApp, LoginBaseCall,
// Register, GetClientCode). The channel id is a random UUID made on the first start and kept in the
// app's preferences, as a registered channel would be.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.push.notifications.DefaultNotificationFactory;

import java.util.UUID;

public class PushManager {
    private final String mChannelId;
    private DefaultNotificationFactory mNotificationFactory;
    private boolean mUserNotificationsEnabled;

    public PushManager(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("airship", Context.MODE_PRIVATE);
        String id = prefs.getString("channel_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("channel_id", id).apply();
        }
        mChannelId = id;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public void setNotificationFactory(DefaultNotificationFactory factory) {
        mNotificationFactory = factory;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        mUserNotificationsEnabled = enabled;
    }
}
