/*
 * Searches for businesses near a point within a radius, posting to /bizList with a Recent flag
 * sent as "1" or "0". Parsing of the "List" array is inherited.
 */
package com.albelia.api.methods.biz;

import android.content.Context;

import com.albelia.api.APIMethod;

public class GetBusinessList
        extends GetBusinessListBase {

    public GetBusinessList(Context context, float lat, float lng,
                           int radius, boolean recent) {
        super(context, lat, lng, radius);
        addParams("Recent", recent ? "1" : "0");

    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/bizList";
    }
}
