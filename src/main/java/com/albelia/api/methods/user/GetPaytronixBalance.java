/*
 * Fetches, by GET from the WHITELABEL_URL base, the total gift card balance and the list of cards
 * behind it.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIGetMethod;
import com.albelia.data.PaytronixGiftCard;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPaytronixBalance extends APIGetMethod {

	private float mAmount;

	private ArrayList<PaytronixGiftCard> mCards = new ArrayList<PaytronixGiftCard>();

	public GetPaytronixBalance(Context context) {
		super(context);
	}

	public float getAmount() {
		return mAmount;
	}

	public ArrayList<PaytronixGiftCard> getCards() {
		return mCards;
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		
		// A missing or non-numeric sum_gcards gives 0, and a missing result array leaves the card
		// list empty. parse returns true in both cases.
		mAmount = (float) json.optDouble("sum_gcards", 0);
		
		
		JSONArray arr = json.optJSONArray("result");
		if (null != arr) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.optJSONObject(i);

				PaytronixGiftCard card = new PaytronixGiftCard(obj);
				mCards.add(card); 
			}
		}
		
		return true;
	}

	@Override
	protected String getURL() {
		return WHITELABEL_URL + "/Paytronixgetbalance";
	}

}
