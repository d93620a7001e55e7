/*
 * Fetches the app's text strings with a GET to /appStrings and wraps the whole response object in
 * an AppStrings, which getResult returns.
 */
package com.albelia.api.methods.app;

import android.content.Context;

import com.albelia.api.APIGetMethod;
import com.albelia.api.APIMethod;
import com.albelia.data.AppStrings;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAppStrings extends APIGetMethod {

    private AppStrings mAppStrings;

    public GetAppStrings(Context context) {
        super(context);

        // Unlike the page-content, login and logout calls, this request is flagged cacheable.
        setCacheable(true);
    }

    public AppStrings getResult() {
        return mAppStrings;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/appStrings";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        mAppStrings = new AppStrings(json);
        return true;
    }
}
