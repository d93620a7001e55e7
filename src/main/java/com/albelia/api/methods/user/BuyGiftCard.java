/*
 * Posts a gift card purchase: the card ID and its PIN, plus the type and ID of the payment method
 * used. The method ID is sent as decimal text. parse stores nothing and always returns true.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyGiftCard extends APIPostMethod {
	public BuyGiftCard(Context context, String giftCardID, String pinCode, String paymentMethodType, int methodId) {
		super(context);

		addParams("ID", giftCardID);
		addParams("Pass", pinCode);
		addParams("MethodType", paymentMethodType);
		addParams("MethodId", Integer.toString(methodId));
		
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		return true;
	}

	@Override
	protected String getURL() {
		return APIMethod.getRelevantServerURL() + "/giftCard/act/buy";
	}
}
