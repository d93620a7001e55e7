/*
 * Posts an order ID, as decimal text, to the invoice path. parse keeps nothing from the reply and
 * always returns true.
 */
package com.albelia.api.methods.table;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class SendInvoice extends APIPostMethod {

	public SendInvoice(Context context, int orderId) {
		super(context);

		addParams("OrderId", String.valueOf(orderId));
	}
	
	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		return true;
	}

	@Override
	protected String getURL() {
		return APIMethod.getRelevantServerURL() + "/invoice";
	}
	
}
