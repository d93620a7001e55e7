/*
 * Posts a non-cacheable logout to /logout. Only when ErrorCode is 0 does it reset the stored login
 * time to 0 and clear the stored password.
 */
package com.albelia.api.methods.login;

import android.content.Context;

import com.albelia.Pref;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class Logout extends APIPostMethod {

    public Logout(Context context) {
        super(context);
        setCacheable(false);
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/logout";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // getInt throws JSONException if ErrorCode is missing, in which case the stored login
        // state is left untouched.
        if (json.getInt("ErrorCode") == 0) {
            Pref.setPrefLong("time_logged_in", 0);
            Pref.setPrefString("login_password", null);
        }
        return true;
    }
}
