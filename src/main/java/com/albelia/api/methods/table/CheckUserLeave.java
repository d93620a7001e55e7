/*
 * Posts an order ID to canLeave. parse reads nothing from the reply and returns true, so no field
 * of the answer is kept.
 */
package com.albelia.api.methods.table;

import android.content.Context;

import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUserLeave extends APIPostMethod {

	public CheckUserLeave(Context context, int order_id) {
		super(context);
		
		addParams("OrderId", String.valueOf(order_id));
	}

	@Override
	protected String getURL() {
		return getRelevantServerURL() + "/canLeave";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		return true;
	}
}
