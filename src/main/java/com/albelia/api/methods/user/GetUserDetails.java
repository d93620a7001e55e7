/*
 * Posts for the user's details and builds a UserDetails from the reply.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.Pref;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.UserDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserDetails extends APIPostMethod {

	private UserDetails mUserDetails;
	
	public GetUserDetails(Context context) {
		super(context);
	}
	
	public UserDetails getResult() {
		return mUserDetails;
	}
	
	@Override
	protected boolean parse(JSONObject json) throws JSONException {
	    // The reply's ID is saved to preferences before the details object is built, so it stays
	    // stored even if that construction then fails.
	    Pref.setPrefString("mycheck_user_id", String.valueOf(getInt(json,"ID")));
		mUserDetails = new UserDetails(json); 
		return true;
	}

	@Override
	protected String getURL() {
		return APIMethod.getRelevantServerURL() + "/userDetails";
	}
}
