/*
 * Posts a city name to /bizListCity. Businesses are read from the response array whose key is that
 * same city name, not "List".
 */
package com.albelia.api.methods.biz;

import android.content.Context;

import com.albelia.api.APIMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBusinessListCity
        extends GetBusinessListBase {

    private String mCity;

    public GetBusinessListCity(Context context, String city) {
        super(context);
        addParams("city", String.valueOf(city));
        mCity = city;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/bizListCity";
    }

    @Override
    protected boolean parse(JSONObject json)
            throws JSONException {
        // The key must match the name that was sent exactly; getJSONArray throws JSONException if
        // the response has no array under it.
        JSONArray list = json.getJSONArray(mCity);
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.getJSONObject(i);
            addBusiness(parseBusiness(obj));
        }
        return true;
    }
}
