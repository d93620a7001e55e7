/*
 * Wraps a history JSON entry that holds a visit count for one category, with the category name and
 * the integer Visits value, parcelled as its JSON text.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelia.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryVisit extends MCObject implements Parcelable {

    public HistoryVisit(JSONObject json) {
        super(json);
    }

    public String getCategory() {
        return getString("Category");
    }

    /**
     * Reads the key Visits.
     */
    public int getVisitCount() {
        return getInt("Visits");
    }

    public static final Creator<HistoryVisit> CREATOR = new Creator<HistoryVisit>() {
        @Override
        public HistoryVisit createFromParcel(Parcel in) {
            try {
                // Parse failures are logged and null is returned to the caller.
                return new HistoryVisit(in);
            } catch (JSONException e) {
                Logger.l(e);
            }
            return null;
        }

        @Override
        public HistoryVisit[] newArray(int size) {
            return new HistoryVisit[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Writes the full JSON as one string, which the Parcel constructor parses back through the
        // public constructor.
        p.writeString(getJSON().toString());
    }

    protected HistoryVisit(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}
