/*
 * Posts a business search to /getPlaces and turns each object in the response's "List" array into
 * a Business. The constructors chain: the radius constructor calls the location constructor, which
 * calls the context-only one. The chain id and app limit are therefore added first, then Lat and
 * Lon, then Radius. Subclasses change the URL or the array they read, and reuse parseBusiness and
 * addBusiness to fill the same result list.
 */
package com.albelia.api.methods.biz;

import android.content.Context;
import android.text.TextUtils;

import com.albelia.Constants;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.Business;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBusinessListBase
        extends APIPostMethod {
    private ArrayList<Business> mBusinesses;

    public GetBusinessListBase(Context context, float lat, float lng) {
        this(context);
        addParams("Lat", String.valueOf(lat));
        addParams("Lon", String.valueOf(lng));

    }

    public GetBusinessListBase(Context context, float lat,
                               float lng, int radius) {
        this(context, lat, lng);
        addParams("Radius", String.valueOf(radius));
    }

    public GetBusinessListBase(Context context) {
        super(context);
        // ChainID is sent only when the should_add_chain_id resource is true. AppLimit is sent
        // only when its string resource is non-empty.
        if (context.getResources().getBoolean(R.bool.should_add_chain_id)) {
            addParams("ChainID", String.valueOf(Constants.CHAIN_ID));
        }

        String appLimit = context.getResources().getString(R.string.app_limit_biz_list);
        if (!TextUtils.isEmpty(appLimit)) {
            addParams("AppLimit", appLimit);
        }

        mBusinesses = new ArrayList<Business>();
    }

    public ArrayList<Business> getResult() {
        return mBusinesses;
    }

    protected void addBusiness(Business b) {
        mBusinesses.add(b);
    }


    protected Business parseBusiness(JSONObject obj)
            throws JSONException {
        return new Business(obj);
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL()
                + "/getPlaces";
    }

    @Override
    protected boolean parse(JSONObject json)
            throws JSONException {
        JSONArray list = json.getJSONArray("List");
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.getJSONObject(i);
            // getJSONObject throws JSONException for an entry that is not an object. Nothing here
            // catches it, so one such entry ends the parse.
            addBusiness(parseBusiness(obj));
        }
        return true;
    }

}
