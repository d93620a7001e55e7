/*
 * Base for the app's data models: each holds one JSONObject and exposes typed, lenient getters and
 * setters over it. Getters use the opt* calls, so a missing or mistyped key gives a default (0,
 * false, "", NaN or null) instead of an exception. Setters log and swallow JSONException.
 * Subclasses add field-named accessors on top and parcel themselves by writing getJSON() as a
 * string. Equality and hashing follow the wrapped JSON.
 */
package com.albelia.data;

import com.albelia.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MCObject {
    
    /**
     * The shared backing object; setters change it in place, so every holder of the same
     * JSONObject sees the changes.
     */
    private JSONObject mJSON;

    public MCObject(JSONObject json) {
        mJSON = json;
    }

    @Override
    public String toString() {
        // Gives an empty string when no JSON is held, so toString does not fail on a null backing
        // object.
        return mJSON != null ? mJSON.toString() : "";
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof MCObject) {
            // Compares the backing JSONObjects, so wrappers of two different subclasses over the
            // same JSON count as equal.
            return ((MCObject)o).mJSON.equals(mJSON);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return mJSON != null ? mJSON.hashCode() : 0;
    }

    public boolean has(String name) {
        return mJSON.has(name);
    }

    public JSONObject getJsonObject(String name) {
        return mJSON.optJSONObject(name);
    }

    public JSONObject getJSON() {
        return mJSON;
    }

    protected void setJSON(JSONObject json) {
        mJSON = json;
    }

    protected int getInt(String name) {
        return mJSON.optInt(name);
    }

    protected int getInt(String name, int defValue) {
        return mJSON.optInt(name, defValue);
    }

    protected long getLong(String name) {
        return mJSON.optLong(name);
    }

    protected double getDouble(String name) {
        return mJSON.optDouble(name);
    }

    protected double getDouble(String name, double defValue) {
        return mJSON.optDouble(name, defValue);
    }


    protected float getFloat(String name) {
        // Narrows the double; a missing key gives NaN, which stays NaN as a float.
        return (float)getDouble(name);
    }

    protected float getFloat(String name, float defValue) {
        // The default is widened to double and narrowed back, so it comes back unchanged when the
        // key is absent.
        return (float) getDouble(name, defValue);
    }

    public String getString(String name) {
        String retVal = mJSON.optString(name);
        if (retVal == null) {
        	retVal = "";
        }
        return retVal;
    }

    protected boolean getBoolean(String name) {
        return mJSON.optBoolean(name);
    }
    
    protected JSONArray getArray(String name) {
    	return mJSON.optJSONArray(name);
    }

    protected void setInt(String name, int value) {
        try {
            mJSON.put(name, value);
        } catch (JSONException e) {
            Logger.l(e);
        }
    }

    protected void setLong(String name, long value) {
        try {
            mJSON.put(name, value);
        } catch (JSONException e) {
            Logger.l(e);
        }
    }

    protected void setFloat(String name, float value) {
        try {
            // A NaN or infinite value makes put throw; the error is logged and the key keeps its
            // old value.
            mJSON.put(name, value);
        } catch (JSONException e) {
            Logger.l(e);
        }
    }

    protected void setDouble(String name, double value) {
        try {
            mJSON.put(name, value);
        } catch (JSONException e) {
            Logger.l(e);
        }
    }

    protected void setString(String name, String value) {
        try {
            mJSON.put(name, value);
        } catch (JSONException e) {
            Logger.l(e);
        }
    }

    protected void setBoolean(String name, boolean value) {
        try {
            mJSON.put(name, value);
        } catch (JSONException e) {
            Logger.l(e);
        }
    }

    protected void setObject(String name, JSONObject value) {
        try {
            // Passing null removes the key instead of storing a value.
            mJSON.put(name, value);
        } catch (JSONException e) {
            Logger.l(e);
        }
    }
}
