// Stand-in for Urban Airship's DefaultNotificationFactory, written from this app's callers
// (MCApp): it keeps the icon and colour that notifications would use.
package com.urbanairship.push.notifications;

import android.content.Context;

public class DefaultNotificationFactory {
    private int mSmallIconId;
    private int mColor;

    public DefaultNotificationFactory(Context context) {
    }

    public void setSmallIconId(int smallIconId) {
        mSmallIconId = smallIconId;
    }

    public void setColor(int color) {
        mColor = color;
    }
}
