/*
 * Loads page content for the app type named in the app's string resources, using a GET to
 * /getPageContent, and wraps the whole response in a PageContent that getResult returns.
 */
package com.albelia.api.methods.app;

import android.content.Context;

import com.albelia.R;
import com.albelia.api.APIGetMethod;
import com.albelia.api.APIMethod;
import com.albelia.data.PageContent;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPageContent extends APIGetMethod {

    private PageContent mPageContent;
    private String mAppType;

    public GetPageContent(Context context) {
        super(context);
        // Explicitly flagged not cacheable.
        setCacheable(false);
        // The app type is read from resources once, at construction, and getURL puts it in the
        // query string without encoding.
        mAppType = context.getString(R.string.app_type);
    }

    public PageContent getResult() {
        return mPageContent;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/getPageContent?appType=" + mAppType;
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        mPageContent = new PageContent(json);
        return true;
    }
}
