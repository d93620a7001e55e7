/*
 * Sends location, radius and type as query parameters to BenfitList and flattens the nested reply
 * into one list of SpecialOffer objects. The reply's List holds groups, and each group has its own
 * benfits array. parse walks both levels in order and appends every offer to the single list that
 * getResult returns.
 */
package com.albelia.api.methods.reward;

import android.content.Context;

import com.albelia.Logger;
import com.albelia.api.APIGetMethod;
import com.albelia.data.SpecialOffer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBenfitList extends APIGetMethod {

	public static final int DEFAULT_RADIUS = 5;

	private ArrayList<SpecialOffer> mBenfits;

	public GetBenfitList(Context context, float lat, float lon, int radius,
			int type) {
		super(context);
		addParams("Lat", String.valueOf(lat));
		addParams("Lon", String.valueOf(lon));
		addParams("Radius", String.valueOf(radius));
		addParams("Type", String.valueOf(type));
		mBenfits = new ArrayList<SpecialOffer>();
	}

	public ArrayList<SpecialOffer> getResult() {
		return mBenfits;
	}

	@Override
	protected String getURL() {
		return getRelevantServerURL() + "/BenfitList";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		JSONArray list = json.getJSONArray("List");

		for (int i = 0; i < list.length(); i++) {
			JSONObject jsonObject = list.getJSONObject(i);
			
			// An error inside one group is logged, and the loop moves on to the next group. Offers
			// from that group that were added before the failure stay in the list: if the second
			// of three offers fails, the first is kept and the third is skipped.
			try {
				//get all benefits
				JSONArray benfits = jsonObject.getJSONArray("benfits");
				for (int j = 0; j < benfits.length(); j++) {
					SpecialOffer b = new SpecialOffer(benfits.getJSONObject(j));

					mBenfits.add(b);
				}
			} catch (Exception e) {
				Logger.l(e);
			}
			
		}
		return true;
	}
}
