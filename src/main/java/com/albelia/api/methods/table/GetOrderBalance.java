/*
 * Requests an order's status and balance from orderBalance by order ID. The status comes back as
 * text: STATUS_OPEN, STATUS_CLOSED and STATUS_CANCELLED hold the values a caller can compare
 * getStatus against. The balance is read as an int.
 */
package com.albelia.api.methods.table;

import android.content.Context;

import com.albelia.api.APIGetMethod;
import com.albelia.data.Payment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderBalance extends APIGetMethod {

    public static final String STATUS_OPEN = "Open";
    public static final String STATUS_CLOSED = "Closed";
    public static final String STATUS_CANCELLED = "Cancelled";

    private String mStatus;
    private int mBalance;
    private ArrayList<Payment> mPayments = new ArrayList<Payment>();

    public GetOrderBalance(Context context, int orderId) {
        super(context);
        addParams("OrderID", String.valueOf(orderId));
    }

    public String getStatus() {
        return mStatus;
    }

    public int getBalance() {
        return mBalance;
    }

    public ArrayList<Payment> getPayments() {
        return mPayments;
    }

    @Override
    protected String getURL() {
        return getRelevantServerURL() + "/orderBalance";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        mStatus = getString(json, "Status");
        mBalance = getInt(json, "Balance");
        return true;
    }
}
