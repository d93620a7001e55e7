/*
 * Asks for the balance of one card number and wraps the full reply in a Clutch. Unlike the other
 * calls here, its URL is built on WHITELABEL_URL instead of getRelevantServerURL.
 */
package com.albelia.api.methods.reward;

import android.content.Context;

import com.albelia.api.APIGetMethod;
import com.albelia.data.Clutch;

import org.json.JSONException;
import org.json.JSONObject;

public class GetClutchBalance extends APIGetMethod {

	/**
	 * Null until parse assigns it.
	 */
	Clutch mClutch;

	public GetClutchBalance(Context context , String cardNumber) {
		super(context);
		addParams("cardNumber", cardNumber);
	}

	public Clutch getResult() {
		return mClutch;
	}

	@Override
	protected String getURL() {
		return WHITELABEL_URL + "/clutchShowBalance";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {

		mClutch = new Clutch(json);

		return true;
	}
}
