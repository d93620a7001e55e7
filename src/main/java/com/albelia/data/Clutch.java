/*
 * Wraps one stored card entry, with the card text under key "cardNumber", a colour string and a
 * float balance, and parcels itself as its JSON text.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelia.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Clutch extends MCObject implements Parcelable {

    public Clutch(JSONObject json) {
        super(json);
    }

    public String getCardName() {
        return getString("cardNumber");
    }

    public String getColor() {
        return getString("color");
    }

    public float getBalance() {
        return getFloat("balance");
    }

    public static final Creator<Clutch> CREATOR = new Creator<Clutch>() {
        @Override
        public Clutch createFromParcel(Parcel in) {
            try {
                // Parse failures are logged and give null.
                return new Clutch(in);
            } catch (JSONException e) {
                Logger.l(e);
            }

            return null;
        }

        @Override
        public Clutch[] newArray(int size) {
            return new Clutch[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // The whole JSON is the parcel's only content.
        p.writeString(getJSON().toString());
    }

    protected Clutch(Parcel in) throws JSONException {
        // Calls super directly, which here matches the public constructor, since that adds nothing
        // beyond super.
        super(new JSONObject(in.readString()));
    }
}
