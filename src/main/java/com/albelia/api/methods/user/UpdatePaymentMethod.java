/*
 * Builds a POST to "/updatePrefMethod" that sets the preferred payment method; parse accepts any
 * response.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePaymentMethod extends APIPostMethod {

    public static final String METHOD_CREDIT = "Credit";
    public static final String METHOD_PAYPAL = "PayPal";

    public UpdatePaymentMethod(Context context, String method, int id) {
        super(context);
        addParams("PrefPaymentMethod", method);
        // Any method other than the value of METHOD_PAYPAL also sends CardID, so METHOD_CREDIT
        // with id 7 sends PrefPaymentMethod=Credit and CardID=7, while PayPal sends no card id.
        if (!method.equals("PayPal"))
            addParams("CardID", String.valueOf(id));
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/updatePrefMethod";
    }

    @Override
    protected boolean parse(JSONObject jsonObject) throws JSONException {
        return true;
    }
}
