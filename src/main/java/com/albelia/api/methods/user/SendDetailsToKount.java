/*
 * Sends a GET request to a URL supplied by the caller rather than a path on the app server, and
 * does not read the reply.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIGetMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class SendDetailsToKount extends APIGetMethod {

    private final String mKountUrl;

    public SendDetailsToKount(Context context,String kountUrl) {
        super(context);
        mKountUrl = kountUrl;
    }

    @Override
    protected String getURL() {
        return mKountUrl;
    }

    @Override
    protected boolean parse(JSONObject jsonObject) throws JSONException {
        // Returns false for every response without reading it.
        return false;
    }
}
