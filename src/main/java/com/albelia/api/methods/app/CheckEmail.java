/*
 * Asks the server whether an email address is accepted, using a GET to /checkEmail. The answer
 * comes only from the error code that the base class reports, and the response body is ignored.
 */
package com.albelia.api.methods.app;

import android.content.Context;
import android.net.Uri;

import com.albelia.api.APIGetMethod;
import com.albelia.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckEmail extends APIGetMethod {

    private String mEmail;
    private boolean mApproved;

    public CheckEmail(Context context, String email) {
        super(context);
        mEmail = email;
    }

    public boolean isApproved() {
        return mApproved;
    }

    @Override
    protected String getURL() {
        // Uri.encode escapes characters such as @ and + so the whole address arrives as one query
        // value.
        return APIMethod.getRelevantServerURL() + "/checkEmail?email=" + Uri.encode(mEmail);

    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        mApproved = getErrorCode() == 0;
        return true;
    }
}
