/*
 * Posts for the user's payment methods, optionally scoped to an order and a fast business ID. It
 * keeps the returned list and whether an invoice should be sent. Each method is logged as it is
 * read, and getDefault and hasGoogleWalletAsDefault scan the list after parse.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.Logger;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.PaymentMethod;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPaymentMethods extends APIPostMethod {

	private ArrayList<PaymentMethod> mMethods = new ArrayList<PaymentMethod>();
	private boolean mShouldSendInvoice;

	public GetPaymentMethods(Context context, int orderId, boolean fastBiz, int bizId) {
		super(context);
		// An orderId of 0 or less sends no OrderID. The business ID is sent only when fastBiz is
		// true.
		if(orderId > 0) {
			addParams("OrderID", String.valueOf(orderId));
		}
		if(fastBiz) {
			addParams("fastBiz", "true");
			addParams("BID", String.valueOf(bizId));
		}
	}

	public ArrayList<PaymentMethod> getResult() {
		return mMethods;
	}

	public boolean shouldSendInvoice() {
		return mShouldSendInvoice;
	}

	/**
	 * Returns the first preferred method in list order, or null when none is preferred or the list
	 * is empty.
	 */
	public PaymentMethod getDefault() {
		for(PaymentMethod pm : mMethods) {
			if(pm.isPreffered()) {
				return pm;
			}
		}
		return null;
	}

	public boolean hasGoogleWalletAsDefault() {
		for(PaymentMethod pm : mMethods) {
			if("Googlewallet".equals(pm.getType()) && pm.isPreffered()) {
				return true;
			}
		}

		return false;
	}
	
	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		Logger.l("================================");
		Logger.l("======PAYMENT METHODS -=========");
		Logger.l("================================");
		JSONArray array = json.getJSONArray("List");

		for (int i = 0; i < array.length(); i++) {
			try { 
				JSONObject o = array.getJSONObject(i); 
				PaymentMethod method = new PaymentMethod(o);
				mMethods.add(method);
				String dflt = "";
				if(method.isPreffered()) {
					dflt = ", default";
				}
				Logger.l(method.getId() + ", " + method.getIdentifier() + ", " + method.getType() + dflt);
			} catch(Exception e) {
				Logger.l(e);
			}
		}
		Logger.l("================================");

		// This field is required and is read after the loop. If SendInvoice is missing, getBoolean
		// throws after the methods have already been added.
		mShouldSendInvoice = json.getBoolean("SendInvoice");

		return true;
	}
 
	@Override
	protected String getURL() {
		return APIMethod.getRelevantServerURL() + "/paymentMethods";
	}
}
