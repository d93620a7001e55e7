/*
 * Requests one benefit by benefit_id from getbenfitnikovim and wraps the whole reply object in a
 * BenefitNikovim. getBenefitNikovim returns null until parse has run.
 */
package com.albelia.api.methods.reward;

import android.content.Context;

import com.albelia.api.APIGetMethod;
import com.albelia.data.BenefitNikovim;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBenfitNikovim extends APIGetMethod {

	public static final int DEFAULT_RADIUS = 5;

	private BenefitNikovim benefitNikovim;

	public GetBenfitNikovim(Context context, String benfitId) {
		super(context);
		addParams("benefit_id", benfitId);
	}
	
	public BenefitNikovim getBenefitNikovim() {
		return benefitNikovim;
	}

	@Override
	protected String getURL() {
		return getRelevantServerURL() + "/getbenfitnikovim";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		benefitNikovim = new BenefitNikovim(json);

		return true;
	}
}
