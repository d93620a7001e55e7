/*
 * Fetches one business's rewards from rewardsList with filterByUse set to true. Only some rewards
 * are kept: every TYPE_OVERALL reward, and each TYPE_NIKOV reward whose mark count has reached its
 * total. Rewards of any other type are dropped.
 */
package com.albelia.api.methods.reward;

import android.content.Context;

import com.albelia.api.APIGetMethod;
import com.albelia.data.Reward;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRewardList extends APIGetMethod {

	public static final int DEFAULT_RADIUS = 5;

	private ArrayList<Reward> mRewards;

	public GetRewardList(Context context, String busnessID) {
		super(context);
		addParams("filterByUse", "true");
		addParams("BID", busnessID);
		mRewards = new ArrayList<Reward>();
	}

	public ArrayList<Reward> getResult() {
		return mRewards;
	}

	@Override
	protected String getURL() {
		return getRelevantServerURL() + "/rewardsList";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		JSONArray list = json.getJSONArray("List");
		for (int i = 0; i < list.length(); i++) {
			JSONObject obj = list.getJSONObject(i);
			Reward b = new Reward(obj);
			// TYPE_NIKOV rewards are kept only once all their marks are collected
			if (b != null && (b.getType() == Reward.TYPE_OVERALL || b.getType() == Reward.TYPE_NIKOV && b.getMarksCnt() >= b.getMarksTotal())) {
				mRewards.add(b);
			}
		}
		return true;
	}
}
