/*
 * Wraps a JSON entry of benefit statistics that holds Date and Name strings, and makes it
 * Parcelable by writing the whole JSON object as one string and parsing it back.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelia.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BenefitStats extends MCObject implements Parcelable {

    public BenefitStats(JSONObject json) {
        super(json);
    }

    public String getDate() {
        return getString("Date");
    }

    public String getName() {
        return getString("Name");
    }

    // BEGIN Parcelable
    public static final Creator<BenefitStats> CREATOR = new Creator<BenefitStats>() {
        @Override
        public BenefitStats createFromParcel(Parcel in) {
            // If the parceled text fails to parse, the error is logged and null is returned
            // instead of an exception.
            try {
                return new BenefitStats(in);
            } catch (JSONException e) {
                Logger.l(e);
            }
            return null;
        }

        @Override
        public BenefitStats[] newArray(int size) {
            return new BenefitStats[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // The parcel holds only this JSON text, so the Parcel constructor must read exactly one
        // string.
        p.writeString(getJSON().toString());
    }

    protected BenefitStats(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
    // END Parcelable
}
