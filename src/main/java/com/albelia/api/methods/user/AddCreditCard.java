/*
 * Posts card details to the URL from getRelevantPCIServerURL. The token and app type go in
 * headers, and every map entry plus the processor fields go in the body. The longer constructor
 * delegates to the shorter one and then appends four more fields: session ID, merchant ID, email
 * and user name. After the call, parse records a success flag and a message, which callers read
 * through isSuccess and getErrorMsg.
 */
package com.albelia.api.methods.user;

import android.content.Context;
import android.text.TextUtils;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCreditCard extends APIPostMethod {

	public static final String INSERT_CREDIT_CARD_URL = "/PaymentManager/InsertCreditCard";
	private boolean success;
	private String errorMsg;

	
	public AddCreditCard(Context context,String token, String AppType, Map<String, String> creditCardDetails, String callback,
			String processorId, String vendorId, String transactionId, String clientRef, String kountSessionId,
			String kountMerchnatId, String emailUser, String userName) {
		this(context,token,AppType,creditCardDetails,callback,processorId,vendorId,transactionId,clientRef);
		addParams("kountSessionId", kountSessionId);
		addParams("kountMerchantId", kountMerchnatId);
		addParams("emailUser", emailUser);
		addParams("userName", userName);

	}
	
	
	public AddCreditCard(Context context,String token, String AppType, Map<String, String> creditCardDetails, String callback,
			String processorId, String vendorId, String transactionId, String clientRef) {
		super(context);

		// String.valueOf turns a null argument into the text null, so these headers and the fields
		// below are always sent, never skipped.
		addHeader("token", String.valueOf(token));
		addHeader("Apptype", String.valueOf(AppType));
		Set<Entry<String, String>> entrySet = creditCardDetails.entrySet();
		for (Entry<String, String> entry : entrySet) {
			String key = entry.getKey();
			String value = entry.getValue();
			addParams(key, value);
		}
		addParams("callback_url", String.valueOf(callback));
		addParams("processorId", String.valueOf(processorId));
		addParams("vendorId", String.valueOf(vendorId));
		addParams("transactionid", String.valueOf(transactionId));
		addParams("clientRef", String.valueOf(clientRef));
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		success = json.optBoolean("success");
		// The message comes from ReturnString and falls back to msg when that is missing or empty.
		// optString yields an empty string when neither key exists.
		errorMsg = json.optString("ReturnString");
		if(TextUtils.isEmpty(errorMsg)){
			errorMsg = json.optString("msg");
		}
		return true;
	}
	
	public boolean isSuccess() {
		return success;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
	

	@Override
	protected String getURL() {
		return APIMethod.getRelevantPCIServerURL() + INSERT_CREDIT_CARD_URL;
	}
}
