/*
 * Reads the reward status from RewardStatus: two counters, UntilNext and Visits, and one
 * RewardStatus for each entry of the Rewards array. All three keys are required, because getInt
 * and getJSONArray throw on a missing key and end parse with that exception.
 */
package com.albelia.api.methods.reward;

import android.content.Context;

import com.albelia.api.APIGetMethod;
import com.albelia.data.RewardStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRewardStatus extends APIGetMethod {

	private ArrayList<RewardStatus> mRewardsStatus;
	private int mUntilNext;
	private int mVisits;

	public GetRewardStatus(Context context) {
		super(context);
		// The list is created here, so getRewardsStatus returns an empty list rather than null
		// before parse runs.
		mRewardsStatus = new ArrayList<RewardStatus>();
	}

	public ArrayList<RewardStatus> getRewardsStatus() {
		return mRewardsStatus;
	}

	public int getUntilNext() {
		return mUntilNext;
	}

	public int getVisits() {
		return mVisits;
	}

	@Override
	protected String getURL() {
		return getRelevantServerURL() + "/RewardStatus";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		mUntilNext = json.getInt("UntilNext");
		mVisits = json.getInt("Visits");
		JSONArray list = json.getJSONArray("Rewards");
		for (int i = 0; i < list.length(); i++) {
			JSONObject obj = list.getJSONObject(i);
			mRewardsStatus.add(new RewardStatus(obj));
		}
		return true;
	}
}
