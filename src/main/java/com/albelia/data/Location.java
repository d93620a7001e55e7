/*
 * Wraps a place record held as JSON, reading its formatted address from the root and its latitude
 * and longitude from the nested geometry.location object. It crosses Android component boundaries
 * by flattening the whole JSON to one string and parsing it back.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelia.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Location extends MCObject implements Parcelable {

    /**
     * The nested geometry.location object, or null when either level is absent; the coordinate
     * getters test this to return -1.
     */
    private JSONObject mLocation;

    public Location(JSONObject json) {
        super(json);

        JSONObject geometry = json.optJSONObject("geometry");
        if (geometry != null) {
            mLocation = geometry.optJSONObject("location");
        }
    }

    public String getAddress() {
        return getString("formatted_address");
    }

    public float getLat() {
        // When the object exists but has no lat, optDouble yields NaN, so the result is NaN rather
        // than -1.
        return mLocation == null ? -1 : (float)mLocation.optDouble("lat");
    }

    public float getLng() {
        return mLocation == null ? -1 : (float)mLocation.optDouble("lng");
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

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        public Location createFromParcel(Parcel p) {
            // Stays null, after logging, if the parcelled string is not valid JSON.
            Location location = null;
            try {
                location = new Location(p);
            } catch (JSONException e) {
                Logger.l(e);
            }
            return location;
        }

        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    protected Location(Parcel p) throws JSONException {
        // Re-runs the JSON constructor, so mLocation is derived again from the parsed text.
        this(new JSONObject(p.readString()));
    }
}
