/*
 * Wraps a business listing's JSON and derives display values from it, falling back between
 * alternate keys and filling defaults for location and benefit visibility. Instances pass between
 * components as a Parcelable that carries the full JSON text.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.albelia.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Business extends MCObject implements Parcelable {
    public static final int ID_CATEGORY = -1;

    /**
     * These defaults are applied after the wrapped JSON is set, only for keys it lacks: -1 for both
     * coordinates and false for ShowBenefit.
     */
    public Business(JSONObject object) {
        super(object);
        if (!getJSON().has("Latitude"))
            setDouble("Latitude", -1);
        if (!getJSON().has("Longitude"))
            setDouble("Longitude", -1);
        if (!getJSON().has("ShowBenefit"))
            setBoolean("ShowBenefit", false);
    }

    /**
     * Swaps the wrapped JSON; the constructor defaults are not reapplied to the new object.
     */
    public void set(JSONObject object) {
        setJSON(object);
    }

    public void setName(String name) {
        setString("Name", name);
    }

    public int getId() {
        return getInt("ID");
    }

    public String getAbout() {
        return getString("About");
    }

    public String getPickupURL() {
        return getString("pickup_url");
    }

    public String getDeliveryURL() {
        return getString("delivery_url");
    }

    public String getDeliveryArea() {
        return getString("delivery_area");
    }

    public String getImageURL() {
        return getString("ListImage");
    }

    /**
     * True when either is_quick or QuickPay is set.
     */
    public boolean getIsQuickPay() {
        return getBoolean("is_quick") || isQuickPaySupported();
    }

    public String getLogoURL() {
        // Prefers Logo and falls back to logoPath when Logo is empty, so a missing Logo with
        // logoPath "a.png" gives "a.png".
        String logopath = getString("Logo");
        if (TextUtils.isEmpty(logopath))
            logopath = getString("logoPath");
        return logopath;
    }

    public String getWebsite() {
        return getString("website");
    }

    /**
     * Returns an empty list when Images is absent; entries that fail to read as strings are logged
     * and left out.
     */
    public List<String> getImagesList() {
        List<String> imagesList = new ArrayList<>();
        JSONArray jsonArray = getArray("Images");
        if (jsonArray == null) return imagesList;

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                imagesList.add(jsonArray.getString(i));
            } catch (JSONException e) {
                Logger.l(e);
            }
        }
        return imagesList;
    }

    public boolean isSelfOrder() {
        return getBoolean("SelfOrder");
    }

    public String getHtml() {
        // Each [BID] placeholder becomes the business id, so Html "menu?b=[BID]" with ID 42 gives
        // "menu?b=42"; empty Html is returned unchanged.
        String retVal = getString("Html");
        if (!TextUtils.isEmpty(retVal))
            retVal = retVal.replace("[BID]", String.valueOf(getId()));
        return retVal;
    }

    public String getCategory() {
        return getString("Category");
    }

    public String getName() {
        return getString("Name");
    }

    public String getAddress() {
        return getString("Address");
    }

    public int getDistance() {
        return getInt("Distance");
    }

    public String getOpenHours() {
        return getString("open_text");
    }

    public String getCloseHours() {
        return getString("Close_hr");
    }

    public boolean hasBenefit() {
        return getBoolean("HasBenefit");
    }

    public String getSurveyUrl() {
        return getString("surveyUrl");
    }

    public boolean isQuickPaySupported() {
        return getBoolean("QuickPay");
    }

    /**
     * Take-away means only that getHtml returns non-empty text, so this follows the Html key.
     */
    public boolean isTakeAway() {
        return !TextUtils.isEmpty(getHtml());
    }

    public String getPhone() {
        return getString("Phone");
    }

    public String getPhoneDash() {
        return getString("Phonedash");
    }

    public String getDisplayPhone() {
        // Prefers the dashed phone form and falls back to Phone when Phonedash is empty.
        String retVal = getPhoneDash();
        if (TextUtils.isEmpty(retVal))
            retVal = getPhone();
        return retVal;
    }

    public float getLat() {
        // After construction, a source JSON that lacked Latitude reads as the -1 default set
        // there; the same holds for Longitude below.
        return getFloat("Latitude");
    }

    public float getLng() {
        return getFloat("Longitude");
    }

    public String getFoodCategories() {
        return getString("FoodCategories");
    }

    public float getRating() {
        return getFloat("Rating");
    }

    public int getReviewCount() {
        return getInt("ReviewsCount");
    }

    public String getLastReviews() {
        return getString("LastReviews");
    }

    public String getCity() {
        return getString("City");
    }

    public boolean showBenefit() {
        return getBoolean("ShowBenefit");
    }

    public String getOpenDays() {
        return getString("OpenDaysText");
    }

    public String getRegionName() {
        return getString("RegionName");
    }

    public String getState() {
        return getString("State");
    }

    public String getLocationName() {
        return getString("LocationName");
    }

    public String getPostal() {
        return getString("Postal");
    }

    public String getNearestTubes() {
        return getString("nearest_tubes");
    }

    public ArrayList<String> getServices() {
        // Every element is converted with toString, so numeric services come back as text; a
        // missing services array gives an empty list.
        JSONArray jsonArray = getArray("services");
        ArrayList<String> list = new ArrayList<>();
        if (jsonArray == null) return list;

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                list.add(jsonArray.get(i).toString());
            } catch (JSONException e) {
                Logger.l(e);
            }
        }
        return list;
    }

    public String getTerminal() {
        return getString("Biz_terminal");
    }

    public String getOpenHoursBold() {
        return getString("bold_open_hours");
    }

    public static final Creator<Business> CREATOR = new Creator<Business>() {
        // On a JSON parse error the failure is logged and null is returned.
        public Business createFromParcel(Parcel in) {
            try {
                return new Business(in);
            } catch (JSONException e) {
                Logger.l(e);
            }
            return null;
        }

        public Business[] newArray(int size) {
            return new Business[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the whole JSON as one string, which the Parcel constructor reads back.
     */
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(getJSON().toString());
    }

    /**
     * Calls super directly rather than the public constructor, so the defaults block does not run;
     * the restored keys are exactly those that were written.
     */
    protected Business(Parcel in) throws JSONException {
        super(new JSONObject(in.readString()));
    }
}
