/*
 * Hook that receives the parsed app-strings map and returns it unchanged, ignoring the JSON.
 */
package com.albelia.data;

import java.util.HashMap;

import org.json.JSONObject;

public class CustomAppStrings {
    public static HashMap<String, String> parseAppStrings(JSONObject jsonObject, HashMap<String, String> strings) {
        return strings;
    }
}
