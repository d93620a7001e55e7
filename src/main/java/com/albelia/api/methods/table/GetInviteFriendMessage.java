/*
 * Fetches an invitation link from postInvitations, sending an orderType parameter when the second
 * constructor is used. DELIVERY is a value callers can pass for that parameter.
 */
package com.albelia.api.methods.table;

import android.content.Context;

import com.albelia.api.APIGetMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class GetInviteFriendMessage extends APIGetMethod {

    private static final String ORDER_TYPE = "orderType";
    public static final String DELIVERY = "delivery";
    private String mLink;

    public GetInviteFriendMessage(Context context) {
        super(context);
    }

    public GetInviteFriendMessage(Context context, String orderType) {
        super(context);
        addParams(ORDER_TYPE, orderType);
    }

    public String getLink() {
        return mLink;
    }

    @Override
    protected String getURL() {
        return getRelevantServerURL() + "/postInvitations";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // getString throws when Link is missing, so such a reply fails parse and getLink stays
        // null.
        mLink = json.getString("Link");
        return true;
    }
}
