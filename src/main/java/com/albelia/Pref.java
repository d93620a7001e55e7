/*
 * Stores app settings in one private SharedPreferences file, encrypting both each key name and
 * each value with a password-based DES cipher whose salt comes from the device's ANDROID_ID. init
 * must run before any other call, because it sets the shared context, salt and preferences handle.
 * Every typed setter turns its value into text and goes through setPrefString. Every typed getter
 * reads the decrypted text back and parses it, falling back to 0, false or a default when the
 * entry is missing or unparseable. On top of this sit helpers for the check-in and table state and
 * a time-limited PIN cache.
 */
package com.albelia;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.albelia.data.Business;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.json.JSONObject;

public class Pref {

	/**
	 * Holds the application context rather than the passed one, so the static field does not keep
	 * a screen alive.
	 */
	private static Context mContext;
	private static SharedPreferences sPref;
	
	private static final String PREF_NAME = "com.MyCheckUSA";
	/**
	 * Salt and iteration count shared by every encrypt and decrypt call. Because the salt is
	 * derived from ANDROID_ID, stored entries are tied to the device id that produced them.
	 */
	private static PBEParameterSpec sPBEParamSpec;
	
	public static final String HANDLED_FIRST_TIME = "handled_first_time";
	public static final String PIN = "pin";
	public static final String FACEBOOK_USER_ID = "facebook_user_id";
	public static final String REWARDS = "rewards";
	public static final String IS_USER_VIP = "is_user_vip";
	public static final String COOKIES = "cookies";
	public static final String IS_LOOGED_IN = "is_looged_in";
	public static final String IS_REGISTERED = "is_registered";
	public static final String FINISHED_REGISTER = "finished_register";
	public static final String FORCE_UPDATE_USER_DETAILS = "force_update_user_details";
	public static final String SHOULD_UPDATE_REWARDS_BADGE = "should_update_rewards_badge";
	public static final String VERSION_CODE_PAGE_CONTENT_DB_INIT = "version_code_page_content_db_init";
	public static final String VERSION_CODE_APP_STRINGS_DB_INIT = "version_code_app_strings_db_init";
	/**
	 * Sentinel order id meaning no open order. setCheckInBiz skips writing ORDER_ID when given it,
	 * and setCheckoutBiz writes it.
	 */
	public static final int ORDER_CLOSED = 0;
	
	public static final String CHCKED_IN_BIZ = "checked_in_biz";
	public static final String CHCKED_IN_BIZ_ID = "checked_in_biz_id";
	public static final String CHCKED_IN_BIZ_NAME = "checked_in_biz_name";
	public static final String CHCKED_IN_BIZ_QUICK = "checked_in_biz_quick_pay";
	
	public static final String TABLE_CODE = "table_code";
	public static final String ORDER_ID = "order_id";
	
	public static final String PAYPAL_TOKEN = "paypal_token";
	
	public static final String GOOGLE_WALLET_APPROVED = "google_wallet_approved";
	public static final String GOOGLE_APPROVED = "google_approved";
	
	
	public static final String FIRST_NAME = "first_name";
	public static final String LAST_NAME = "last_name";
	public static final String EMAIL = "email";
	public static final String LAST_USED_LOGIN_EMAIL = "last_used_logCK_CAME_FROM_SELECT_ITEMS_TOTALin_email";
	public static final String LOGIN_PASSWORD= "login_password";
	public static final String PHONE = "phone_number";
	public static final String GUIDE_SHOWN = "guide_shown";	
	
	public static final String IS_TABLE_OPEN = "is_table_open";	
	
	public static final String LAST_TABLE_CLOSE_TIME = "last_table_close_time";
	
	public static final String TOTAL_BENEFITS = "totalBenefits";
	public static final String NIKOOVIM_COUNT = "nikoovim_count";
	public static final String NIKOOVIM_QUANTITY = "nikoovim_quantity";
	public static final String NIKOOVIM_COUNT_OLD = "nikoovim_count_old";
	public static final String NIKOOVIM_UNTIL_NEXT = "nikoovim_until_next";
	
	

	public static final String CAME_FROM_BROWSE_APP = "came_from_browse_app";
	
	public static final String OPENED_DIALOG = "opened_dialog";		
	
	public static final String PIN_SET_TIME = "pin_set_time";
	
	public static final String IS_LOAD_NIKOOVIM_AFTER_PAYMENT = "is_nikoovim_load_after_payment";
	
	
	public static final String TIME_LOGGED_IN = "time_logged_in";
	
	public static final String HAS_BENEFIT ="has_benefit";
	
	public static final String BIZ_LIST_LAST_CLICK = "biz_list_last_click";
	
	public static final String CLUTCH_COLOR = "clutch_color";
	public static final String ENLISHTENMENT = "enlightenment";
	public static final String CLUTCH_BALANCE = "clutch_balance";
	
	public static final String MYCHECK_USER_ID = "mycheck_user_id";
	
	public static final String SHOULD_INIT_MIX_PANEL_NOTIFICATION = "should_init_mix_panel_notifications";

	public static final String PIN_REQUIRED = "pin_required";

	public static final String SHOULD_INSERT_CODE_PIN = "should_show_insert_code_pin";
	
	public static final String IS_BIRTHDAY_POPUP_SHOWN  = "is_birthday_popup_shown";
	
	public static final String SHOULD_SHOW_SURVEY_POPUP = "should_show_survey_thanks_popup";
	
	public static final String SHOULD_FORCE_UPDATE_USER_BALANCE = "should_force_update_balance";
	
	public static final String PAYPAL_EXIT_RESULT = "paypal_exit_result";		
	
	public static final String FIRST_TIME_RATEBIZ = "first_time_ratebiz";			
	
	public static final String SHOULD_SHOW_VIP_POPUP = "should_show_vip_popup";
	
	public static final String SHOW_GUIDE_HOME = "show_guide_home";			
	public static final String SHOW_GUIDE_SPLIT = "show_guide_split";			
	public static final String SHOW_GUIDE_ITEMS = "show_guide_items";

	public static final String HEADER_REWARDS_COUNT = "header_rewards_count";

	public static final String POPUP_TEXT_AFTER_PUSH_NOTIFICATION = "popup_text_after_push_notification";

	public static final String SHOW_POP_UP_ON_LOGIN = "show_pop_up_on_login";

	public static void init(Context context) {
		mContext = context.getApplicationContext();
		try {
			// The ANDROID_ID bytes become the PBE salt with 20 iterations. If this throws, the
			// exception is only logged and the preferences handle is still opened below.
			sPBEParamSpec = new PBEParameterSpec(Settings.Secure
					.getString(context.getContentResolver(),
							android.provider.Settings.Secure.ANDROID_ID)
					.getBytes("utf-8"), 20); // Key salt
		} catch (Exception ex) {
			Logger.l(ex);
		}
		sPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	public static void setListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		// The listener is registered on the raw preferences, so the keys it receives in callbacks
		// are the encrypted key names, not constants like PIN.
		sPref.registerOnSharedPreferenceChangeListener(listener);
	}
	
	public static void setCheckInBiz(Business checkedInBiz, String bizName, int bizId, boolean quickPay,String clientCode, int orderId) {
		if (checkedInBiz == null){
			// A null business is stored as empty text, which getCheckedInBusiness treats as no
			// business.
			Pref.setPrefString(Pref.CHCKED_IN_BIZ, "");
		} else {
			// getCheckedInBusiness parses this text back with JSONObject, so the business's string
			// form and that parser must agree on JSON.
			Pref.setPrefString(Pref.CHCKED_IN_BIZ, checkedInBiz.toString());			
		}
		
		Pref.setPrefString(Pref.CHCKED_IN_BIZ_NAME, bizName);
		Pref.setPrefInt(Pref.CHCKED_IN_BIZ_ID, bizId);
		Pref.setPrefBoolean(Pref.CHCKED_IN_BIZ_QUICK, quickPay);
		Pref.setPrefString(Pref.TABLE_CODE, clientCode);
		Pref.setPrefBoolean(Pref.IS_TABLE_OPEN, true);
		// An orderId of ORDER_CLOSED (0) leaves any previously stored ORDER_ID untouched. For
		// example, checking in again with 0 after order 57 keeps 57.
		if (orderId != ORDER_CLOSED){
			Pref.setPrefInt(Pref.ORDER_ID, orderId);
		}
	}

	public static void setCheckoutBiz(){
		// Resets each key written by setCheckInBiz to its empty value, including ORDER_ID to
		// ORDER_CLOSED and IS_TABLE_OPEN to false.
		Pref.setPrefString(Pref.CHCKED_IN_BIZ, "");
		Pref.setPrefString(Pref.CHCKED_IN_BIZ_NAME, "");
		Pref.setPrefInt(Pref.CHCKED_IN_BIZ_ID, 0);
		Pref.setPrefBoolean(Pref.CHCKED_IN_BIZ_QUICK, false);
		Pref.setPrefString(Pref.TABLE_CODE, "");
		Pref.setPrefInt(Pref.ORDER_ID, ORDER_CLOSED);
		Pref.setPrefBoolean(Pref.IS_TABLE_OPEN, false);
	}

	public static boolean isEncKey(String encKey, String data) {
		// Relies on encryption being deterministic: the fixed password and salt give the same
		// ciphertext for the same input, so equal encrypted text means equal plain data.
		String encData = encrypt(data);
		return encData.equals(encKey);
	}

	public static void cachedPin(String pin) {
		// A null PIN is saved as empty text. Stamping the time and clearing SHOULD_INSERT_CODE_PIN
		// are what let getCachedPin return it.
		setPrefString(PIN, (pin == null) ? "" : pin);
		setPrefLong(PIN_SET_TIME, System.currentTimeMillis());
		setPrefBoolean(SHOULD_INSERT_CODE_PIN,false);
		
	}
	
	public static String getCachedPin(){
		long pinSetTime = getPrefLong(PIN_SET_TIME);
		// The PIN is returned only within 15 minutes (900000 ms) of cachedPin and while
		// SHOULD_INSERT_CODE_PIN is false. For example, a PIN set at time t is returned when read
		// at t+899999 ms, but a read at t+900000 ms gives null.
		return (((System.currentTimeMillis() - pinSetTime) < (15*60*1000))
				&& !getPrefBoolean(SHOULD_INSERT_CODE_PIN)) ? getPrefString(PIN) : null;
	}

	public static Business getCheckedInBusiness() {
		Business business = null;
		String bizJSON = getPrefString(CHCKED_IN_BIZ);
		// Empty text, as written on checkout or for a null business, and a missing entry both give
		// null; malformed JSON is logged and also gives null.
		if(!TextUtils.isEmpty(bizJSON)){
			try{
				business = new Business(new JSONObject(bizJSON));
			} catch(Exception ex){
				Logger.l(ex);
			}
		}
		
		return business;
		
	}

	
	public static void clearCachedPin(){
		// Setting the timestamp to 0 makes the elapsed time in getCachedPin far exceed 15 minutes.
		// The PIN text stays stored but is no longer returned.
		setPrefLong(PIN_SET_TIME, 0);
	}
	
	public static void setPrefString(String pref, String value) {
		// Only the key name is logged, not the value.
		Logger.l("setPrefString " + pref);
		setPrefStringEnc(pref, value);
	}
	public static void setPrefLong(String pref, long value) {
		// Typed setters funnel through setPrefString as text from String.valueOf, so one encrypted
		// string format holds every type. For example, setPrefInt(ORDER_ID, 42) stores the
		// encryption of "42".
		setPrefString(pref, String.valueOf(value));
	}
	public static void setPrefBoolean(String pref, boolean value) {
		setPrefString(pref, String.valueOf(value));
	}
	public static void setPrefInt(String pref, int value) {
		setPrefString(pref, String.valueOf(value));
	}
	public static void setPrefFloat(String pref, float value) {
		setPrefString(pref, String.valueOf(value));
	}
	
	public static String getPrefString(String pref) {
		return getPrefStringEnc(pref);
	}
	public static String getPrefString(String pref, String defaultValue) {
		return getPrefStringEnc(pref, defaultValue);
	}
	public static boolean getPrefBoolean(String pref, boolean defaultValue) {
		String strValue = getPrefStringEnc(pref);
		// A missing or empty entry keeps defaultValue. Any other text goes to
		// Boolean.parseBoolean, which gives true only for "true" ignoring case, so a stored "yes"
		// reads as false rather than the default.
		if (!TextUtils.isEmpty(strValue)) {
			try {
				defaultValue = Boolean.parseBoolean(strValue);
			} catch (Exception ex) {
				Logger.l(ex);
			}
		}
		return defaultValue;
	}
	public static boolean getPrefBoolean(String pref) {
		return getPrefBoolean(pref, false);
	}
	public static long getPrefLong(String pref) {
		String strLong = getPrefStringEnc(pref);
		// A missing, empty or non-numeric entry yields 0; parse errors are logged first.
		if (!TextUtils.isEmpty(strLong)) {
			try {
				return Long.parseLong(strLong);
			} catch (Exception ex) {
				Logger.l(ex);
			}
		}
		return 0L;
		
	}
	public static int getPrefInt(String pref) {
		// Uses the same fallback as getPrefLong: 0 for a missing or non-numeric entry.
		String strInt = getPrefStringEnc(pref);
		if (!TextUtils.isEmpty(strInt)) {
			try {
				return Integer.parseInt(strInt);
			} catch (Exception ex) {
				Logger.l(ex);
			}
		}
		return 0;
	}
	public static float getPrefFloat(String pref) {
		String strFloat = getPrefStringEnc(pref);
		if (!TextUtils.isEmpty(strFloat)) {
			try {
				return Float.parseFloat(strFloat);
			} catch (Exception ex) {
				Logger.l(ex);
			}
		}
		return 0;
	}

	//******* Internal Methods ******//
	private static void setPrefStringEnc(String pref, String value) {
		// The key name is encrypted too, so lookups must re-encrypt the name and depend on getting
		// identical ciphertext each time.
		String encPref = encrypt(pref);
		String encValue = encrypt(value);
		
		SharedPreferences.Editor editor = sPref.edit();
		editor.putString(encPref, encValue);
		// commit writes synchronously, blocking the calling thread until the change is saved.
		editor.commit();
	}
	
	private static String getPrefStringEnc(String pref){
		String searchBy = encrypt(pref);
		// Null means the key was never written; a value that fails to decrypt also comes back as
		// null from decrypt.
		String value = sPref.getString(searchBy, null);
		
		if (value != null) {
			value = decrypt(value);
		}
		return value;
	}
	

	
	private static String getPrefStringEnc(String pref, String defaultValue) {
		String searchBy = encrypt(pref);
		String value = sPref.getString(searchBy, null);
		
		if (value != null) {
			value = decrypt(value);
		} else {
			// defaultValue is used only when the entry is absent; a stored value that fails to
			// decrypt yields null, not the default.
			value = defaultValue;
		}
		return value;
	}
	
	private static String encrypt(String raw) {
		try {	
			// The password characters come from a fixed formula that must match decrypt's loop
			// exactly, or existing entries stop decrypting.
			char[] sod = new char[32];
			for (int k=0; k<sod.length; k++) {
				sod[k] = (char)(40 + k*2 - k/2);
			}
			
			byte[] raw2;
			if (raw != null) {
				raw2 = raw.getBytes("utf-8");
			} else {
				// A null input is encrypted as zero bytes, so storing null and storing "" both
				// read back as "".
				raw2 = new byte[0];		
			}
			SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");		
			SecretKey key = keyFac.generateSecret(new PBEKeySpec(sod)); // sod = secret key
			Cipher ecipher = Cipher.getInstance("PBEWithMD5AndDES");
			ecipher.init(Cipher.ENCRYPT_MODE, key, sPBEParamSpec);		
			
			// NO_WRAP keeps line breaks out of the Base64 text used for stored keys and values.
			byte[] enc = Base64.encode(ecipher.doFinal(raw2), Base64.NO_WRAP);
			
			return new String(enc, "utf-8");
			
		} catch (Exception ex) {
			// Any failure is logged and null is returned.
			Logger.l(ex);
		}
		return null;
	}
	
	private static String decrypt(String raw) {
		try {
			char[] sod = new char[32];
			for (int k=0; k<sod.length; k++) {
				sod[k] = (char)(40 + k*2 - k/2);
			}
			
			byte[] raw2;
			if (raw != null) {
				// DEFAULT decoding also accepts the single-line text produced by encrypt.
				raw2 = Base64.decode(raw, Base64.DEFAULT);
			} else {
				raw2 = new byte[0];
			}
			
			SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");		
			SecretKey key = keyFac.generateSecret(new PBEKeySpec(sod)); // sod = secret key
			
			Cipher dcipher = Cipher.getInstance("PBEWithMD5AndDES");
			dcipher.init(Cipher.DECRYPT_MODE, key, sPBEParamSpec);
					
			// Corrupted text or a different salt typically fails here, which leads to the logged
			// null return below.
			byte[] dec = dcipher.doFinal(raw2);
			
			return new String(dec, "utf-8");
			
		} catch (Exception ex) {
			Logger.l(ex);
		}
		return null;
	}

}
