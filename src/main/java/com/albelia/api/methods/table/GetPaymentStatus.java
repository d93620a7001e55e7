/*
 * Queries one payment's status by its ID with a GET request. Nothing is parsed from the body. Each
 * is-method compares the return string the base class holds after the call with one of three fixed
 * status texts, so their answers only mean something once the request has completed.
 */
package com.albelia.api.methods.table;

import android.content.Context;

import com.albelia.api.APIGetMethod;
import com.albelia.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPaymentStatus extends APIGetMethod {
	
	public static final String RESULT_APPROVED = "Approved";

	public static final String RESULT_PENDING = "Pending";
	
	public static final String RESULT_CANCELLED = "Cancelled";
	
	public GetPaymentStatus(Context context, int paymentId) {
		super(context);

		addParams("PaymentID", String.valueOf(paymentId));
	}
	
	/**
	 * True only for an exact, case-sensitive match with RESULT_PENDING. A null or different return
	 * string gives false.
	 */
	public boolean isPaymentPending() {
		return null != getReturnString() && RESULT_PENDING.equals(getReturnString()); 
	}

	public boolean isPaymentApproved() {
		return null != getReturnString() && RESULT_APPROVED.equals(getReturnString()); 
	}
	
	public boolean isPaymentCancelled() {
		return null != getReturnString() && RESULT_CANCELLED.equals(getReturnString()); 
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		return true;
	}

	@Override
	protected String getURL() {
		return APIMethod.getRelevantServerURL() + "/paymentStatus";
	}
}
