/*
 * Fetches, by GET, a token and the companion values needed to add a credit card, and keeps each
 * reply field for reading through getters. The getters cover the same values that the
 * AddCreditCard constructors take, such as the token, transaction ID, callback, processor, client
 * reference and vendor. Every getter returns null until parse has run, except getErrorCode, which
 * returns 0.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIGetMethod;
import com.albelia.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAddCreditCardToken extends APIGetMethod {

	public static final String GET_TOKEN_URL = "/GetAcceesTokenMPI";

	private String token, transactionId, callback, processorId, clientRef, vendorId,mKountSessionId,mUserEmail,mUserName;
	private Boolean Success;
	private int ErrorCode;
	private String merchantId;
	private String mKountUrl;
	private String mKountMerchantId;


	public GetAddCreditCardToken(Context context) {
		super(context);
	}

	@Override
	protected String getURL() {
		return  APIMethod.getRelevantServerURL()
				+ GET_TOKEN_URL;
	}

	public String getToken() {
		return token;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getCallback() {
		return callback;
	}

	public String getProcessorId() {
		return processorId;
	}

	public String getClientRef() {
		return clientRef;
	}

	public String getVendorId() {
		return vendorId;
	}

	public Boolean getSuccess() {
		return Success;
	}

	/**
	 * Overrides the base getter so it returns the ErrorCode field read from the reply body.
	 */
	@Override
	public int getErrorCode() {
		return ErrorCode;
	}
	public String getMerchantId() {
		return merchantId;
	}
	
	public String getKountUrl() {
		return mKountUrl;
	}
	
	public String getKountMerchantId(){
		return mKountMerchantId;
	}
	public String getKountSessionId() {
		return mKountSessionId;
	}
	

	public String getUserEmail(){
		return mUserEmail;
	}
	

	public String getUserName(){
		return mUserName;
	}
	
	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		// optString gives an empty string for a missing key, and optBoolean and optInt give false
		// and 0. A sparse reply therefore still parses and returns true.
		token = json.optString("token");
		transactionId = json.optString("transactionId");
		callback = json.optString("callback");
		processorId = json.optString("processorId");
		clientRef = json.optString("clientRef");
		vendorId = json.optString("vendorId");
		Success = json.optBoolean("Success");
		ErrorCode = json.optInt("ErrorCode");
		merchantId = json.optString("merchantId");
		
		mKountMerchantId = json.optString("kountMerchantId");
		mKountSessionId = json.optString("kountSessionId");
		mKountUrl = json.optString("KountFullUrl");
		mUserEmail = json.optString("emailUser");
		mUserName = json.optString("userName");
		
		return true;

	}

}
