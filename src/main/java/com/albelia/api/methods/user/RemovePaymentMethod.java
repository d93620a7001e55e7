/*
 * Builds a POST request that deletes one stored payment method at the server's "/delCredit"
 * endpoint; parse accepts any response without reading it.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class RemovePaymentMethod extends APIPostMethod {

    public RemovePaymentMethod(Context context, int id, boolean isPaypal) {
        super(context);
        // The flag picks the parameter name, so id 12 with isPaypal true sends PayPalID=12 and
        // otherwise sends CardID=12.
        if (isPaypal)
            addParams("PayPalID", String.valueOf(id));
        else
            addParams("CardID", String.valueOf(id));
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/delCredit";
    }

    @Override
    protected boolean parse(JSONObject jsonObject) throws JSONException {
        return true;
    }
}
