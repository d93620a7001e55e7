/*
 * Fixed settings read at run time: the default search position and radius, fonts, layout weights,
 * limits for tips and visits, server field names, and the ordering of the About Us, Help and
 * business-detail sections. The list fields are built once when the class loads, and their
 * contents can be changed by any code.
 */
package com.albelia;

import com.albelia.ui.fragments.biz.BusinessDetailsNewFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class Constants {

  /**
   * This is the default search position. MCApp.loadBusinesses pairs it with DEFAULT_RADIUS, so it
   * is not the device location.
   */
  public static final float DEFAULT_LAT_LOCATION = 38.917957f;
  public static final float DEFAULT_LNG_LOCATION = -77.037620f;

  public static final boolean SHOULD_SHOW_POPUP_AFTER_NOTIFICATION = false;
  public static final boolean SHOULD_SPLIT_TAX_ON_SPLIT_EVENLY_FROM_ALL_THE_TAX = true;
  public static final boolean IS_REGULAR_BOLD_BUTTON = false;

  //Search Params
  public static final int DEFAULT_RADIUS = 160;

  public static final String REGULAR_FONT = "ProximaNovaSoftRegular.otf";
  public static final String BOLD_FONT = "ProximaNovaSoftBold.ttf";

  public static final boolean DEBUG_MODE = false;
  /**
   * Tied to DEBUG_MODE, so turning on debug mode also turns on logs.
   */
  public static final boolean SHOW_LOGS = DEBUG_MODE;

  public static final float GOOGLE_WALLET_LIMIT = 1800f;

  // Change Date Format Here
  public static final String DATE_FORMAT_ON_HISTORY_PAGE = "MM/dd/yyyy";

  public static final String LOCALE = "en_US";
  public static final String COUNTRY = "us";
  public static final boolean MIX_PANEL_DEBUG = false;

  public static final float DEFAULT_MAX_TIP = 100f;

  public static final int BUSINESS_LIST_NUMBER_OF_TABS = 3;

  public static final int DEFAULT_TYPE_FOR_NIKOOVIM = 2;
  /**
   * Visit cap. MCApp stores the progress value modulo this, and on a first run uses it as the
   * starting quantity.
   */
  public static final int MAX_NIKOOVIM = 10;

  public static final String APP_TYPE = "Ledo";
  /**
   * Evaluates to the query fragment appType=Ledo.
   */
  public static final String APP_TYPE_URL = "appType" + "=" + APP_TYPE;

  public static final int CHAIN_ID = 54;

  public static final String OPEN_HOURS_FIELD = "open_text";
  public static final String LOCATION_NAME_FIELD = "LocationName";

  public static final String BUSINESS_NAME_FIELD = "RegionName";

  /**
   * With DESCRIPTION_LAYOUT_WEIGHT this sums to 1.0, a 40/60 split, so change both together.
   */
  public static final float MAP_LAYOUT_WEIGHT = 0.4f;
  public static final float DESCRIPTION_LAYOUT_WEIGHT = 0.6f;

  public static final int SPLASH_STEPS = 6;

  /**
   * Keys and titles are parallel lists matched by index, so the key Our Story is shown as About
   * Us. An entry added to one list needs one at the same index in the other, and the help lists
   * below follow the same rule.
   */
  public static ArrayList<String> ABOUT_US_ORDER_KEYS = new ArrayList<String>(
          Arrays.asList("Our Story", "Terms & Conditions", "Privacy Policy"));
  public static ArrayList<String> ABOUT_US_ORDER_TITLES = new ArrayList<String>(
          Arrays.asList("About Us", "Terms & Conditions", "Privacy Policy"));

  /**
   * Final fixes only the reference. The list starts empty and its contents can still change.
   */
  public static final ArrayList<String> HEADER_SHOULD_CHANGE_TO_ABOUT_US = new ArrayList<String>();

  public static ArrayList<String> HELP_ORDER_KEYS =
          new ArrayList<String>(Arrays.asList("Tutorial", "FAQ"));
  public static ArrayList<String> HELP_ORDER_TITLES =
          new ArrayList<String>(Arrays.asList("Tutorial", "App FAQ"));
  public static final ArrayList<String> HEADER_SHOULD_CHANGE_TO_HELP = new ArrayList<String>();

  public static final ArrayList<BusinessDetailsNewFragment.BusinessDetailsNew> BUSINESS_DETAILS_NEW =
          new ArrayList<BusinessDetailsNewFragment.BusinessDetailsNew>(Arrays.asList(
                  BusinessDetailsNewFragment.BusinessDetailsNew.CALL_BTN,
                  BusinessDetailsNewFragment.BusinessDetailsNew.LOCATION_BTN,
                  BusinessDetailsNewFragment.BusinessDetailsNew.NAME_ADDRESS,
                  BusinessDetailsNewFragment.BusinessDetailsNew.MAP,
                  BusinessDetailsNewFragment.BusinessDetailsNew.ABOUT_DIRECTIONS,
                  BusinessDetailsNewFragment.BusinessDetailsNew.OPEN_HOURS,
                  BusinessDetailsNewFragment.BusinessDetailsNew.PICKUP));
}
