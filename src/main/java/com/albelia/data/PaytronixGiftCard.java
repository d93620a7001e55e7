/*
 * Wraps a gift card record as JSON and returns its masked number, balance, points and enroll date
 * as strings, leaving any number formatting to the caller. It parcels by writing the JSON as one
 * string that the Parcel constructor parses back.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelia.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaytronixGiftCard extends MCObject implements Parcelable {

    public PaytronixGiftCard(JSONObject json) {
        super(json);
    }

    public String getId() {
        // The masked card number serves as the identifier, so it is a string rather than the
        // integer ID other models use.
        return getString("masked_number");
    }

    public String getAmount() {
        return getString("card_balance");
    }

    public String getPoints() {
        // Only the first entry of the points array is read; further entries are ignored.
        final JSONArray pointsArray = getJSON().optJSONArray("points");
        if (pointsArray != null && pointsArray.length() > 0) {
            final JSONObject pointsObj = pointsArray.optJSONObject(0);
            if (pointsObj != null)
                return pointsObj.optString("points");
        }
        // Also "" when points is missing or empty, or when its first element is not an object.
        return "";
    }

    public String getDate() {
        return getString("enroll_date");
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

    public static final Creator<PaytronixGiftCard> CREATOR = new Creator<PaytronixGiftCard>() {
        public PaytronixGiftCard createFromParcel(Parcel p) {
            PaytronixGiftCard giftCard = null;
            try {
                giftCard = new PaytronixGiftCard(p);
            } catch (JSONException e) {
                // An unparseable parcel string is logged and null is returned.
                Logger.l(e);
            }
            return giftCard;
        }

        public PaytronixGiftCard[] newArray(int size) {
            return new PaytronixGiftCard[size];
        }
    };

    protected PaytronixGiftCard(Parcel p) throws JSONException {
        this(new JSONObject(p.readString()));
    }

}
