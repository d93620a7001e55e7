package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIPostMethod;
import com.albelia.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class PassToPin extends APIPostMethod {
	/**
	 * Sends the pass in the POST body. Nothing from the reply is kept and parse always returns
	 * true.
	 */
	public PassToPin(Context context, String pass) {
		super(context);
		
		addParams("Pass", pass);
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		return true;
	}


	@Override
	protected String getURL() {
		return APIMethod.getRelevantServerURL() + "/passtopin";

	}
}
