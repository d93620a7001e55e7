/*
 * Puts the benefit ID straight into the query string of isBenefitMatchConditionsQuick instead of
 * going through addParams. parse reads nothing from the reply and returns false.
 */
package com.albelia.api.methods.reward;

import android.content.Context;

import com.albelia.api.APIGetMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class IsBenefitMatchConditionsQuick extends APIGetMethod {

	private String mBenfitId;

	public IsBenefitMatchConditionsQuick(Context context, String bid) {
		super(context);
		mBenfitId = bid;
	}

	@Override
	protected String getURL() {
		return getRelevantServerURL()
				+ "/isBenefitMatchConditionsQuick?benefit_id="
				+ mBenfitId;
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		return false;
	}
}
