/*
 * Reads an order returned as JSON: identifiers and business name, a status string mapped to
 * integer constants, tip limits with defaults, and line items and inclusive taxes as lists of
 * wrapper objects. Money figures come from a nested Total object through the throwing getDouble,
 * so a missing amount is logged and reported as 0. An optional Processing object supplies a
 * message and a status. Every getter re-reads the JSON, so lists and wrappers are rebuilt on each
 * call.
 */
package com.albelia.data;

import com.albelia.Constants;
import com.albelia.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetails extends MCObject {

    /**
     * Values returned by getStatus; -1 is returned for any other Status text.
     */
    public static final int STATUS_OPEN = 0;
    public static final int STATUS_CANCELLED = 1;
    public static final int STATUS_CLOSED = 2;

    public OrderDetails(JSONObject json) {
        super(json);
    }

    public int getId() {
        return getInt("OrderID");
    }
    
    public int getStatus() {
    	// A missing Status gives "", which matches none of the three names and yields -1.
    	final String status = getString("Status");
    	int orderStatus = -1;
    	if (status.equals("Open")) orderStatus = STATUS_OPEN;
    	else if (status.equals("Cancelled")) orderStatus = STATUS_CANCELLED;
    	else if (status.equals("Closed")) orderStatus = STATUS_CLOSED;
    	
    	return orderStatus;
    }

    public int getBizId() {
        return getInt("BID");
    }

    public String getBizName() {
        return getString("BizName");
    }

    public String getClientCode() {
    	return getString("ClientCode");
    }

    public float getMaxTip() {
        // Falls back to the app constant only when MaxTip is absent or not numeric.
        return getFloat("MaxTip", Constants.DEFAULT_MAX_TIP);
    }

    public float getMaxTipAmount() {
        return getFloat("MaxTipAmount", 100.0f);
    }

    public float getDefaultTip() {
        return getFloat("DefaultTip", 10.0f);
    }
    
    public String getDate() {
    	return getString("Date");
    }
    
    public String getTime() {
    	return getString("Time");
    }

    public boolean isQuickPay() {
        // Either flag being true is enough.
        return getBoolean("QuickPay") || getBoolean("is_quick");
    }

    public ArrayList<OrderItem> getItems() {
    	ArrayList<OrderItem> items = new ArrayList<OrderItem>();
    	JSONArray jsonItemsList = getArray("Items");
    	// A missing Items array gives an empty list, not null.
    	if (jsonItemsList == null) return items;
    	for (int i = 0; i < jsonItemsList.length(); i++) {
    		try {
				OrderItem item = new OrderItem(jsonItemsList.getJSONObject(i));
				items.add(item);
			} catch (JSONException e) {
				Logger.l(e);
			}
    	}
    	return items;
    }
    
    private JSONObject getTotal() {
    	JSONObject total = getJsonObject("Total");
    	// Returns a fresh empty object when Total is absent, so the Total getters never see null;
    	// their getDouble then throws and they return 0.
    	return total != null ? total : new JSONObject();
    }
    
    public float getTotalPrice() {
    	float price = 0f;
    	try {
			price = (float) getTotal().getDouble("Price");
		} catch (JSONException e) {
			Logger.l(e);
		}
    	return price;
    }
    
    public float getTotalBalance() {
    	float balance = 0f;
    	try {
    		balance = (float) getTotal().getDouble("Balance");
    	} catch (JSONException e) {
    		Logger.l(e);
    	}
    	// balances below one cent count as zero
    	if (balance < 0.01) balance = 0;	
    	return balance;
    }
    
    public float getTotalUserPaid() {
    	float userPaid = 0f;
    	try {
    		userPaid = (float) getTotal().getDouble("User");
    	} catch (JSONException e) {
    		Logger.l(e);
    	}
    	return userPaid;
    }
    
    public float getTotalPaid() {
    	float paid = 0f;
    	try {
    		paid = (float) getTotal().getDouble("Paid");
    	} catch (JSONException e) {
    		Logger.l(e);
    	}
    	return paid;    	
    }
    
    public float getTotalService() {
    	float service = 0f;
    	try {
    		service = (float) getTotal().getDouble("Service");
    	} catch (JSONException e) {
    		Logger.l(e);
    	}
    	return service;
    }

    public float getIPaid() {
        float iPaid = 0f;
        try {
            iPaid = (float) getTotal().getDouble("iPaid");
        } catch (JSONException e) {
            Logger.l(e);
        }

        return iPaid;
    }

    public float getPaidTip() {
        float paidTip = 0f;
        try {
            paidTip = (float) getTotal().getDouble("iPaidTip");
        } catch (JSONException e) {
            Logger.l(e);
        }

        return paidTip;
    }

    public float getAllItemsSum() {
        float allItemsSum = 0f;
        try {
            // Checking has first keeps an absent sum from being logged as an error; the result is
            // then 0.
            if (getTotal().has("AllItemsSum"))
                allItemsSum = (float) getTotal().getDouble("AllItemsSum");
        } catch (JSONException e) {
            Logger.l(e);
        }

        return allItemsSum;
    }

    public JSONObject getProcessing() {
        JSONObject processing = null;
        // null when Processing is absent or is not an object.
        if (has("Processing")) {
            processing = getJsonObject("Processing");
        }
        return processing;
    }

    public String getProcessingMessage() {
        String message = "";
        JSONObject processing = getProcessing();
        if (processing != null) {
            try {
                // getString throws if message is missing, leaving the "" default after logging.
                message = processing.getString("message");
            } catch (JSONException e) {
                Logger.l(e);
            }
        }
        return message;
    }

    public int getProcessingStatus() {
        // 0 is returned both when Processing is absent and when its status is missing.
        int status = 0;
        JSONObject processing = getProcessing();
        if (processing != null) {
            try {
                status = processing.getInt("status");
            } catch (JSONException e) {
                Logger.l(e);
            }
        }

        return status;
    }
    
    public float getPercentageTip() {
    	// Converts a percentage to a fraction: 15 becomes 0.15. A missing key gives NaN.
    	return getFloat("PercentageTip") / 100;
    }

    public float getTax() {
    	return getFloat("Tax");
    }

    public float getSubTotal() {
    	return getFloat("Subtotal");
    }

    public float getPercent() {
    	return getFloat("Percent");
    }
    
    public boolean showFeedback() {
    	return getBoolean("Feedback");
    }
    
    public String getDateTime() {
    	return getString("DateTime");
    }

    public ArrayList<InclusiveTax> getInclusiveTax() {
        final JSONArray jsonArray = getArray("inclusive_tax");
        final ArrayList<InclusiveTax> inclusiveTaxs = new ArrayList<InclusiveTax>();
        // A missing inclusive_tax array gives an empty list.
        if (jsonArray == null) return inclusiveTaxs;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                InclusiveTax item = new InclusiveTax((JSONObject) jsonArray.get(i));
                inclusiveTaxs.add(item);
            } catch (JSONException e) {
                Logger.l(e);
            }
        }
        return inclusiveTaxs;
    }
}
