package com.albelia.utils;

import android.content.Context;

import com.albelia.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads files that ship with the app.
 */
public class FileUtils {

    /**
     * Parses an asset file as one JSON object; gives null when it is missing or not JSON.
     */
    public static JSONObject loadJSONFromAsset(Context context, String fileName) {
        try {
            InputStream is = context.getAssets().open(fileName);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return new JSONObject(out.toString("UTF-8"));
            } finally {
                is.close();
            }
        } catch (IOException e) {
            Logger.l(e);
        } catch (JSONException e) {
            Logger.l(e);
        }
        return null;
    }
}
