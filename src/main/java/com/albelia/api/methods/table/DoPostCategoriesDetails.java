package com.albelia.api.methods.table;

import android.content.Context;

import com.albelia.api.APIPostMethod;
import com.albelia.data.Categories;

import org.json.JSONException;
import org.json.JSONObject;

public class DoPostCategoriesDetails extends APIPostMethod {

    private Categories mCategories;

    public DoPostCategoriesDetails(Context context, int bid) {
        super(context);

        addParams("BID", String.valueOf(bid));
    }

    @Override
    protected String getURL() {
        // Same host as the other calls, so a server chosen at run time serves the categories too.
        return getRelevantServerRootURL() + "/takeawayApi/getBusinessCategories";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        mCategories = new Categories(json);
        return true;
    }

    public Categories getCategories() {
        return mCategories;
    }
}
