/*
 * Requests special offers from /BenfitListAll and turns each entry of the response's "List" array
 * into a SpecialOffer, kept in the list that getResult returns. If the SpecialOffer constructor
 * throws for an entry, the error is logged and the entry is skipped, so the result can be shorter
 * than the array.
 */
package com.albelia.api.methods.biz;

import android.content.Context;

import com.albelia.Logger;
import com.albelia.api.APIGetMethod;
import com.albelia.api.APIMethod;
import com.albelia.data.SpecialOffer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBusinessBenfits extends APIGetMethod {

    private ArrayList<SpecialOffer> mBenfits;

    public GetBusinessBenfits(Context context, int bizId) {
        super(context);
        // Zero means no business, so only Type=2 is sent. A bizId of 42, for example, sends
        // Type=all and BID=42.
        if (bizId != 0) {
            addParams("Type", "all");
            addParams("BID", String.valueOf(bizId));
        } else {
            addParams("Type", "2");
        }

        // Created empty here, so getResult never returns null.
        mBenfits = new ArrayList<SpecialOffer>();
    }

    public ArrayList<SpecialOffer> getResult() {
        return mBenfits;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/BenfitListAll";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        JSONArray list = json.getJSONArray("List");
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.getJSONObject(i);
            try {
                SpecialOffer b = new SpecialOffer(obj);
                mBenfits.add(b);
            } catch (Exception e) {
                Logger.l(e);
            }
        }
        return true;
    }

}
