/*
 * Wraps a payment record as JSON, exposing its ID, status text and sum, and parcels by writing the
 * JSON as one string that the Parcel constructor parses back.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelia.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment extends MCObject implements Parcelable {

    /**
     * Plain status texts; getStatus returns the raw Status field, which is "" when absent.
     */
    public static final String RESULT_APPROVED = "Approved";
    public static final String RESULT_PENDING = "Pending";
    public static final String RESULT_CANCELLED = "Cancelled";

    public Payment(JSONObject json) {
        super(json);
    }

    public int getId() {
    	return getInt("ID");
    }
    
    public String getStatus() {
        return getString("Status");
    }
    
    public float getSum() {
    	// A missing Sum gives NaN rather than 0.
    	return getFloat("Sum");
    }

 

    /*********************** PARCELABLE *******************************
     * 
     * Parcelable interface implementation.
     * Classes implementing the Parcelable interface must also have a static field called CREATOR
     * 
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(getJSON().toString());
    }

    public static final Creator<Payment> CREATOR = new Creator<Payment>() {
        public Payment createFromParcel(Parcel p) {
            Payment payment = null;
            try {
            // A parcel string that is not valid JSON is logged and yields null.
            payment = new Payment(p);
            } catch (JSONException e) {
                Logger.l(e);
            }
            return payment;
        }

        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };

    protected Payment(Parcel p) throws JSONException {
        this(new JSONObject(p.readString()));
    }
}
