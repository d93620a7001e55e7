/*
 * Fetches the members tied to an order id with a GET to /memberList. A Member is built from each
 * object in the response's "List" array.
 */
package com.albelia.api.methods.biz;

import android.content.Context;

import com.albelia.api.APIGetMethod;
import com.albelia.api.APIMethod;
import com.albelia.data.Member;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMemberList
        extends APIGetMethod {
    private ArrayList<Member> mMembers;

    public GetMemberList(Context context, int orderId) {
        super(context);
        addParams("OrderID", String.valueOf(orderId));
        // The list is created at construction, so getResult returns an empty list rather than null
        // before parsing or when the array is empty.
        mMembers = new ArrayList<Member>();
    }

    public ArrayList<Member> getResult() {
        return mMembers;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/memberList";
    }

    @Override
    protected boolean parse(JSONObject json)
            throws JSONException {
        JSONArray list = json.getJSONArray("List");
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.getJSONObject(i);
            mMembers.add(new Member(obj));
        }
        return true;
    }
}
