/*
 * Reuses the location and radius search on /bizList but reads only the "cities" array of names.
 * Each name becomes a Business built from an empty JSON object with just its name set, so callers
 * get cities through the same Business list.
 */
package com.albelia.api.methods.biz;

import android.content.Context;

import com.albelia.Logger;
import com.albelia.api.APIMethod;
import com.albelia.data.Business;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCities
        extends GetBusinessListBase {

    public GetCities(Context context, float lat, float lng, int radius) {
        super(context, lat, lng, radius);
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/bizList";
    }

    @Override
    protected boolean parse(JSONObject json)
            throws JSONException {
        JSONArray cities = json.getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            // If one entry fails, the error is logged and that entry is skipped, while the
            // remaining cities are still added.
            try {
                Business b = new Business(new JSONObject());
                b.setName(cities.getString(i));
                addBusiness(b);
            } catch (Exception e) {
                Logger.l(e);
            }
        }
        return true;
    }
}
