/*
 * Posts for usage statistics over all periods and wraps the whole reply in a UsageStats.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.Logger;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.UsageStats;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUsageStats extends APIPostMethod { 

	private UsageStats mStats;

	public GetUsageStats(Context context) {
		super(context);

		addParams("Period", "All");
		addParams("newVersion", "newVersion");
	}
	
	public UsageStats getResult() {
		return mStats;
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		// Any exception while building the stats is logged and leaves the result null. parse then
		// returns false instead of throwing.
		try {
			mStats = new UsageStats(json);
		} catch(Exception e) {
			mStats = null;
			Logger.l(e);
		}

		return (mStats != null);
	}

	@Override
	protected String getURL() {
		return APIMethod.getRelevantServerURL() + "/usageStats";
	}
}
