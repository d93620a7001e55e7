/*
 * Keeps app strings in two ways: a flat map of top-level scalar values, filled at construction and
 * passed through the CustomAppStrings hook, and dot-path lookups read straight from the wrapped
 * JSON.
 */
package com.albelia.data;

import com.albelia.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStrings extends MCObject {
    private HashMap<String, String> mStrings = new HashMap<>();

    public AppStrings(JSONObject jsonObject) {
        super(jsonObject);
        parse(jsonObject);
    }

    public void parse(JSONObject jsonObject) {
        // Only String, Integer, Boolean and JSONArray values are kept, as text; nested objects and
        // other number types are skipped.
        Iterator iter = jsonObject.keys();

        while (iter.hasNext()) {
            String key = iter.next().toString();
            try {
                Object res = jsonObject.get(key);
                if (res instanceof String || res instanceof Integer || res instanceof Boolean || res instanceof JSONArray)
                    mStrings.put(key, res.toString());
            } catch (JSONException e) {
                Logger.l(e);
            }
        }
        mStrings = CustomAppStrings.parseAppStrings(jsonObject, mStrings);
    }

    @Override
    public String getString(String key) {
        // For "a.b.c" it reads object a, then object b, then string c; a missing object gives
        // null, and a missing final key gives an empty string.
        JSONObject curr = getJSON();
        String[] keys = key.split("[.]");
        int i = 0;

        while (curr != null && i < keys.length - 1) {
            curr = curr.optJSONObject(keys[i]);
            i++;
        }

        return curr != null ? curr.optString(keys[keys.length - 1]) : null;
    }

    public HashMap getAppStrings() {
        return mStrings;
    }
}
