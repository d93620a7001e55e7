/*
 * Fetches a single count from TotalBenfit. optInt yields 0 when Total is missing or not numeric,
 * so getCount cannot tell zero apart from a missing field.
 */
package com.albelia.api.methods.reward;

import android.content.Context;

import com.albelia.api.APIGetMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTotalBenfit extends APIGetMethod {

	private int mCount;

	public GetTotalBenfit(Context context) {
		super(context);
	}

	public int getCount() {
		return mCount;
	}

	@Override
	protected String getURL() {
		return getRelevantServerURL() + "/TotalBenfit";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		mCount = json.optInt("Total");
		return true;
	}
}
