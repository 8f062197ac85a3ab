/*
 * Settings screen, built from R.xml.settings, that mirrors two values kept by PreferencesHandler:
 * the active country and the preload-web-product flag. onCreate loads the cached country list and
 * the handler. onResume copies the handler's values into the preference widgets before registering
 * the change listener, and onPause unregisters it. Choosing a country saves its code, currency and
 * server URL and relaunches the app in a fresh task; toggling preload saves the flag.
 */
package com.weldanor.supermoda.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.weldanor.supermoda.R;
import com.weldanor.supermoda.handlers.InitialCacheHandler;
import com.weldanor.supermoda.handlers.PreferencesHandler;
import com.weldanor.supermoda.model.Country;

import java.util.List;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = SettingsActivity.class.getSimpleName();
    private static final String KEY_ACTIVE_COUNTRY = "active_country";
    private static final String KEY_PRELOAD_WEB_PRODUCT = "preload_web_product";
    /**
     * Read once in onCreate; the country lookups and the country change both depend on it.
     */
    private List<Country> countryList;
    private PreferencesHandler preferencesHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // enable the actionbar home button on API 14+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setHomeButtonEnabled(true);
            } catch (NullPointerException e) {
                Log.e(TAG, "Error retrieving actionbar", e);
            }
        }

        countryList = InitialCacheHandler.readCountryListCache(getApplicationContext());
        preferencesHandler = PreferencesHandler.getInstance(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both widgets are set before the listener is registered, so writing the stored values
        // here cannot reach onSharedPreferenceChanged and restart the app.
        initPreloadWebProduct();
        initActiveCountryPreference();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    private void initActiveCountryPreference() {
        ListPreference activeCountry = (ListPreference) findPreference(KEY_ACTIVE_COUNTRY);
        activeCountry.setSummary(getBackendCountryName());
        activeCountry.setValue(preferencesHandler.getActiveCountry()); // set directly the value for
        // not passing through the callback
    }

    private void initPreloadWebProduct() {
        CheckBoxPreference preloadWebProduct = (CheckBoxPreference) findPreference(KEY_PRELOAD_WEB_PRODUCT);
        preloadWebProduct.setChecked(preferencesHandler.getPreloadWebProduct());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledOptionItem;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar home button behaves like Back and closes the screen.
                onBackPressed();
                handledOptionItem = true;
                break;
            default:
                handledOptionItem = super.onOptionsItemSelected(item);
                break;
        }
        return handledOptionItem;
    }

    private String getBackendCountryName() {
        String currentCountryID = preferencesHandler.getActiveCountry();
        try {
            // A null countryList throws inside this try and is caught, so the summary falls back
            // to an empty string, as it does when no code matches.
            for (Country country : countryList) {
                if (country.getCode().equals(currentCountryID)) {
                    return country.getName();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading current country name", e);
        }
        return "";
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // Only these two keys are handled; the preload flag reads as true when the key is absent.
        if (key.equals(KEY_ACTIVE_COUNTRY)) {
            String activeCountryCode = sharedPreferences.getString(KEY_ACTIVE_COUNTRY, "");
            syncPreferencesAndRestartApplication(activeCountryCode);
        } else if (key.equals(KEY_PRELOAD_WEB_PRODUCT)) {
            boolean preloadWebProduct = sharedPreferences.getBoolean(KEY_PRELOAD_WEB_PRODUCT, true);
            preferencesHandler.savePreloadWebProduct(preloadWebProduct);
        }

    }

    private void syncPreferencesAndRestartApplication(String activeCountryCode) {
        // If no country matches the chosen code, nothing is saved and the app is not restarted.
        for (Country country : countryList) {
            if (country.getCode().equals(activeCountryCode)) {
                preferencesHandler.saveActiveCountry(country.getCode());
                preferencesHandler.saveActiveCurrency(country.getCurrency());
                preferencesHandler.saveActiveServerUrl(country.getUrl());
                try {
                    // getLaunchIntentForPackage can return null, and addFlags on null then throws
                    // a NullPointerException that is caught below; in that case the new country
                    // values stay saved.
                    Intent i = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                    // NEW_TASK together with CLEAR_TASK removes the existing activities, so the
                    // app restarts and builds its services against the newly saved server URL.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                } catch (NullPointerException e) {
                    Log.e(TAG, "Error restarting application", e);
                }
            }
        }
    }
}
