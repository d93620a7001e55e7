/*
 * Posts an email to the site's /GetPass page to start password recovery. It keeps the success
 * flag, plus optional error and success messages, for the caller.
 */
package com.albelia.api.methods.login;

import android.content.Context;

import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordRecovery
        extends APIPostMethod {

    private boolean mSuccess;
    private String mError;
    private String mMessage;

    public PasswordRecovery(Context context, String email) {
        super(context);
        addParams("email", email);
    }

    public boolean getSuccess() {
        return mSuccess;
    }

    public String getError() {
        return mError;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    protected String getURL() {
        // The site root beside /mobileApi, also on a server set by hand.
        return onRelevantServer(URL_SITE_BASE) + "/GetPass";
    }

    @Override
    protected boolean parse(JSONObject json)
            throws JSONException {
        // "success" is required, since getBoolean throws without it. mError and mMessage stay null
        // when their keys are absent.
        mSuccess = json.getBoolean("success");
        if (json.has("error"))
            mError = json.getString("error");
        if (json.has("successMsg"))
            mMessage = json.getString("successMsg");
        return true;
    }
}
