/*
 * Sets up crash reporting, analytics, location, preferences, Facebook and push when the process
 * starts, then starts background threads that load app strings, page content, businesses and the
 * logged-in user. App strings and page content are first seeded from bundled JSON assets once per
 * version code, then fetched from the server, retrying every 4 seconds until a result arrives. A
 * successful startup string load then starts the visit, reward and benefit loaders through
 * CallApiMehods. Those loaders store results in Pref, notify the home fragment listeners, and
 * after a payment poll every 5 seconds until the server shows a change.
 */
package com.albelia;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.app.GetAppStrings;
import com.albelia.api.methods.app.GetPageContent;
import com.albelia.api.methods.biz.GetBusinessList;
import com.albelia.api.methods.reward.GetBenfitNikovim;
import com.albelia.api.methods.reward.GetRewardStatus;
import com.albelia.api.methods.reward.IsBenefitMatchConditionsQuick;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.data.AppStrings;
import com.albelia.data.PageContent;
import com.albelia.data.RewardStatus;
import com.albelia.data.UserDetails;
import com.albelia.stats.Analytics;
import com.albelia.ui.fragments.HomeFragment;
import com.albelia.ui.gw.GoogleManager;
import com.albelia.utils.FileUtils;
import com.albelia.utils.GPSUtil;
import com.albelia.utils.database.DatabaseHelper;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MCApp extends Application
{
    private static final String APP_STRING_FILE_NAME = "app_strings.json";
    private static final String PAGE_CONTENT_FILE_NAME = "page_content.json";

    public static String BLOCK_HEAD_BENEFIT_ID = "blockHeadsBenefit";

    /**
     * Replaced by loadRewardStatus on each successful call from a background thread. It stays null
     * until the first success.
     */
    private ArrayList<RewardStatus> mRewardsStatus;
    private HomeFragment.WidgetUpdating widgetListener;
    private HomeFragment.BenefitUpdating benefitListener;
    /**
     * Created in onCreate, so getObject and setObject must not run before it.
     */
    private HashMap<String, Object> mObjects;
    public static final String OBJ_CUSTOM_FRAGMENT = "customFragment";
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // once the app starts.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        new Analytics(this.getApplicationContext());

        // init GPS as soon as possible
        GPSUtil.findMyLocation(this.getApplicationContext());

        // Pref and APIMethod.initDocCache are set up before the loader threads start below,
        // because those threads read and write Pref right away.
        Pref.init(this);
        APIMethod.initDocCache(this);

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        AppLinkData.fetchDeferredAppLinkData(this,
                new AppLinkData.CompletionHandler()
                {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData)
                    {
                        // A null result is skipped, so only an actual link target is sent to
                        // Analytics.
                        if (appLinkData != null)
                            Analytics.sendFacebookDeferredAppLink(appLinkData.getTargetUri().toString());
                    }
                });

        initUrbanAirship();

        mObjects = new HashMap<String, Object>();

        // The flag is set before the first-run work, so every later start takes the else branch
        // and reports a returning open.
        if (!Pref.getPrefBoolean("handled_first_time"))
        {
            Pref.setPrefBoolean("handled_first_time", true);
            Analytics.sendOpenApp("true");

            onFirstTime();
        }
        else
            Analytics.sendOpenApp("false");

        // Each of these starts its own thread. onCreate therefore returns without waiting for the
        // network, and the four loads finish in no fixed order.
        loadAppStringsAsync();
        loadBusinessesAsync();
        checkLoggedInAsync();
        loadPageContentAsync();
        mGoogleManager = new GoogleManager();
    }

    /**
     * With remove true the entry is taken out after reading, so a second read returns null. A
     * missing key also returns null.
     */
    public Object getObject(String key, boolean remove)
    {
        Object retVal = mObjects.get(key);

        if (remove)
            mObjects.remove(key);

        return retVal;
    }

    public void setObject(String key, Object object)
    {
        mObjects.put(key, object);
    }

    private GoogleManager mGoogleManager;

    public GoogleManager getGoogleManager()
    {
        return mGoogleManager;
    }

    public ArrayList<RewardStatus> getRewardsStatus()
    {
        return mRewardsStatus;
    }

    /**
     * Blocks the calling thread for the call. The search uses the default position and radius from
     * Constants, and its result goes into the shared APIMethod.mBusinessList.
     */
    public void loadBusinesses()
    {
        if (this != null)
        {
            GetBusinessList method =
                    new GetBusinessList(this, Constants.DEFAULT_LAT_LOCATION,
                            Constants.DEFAULT_LNG_LOCATION, Constants.DEFAULT_RADIUS, false);

            method.call();

            APIMethod.mBusinessList = method.getResult();
        }
    }

    /**
     * Poll step in seconds for the loaders below. Loop counters advance by it, and each wait
     * sleeps this many seconds.
     */
    public static int INTERVAL_JUMPING = 5;

    public void loadAppStrings(boolean isCalledFromMainActivity)
    {
        // Seeds the database from the bundled JSON when the stored version code is lower, e.g. a
        // stored 1045 against 1046 after an update. It then records 1046, so the seeding runs once
        // per version.
        if (Pref.getPrefInt("version_code_app_strings_db_init") < BuildConfig.VERSION_CODE)
        {
            initDefaultAppStringValues();

            Pref.setPrefInt("version_code_app_strings_db_init", BuildConfig.VERSION_CODE);
        }

        // Blocks the calling thread, recursing after each 4-second wait until a non-null result
        // arrives, so it must not run on the main thread.
        if (APIMethod.isNetworkAvail(this))
        {
            GetAppStrings method = new GetAppStrings(this.getApplicationContext());
            method.call();

            AppStrings appStrings = method.getResult();

            // A null result waits 4 seconds before retrying, as the offline branch does.
            if (appStrings == null)
            {
                waitBeforeRetry();

                loadAppStrings(isCalledFromMainActivity);
            }
            else
            {
                // A response served from the cache triggers a second, forced call, and the fresh
                // result is what gets stored.
                if (method.isCachedResponse())
                {
                    GetAppStrings forcedMethod = new GetAppStrings(this.getApplicationContext());
                    forcedMethod.forceUpdate(true);

                    forcedMethod.call();
                    appStrings = forcedMethod.getResult();
                }

                DatabaseHelper.getInstance(this.getApplicationContext()).getAppStringRepo()
                        .insertOrReplace(appStrings);

                // Only the startup path, which passes false, starts the visit, reward and benefit
                // loaders here. By this point the strings they read, such as
                // RefreshAfterPayInterval and HomeBenefit, are already stored.
                if (!isCalledFromMainActivity)
                    CallApiMehods.callAllMethod(getApplicationContext(), false);
            }
        }
        else
        {
            waitBeforeRetry();

            loadAppStrings(isCalledFromMainActivity);
        }
    }

    /** The 4 seconds that loadAppStrings and loadPageContent wait before each retry. */
    private static void waitBeforeRetry()
    {
        try
        {
            // An interrupt ends the wait early and is only logged; the caller retries anyway.
            Thread.sleep(4000);
        }
        catch (InterruptedException e)
        {
            Logger.l(e);
        }
    }

    /**
     * Loads the default page content if the db is not initialized in that version and loads the page content call async.
     */
    private void loadPageContentAsync()
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                loadPageContent();
            }
        });

        thread.start();
    }

    /**
     * Gets the page content if the JSON for pages requests fails the function tries to get it again.
     */
    public void loadPageContent()
    {
        // Uses the same once-per-version seeding as loadAppStrings, tracked under its own key so
        // the two can differ.
        if (Pref.getPrefInt("version_code_page_content_db_init") < BuildConfig.VERSION_CODE)
        {
            initDefaultPageContentValues();

            Pref.setPrefInt("version_code_page_content_db_init", BuildConfig.VERSION_CODE);
        }

        if (APIMethod.isNetworkAvail(this))
        {
            GetPageContent method = new GetPageContent(this.getApplicationContext());
            method.call();

            PageContent pageContent = method.getResult();

            // Same retry rules as loadAppStrings: a null result or being offline waits 4 seconds
            // before retrying.
            if (pageContent == null)
            {
                waitBeforeRetry();

                loadPageContent();
            }
            else
                DatabaseHelper.getInstance(this.getApplicationContext()).getPageContentRepo()
                        .insertOrReplace(pageContent);
        }
        else
        {
            waitBeforeRetry();

            loadPageContent();
        }
    }

    public void loadRewardStatus(boolean shouldWaitAfterPayment)
    {
        // Without a payment one pass runs: i is 0, then 5 stops the loop. After a payment the
        // limit comes from RefreshAfterPayInterval; 30 gives passes at i = 0, 5, ..., 25, so six
        // calls at most. A non-numeric value makes Integer.parseInt throw NumberFormatException.
        int intervalJumping = INTERVAL_JUMPING;
        int nikoovimCountOld = 0;

        if (shouldWaitAfterPayment)
        {
            intervalJumping =
                    Integer.parseInt(DatabaseHelper.getInstance(this.getApplicationContext())
                            .getAppStringRepo()
                            .getDataByAppStringKey("RefreshAfterPayInterval"));

            // This is the progress value saved before the payment. Polling stops once the server's
            // value differs from it.
            nikoovimCountOld = Pref.getPrefInt("nikoovim_count");

        }

        // Stored even without a payment, in which case it is 0.
        Pref.setPrefInt("nikoovim_count_old", nikoovimCountOld);

        for (int i = 0; i < intervalJumping; i += INTERVAL_JUMPING)
        {
            GetRewardStatus getRewardStatusApi = new GetRewardStatus(this.getApplicationContext());
            getRewardStatusApi.call();

            // A nonzero error code leaves Pref and mRewardsStatus unchanged and moves to the next
            // pass without waiting.
            if (getRewardStatusApi.getErrorCode() == 0)
            {
                int nikoovimCount = getRewardStatusApi.getVisits();

                int nikoovimUntilNext = getRewardStatusApi.getUntilNext();

                if (mRewardsStatus == null)
                    mRewardsStatus = new ArrayList<>();

                mRewardsStatus = getRewardStatusApi.getRewardsStatus();
                // For example, 23 visits store 3 and 20 store 0.
                int nikoovimForProgressBar = nikoovimCount % Constants.MAX_NIKOOVIM;
                Pref.setPrefInt("nikoovim_count", nikoovimForProgressBar);

                Pref.setPrefInt("nikoovim_until_next", nikoovimUntilNext);

                // Called from this background thread, so the listener must move any view work to
                // the main thread itself.
                if (widgetListener != null)
                {
                    widgetListener.onNikoovimChanged();
                }

                // The stored old count is the progress bar value, so compare against the same value
                if (shouldWaitAfterPayment && nikoovimForProgressBar == nikoovimCountOld)
                {
                    try
                    {
                        // Waits 5 seconds before the next pass. A changed count, or any call made
                        // without a payment, returns at once instead.
                        Thread.sleep(INTERVAL_JUMPING * 1000);
                    }
                    catch (InterruptedException e)
                    {
                        Logger.l(e);
                    }
                }
                else
                    return;
            }
        }
    }

    public void loadNikoovimAsync(boolean shouldWaitAfterPayment)
    {
        // Skipped when the should_load_nikoovim resource is false. Polling follows
        // loadRewardStatus, but compares the raw count of the HomeBenefit benefit and also stores
        // its quantity.
        if (getResources().getBoolean(R.bool.should_load_nikoovim))
        {
            int intervalJumping = INTERVAL_JUMPING;
            int nikoovimCountOld = 0;

            if (shouldWaitAfterPayment)
            {
                intervalJumping =
                        Integer.parseInt(DatabaseHelper.getInstance(this.getApplicationContext())
                                .getAppStringRepo()
                                .getDataByAppStringKey("RefreshAfterPayInterval"));

                nikoovimCountOld = Pref.getPrefInt("nikoovim_count");
            }

            for (int i = 0; i < intervalJumping; i += INTERVAL_JUMPING)
            {
                // The benefit id is read from the app strings on every pass, so it depends on
                // loadAppStrings having stored them.
                GetBenfitNikovim getBenfitNikovim =
                        new GetBenfitNikovim(this.getApplicationContext(), DatabaseHelper
                                .getInstance(this.getApplicationContext()).getAppStringRepo()
                                .getDataByAppStringKey("HomeBenefit"));

                getBenfitNikovim.call();

                if (getBenfitNikovim.getErrorCode() == 0)
                {
                    int nikoovimCount = getBenfitNikovim.getBenefitNikovim().getCount();
                    int nikoovimQuantity = getBenfitNikovim.getBenefitNikovim().getQuantity();

                    Pref.setPrefInt("nikoovim_count", nikoovimCount);
                    Pref.setPrefInt("nikoovim_quantity", nikoovimQuantity);

                    if (getResources().getBoolean(R.bool.should_check_vip_user_on_nikoovim_api_request))
                    {
                        Boolean isVipUser = getBenfitNikovim.getBenefitNikovim().isVip();

                        // The VIP popup is flagged only on a change to VIP after a payment: the
                        // server says VIP, the after-payment flag is set, and the stored
                        // is_user_vip is still false. Clearing the after-payment flag raises the
                        // popup once.
                        if (isVipUser && Pref.getPrefBoolean("is_nikoovim_load_after_payment") && !Pref.getPrefBoolean("is_user_vip"))
                        {
                            Pref.setPrefBoolean("is_nikoovim_load_after_payment", false);

                            Pref.setPrefBoolean("should_show_vip_popup", true);
                        }

                        // Stored on every successful pass, so a later pass sees the user as VIP
                        // and does not flag the popup again.
                        Pref.setPrefBoolean("is_user_vip", isVipUser);
                    }

                    if (widgetListener != null)
                    {
                        widgetListener.onNikoovimChanged();
                    }

                    if (shouldWaitAfterPayment && nikoovimCount == nikoovimCountOld)
                    {
                        try
                        {
                            Thread.sleep(INTERVAL_JUMPING * 1000);
                        }
                        catch (InterruptedException e)
                        {
                            Logger.l(e);
                        }
                    }
                    else
                        return;
                }
            }
        }
    }

    public void loadOrderAheadAsync(boolean shouldWaitAfterPayment)
    {

        // Controlled by a resource, like loadNikoovimAsync. Here success itself ends the poll:
        // after a payment a failed call waits 5 seconds and asks again until the interval is used
        // up.
        if (getResources().getBoolean(R.bool.should_load_is_benefit_match_condition_quick))
        {
            int intervalJumping = INTERVAL_JUMPING;
            IsBenefitMatchConditionsQuick api;
            if (shouldWaitAfterPayment)
            {
                intervalJumping =
                        Integer.parseInt(DatabaseHelper.getInstance(this.getApplicationContext())
                                .getAppStringRepo()
                                .getDataByAppStringKey("RefreshAfterPayInterval"));

            }

            for (int i = 0; i < intervalJumping; i += INTERVAL_JUMPING)
            {
                api = new IsBenefitMatchConditionsQuick(this.getApplicationContext(),
                        DatabaseHelper.getInstance(this.getApplicationContext()).getAppStringRepo()
                                .getDataByAppStringKey("HomeBenefit"));

                api.call();
                // Written on each pass, failures included, so the listener called next sees the
                // latest answer.
                Pref.setPrefBoolean("has_benefit", api.getErrorCode() == 0);


                if (benefitListener != null)
                {
                    benefitListener.onBenefitChanged();
                }

                if (api.getErrorCode() == 0)
                    return;

                // Without a payment the limit is 5 and only one pass runs, so there is nothing to
                // wait for.
                if (shouldWaitAfterPayment)
                {
                    try
                    {
                        Thread.sleep(INTERVAL_JUMPING * 1000);
                    }
                    catch (InterruptedException e)
                    {
                        Logger.l(e);
                    }
                }

            }
        }
    }

    private void loadAppStringsAsync()
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                loadAppStrings(false);
            }
        });

        thread.start();
    }

    public void checkLoggedInAsync()
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                GetUserDetails getUserDetailsApi = new GetUserDetails(getApplicationContext());
                getUserDetailsApi.call();

                // Error code 0 marks the user as logged in and copies the names, with the username
                // as email, into Pref. Any other result logs the user out only while the network
                // is up, so an offline start keeps the last known state.
                if (getUserDetailsApi.getErrorCode() == 0)
                {
                    Pref.setPrefBoolean("is_looged_in", true);

                    UserDetails userDetails = getUserDetailsApi.getResult();

                    Pref.setPrefString("last_name", userDetails.getLastName());
                    Pref.setPrefString("first_name", userDetails.getFirstName());
                    Pref.setPrefString("email", userDetails.getUsername());


                    // One-shot flag, cleared before the profile is sent, so each setting of it
                    // sends the user profile to MixPanel once.
                    if(Pref.getPrefBoolean("should_init_mix_panel_notifications"))
                    {
                        Pref.setPrefBoolean("should_init_mix_panel_notifications", false);

                        //Setting the profile of the user in MixPanel after login
                        Analytics.initMixPanelNotification(userDetails.getId(), userDetails.getFirstName(), userDetails.getLastName(), userDetails.getUsername());
                    }
                }
                else if (APIMethod.isNetworkAvail(getApplicationContext()))
                    Pref.setPrefBoolean("is_looged_in", false);

            }
        });

        thread.start();
    }

    private void loadBusinessesAsync()
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                loadBusinesses();
            }
        });

        thread.start();
    }


    /**
     * Init Airship launch options.
     */
    private void initUrbanAirship()
    {
        // Keys and secrets come from string resources. With inProduction true, the production pair
        // is the one used.
        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);

        options.developmentAppKey =
                getResources().getString(R.string.urban_airship_development_app_key);
        options.developmentAppSecret =
                getResources().getString(R.string.urban_airship_development_app_secret);
        options.productionAppKey =
                getResources().getString(R.string.urban_airship_production_app_key);
        options.productionAppSecret =
                getResources().getString(R.string.urban_airship_production_app_secret);
        options.gcmSender = getResources().getString(R.string.google_project_number);

        options.inProduction = true;

        // The ready callback installs a notification factory carrying the app's small icon and
        // color.
        UAirship.takeOff(this, options, new UAirship.OnReadyCallback()
        {
            @Override
            public void onAirshipReady(UAirship airship)
            {
                // Use a DefaultNotificationFactory and customize it
                DefaultNotificationFactory notificationFactory =
                        new DefaultNotificationFactory(getApplicationContext());
                // Set a custom small icon
                notificationFactory.setSmallIconId(R.drawable.notification_icon);
                // Set the color of the notification
                notificationFactory.setColor(getResources().getColor(
                        R.color.push_notification_icon_background_color));

                // Set the factory
                airship.getPushManager().setNotificationFactory(notificationFactory);
            }
        });

        // Now enable push
        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
    }

    /**
     * Preferences that need to be set for the first load if there are.
     */
    private void onFirstTime()
    {
        // Starts visit progress at zero against a full MAX_NIKOOVIM target until a server answer
        // replaces both values.
        if (getResources().getBoolean(R.bool.should_load_nikoovim))
        {
            Pref.setPrefInt("nikoovim_count", 0);
            Pref.setPrefInt("nikoovim_quantity", Constants.MAX_NIKOOVIM);
        }
    }

    private void initDefaultAppStringValues()
    {
        // A null result from the asset loader leaves the database as it was. The caller still
        // records the version code, so seeding is not retried until the next version.
        JSONObject json = FileUtils.loadJSONFromAsset(this, APP_STRING_FILE_NAME);

        if (json != null)
        {
            AppStrings appString = new AppStrings(json);

            DatabaseHelper.getInstance(this).getAppStringRepo()
                    .insertOrReplace(appString);
        }

    }

    private void initDefaultPageContentValues()
    {
        JSONObject json =
                FileUtils.loadJSONFromAsset(this, PAGE_CONTENT_FILE_NAME);

        if (json != null)
        {
            PageContent pageContent = new PageContent(json);

            DatabaseHelper.getInstance(this).getPageContentRepo()
                    .insertOrReplace(pageContent);
        }
    }

    /**
     * Held by the application object and called from loader threads; setting null stops the calls.
     */
    public void setWidgetListener(HomeFragment.WidgetUpdating widgetListener)
    {
        this.widgetListener = widgetListener;
    }

    public HomeFragment.WidgetUpdating getWidgetListner()
    {
        return widgetListener;
    }

    /**
     * loadOrderAheadAsync calls this after every pass; setting null stops the calls.
     */
    public void setBenefitListener(HomeFragment.BenefitUpdating benefitListener)
    {
        this.benefitListener = benefitListener;
    }
}
