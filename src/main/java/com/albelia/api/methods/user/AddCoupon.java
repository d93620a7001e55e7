/*
 * Posts a coupon code in the Coupon field to the server URL joined with INSERT_COUPON_URL. parse
 * stores nothing from the reply and always returns true.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCoupon extends APIPostMethod {

	public static final String INSERT_COUPON_URL = "/coupon";
	
	
	public AddCoupon(Context context, String coupon) {
		super(context);

		addParams("Coupon", coupon);
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		return true;
	}

	@Override
	protected String getURL() {
		return APIMethod.getRelevantServerURL() + INSERT_COUPON_URL;
	}
}
