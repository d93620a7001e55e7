/*
 * Wraps one past order's JSON, giving its id, date and time texts, business name and payment
 * amount, and parcels itself as its JSON string.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelia.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryOrder extends MCObject implements Parcelable {

    /**
     * Declares JSONException even though it only calls super, so every caller must catch or
     * rethrow it, as the Parcel constructor does.
     */
    public HistoryOrder(JSONObject json) throws JSONException {
        super(json);
    }

    public int getOrderId() {
        return getInt("OrderID");
    }

    public String getDate() {
        return getString("Date");
    }

    public String getDateTime() {
        return getString("DateTime");
    }

    public String getTime() {
        return getString("Time");
    }

    public String getBizName() {
        return getString("BizName");
    }

    public float getPayment() {
        // Reads Payment as a double and narrows it to float, so very precise amounts lose digits.
        return (float) getDouble("Payment");
    }

    public static final Creator<HistoryOrder> CREATOR = new Creator<HistoryOrder>() {
        @Override
        public HistoryOrder createFromParcel(Parcel in) {
            try {
                // Parsing errors are logged and null is returned.
                return new HistoryOrder(in);
            } catch (JSONException e) {
                Logger.l(e);
            }
            return null;
        }

        @Override
        public HistoryOrder[] newArray(int size) {
            return new HistoryOrder[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(getJSON().toString());
    }

    protected HistoryOrder(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}
