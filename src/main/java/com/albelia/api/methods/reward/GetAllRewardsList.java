/*
 * Posts the chain ID from Constants to BenfitListAll and turns each object in the reply's List
 * array into a Reward, which getRewardsList returns once the call has finished.
 */
package com.albelia.api.methods.reward;

import android.content.Context;

import com.albelia.Constants;
import com.albelia.api.APIPostMethod;
import com.albelia.data.Reward;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAllRewardsList extends APIPostMethod {

	private ArrayList<Reward> mRewardsList = new ArrayList<Reward>();

	public GetAllRewardsList(Context context) {
		super(context);

		addParams("ChainID", String.valueOf(Constants.CHAIN_ID));
	}
	public ArrayList<Reward> getRewardsList() {
		return mRewardsList;
	}

	@Override
	protected String getURL() {
		return getRelevantServerURL() + "/BenfitListAll";
	}

	@Override
	protected boolean parse(JSONObject json) {
		// A missing List array is skipped, and so is any entry that is not an object, instead of
		// failing; an empty reply leaves the list empty and parse still returns true.
		JSONArray listB = json.optJSONArray("List");
		if (listB != null) {
			for (int j = 0; j < listB.length(); j++) {
				JSONObject obj = listB.optJSONObject(j);
				if (obj != null) {
					mRewardsList.add(new Reward(obj));
				}
			}
		}
		return true;
	}
}
