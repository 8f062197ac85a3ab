/*
 * Stores user and app settings in one private SharedPreferences file: help-screen flags, the
 * active country, currency and server URL, the web-preload switch, an ads launch counter and
 * app-rating data. Callers normally use getInstance, which keeps one shared handler. Each save
 * opens an editor and commits a single key, and each getter supplies a default when its key was
 * never saved.
 */
package com.weldanor.supermoda.handlers;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHandler {

    /**
     * All keys below live in this one file, opened in private mode so that only this app can read
     * it.
     */
    private static final String PREFERENCES_FILE = "SUPERMODA.PREFERENCES";

    private static final String KEY_SHOW_PRODUCT_HELP = "show_product_help";
    private static final String KEY_SHOW_HOME_HELP = "show_home_help";
    private static final String KEY_ACTIVE_COUNTRY = "active_country";
    private static final String KEY_ACTIVE_CURRENCY = "active_currency";
    private static final String KEY_ACTIVE_SERVER_URL = "active_server_url";
    private static final String KEY_PRELOAD_WEB_PRODUCT = "preload_web_product";
    private static final String KEY_DETAILS_LAUNCH_COUNT = "details_launch_count";
    private static final String KEY_APPRATE_DATE_FIRST_LAUNCH = "apprate_date_first_launch";
    private static final String KEY_APPRATE_LAUNCH_COUNT = "apprate_launch_count";
    private static final String KEY_APPRATE_DONT_SHOW_AGAIN = "apprate_dont_show_again";
    /**
     * Threshold for the launch counter in showAdsInDetailsActivity.
     */
    private static final int COUNT_TO_SHOW_ADS = 3;

    /**
     * Shared instance, created lazily by getInstance.
     */
    private static PreferencesHandler INSTANCE = null;
    private final SharedPreferences preferences;

    /**
     * The constructor is public too, so separate instances can exist, but they all read the same
     * file.
     */
    public PreferencesHandler(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    private static void createInstance(Context context) {
        if (INSTANCE == null)
            INSTANCE = new PreferencesHandler(context);
    }

    /**
     * The first call's context opens the preferences, and later calls ignore their context and
     * return that same instance.
     */
    public static PreferencesHandler getInstance(Context context) {
        createInstance(context);
        return INSTANCE;
    }

    public void saveProductsHelpState(boolean showProductHelp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_SHOW_PRODUCT_HELP, showProductHelp);
        // commit writes to storage synchronously before returning, unlike apply.
        editor.commit();
    }

    public boolean showProductHelpState() {
        // Help is shown by default until false is saved.
        return preferences.getBoolean(KEY_SHOW_PRODUCT_HELP, true);
    }

    public void saveHomeHelpState(boolean showHomeHelp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_SHOW_HOME_HELP, showHomeHelp);
        editor.commit();
    }

    public boolean showHomeHelpState() {
        return preferences.getBoolean(KEY_SHOW_HOME_HELP, true);
    }

    public void saveActiveCountry(String activeCountry) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_ACTIVE_COUNTRY, activeCountry);
        editor.commit();
    }

    public String getActiveCountry() {
        // An unsaved country reads as the empty default, and hasActiveCountry tells that case
        // apart from a saved value.
        return preferences.getString(KEY_ACTIVE_COUNTRY, "");
    }

    public boolean hasActiveCountry() {
        return preferences.contains(KEY_ACTIVE_COUNTRY);
    }

    public void saveActiveCurrency(String activeCurrency) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_ACTIVE_CURRENCY, activeCurrency);
        editor.commit();
    }

    public String getActiveCurrency() {
        return preferences.getString(KEY_ACTIVE_CURRENCY, "");
    }

    public void saveActiveServerUrl(String activeServerUrl) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_ACTIVE_SERVER_URL, activeServerUrl);
        editor.commit();
    }

    public String getActiveServerUrl() {
        return preferences.getString(KEY_ACTIVE_SERVER_URL, "");
    }



    /* Preload web product*/
    public void savePreloadWebProduct(boolean preloadWebProduct) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_PRELOAD_WEB_PRODUCT, preloadWebProduct);
        editor.commit();
    }

    public boolean getPreloadWebProduct() {
        // default for preloadWebProduct = true
        return preferences.getBoolean(KEY_PRELOAD_WEB_PRODUCT, true);
    }

    /**
     * Tells whether the user ever saved this setting, which the getter's true default hides.
     */
    public boolean hasPreloadWebProduct() {
        return preferences.contains(KEY_PRELOAD_WEB_PRODUCT);
    }

    public void updateDetailsLaunchCount(int detailsLaunchCount) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_DETAILS_LAUNCH_COUNT, detailsLaunchCount);
        editor.commit();
    }

    /**
     * Counts launches and resets. A stored count of 0, 1 or 2 returns false and stores 1, 2 or 3,
     * while a stored 3 returns true and stores 0, so from a fresh count every fourth call returns
     * true. Each call advances the stored count, so it is not a pure query.
     */
    public boolean showAdsInDetailsActivity() {
        int currentCount = preferences.getInt(KEY_DETAILS_LAUNCH_COUNT, 0);
        boolean showAds = false;
        if (currentCount >= COUNT_TO_SHOW_ADS) {
            showAds = true;
            currentCount = 0;
        } else {
            currentCount++;
        }

        updateDetailsLaunchCount(currentCount);
        return showAds;
    }

    /**
     * Defaults to 0 when never saved, and the long is boxed into the Long return type.
     */
    public Long getAppRateDateFirstLaunch() {
        return preferences.getLong(KEY_APPRATE_DATE_FIRST_LAUNCH, 0);
    }

    public void saveAppRateDateFirstLaunch(Long appRateDateFirstLaunch) {
        SharedPreferences.Editor editor = preferences.edit();
        // The Long argument is unboxed here, so it must not be null.
        editor.putLong(KEY_APPRATE_DATE_FIRST_LAUNCH, appRateDateFirstLaunch);
        editor.commit();
    }

    public long getAppRateLaunchCount() {
        return preferences.getLong(KEY_APPRATE_LAUNCH_COUNT, 0);
    }

    public void saveAppRateLaunchCount(long appRateLaunchCount) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(KEY_APPRATE_LAUNCH_COUNT, appRateLaunchCount);
        editor.commit();
    }

    public boolean getAppRateDontShowAgain() {
        // Defaults to false until a value is saved.
        return preferences.getBoolean(KEY_APPRATE_DONT_SHOW_AGAIN, false);
    }

    public void saveAppRateDontShowAgain(boolean dontShowAgain) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_APPRATE_DONT_SHOW_AGAIN, dontShowAgain);
        editor.commit();
    }


}
