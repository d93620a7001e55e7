/*
 * Posts for the user's order history, capped at 100 entries, and builds one HistoryOrder for each
 * element of the Orders array.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.Logger;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.HistoryOrder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderList extends APIPostMethod {

	private ArrayList<HistoryOrder> mOrders;
	 
	public GetOrderList(Context context) {
		super(context);
		addParams("Limit", "100");
	}
	
	public ArrayList<HistoryOrder> getResult() {
		return mOrders;
	}
	
	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		
		mOrders = new ArrayList<HistoryOrder>();
		
		// getJSONArray throws when Orders is missing, so the whole parse fails with JSONException.
		// A single bad entry, by contrast, is logged and skipped, and the remaining orders are
		// still kept.
		JSONArray orderList = json.getJSONArray("Orders");
		for (int i = 0; i < orderList.length(); i++) {
			try { 
				JSONObject o = orderList.getJSONObject(i); 
				HistoryOrder order = new HistoryOrder(o);
				mOrders.add(order); 
			} catch(Exception e) {
				Logger.l(e);
			}
		}
		 
		return true;
	}
 
	@Override
	protected String getURL() {
		return APIMethod.getRelevantServerURL() + "/orderList";
	}
}
