/*
 * Posts a payment ID to postPayment, optionally with a digital signature, and ignores the reply
 * body.
 */
package com.albelia.api.methods.table;

import android.content.Context;
import android.text.TextUtils;

import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class DoPostPayment extends APIPostMethod {

    public DoPostPayment(Context context, int paymentId , String digitalSignature) {
        super(context);

        addParams("PaymentID", String.valueOf(paymentId));
        // TextUtils.isEmpty is true for both null and "", so in either case DigitalSignature is
        // left out instead of being sent empty.
        if(!TextUtils.isEmpty(digitalSignature)){
            addParams("DigitalSignature", digitalSignature);

        }
    }

    @Override
    protected String getURL() {
        return getRelevantServerURL() + "/postPayment";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        return true;
    }
}
