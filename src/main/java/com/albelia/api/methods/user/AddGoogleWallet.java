package com.albelia.api.methods.user;

import android.content.Context;
import android.text.TextUtils;

import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts to a fixed absolute URL rather than through the APIMethod server URL helpers the other
 * calls use, unless the PCI server is set by hand.
 */
public class AddGoogleWallet extends APIPostMethod {

	private boolean mSuccess;

	/**
	 * Sends the card details; name, originalcc and originalcctype are only sent when not empty.
	 */
	public AddGoogleWallet(Context context, String pan, String userId, String expMonth, String expYear, String ccType, String ownerName, String zipCode, String originalcc, String originalcctype) {
		super(context);

		addParams("pan", pan);
		addParams("user_id", userId);
		addParams("exp_month", expMonth);
		addParams("exp_year", expYear);

		addParams("type", ccType);

		if(!TextUtils.isEmpty(ownerName)) {
			addParams("name", ownerName);
		}

		addParams("postalCode", zipCode);
		// "device" is always sent as "mobile".
		addParams("device", "mobile");

		if(!TextUtils.isEmpty(originalcc)) {
			addParams("originalcc", originalcc);
		}

		if(!TextUtils.isEmpty(originalcctype)) {
			addParams("originalcctype", originalcctype);
		}
	}

	public boolean isSuccessful() {
		return mSuccess;
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		// mSuccess stays false unless "Success" is present, and a non-boolean value also reads as
		// false.
		if(json.has("Success")) {
		    mSuccess = json.optBoolean("Success", false);
		}
		return true;
	}

	@Override
	protected String getURL() {
		return (CHANGE_SERVER_PCI_URL_MANUALLY ? PCI_SERVER_URL_MANUALLY : "https://dev.payments.example:8443") + "/PaymentManager/GoogleHelperServlet";
	}
}
