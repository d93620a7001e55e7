/*
 * Posts the chain ID to benefitStats and turns each entry of the reply's Benefits array into a
 * BenefitStats. getResult returns null until parse has run, because the list is only created
 * there.
 */
package com.albelia.api.methods.reward;

import android.content.Context;

import com.albelia.Constants;
import com.albelia.Logger;
import com.albelia.api.APIPostMethod;
import com.albelia.data.BenefitStats;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBenefitStats extends APIPostMethod {

	private ArrayList<BenefitStats> benefits;

	public GetBenefitStats(Context context) {
		super(context);

		addParams("Chain_ID", Integer.toString(Constants.CHAIN_ID));
	}

	public ArrayList<BenefitStats> getResult() {
		return benefits;
	}

	@Override
	protected String getURL() {
		return getRelevantServerURL() + "/benefitStats";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		benefits = new ArrayList<BenefitStats>();

		// getJSONArray throws when Benefits is absent, and that exception leaves parse; a single
		// bad entry is instead logged and skipped by the catch below, so the other entries still
		// load.
		JSONArray list = json.getJSONArray("Benefits");
		for (int i = 0; i < list.length(); i++) {
			try {
				BenefitStats stats = new BenefitStats(list.getJSONObject(i));

				benefits.add(stats);
			} catch (Exception e) {
				Logger.l(e);
			}
		}

		return true;
	}
}
