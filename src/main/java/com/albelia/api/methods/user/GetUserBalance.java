/*
 * Posts for the user's balance and builds a UserBalance from the whole reply. getResult returns
 * null until parse has run, and parse returns true once the object is built.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.UserBalance;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserBalance extends APIPostMethod {

	private UserBalance mUserBalance;

	public GetUserBalance(Context context) {
		super(context);
	}
	
	public UserBalance getResult() {
		return mUserBalance;
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		mUserBalance = new UserBalance(json);
		return true;
	}

	@Override
	protected String getURL() {
		return APIMethod.getRelevantServerURL() + "/userbalance";
	}
}
