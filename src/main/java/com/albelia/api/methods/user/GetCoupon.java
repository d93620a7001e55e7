/*
 * Fetches a general gift card by GET and reads its amount and expiry date from the Giftcard
 * object. That object is required, so parse throws if it is missing.
 */
package com.albelia.api.methods.user;

import android.content.Context;
import android.text.TextUtils;

import com.albelia.Logger;
import com.albelia.api.APIGetMethod;
import com.albelia.api.APIMethod;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCoupon extends APIGetMethod {
	
	private String mAmount;
	private long mDateExpires;

	public GetCoupon(Context context) {
		super(context);
	}

	public boolean isExpried() {
		return mDateExpires > System.currentTimeMillis();
	}
	
	public String getAmount() {
		return mAmount;
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		JSONObject gc = json.getJSONObject("Giftcard");
		mAmount = getString(gc, "Amount");
		String date = getString(gc, "DateExpires");

		if (!TextUtils.isEmpty(date)) {
			// The date is read as year-month-day in the device's default time zone. If it is
			// empty, or fails to parse, the error is logged and mDateExpires stays 0.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date formatedDate = dateFormat.parse(date);
				mDateExpires = formatedDate.getTime();
			} catch (Exception e) {
				Logger.l(e);
			}
		}

		return true;
	}

	@Override
	protected String getURL() {
		return APIMethod.getRelevantServerURL() + "/generalGC";
	}
}
