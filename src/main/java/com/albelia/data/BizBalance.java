/*
 * Wraps one business balance entry, with the business name under key "Biz" and the amount kept as
 * text, and parcels itself as its JSON string.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelia.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BizBalance extends MCObject implements Parcelable {
    public BizBalance(JSONObject json) {
        super(json);
    }

    public String getName() {
        return getString("Biz");
    }

    public String getAmount() {
        return getString("Amount");
    }

    public static final Creator<BizBalance> CREATOR = new Creator<BizBalance>() {
        @Override
        public BizBalance createFromParcel(Parcel in) {
            // A parse failure is logged and yields null rather than an exception.
            try {
                return new BizBalance(in);
            } catch (JSONException e) {
                Logger.l(e);
            }
            return null;
        }

        @Override
        public BizBalance[] newArray(int size) {
            return new BizBalance[size];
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

    /**
     * Chains to the public constructor, using the JSON rebuilt from the single string that
     * writeToParcel wrote.
     */
    protected BizBalance(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}
