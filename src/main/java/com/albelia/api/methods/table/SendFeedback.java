/*
 * Posts a star rating and free text as feedback, with caching turned off for this request.
 */
package com.albelia.api.methods.table;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFeedback extends APIPostMethod {

	public SendFeedback(Context context, int rating, String text) {
		super(context);
		setCacheable(false);

		addParams("stars", String.valueOf(rating));
		// A null text is sent as an empty string, so the com field is always present in the body.
		addParams("com", text != null ? text : "");
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		return true;
	}

	@Override
	protected String getURL() {
		return APIMethod.getRelevantServerURL() + "/feedback";
	}
}
