/*
 * Posts a business ID and password to getCode, plus a display text and the push channel ID when
 * they are present. When the reply has ErrorCode 0, parse records the login time and the password
 * in Pref. In every successful parse it also reads the customer weight and the pay-full flag for
 * the getters.
 */
package com.albelia.api.methods.table;

import android.content.Context;
import android.text.TextUtils;

import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.api.APIPostMethod;
import com.urbanairship.UAirship;

import org.json.JSONException;
import org.json.JSONObject;

public class GetClientCode extends APIPostMethod {

    private String mPassword;
    private boolean mIsPayFull;
    private int mCustomerWeight;

    public GetClientCode(Context context, int bizId, String password, String displayText) {
        super(context);

        addParams("BID", String.valueOf(bizId));
        addParams("Pass", password);
        // Kept so that parse can save the password only after the server answers with ErrorCode 0.
        mPassword = password;

        if (!TextUtils.isEmpty(displayText)) {
            addParams("DisplayText", displayText);
        }

        // Any failure while reading the push channel is logged, and the request goes ahead without
        // dToken; an empty channel ID is also left out.
        try {
            String channelId = UAirship.shared().getPushManager().getChannelId();
            if (!TextUtils.isEmpty(channelId)) {
                addParams("dToken", channelId);
            }
        } catch (Exception e) {
            Logger.l(e);
        }
    }

    public int getCustomerWeight() {
        return mCustomerWeight;
    }

    public boolean isPayFull() {
        return mIsPayFull;
    }

    @Override
    protected String getURL() {
        return getRelevantServerURL() + "/getCode";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // getInt throws when ErrorCode is missing, which ends parse before CustomerWeight and
        // PayFull are read.
        if (json.getInt("ErrorCode") == 0) {
            Pref.setPrefLong("time_logged_in", System.currentTimeMillis());
            Pref.setPrefString("login_password", mPassword);
        }

        mCustomerWeight = getInt(json, "CustomerWeight");
        mIsPayFull = getBoolean(json, "PayFull");

        return true;
    }
}
