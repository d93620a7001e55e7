/*
 * Turns the Categories array of a JSON object into SingleItem wrappers and builds category page
 * URLs from them. The list is built once in the constructor and searched by name or position, and
 * unparceling rebuilds it from the JSON text.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Categories extends MCObject implements Parcelable {

    private static final String CATEGORIES = "Categories";

    private static final String NAME = "name";
    private static final String LINK = "Link";
    private static final String ID = "ID";
    private static final String CLASS = "Class";

    /**
     * Non-static inner class whose getters use optString, so missing keys read as empty text.
     */
    public class SingleItem {

        private JSONObject mJsonObject;

        public SingleItem(JSONObject jsonObject) {
            mJsonObject = jsonObject;
        }

        public String getName() {
            return mJsonObject.optString(NAME);
        }

        public String getLink() {
            return mJsonObject.optString(LINK);
        }

        public String getId() {
            return mJsonObject.optString(ID);
        }

        public String getClassVal() {
            return mJsonObject.optString(CLASS);
        }

        public String getFullUrl(String clientCode, String orderId, String bid) {
            // With Link "L", clientCode "c1", orderId "7", bid "3" and ID "5", the result is
            // "L&clientCode=c1&orderID=7&BID=3#/category/5".
            String url = getLink() +
                    "&clientCode=" + clientCode +
                    "&orderID=" + orderId +
                    "&BID=" + bid +
                    "#/category/" + getId();

            // A Class whose text is "null" is left out; a Class of "2" would add "/class/2" after
            // the category id.
            if (getClassVal() != null && !getClassVal().equals("null"))
                url = url + "/class/" + getClassVal();

            return url;
        }
    }

    /**
     * Stays null when the JSON has no Categories array; otherwise it holds one item per array
     * entry, in array order.
     */
    private List<SingleItem> mItems;

    public Categories(JSONObject jsonObject) {
        super(jsonObject);
        JSONArray categoriesJSONArray = getArray(CATEGORIES);

        if (categoriesJSONArray != null) {
            mItems = new ArrayList<>();

            for (int i = 0; i < categoriesJSONArray.length(); i++) {
                SingleItem item = new SingleItem(categoriesJSONArray.optJSONObject(i));
                mItems.add(item);
            }
        }
    }

    public boolean isEmpty() {
        return mItems == null || mItems.size() == 0;
    }

    public SingleItem getCategory(String name) {
        // Expects mItems to exist, so check isEmpty first; the first item whose name equals the
        // argument is returned, and no match gives null.
        Iterator<SingleItem> iterator = mItems.iterator();
        while (iterator.hasNext()) {
            SingleItem item = iterator.next();
            if (item.getName().equals(name))
                return item;
        }

        return null;
    }

    public SingleItem getCategory(int position) {
        // Positions past the end give null instead of throwing; mItems must exist.
        return position < mItems.size() ? mItems.get(position) : null;
    }

    public List<SingleItem> getItems() {
        return mItems;
    }

    public static final Creator<Categories> CREATOR = new Creator<Categories>() {
        @Override
        public Categories createFromParcel(Parcel in) {
            // On a parse failure the stack trace is printed and null is returned.
            Categories categories = null;
            try {
                categories = new Categories(in);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return categories;
        }

        @Override
        public Categories[] newArray(int size) {
            return new Categories[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    protected Categories(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}
