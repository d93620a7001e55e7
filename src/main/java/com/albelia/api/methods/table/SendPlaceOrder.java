/*
 * Posts an items string, exactly as the caller built it, to place an order. No reply data is kept
 * and parse always returns true.
 */
package com.albelia.api.methods.table;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPlaceOrder extends APIPostMethod {

	public SendPlaceOrder(Context context, String buyItemsString) {
		super(context);

		addParams("items", buyItemsString);
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		return true;
	}

	@Override
	protected String getURL() {
		return APIMethod.getRelevantServerURL() + "/placeOrder";
	}

}
