/*
 * Sends an address with its coordinates, and optionally a business ID, to
 * validateAddressForDelivery. parse stores the reply's Address field in mBizUrl, which getBizUrl
 * returns. getName returns "Delivery", since nothing in the class assigns mBizName again.
 */
package com.albelia.api.methods.table;

import android.content.Context;

import com.albelia.api.APIGetMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAddressForDeliveryValidation extends APIGetMethod {

    private String mBizId;
    private String mBizUrl;

    private String mBizName  = "Delivery";

    public GetAddressForDeliveryValidation(Context context, String address, float Lat, float Lng) {
        super(context);
        // String.valueOf turns a null address into the text "null".
        addParams("Address", String.valueOf(address));
        addParams("Lat", String.valueOf(Lat));
        addParams("Lng", String.valueOf(Lng));
    }


    /**
     * Same as the first constructor, plus a BizId parameter.
     */
    public GetAddressForDeliveryValidation(Context context, String address, float Lat, float Lng,int bizId) {
        super(context);
        addParams("Address", String.valueOf(address));
        addParams("Lat", String.valueOf(Lat));
        addParams("Lng", String.valueOf(Lng));
        addParams("BizId",String.valueOf(bizId));
    }


    public String getBizId() {
        return mBizId;
    }

    public String getBizUrl() {
        return mBizUrl;
    }


    public String  getName(){

        return mBizName;
    }


    @Override
    protected String getURL() {
        return getRelevantServerURL() + "/validateAddressForDelivery";
    }


    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // optString gives "" when Address is missing, so after a parse getBizUrl returns an empty
        // string rather than null.
        mBizUrl = json.optString("Address");
        return true;
    }
}
