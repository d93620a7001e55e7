/*
 * Shared base for login calls. Every request goes to /login, is not cacheable, and carries the
 * push channel id as dToken when one exists.
 */
package com.albelia.api.methods.login;

import android.content.Context;
import android.text.TextUtils;

import com.albelia.Pref;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.urbanairship.UAirship;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginBaseCall extends APIPostMethod {

    public LoginBaseCall(Context context) {
        super(context);
        String channelId = UAirship.shared().getPushManager().getChannelId();
        if (!TextUtils.isEmpty(channelId)) {
            addParams("dToken", channelId);
        }
        setCacheable(false);
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/login";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // When ErrorCode is 0, the login time and the logged-in flag are stored. pin_required is
        // written on every response and is false when needToSet is absent, because optBoolean
        // defaults to false.
        if (json.getInt("ErrorCode") == 0) {
            Pref.setPrefLong("time_logged_in", System.currentTimeMillis());
            Pref.setPrefBoolean("is_looged_in", true);
        }
        Pref.setPrefBoolean("pin_required", json.optBoolean("needToSet"));
        return true;
    }
}
