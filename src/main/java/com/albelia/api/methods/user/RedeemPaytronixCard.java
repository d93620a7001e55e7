/*
 * Posts a printed card number to the WHITELABEL_URL balance path. When the reply carries
 * sum_gcards, it reads the total and the card list. A reply without it sets the failed flag
 * instead. parse returns true either way, so callers must check isFailed rather than the call's
 * result.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIPostMethod;
import com.albelia.data.PaytronixGiftCard;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemPaytronixCard extends APIPostMethod {

	private float mAmount;

	private ArrayList<PaytronixGiftCard> mCards;
	private boolean mFailed;

	public RedeemPaytronixCard(Context context, String id) {
		super(context);

		addParams("printed_card_number", id);

		mCards = new ArrayList<PaytronixGiftCard>();
	}

	public float getAmount() {
		return mAmount;
	}

	public ArrayList<PaytronixGiftCard> getCards() {
		return mCards;
	}

	public boolean isFailed() {
		return mFailed;
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		if(json.has("sum_gcards")) {
			// The key is known to exist here, but optDouble without a default still gives NaN when
			// its value is not numeric.
			mAmount = (float) json.optDouble("sum_gcards");

			JSONArray arr = json.optJSONArray("result");
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.optJSONObject(i);

					PaytronixGiftCard card = new PaytronixGiftCard(obj);
					mCards.add(card);
				}
			}
		} else {
			mFailed = true;
		}
		return true;
	}

	@Override
	protected String getURL() {
		return WHITELABEL_URL + "/Paytronixgetbalance";
	}
}
