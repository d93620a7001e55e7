/*
 * Wraps a Mixpanel client in static helpers that stage event properties and profile counters in
 * shared static fields and then send them. An instance must be constructed first: it creates the
 * client, registers the super properties and starts push handling, and every static method uses
 * the static mixpanel field it sets. Event properties build up in one shared JSONObject through
 * addProperty and are sent and cleared by sendEvent, so everything added since the last send rides
 * on the next tracked event. Profile counters live in separate integer and float maps, and each is
 * sent as an increment and then set back to null.
 */
package com.albelia.stats;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.albelia.Logger;
import com.albelia.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; the constructor only fills the static fields, so building a second
 * instance re-runs client setup and registers the super properties again.
 */
public class Analytics {
    private static final String TAG = Analytics.class.getSimpleName();
    /**
     * Event name sendNormalErrorEvent tracks through sendErrorEvent.
     */
    private static final  String NORMAL_ERROR = "normal error";
    private static final  String APP_OPEN = "App Open";
    public static final  String FB_DEFERRD_APP_LINK = "fetched FB Deferred App Link";

    /**
     * Key whose value is "normal" or "pickup", chosen in sendGotCodeEvent.
     */
    private static final  String GOT_CODE_BUSINESS_TYPE = "pickup";
    private static final  String GOT_CODE_IS_QUICK = "quick";
    private static final  String GOT_CODE_TYPE_PICKUP = "pickup";
    private static final  String GOT_CODE_TYPE_NORMAL = "normal";

    /**
     * Property keys written by sendMadePaymentEvent; the full-payment flag is stored as 1 or 0.
     */
    private static final  String MADE_PAYMENT_FULL_PAYMENT = "fullPayment";
    private static final  String MADE_PAYMENT_HOW = "how";
    private static final  String MADE_PAYMENT_METHOD_TYPE = "methodType";

    private static final String ERROR_CODE = "errorCode";
    private static final String ERROR_DESCRIPTION = "errorDescription";

    //properties Profile

    private static final String PROFILE_PROPERTY_PAYMENTS = "payments";
    /**
     * Keys of people-profile counters; each send adds the staged amount to the profile's existing
     * total.
     */
    private static final String PROFILE_PROPERTY_AMOUNT_PAYED = "amount payed";
    private static final String PROFILE_PROPERTY_TIP = "tip";
    private static final String PROFILE_PROPERTY_ADDED_FREIND_TO_TABLE = "Friend added to the tablee";
    private static final String PROFILE_PROPERTY_REDEEMED_REWARD = "redeemed reward";
    private static final String PROFILE_PROPERTY_OPEN_TABLE_PICKUP = "opened table pickup";
    private static final String PROFILE_PROPERTY_OPEN_TABLE_NORMAL = "opened table normal";

    private static final String FIRST_NAME = "first name";
    private static final String LAST_NAME = "last name";
    private static final String EMAIL = "email";

    private static final String REORDER_SUBMITTED = "Reorder submitted";

    public static final String DELIVERY = "Delivery";
    public static final String PICK_UP = "Pick Up";

    /**
     * Values expected for the how argument of sendMadePaymentEvent, which records the int as given
     * without checking its range.
     */
    public static final int MADE_PAYMENT_SPLIT = 1;
    public static final int MADE_PAYMENT_BY_ITEM = 2;
    public static final int MADE_PAYMENT_ALL = 3;
    public static final int MADE_PAYMENT_MANUAL_EDIT = 4;

    /**
     * Set next to the plain email key in sendUserDetails, so both keys hold the same address.
     */
    private static final String $EMAIL = "$email";


    /**
     * Pending properties for the next tracked event; null until the first addProperty and again
     * after every sendEvent.
     */
    public static JSONObject properties;
    /**
     * Pending integer increments; a new map is made on demand and dropped after each send.
     */
    public static Map<String, Integer> profileProperties;
    /**
     * Pending float increments, kept apart from the integer map so each goes out through its own
     * increment call.
     */
    public static Map<String, Float> profilefloatProperties;

    public static final String SUPER_PROPERTIES_OS_TYPE = "OS type";
    public static final String SUPER_PROPERTIES_OS_VERSION = "OS version";
    public static final String SUPER_PROPERTIES_APP_VERSION_NUMBER = "app version number";
    public static final String SUPER_PROPERTIES_BUILD = "build";
    public static final String SUPER_PROPERTIES_LOCALE = "locale";

    /**
     * Null until the constructor runs, so any static send before then fails on this field.
     */
    public static MixpanelAPI mixpanel;

    /**
     * The client must exist before initSuperProperties, because that method ends by registering on
     * it.
     */
    public Analytics(Context ctx) {
        mixpanel = MixpanelAPI.getInstance(ctx, ctx.getResources().getString(R.string.mix_panel_production_key));
        initSuperProperties(ctx);
        mixpanel.getPeople().initPushHandling(ctx.getResources().getString(R.string.google_project_number));
    }

    /**
     * Fills the shared pending map and registers it as super properties; those entries also stay
     * in the pending map, so the next sendEvent sends them once more as event properties before
     * clearing.
     */
    private void initSuperProperties(Context ctx) {
        addProperty(SUPER_PROPERTIES_OS_TYPE, "Android");
        addProperty(SUPER_PROPERTIES_OS_VERSION, Build.VERSION.SDK_INT);
        // If the package lookup fails, version and build are only logged and left out, while OS
        // type, OS version and locale are still registered.
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            String version = pInfo.versionName;
            int buildNumber = pInfo.versionCode;
            addProperty(SUPER_PROPERTIES_APP_VERSION_NUMBER, version);
            addProperty(SUPER_PROPERTIES_BUILD, buildNumber);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.l(e);
        }
        addProperty(SUPER_PROPERTIES_LOCALE, "en_US");
        // Registers the whole pending map, including any property staged before construction.
        mixpanel.registerSuperProperties(properties);
    }

    /**
     * Uses the same decimal string id for events and for the people profile, e.g. 42 becomes "42",
     * then sets the name and email properties on that profile.
     */
    public static void initMixPanelNotification(int userId, String fName, String lName, String email) {
        Logger.d(TAG, "MixPanel-" + "userId: " + userId);
        mixpanel.identify(Integer.toString(userId));
        mixpanel.getPeople().identify(Integer.toString(userId));
        sendUserDetails(fName, lName, email);
    }

    /**
     * Pushes queued data to the server now instead of waiting for the library's own flush.
     */
    public static void onDestroy() {
        mixpanel.flush();
    }

    private static void initProfilePropertiesIfNeed() {
        if (profileProperties == null) {
            profileProperties = new HashMap<String, Integer>();
        }
    }

    private static void initProfileFloatPropertiesIfNeed() {
        if (profilefloatProperties== null) {
            profilefloatProperties = new HashMap<String, Float>();
        }
    }

    /**
     * Staging the same key twice keeps only the last value, since put overwrites.
     */
    private static void addProfileProperty(String key, int value) {
        initProfilePropertiesIfNeed();
        profileProperties.put(key, value);
    }

    private static void addProfileProperty(String key,float value) {
        initProfileFloatPropertiesIfNeed();
        profilefloatProperties.put(key, value);
    }

    private static void addProperty(String key, String value) {
        initPropertiesIfNeed();
        try {
            properties.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the map even when nothing was staged, so a later send starts empty.
     */
    private static void sendProfilePropertyEvent() {
        if (profileProperties != null) {
            mixpanel.getPeople().increment(profileProperties);
        }
        profileProperties =null;
    }
    private static void sendProfilePropertyFloatEvent() {
        if (profilefloatProperties != null) {
            mixpanel.getPeople().increment(profilefloatProperties);
        }
        profilefloatProperties = null;
    }
    /**
     * Only logs the staged float increments; nothing is sent.
     */
    private static void sendProfileFloatPropertyLogs() {
        Logger.d(TAG, "profile properties Event");
        Logger.d(TAG, "========================");
        if (profilefloatProperties != null) {
            for (Map.Entry<String, Float> entry : profilefloatProperties.entrySet()) {
                Logger.d(TAG, entry.getKey() + ": " + String.valueOf(entry.getValue()));
            }
        }
    }
    /**
     * Logging only; the map is neither sent nor cleared.
     */
    public static void sendProfilePropertyLogs() {
        Logger.d(TAG, "profile properties Event");
        Logger.d(TAG, "========================");
        if (profileProperties != null) {
            for (Map.Entry<String, Integer> entry : profileProperties.entrySet()) {
                Logger.d(TAG, entry.getKey() + ": " + String.valueOf(entry.getValue()));
            }
        }
    }

    public static void addProperty(String key, int value) {
        initPropertiesIfNeed();
        try {
            properties.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored as a number: true becomes 1 and false becomes 0.
     */
    public static void addProperty(String key, boolean value) {
        initPropertiesIfNeed();
        int intValue = convertBooleanToInt(value);
        try {
            properties.put(key, intValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static int convertBooleanToInt(boolean value) {
        int intValue = 0;
        if (value) {
            intValue = 1;
        }
        return intValue;
    }

    /**
     * Tracks with whatever is staged, or null when nothing was added, then resets so the next
     * event starts with no properties.
     */
    public static void sendEvent(String event) {
        mixpanel.track(event, properties);
        properties = null;
    }

    /**
     * Starts the library's timer for this name; the duration is attached when an event of the same
     * name is later tracked through sendEvent.
     */
    public static void sendTimedEvent(String event) {
        mixpanel.timeEvent(event);
    }

    /**
     * Logs each staged key and value without sending or clearing the map.
     */
    private static void sendLogs(String event) {
        Logger.d(TAG, "event: " + event);
        Logger.d(TAG, "=====================");
        if (properties != null) {
            Iterator<?> keys = properties.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                try {
                    // Null values are skipped, so only present entries are printed.
                    if (properties != null && properties.get(key) != null)
                        Logger.d(TAG, key + ": " + properties.get(key).toString());
                } catch (JSONException e) {
                    Logger.l(e);
                }
            }
        }
    }

    private static void initPropertiesIfNeed() {
        if (properties == null) {
            properties = new JSONObject();
        }
    }

    /**
     * Only stages properties and tracks nothing; they go out with the next sendEvent. Example:
     * isQuickPay true, isPickup false stages quick=1 and pickup="normal".
     */
    public static void sendGotCodeEvent(boolean isQuickPay, boolean isPickup) {
        addProperty(GOT_CODE_IS_QUICK, isQuickPay);
        String busniessType = GOT_CODE_TYPE_NORMAL;
        if (isPickup) {
            busniessType = GOT_CODE_TYPE_PICKUP;
        }
        addProperty(GOT_CODE_BUSINESS_TYPE, busniessType);
    }

    /**
     * Stages three properties without tracking, like sendGotCodeEvent; the next sendEvent carries
     * them.
     */
    public static void sendMadePaymentEvent(boolean isFullPayment, int how, String methodType) {
        addProperty(MADE_PAYMENT_FULL_PAYMENT, isFullPayment);
        addProperty(MADE_PAYMENT_HOW, how);
        addProperty(MADE_PAYMENT_METHOD_TYPE, methodType);
    }

    /**
     * Adds the code and description to any properties already staged, then tracks them all under
     * the given event name.
     */
    public static void sendErrorEvent(String errorEvent, int errorCode, String errorDescription) {
        addProperty(ERROR_CODE, errorCode);
        addProperty(ERROR_DESCRIPTION, errorDescription);
        sendEvent(errorEvent);
    }

    /**
     * Tracks the error under the fixed "normal error" name.
     */
    public static void sendNormalErrorEvent(int errorCode, String errorDescription) {
        sendErrorEvent(NORMAL_ERROR, errorCode, errorDescription);
    }

    /**
     * Adds one to the profile's payments counter right away.
     */
    public static void sendProfilePropertiesPayment() {
        addProfileProperty(PROFILE_PROPERTY_PAYMENTS,1);
        sendProfilePropertyEvent();
    }

    /**
     * Adds the amount to the profile's running float total, e.g. paying 12.5 twice raises it by
     * 25.0.
     */
    public static void sendProfilePropertiesAmountPayed(float amount) {
        addProfileProperty(PROFILE_PROPERTY_AMOUNT_PAYED, amount);
        sendProfilePropertyFloatEvent();
    }

    /**
     * Adds the tip to its own running float total through the same float path.
     */
    public static void sendProfilePropertiesTip(float tip) {
        addProfileProperty(PROFILE_PROPERTY_TIP, tip);
        sendProfilePropertyFloatEvent();
    }
    public static void sendProfilePropertiesAddedFreindToTable() {
        addProfileProperty(PROFILE_PROPERTY_ADDED_FREIND_TO_TABLE, 1);
        sendProfilePropertyEvent();
    }

    /**
     * True adds 1 and false adds -1, so the counter holds redemptions minus non-redemptions and
     * can go below zero.
     */
    public static void sendProfilePropertiesRedeemedReward(boolean isRedeem) {
        int redeemReward = -1;
        if (isRedeem) {
            redeemReward = 1;
        }
        addProfileProperty(PROFILE_PROPERTY_REDEEMED_REWARD, redeemReward);
        sendProfilePropertyEvent();
    }
    /**
     * The pickup and normal counters are separate keys, each raised by one per call.
     */
    public static void sendProfilePropertiesOpenTablePickup() {
        addProfileProperty(PROFILE_PROPERTY_OPEN_TABLE_PICKUP, 1);
        sendProfilePropertyEvent();
    }
    public static void sendProfilePropertiesOpenTableNormal() {
        addProfileProperty(PROFILE_PROPERTY_OPEN_TABLE_NORMAL, 1);
        sendProfilePropertyEvent();
    }

    /**
     * Records a charge on the people profile with no extra properties; it does not go through the
     * staged event map.
     */
    public static void sendRevenueEvent(float totalPaid) {
        mixpanel.getPeople().trackCharge(totalPaid, null);
        Logger.d(TAG, "Add " + totalPaid + " to revenue");
    }

    /**
     * Sets profile values, overwriting earlier ones instead of incrementing them.
     */
    public static void sendUserDetails(String fName, String lName, String email) {
        mixpanel.getPeople().set(EMAIL, email);
        mixpanel.getPeople().set($EMAIL, email);
        mixpanel.getPeople().set(LAST_NAME, lName);
        mixpanel.getPeople().set(FIRST_NAME, fName);
    }

    /**
     * Shares its event name with sendReorderSubmitted; only the property key differs, which tells
     * a success from a plain submit.
     */
    public static void sendReorderSubmittedSuccess(int NumOfItemsSelected) {
        addProperty("Number of items selected success", NumOfItemsSelected);
        sendEvent(REORDER_SUBMITTED);
    }

    /**
     * Sends the count under "Number of items selected", plus anything already staged.
     */
    public static void sendReorderSubmitted(int NumOfItemsSelected) {
        addProperty("Number of items selected", NumOfItemsSelected);
        sendEvent(REORDER_SUBMITTED);
    }

    /**
     * The flag is sent as the given string, not converted to 1 or 0 like boolean properties.
     */
    public static void sendOpenApp(String firstTime) {
        addProperty("First time", firstTime);
        sendEvent(APP_OPEN);

    }

    /**
     * Tracks the link under the public event name, so other code can match that name.
     */
    public static void sendFacebookDeferredAppLink(String URL) {
        addProperty("url", URL);
        sendEvent(FB_DEFERRD_APP_LINK);

    }

    /**
     * Public event names for user actions; pass one to sendEvent, optionally after staging
     * properties.
     */
    public static final String SPLIT_EVENLY_TAB = "Split Evenly tab";
    public static final String SPLIT_BY_ITEM_TAB = "Split by item tab";
    public static final String SELECT_AN_ORDER = "Select an order";
    public static final String SPLIT_EVENLY_SUBMIT_BUTTON = "Split evenly submit button";

    public static final String BACK_TO_TUTORIAL_SIGN_IN = "Back to Tutorial sign in";
    public static final String BACK_TO_TUTORIAL_REGISTER = "Back to Tutorial register";
    public static final String GO_TO_REGISTER = "Go to register";

    public static final String FACEBOOK_SIGN_IN = "Facebook Sign In";

    public static final String FACEBOOK_REGISTER = "Facebook Register";
    public static final String PAYPAL_SIGN_IN = "PayPal Sign in";
    public static final String PAYPAL_REGISTER = "payPal Register";

    public static final String GOOGLE_SIGN_IN_ = "Google+ Sign in";
    public static final String GOOGLE_REGISTER = "Google+ register";
    public static final String EMAIL_REGISTER_CONFIRM = "Email Register confirm";
    public static final String EMAIL_SIGN_IN_CONFIRM = "Email Sign in confirm";
    public static final String SKIP_BUTTON = "Skip button";
    public static final String FRIEND_ADDED_TO_THE_TABLE = "Friend added to the table";
    public static final String SELECT_HISTORY_TAB = "Select History Tab";
    public static final String REORDER_TAB_SELECTED = "Reorder tab selected";
    public static final String GO_HOME_FROM_BILL = "Go home from bill";

    public static final String SIGN_IN = "Sign In";
    public static final String SIGN_UP = "Sign Up";
    public static final String FORGOT_YOUR_PIN = "Forgot your PIN";
    public static final String SELECT_STATES_TAB = "Select States tab";

    public static final String SEARCH_ICON = "Search icon";
    public static final String SELECT_A_LOCATION = "Select a location";
    public static final String CALL_NOW = "Call now";
    public static final String GET_DIRECTIONS = "Get directions";

    public static final String PERSONAL_INFORMATION = "Personal information";
    public static final String LOGOUT = "Logout";
    public static final String INVITE_FRIEND_TO_THE_APP_SELECTED = "Invite friend to the app selected";
    public static final String ADD_A_FRIEND_DOEN_BUTTON = "Add a Friend Done button";
    public static final String ADD_A_FRIEND_TO_THE_TABLE_SELECTED = "Add a Friend to the table selected";

    public static final String MY_ACCOUNT = "My Account";
    public static final String HELP = "Help";
    public static final String CONTACT_US = "Contact us";
    public static final String LOCATION = "Location";
    public static final String HISTORY_STATS = "History & Stats";
    public static final String REWARDS = "Rewards";
    public static final String SWIPE_FOR_STEP_1 = "Swipe for step 1";
    public static final String QUICK_CHECK_IN = "Quick Check In";

    public static final String DINE_IN_BUTTON = "Dine in button";
    public static final String RESERVATIONS = "Reservations";

    public static final String MENU = "Menu";

    public static final String UPDATE_INFORMATION = "Update information";
    public static final String ADD_CC_MY_ACCOUNT = "Add CC My Account";
    public static final String ADD_PP_MY_ACCOUNT = "Add PP My Account";

    public static final String CREDIT_CARD_ERROR = "Credit card error";

    public static final  String GIFT_CARDS = "Gift Cards";
    public static final  String MY_ACCOUNT_PAYMENT_METHOD = "My Account Payment Method";
    public static final String SHOWLOGINVIEW = "showLoginView";

    /**
     * MasterPass flow event names, tracked only when passed to sendEvent.
     */
    public static final String MASTERPASS_ALERT_CANCEL = "masterpass alert cancel clicked";
    public static final String MASTERPASS_ALERT_OK = "masterpass alert ok clicked";
    public static final String MASTERPASS_FAILED = "masterpass failed";
    public static final String MASTERPASS_CANCELED = "masterpass canceled";
    public static final String MASTERPASS_SUCCESS = "masterpass success";
    public static final String MASTERPASS_CLICKED = "masterpass clicked";
}
