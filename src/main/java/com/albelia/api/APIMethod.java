/*
 * Base for API requests: a subclass supplies the URL (getURL), builds the GET or POST
 * (createRequest) and reads the JSON reply (parse), while call ties these together. call adds the
 * language parameter, tries the shared DocCache, falls back to requestData for the network, reads
 * ErrorCode and ReturnString, hands the JSON to parse and caches the text when parse succeeds.
 * Static state is shared by all requests: the cache and cookie store made by initDocCache, the
 * device fields filled by getUserAgent, and the server addresses built once from the configuration
 * constants. Each instance keeps its own parameters, headers, result code and error code.
 */
package com.albelia.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.data.Business;
import com.albelia.ui.dialogs.ErrorDialog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class APIMethod {

// -----------------------------------------------------
    // configuration
    // -----------------------------------------------------
    public static final boolean DEBUG = false;

    public static final boolean USE_GOOGLE_WALLET = true;
    /**
     * These flags follow DEBUG, so changing that one constant switches them together.
     */
    public static final boolean MOCK_LOCATION = DEBUG;
    public static final boolean DEBUG_HTML = false;
    public static final boolean DEBUG_BUTTONS = DEBUG;
    public static final boolean DEBUG_URBAN_AIRSHIP = DEBUG;
    public static final boolean USE_SSL = true;
    /**
     * Scheme for the server addresses below; with USE_SSL true it is https, which createHttpClient
     * registers on port 443.
     */
    private static final String HTTP_PROTOCOL = USE_SSL ? "https" : "http";

    /**
     * allows overriding the server URLs at runtime
     */
    public static String SERVER_URL_MANUALLY;
    /**
     * Runtime overrides: setting a flag makes the matching getRelevant method return the paired
     * URL instead of the built-in one.
     */
    public static boolean CHANGE_SERVER_URL_MANUALLY = false;
    public static String PCI_SERVER_URL_MANUALLY;
    public static boolean CHANGE_SERVER_PCI_URL_MANUALLY = false;
    public static final long TIME_TO_SHOW_PASSWORD_DIALOG = 15;
    public static final String SERVER_PCI = USE_SSL ? (DEBUG ? "https://devpm.service.example:8443" : "https://pm.service.example:8443") : (DEBUG ? "http://devpm.service.example:8080" : "http://pm.service.example:8080");
    public static final String SERVER_PCI_DEBUG = "https://devpm.service.example:8443";
    public static final String SERVER_PCI_PRODUCTION = "https://pm.service.example:8443";
    /**
     * Chosen through getCountry when the class is initialised, so these hosts stay fixed for the
     * life of the process.
     */
    public static final String SERVER_DEBUG = getCountry().equalsIgnoreCase("pt")? "test.service-br.example" : "test.service.example";
    public static final String SERVER_PRODUCTION = getCountry().equalsIgnoreCase("pt")? "api.service-br.example" : "api.service.example";
    public static final String SERVER = DEBUG ? SERVER_DEBUG : SERVER_PRODUCTION;
    /**
     * Each address is scheme, SERVER and a fixed path, so IMAGES_URL is the common prefix of all
     * of them, which onRelevantServer relies on.
     */
    public static final String URL_BASE = (USE_SSL ? HTTP_PROTOCOL + "://" : "http://") + SERVER + "/mobileApi";
    public static final String LOGO_URL = (USE_SSL ? HTTP_PROTOCOL + "://" : "http://") + SERVER + "/images/logos/";
    public static final String REWARD_URL = (USE_SSL ? HTTP_PROTOCOL + "://" : "http://") + SERVER + "/images/benefits/";
    public static final String WHITELABEL_URL = (USE_SSL ? HTTP_PROTOCOL + "://" : "http://") + SERVER + "/WhiteLabel";
    protected static final String URL_SITE_BASE = (USE_SSL ? HTTP_PROTOCOL + "://" : "http://") + SERVER + "/site";
    public static final String PAYPAL_LOGIN_URL = (USE_SSL ? HTTP_PROTOCOL + "://" : "http://") + SERVER + "/user/";
    public static final String BENEFIT_URL = (USE_SSL ? HTTP_PROTOCOL + "://" : "http://") + SERVER + "/mobileApi/getBenefitHtml?Html=1&BenefitID=";
    public static final String IMAGES_URL = (USE_SSL ? HTTP_PROTOCOL + "://" : "http://") + SERVER;
    public static final String IMAGE_URL = (USE_SSL ? HTTP_PROTOCOL + "://" : "http://") + SERVER + "/images/";

    private static final int DEFAULT_RETRY_INTERVAL = 500;
    public static final int ERROR_NOT_LOGGED_IN = 17;
    public static final int ERROR_NO_PAYMENT_METHOD = 30;
    public static final int ERROR_OPEN_GOOGLE_WALLET = 98;

    public static ArrayList<Business> mBusinessList;
    // -----------------------------------------------------

    private int mMaxRetires;
    private int mResultCode;
    /**
     * Starts at -1 and keeps its last value when a reply has no readable ErrorCode.
     */
    private int mErrorCode;
    private Context mContext;
    private HttpContext mHttpContext;
    private HttpRequestBase mRequest;
    /**
     * Set by cancel and never cleared; requestData and readStream stop once it is true.
     */
    private boolean mCancelled;
    private String mReturnString;
    /**
     * mIsCacheable lets call read and write sCache, mForceUpdate skips the read but still writes,
     * and mUseCacheOnly keeps call off the network.
     */
    private boolean mIsCacheable;
    private boolean mIsCachedResponse;
    private boolean mForceUpdate;
    private boolean mUseCacheOnly;
    /**
     * Request parameters in insertion order; duplicate names are kept, and the GET query joins
     * them in this order.
     */
    private ArrayList<BasicNameValuePair> mData;
    private Map<String, String> headers;

    /**
     * Every country-dependent value here (hosts, locale header, page links) goes through this
     * method.
     */
    public static String getCountry() {
        return "us";
    }

    public static boolean isUS() {
        return getCountry().equalsIgnoreCase("us");
    }

    public static String getAboutURL() {
        return (USE_SSL ? HTTP_PROTOCOL + "://" : "http://") + SERVER + "/site/page/id/about?loc=" + getCountry();
    }

    public static String getFAQURL() {
        return (USE_SSL ? HTTP_PROTOCOL + "://" : "http://") + SERVER + "/site/page/id/faq?loc=" + getCountry();
    }

    protected abstract String getURL();

    protected abstract HttpRequestBase createRequest(String url);

    protected abstract boolean parse(JSONObject json) throws JSONException;

    public static boolean isLoggedIn() {
        return Pref.getPrefBoolean("is_looged_in");
    }

    public static void clearCookies() {
        // The store is null until initDocCache runs, so this guard lets cookies be cleared
        // earlier; the WebView cookies are removed in any case.
        if (sPersistentCookieStore != null) {
            sPersistentCookieStore.clear();
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    public static List<Cookie> getCookies() {
        return sPersistentCookieStore != null ? sPersistentCookieStore.getCookies() : null;
    }

    private static DocCache sCache;

    public static boolean showNetworkNotAvailError(Context context) {
        boolean retVal = false;

        // Returns true only when it showed the no-network dialog; a null context gives false with
        // no dialog.
        if (context != null && !isNetworkAvail(context)) {
            retVal = true;
            ErrorDialog.show(context, "", context.getResources().getString(R.string.no_network), context.getResources().getString(R.string.ok), "");
        }

        return retVal;
    }

    public static boolean isNetworkAvail(Context context) {
        boolean retVal = false;

        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only a connected active network counts; no active network, or one still connecting,
            // gives false.
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            if (netInfo != null && netInfo.isConnected()) {
                retVal = true;
            }
        }

        return retVal;
    }

    public APIMethod(Context pContext) {
        // Only the application context is kept, so the object does not hold the caller's context;
        // with a null context call returns null without any request.
        if (pContext != null) {
            mContext = pContext.getApplicationContext();
        }
        // Two attempts by default; setMaxRetries changes it, and a count of 0 or less makes
        // requestData return the empty string at once.
        mMaxRetires = 2;
        mData = new ArrayList<BasicNameValuePair>();
        headers = new HashMap<String, String>();
        mErrorCode = -1;
        forceUpdate(false);
    }

    public String call() {
        return call(DEFAULT_RETRY_INTERVAL);
    }

    public String call(int retryInterval) {
        String retVal = null;

        if (mContext != null) {
            String url = getURL();
            // Portuguese builds add cur_lng=pt, opening a query or extending one; the cache key
            // below is this full URL, so each language is cached apart.
            if(mContext.getResources().getBoolean(R.bool.is_portuguese)){
                if(!url.contains("?")){
                    url += "?cur_lng=pt";
                } else{
                    url += "&cur_lng=pt";
                }
            }

            if (mIsCacheable && !mForceUpdate) {
                // A cached copy younger than the default age is used; with no network any age is
                // accepted, since elapsed time never reaches Long.MAX_VALUE.
                long maxCacheAge = DocCache.DEFAULT_MAX_CACHE_AGE;

                if (!isNetworkAvail(mContext)) {
                    maxCacheAge = Long.MAX_VALUE;
                }

                // sCache must already exist from initDocCache; getDoc returns the empty string on
                // a miss, which leaves mIsCachedResponse false.
                retVal = sCache.getDoc(url, maxCacheAge);
                mIsCachedResponse = !TextUtils.isEmpty(retVal);
            }

            // A cache hit skips the network; with mUseCacheOnly set a miss stays as it is, the
            // empty string for a cacheable call and null otherwise.
            if (!mUseCacheOnly && TextUtils.isEmpty(retVal)) {
                if (!isNetworkAvail(mContext)) {
                    Logger.l("no network and could not find cache item for " + url);

                    // No network and no cached copy: the empty string reports that nothing was
                    // loaded, and parsing below is skipped.
                    retVal = "";

                } else {
                    retVal = requestData(url, retryInterval);
                }
            }

            if (!TextUtils.isEmpty(retVal)) {
                Logger.l(getClass().getName() + "Response: " + retVal);

                boolean parsedOK = false;
                try {
                    JSONObject json = new JSONObject(retVal);

                    try {
                        // A reply without ErrorCode throws here; the error is logged, mErrorCode
                        // keeps its earlier value, and parse still runs on the JSON.
                        mErrorCode = json.getInt("ErrorCode");
                        if (json.has("ReturnString")) {
                            mReturnString = json.getString("ReturnString");
                        }
                        if (mErrorCode != 0) {
                            Logger.l("error-code: " + mErrorCode);
                        }
                        Logger.l("return-string: " + mReturnString);
                    } catch (Exception e) {
                        Logger.l(e);
                    }

                    // parse is the subclass hook; text that is not JSON throws before it and a
                    // false result blocks caching, so only accepted replies enter the cache.
                    parsedOK = parse(json);

                } catch (Exception e) {
                    Logger.l(e);
                }

                if (parsedOK && mIsCacheable) {
                    sCache.insertDoc(url, retVal);
                }
            }
        }

        // The raw reply text is returned whether or not parsing succeeded; the parse outcome shows
        // through getErrorCode and the subclass's own fields.
        return retVal;
    }

    public void cancel() {
        // Only sets the flag: requestData checks it before each attempt and readStream between
        // lines, so an attempt already sent is not interrupted.
        mCancelled = true;

        try {
            Logger.l("try to abort request");
        } catch (Exception e) {
            Logger.l(e);
        }
    }

    public boolean isCachedResponse() {
        return mIsCachedResponse;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public void forceUpdate(boolean eanble) {
        mForceUpdate = eanble;
    }

    public void setCacheable(boolean isCacheable) {
        mIsCacheable = isCacheable;
    }

    public void useCacheOnly(boolean useCacheOnly) {
        mUseCacheOnly = useCacheOnly;
    }

    public void setMaxRetries(int count) {
        mMaxRetires = count;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getReturnString() {
        return mReturnString;
    }

    public static void initDocCache(Context pContext) {
        // call needs sCache for cacheable methods and clearDocCahce needs it too; the cookie store
        // is attached to every request's context in createHttpClient.
        sCache = new DocCache(pContext);
        sPersistentCookieStore = new PersistentCookieStore(pContext);
    }

    public static void clearDocCahce() {
        sCache.clearCache();
    }

    protected ArrayList<BasicNameValuePair> getData() {
        return mData;
    }

    protected Map<String, String> getHeaders() {
        return headers;
    }

    protected void clearParams() {
        mData.clear();
    }

    protected void addParams(String key, String value) {
        // Names may repeat; removeParam drops every pair with a given name.
        mData.add(new BasicNameValuePair(key, value));
    }

    protected void addParams(String key, int value) {
        mData.add(new BasicNameValuePair(key, String.valueOf(value)));
    }

    protected void addHeader(String key, String value) {
        headers.put(key, value);
    }

    protected void removeParam(String key) {
        // params are stored as name/value pairs, so match them by name
        Iterator<BasicNameValuePair> it = mData.iterator();
        // Removing through the iterator avoids a ConcurrentModificationException and drops every
        // pair with this name, not only the first.
        while (it.hasNext()) {
            if (it.next().getName().equals(key)) {
                it.remove();
            }
        }
    }

    protected String getString(JSONObject json, String key) {
        // null when the key is absent or its value cannot be read; errors are logged.
        String retVal = null;
        try {
            if (json.has(key)) {
                retVal = json.getString(key);
            }
        } catch (Exception e) {
            Logger.l(e);
        }

        return retVal;
    }

    protected int getInt(JSONObject json, String key) {
        // Missing keys and values that cannot be read as an int give 0, the same as a real 0.
        int retVal = 0;

        try {
            if (json.has(key)) {
                retVal = json.getInt(key);
            }
        } catch (Exception e) {
            Logger.l(e);
        }

        return retVal;
    }

    protected boolean getBoolean(JSONObject json, String key) {
        boolean retVal = false;

        try {
            if (json.has(key)) {
                retVal = json.getBoolean(key);
            }
        } catch (Exception e) {
            Logger.l(e);
        }

        return retVal;
    }

    protected float getFloat(JSONObject json, String key) {
        // Read as a double and narrowed to float; missing or unreadable values give 0.
        float retVal = 0;

        try {
            if (json.has(key)) {
                retVal = (float) json.getDouble(key);
            }
        } catch (Exception e) {
            Logger.l(e);
        }
        return retVal;
    }

    /**
     * mResultCode is reset at the start of each request, so a later call on the same object runs
     * the loop again.
     */
    private String requestData(String urlStr, int retryInterval) {
        StringBuffer res = new StringBuffer();

        // With two attempts and a 500 ms interval: a 500 then a 200 means one 500 ms sleep and the
        // second body returned; two failures mean two sleeps and an empty string.
        int iTry = 0;
        HttpResponse response = null;
        mResultCode = 0;
        while (!mCancelled && mResultCode != HttpStatus.SC_OK && iTry < mMaxRetires) {
            HttpClient httpClient = null;
            try {
                // create the client
                httpClient = createHttpClient();

                // make the request
                mRequest = createRequest(urlStr);

                // getUserAgent fills mVersion, mLocale, mDeviceId and mModel as a side effect, so
                // it must run before the headers that read them.
                mRequest.setHeader(HTTP.USER_AGENT, getUserAgent(mContext));
                mRequest.setHeader("deviceType", "Android");
                mRequest.setHeader("oSVersion", Build.VERSION.RELEASE);
                mRequest.setHeader("appVersion", mVersion);
                mRequest.setHeader("locale", mLocale);
                mRequest.setHeader("deviceId", mDeviceId);
                mRequest.setHeader("deviceModel", mModel);
                mRequest.setHeader("appType", "Storefront");

                // Cookies saved under the "cookies" preference are sent as a raw header, besides
                // those the cookie store in mHttpContext adds.
                String cookieField = Pref.getPrefString("cookies", null);
                if (cookieField != null) {
                    mRequest.setHeader("Cookie", cookieField);
                }

                Logger.l("request: " + urlStr);
                response = httpClient.execute(mRequest, mHttpContext);
                mResultCode = response.getStatusLine().getStatusCode();
                // Only a 200 body is read; any other status is logged and the loop treats it as a
                // failed attempt.
                if (mResultCode != HttpStatus.SC_OK) {
                    Logger.l(response.getStatusLine().getReasonPhrase());
                } else {
                    readStream(response, res);
                }

                response.getEntity().consumeContent();

            } catch (Exception e) {
                Logger.l(e);
            } finally {
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }

            // if got no response - sleep for a while
            if (mResultCode != HttpStatus.SC_OK) {
                Logger.l("wait and try to load again");

                try {
                    Thread.sleep(retryInterval);

                } catch (InterruptedException e) {
                    Logger.l(e);
                }
                res = new StringBuffer();
            }

            iTry++;
        }

        return res.toString();
    }

    public static String mDeviceId;
    public static String mVersion;
    public static String mLocale;
    public static String mModel;
    public static String mMac;

    /**
     * Builds the bracketed User-Agent string and also stores locale, device id, version, model and
     * MAC in the static fields that requestData sends as headers; a null context returns null and
     * leaves them unchanged.
     */
    public static String getUserAgent(Context context) {
        String retVal = null;

        if (context != null) {

            mLocale = getCountry().toUpperCase();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null device id becomes "no id", so neither the header nor the User-Agent carries
            // null.
            mDeviceId = tm.getDeviceId();
            if (mDeviceId == null) {
                mDeviceId = "no id";
            }
            mVersion = "";
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                mVersion = pInfo.versionName;
            } catch (Exception e) {
                Logger.l(e);
            }
            mModel = android.os.Build.MODEL;
            mMac = getMacAddress(context);

            retVal = "Android [" + Build.VERSION.RELEASE + "][" + mVersion + "][" + mLocale + "][" + mDeviceId + "][" + mMac + "][" + mModel + "][Storefront]";
        }

        return retVal;
    }

    private static String getMacAddress(Context context) {
        // Gives the empty string when the Wi-Fi service reports no address or the lookup throws.
        String retVal = "";

        try {
            WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            retVal = wimanager.getConnectionInfo().getMacAddress();
            if (retVal == null) {
                retVal = "";
            }

        } catch (Exception e) {
            Logger.l(e);
        }
        return retVal;
    }

    private void readStream(HttpResponse response, StringBuffer res) {

        try {
            InputStream is = response.getEntity().getContent();

            try {
                // Lines are decoded as UTF-8 and appended without their line breaks, so a
                // multi-line JSON reply arrives joined into one line.
                BufferedReader rd = new BufferedReader(new InputStreamReader(is, "utf-8"));
                String line;

                try {
                    line = rd.readLine();
                    // Stops early once mCancelled is set, leaving a partial body; the status is
                    // already 200, so requestData does not retry it.
                    while (!mCancelled && line != null) {
                        res.append(line);
                        line = rd.readLine();
                    }
                } catch (Exception e) {
                    Logger.l(e);
                }

                rd.close();

            } catch (Exception e) {
                Logger.l("Error while reading");
            }

            is.close();

        } catch (Exception e) {
            Logger.l("Error while opening input stream");
        }

    }

    private static PersistentCookieStore sPersistentCookieStore;

    private HttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();
        // 10 s to connect and 15 s without data before an attempt throws, which requestData counts
        // as a failed attempt.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 15000);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // HTTP_PROTOCOL is https while USE_SSL holds, so plain http on port 80 and https on port
        // 443 are both available.
        schemeRegistry.register(new Scheme(HTTP_PROTOCOL, SSLSocketFactory.getSocketFactory(), 443));

        mHttpContext = new BasicHttpContext();
        // Every request shares the static cookie store, so cookies received on one call are sent
        // on the next and persist in the store initDocCache created.
        mHttpContext.setAttribute(ClientContext.COOKIE_STORE, sPersistentCookieStore);
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        return new DefaultHttpClient(cm, params);
    }

    public static String getRelevantServerURL() {
        String retVal;
        // Returns SERVER_URL_MANUALLY whenever the flag is set, even if that field is still null.
        if (!CHANGE_SERVER_URL_MANUALLY) {
            retVal = URL_BASE;
        } else {
            retVal = SERVER_URL_MANUALLY;
        }
        return retVal;
    }

    /** The root of the server that getRelevantServerURL names (without "/mobileApi"), for its pages and images. */
    public static String getRelevantServerRootURL() {
        // Every "/mobileApi" occurrence is removed; with the built-in URL this leaves scheme and
        // SERVER, the same text as IMAGES_URL.
        return getRelevantServerURL().replace("/mobileApi", "");
    }

    /** One of the fixed addresses above (IMAGES_URL and a path), with that path on the server that getRelevantServerURL names. */
    public static String onRelevantServer(String fixedUrl) {
        // fixedUrl must start with IMAGES_URL: that many characters are cut off and the rest, such
        // as "/images/" for IMAGE_URL, is put after the current root.
        return getRelevantServerRootURL() + fixedUrl.substring(IMAGES_URL.length());
    }

    public static String getRelevantPCIServerURL() {
        String retVal;
        if (!CHANGE_SERVER_PCI_URL_MANUALLY) {
            retVal = SERVER_PCI;
        } else {
            retVal = PCI_SERVER_URL_MANUALLY;
        }
        return retVal;
    }
}
