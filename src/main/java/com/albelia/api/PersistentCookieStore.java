/*
 * Keeps an in-memory BasicCookieStore and a SharedPreferences file in step, with each cookie
 * stored as a JSON string under a "name|domain|path" key. The constructor rebuilds the memory
 * store from every stored entry, then drops expired cookies from both places. addCookie writes
 * through one key at a time, while clearExpired rewrites the whole file from what remains in
 * memory. Every public method is synchronized on the store, so memory and file change together.
 */
package com.albelia.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.albelia.Logger;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.List;

/**
 * Cookie store of the HTTP client that keeps the session cookies in SharedPreferences, so that
 * a signed-in session survives an app restart. Cookies are kept by name, domain and path.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFS_NAME = "CookiePrefsFile";

    private final BasicCookieStore mStore = new BasicCookieStore();
    private final SharedPreferences mPrefs;

    public PersistentCookieStore(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // An entry that fails to parse as JSON is logged and skipped, so one bad value does not
        // stop the rest from loading.
        for (Object value : mPrefs.getAll().values()) {
            try {
                mStore.addCookie(decode(new JSONObject((String) value)));
            } catch (JSONException e) {
                Logger.l(e);
            }
        }
        // Loaded cookies may have expired while the app was closed; this removes them from memory
        // and, through the rewrite in clearExpired, from the file.
        clearExpired(new Date());
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        mStore.addCookie(cookie);
        String key = cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
        // An expired cookie deletes its key, so a server expiring a cookie also erases it from
        // disk.
        if (cookie.isExpired(new Date())) {
            mPrefs.edit().remove(key).commit();
        } else {
            mPrefs.edit().putString(key, encode(cookie)).commit();
        }
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        return mStore.getCookies();
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean removed = mStore.clearExpired(date);
        if (removed) {
            // Clearing the file and putting back the survivors avoids mapping each removed cookie
            // back to its key; the single commit applies both steps.
            SharedPreferences.Editor editor = mPrefs.edit().clear();
            for (Cookie cookie : mStore.getCookies()) {
                editor.putString(cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath(), encode(cookie));
            }
            editor.commit();
        }
        return removed;
    }

    @Override
    public synchronized void clear() {
        mStore.clear();
        mPrefs.edit().clear().commit();
    }

    private static String encode(Cookie cookie) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("secure", cookie.isSecure());
            json.put("version", cookie.getVersion());
            // Session cookies have no expiry, so the key is left out and decode leaves the expiry
            // unset, keeping them session cookies after a reload.
            if (cookie.getExpiryDate() != null) {
                json.put("expiry", cookie.getExpiryDate().getTime());
            }
        } catch (JSONException e) {
            Logger.l(e);
        }
        return json.toString();
    }

    private static Cookie decode(JSONObject json) {
        BasicClientCookie cookie = new BasicClientCookie(json.optString("name"), json.optString("value"));
        // The null default keeps a missing domain or path unset.
        cookie.setDomain(json.optString("domain", null));
        cookie.setPath(json.optString("path", null));
        cookie.setSecure(json.optBoolean("secure"));
        cookie.setVersion(json.optInt("version"));
        if (json.has("expiry")) {
            // Expiry is stored as epoch milliseconds from getTime, so building a Date from it
            // restores the same instant.
            cookie.setExpiryDate(new Date(json.optLong("expiry")));
        }
        return cookie;
    }
}
