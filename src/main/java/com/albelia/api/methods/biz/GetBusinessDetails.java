/*
 * Fetches one business's details from /bizinfo by its id. The constructor that takes a Business
 * starts from a copy built from that business's JSON, and parse then updates the copy. The
 * constructor that takes an id builds a new Business from the response.
 */
package com.albelia.api.methods.biz;

import android.content.Context;

import com.albelia.api.APIGetMethod;
import com.albelia.api.APIMethod;
import com.albelia.data.Business;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBusinessDetails extends APIGetMethod {

    private int mId;
    private Business mBusiness;

    public GetBusinessDetails(Context context, int bid) {
        super(context);
        addParams("BID", String.valueOf(bid));
        mId = bid;
    }

    public GetBusinessDetails(Context context, Business b) {
        super(context);
        mBusiness = new Business(b.getJSON());
        addParams("BID", String.valueOf(b.getId()));
        mId = b.getId();
    }

    public Business getResult() {
        return mBusiness;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/bizinfo";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // The requested id is written into the response under "ID" before parsing. The resulting
        // Business therefore gets that id, whatever the response held under the key.
        json.put("ID", String.valueOf(mId));
        if (mBusiness == null) {
            mBusiness = new Business(json);
        } else mBusiness.set(json);
        return true;
    }
}
