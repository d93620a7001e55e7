/*
 * Posts for the chain's gift card list. The type and place ID travel in the URL query rather than
 * in the body.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.Constants;
import com.albelia.Logger;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.GiftCard;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGiftCard extends APIPostMethod {
	private ArrayList<GiftCard> mGiftCards;

	public GetGiftCard(Context context) {
		super(context);
	}

	public ArrayList<GiftCard> getResult() {
		return mGiftCards;
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {

		// A fresh list is built on each parse. Without a list key it stays empty, so getResult
		// returns null only before parsing. Entries that fail to build are logged and skipped.
		mGiftCards = new ArrayList<GiftCard>();

		if(json.has("list")) {
			JSONArray array = json.getJSONArray("list");

			for(int i = 0; i < array.length(); i++) {
				try {
					JSONObject o = array.getJSONObject(i);
					GiftCard giftCard = new GiftCard(o);
					mGiftCards.add(giftCard);
				} catch(Exception e) {
					Logger.l(e);
				}
			}
		}

		return true;
	}

	@Override
	protected String getURL() {
		return APIMethod.getRelevantServerURL() + "/giftCard/act/list?Type=Chain&PlaceID=" + Constants.CHAIN_ID;
	}
}
