/*
 * Sends a join code as the Code parameter of a GET request. parse keeps nothing from the reply
 * body and always reports success.
 */
package com.albelia.api.methods.table;

import android.content.Context;

import com.albelia.api.APIGetMethod;
import com.albelia.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinCode extends APIGetMethod {
	
	public JoinCode(Context context, String code) {
		super(context); 
		addParams("Code", code);
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		return true;
	}

	@Override
	protected String getURL() {
		return APIMethod.getRelevantServerURL() + "/joinCode";
	}
}
