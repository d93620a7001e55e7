/*
 * Wraps a gift card offer's JSON with typed accessors for its id, amounts, expiry values, display
 * texts and image, and parcels itself as one JSON string.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelia.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftCard extends MCObject implements Parcelable {

    public GiftCard(JSONObject json) {
        super(json);
    }

    public String getId() {
        return getString("ID");
    }

    public int getSum() {
        return getInt("Sum");
    }

    public int getBenefit() {
        return getInt("Benefit");
    }

    public int getExpire() {
        // Expire and ExpireDays are two separate integer keys, each read on its own.
        return getInt("Expire");
    }

    public int getExpireDays() {
        return getInt("ExpireDays");
    }

    public String getTitle() {
        return getString("Title");
    }

    public String getSubtitle() {
        return getString("Subtitle");
    }

    public String getImage() {
        return getString("Image");
    }

    public int getCardSum() {
        // The key "Card sum" contains a space and is distinct from the Sum key read by getSum.
        return getInt("Card sum");
    }

    public int getCardBenefit() {
        // Likewise, "Card benefit", with a space, is separate from the Benefit key.
        return getInt("Card benefit");
    }

    public static final Creator<GiftCard> CREATOR = new Creator<GiftCard>() {
        @Override
        public GiftCard createFromParcel(Parcel in) {
            try {
                // A parse failure is logged and returns null.
                return new GiftCard(in);
            } catch (JSONException e) {
                Logger.l(e);
            }
            return null;
        }

        @Override
        public GiftCard[] newArray(int size) {
            return new GiftCard[size];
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

    protected GiftCard(Parcel in) throws JSONException {
        // Rebuilds through the public constructor from the single string that was written.
        this(new JSONObject(in.readString()));
    }
}
