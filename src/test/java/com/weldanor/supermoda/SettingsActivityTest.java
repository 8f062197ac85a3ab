/*
 * Checks that changes made in settings reach the stored preferences at once, and that picking
 * another country switches currency and server URL, closes settings and relaunches the home screen
 * in a fresh task. The relaunch Intent is then used to start MainActivity, whose search grid is
 * expected to fill from the new country's server.
 */
package com.weldanor.supermoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.GridView;

import com.weldanor.supermoda.activities.MainActivity;
import com.weldanor.supermoda.activities.SettingsActivity;
import com.weldanor.supermoda.handlers.PreferencesHandler;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppTestBase {

    @Test
    public void settingsSavePreloadAndAnotherCountryRelaunchesTheAppOnItsServer() throws Exception {
        firstRun();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference country = (ListPreference) settings.findPreference("active_country");
        CheckBoxPreference preload = (CheckBoxPreference) settings.findPreference("preload_web_product");
        assertEquals("España", country.getSummary());
        assertTrue(preload.isChecked());

        // Unchecking is expected to reach PreferencesHandler straight away, with no separate save
        // step between.
        preload.setChecked(false);
        assertFalse(PreferencesHandler.getInstance(app).getPreloadWebProduct());

        country.setValue("mx");
        PreferencesHandler preferences = PreferencesHandler.getInstance(app);
        assertEquals("MXN", preferences.getActiveCurrency());
        assertEquals("http://www.catalog.example/solr/mx", preferences.getActiveServerUrl());
        assertTrue(settings.isFinishing());
        Intent relaunch = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // Masking with both flags checks that each one is set and ignores any other flags the
        // Intent carries; without CLEAR_TASK the relaunch would leave the old activities
        // underneath.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                relaunch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        MainActivity home = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        GridView grid = home.findViewById(R.id.search_results_grid);
        // The grid may have no adapter right after setup, so the test polls until one is set
        // before counting.
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(4, grid.getAdapter().getCount());
    }
}
