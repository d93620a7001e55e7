/*
 * Fetches a business's loyalty message from getLoyaltyMessage. The HTML is taken from Details only
 * when Show is true; otherwise getHTML returns null.
 */
package com.albelia.api.methods.table;

import android.content.Context;

import com.albelia.api.APIGetMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLoyaltyMessage extends APIGetMethod {

    private String mHTML;

    public GetLoyaltyMessage(Context context, int bizId) {
        super(context);
        addParams("BID", String.valueOf(bizId));
    }

    public String getHTML() {
        return mHTML;
    }

    @Override
    protected String getURL() {
        return getRelevantServerURL() + "/getLoyaltyMessage";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // getBoolean throws when Show is missing, and Details is then never read.
        if (json.getBoolean("Show")) {
            mHTML = json.getString("Details");
        }
        return true;
    }
}
