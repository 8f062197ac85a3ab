/*
 * Drives MainActivity under Robolectric through the first run, home data caching, error dialogs,
 * the navigation drawer and the banner timer. Tests choose a country with selectCountry, start the
 * home, then check views, PreferencesHandler values, InitialCacheHandler caches and FlurryAgent
 * lines captured by ShadowLog. Where the order of background loads against lifecycle steps
 * matters, the AsyncTask executor is swapped for a PausedExecutorService, and its tasks and the
 * main looper are run explicitly.
 */
package com.weldanor.supermoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.weldanor.supermoda.activities.MainActivity;
import com.weldanor.supermoda.activities.SearchActivity;
import com.weldanor.supermoda.activities.SearchProductResultsGridActivity;
import com.weldanor.supermoda.handlers.InitialCacheHandler;
import com.weldanor.supermoda.handlers.PreferencesHandler;
import com.weldanor.supermoda.model.CollectionNavigationItem;
import com.weldanor.supermoda.model.SearchFilter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;


public class MainActivityTest extends AppTestBase {

    @Test
    public void firstRunPicksACountryAndShowsItsPromotedProducts() throws Exception {
        Activity activity = firstRun();
        GridView grid = activity.findViewById(R.id.search_results_grid);
        PreferencesHandler preferences = PreferencesHandler.getInstance(app);
        assertEquals("es", preferences.getActiveCountry());
        assertEquals("EUR", preferences.getActiveCurrency());
        assertEquals("http://www.catalog.example/solr/es", preferences.getActiveServerUrl());
        // The country list is in the cache once the first run has fetched it.
        assertEquals(3, InitialCacheHandler.readCountryListCache(app).size());
        assertEquals(9, grid.getAdapter().getCount());
    }

    @Test
    public void countriesServiceDownShowsTheCountryListError() throws Exception {
        withServersDown(() -> {
            // setup runs the create, start and resume steps, and the wait polls until the failed
            // load has raised its dialog.
            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            return null;
        });
        assertEquals(app.getString(R.string.country_list_error), latestAlertMessage());
    }

    @Test
    public void homeCachesTheInitialDataAndShowsPromotedProductsHelpAdsAndAnalytics() throws Exception {
        selectCountry("es", "EUR");
        MainActivity activity = startHome();

        GridView grid = activity.findViewById(R.id.search_results_grid);
        assertEquals(9, grid.getAdapter().getCount());
        assertEquals(4, InitialCacheHandler.readStoreCache(app).getElements().size());
        assertEquals(4, InitialCacheHandler.readGenderCache(app).getElements().size());
        assertEquals(7, InitialCacheHandler.readCategoryCache(app).getElements().size());
        assertEquals(3, InitialCacheHandler.readAdsItemsCache(app).size());
        assertEquals(2, InitialCacheHandler.readCollectionNavigationItemsCache(app).size());
        // A single start of the home counts as exactly one launch toward the rate prompt.
        assertEquals(1, PreferencesHandler.getInstance(app).getAppRateLaunchCount());
        // Both the session start and at least one banner show must have reached the FlurryAgent
        // log.
        assertTrue(loggedEvents("onStartSession MainActivity") > 0);
        assertTrue(loggedEvents("logEvent PrimeLeadMedia-Banner-Mostrado") > 0);

        View help = activity.findViewById(R.id.home_help_screen);
        assertEquals(View.VISIBLE, help.getVisibility());
        // One ACTION_DOWN at (1,1) hides the help overlay and saves that it should not show again.
        help.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.GONE, help.getVisibility());
        assertFalse(PreferencesHandler.getInstance(app).showHomeHelpState());

        // The first cell's image opens the detail for a result with the "promoted" filter.
        // returnTwoProducts then sends back two products, which replace the grid's nine.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.itemImage).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.PROMOTED_DETAILS_REQUEST, detail.requestCode);
        assertEquals("promoted", detail.intent.getStringExtra("filterQuery"));
        returnTwoProducts(activity, detail);
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void homeWithoutConnectionOrDataShowsItsErrors() throws Exception {
        // Country "xx" maps to a server path with no data, which gives the 404 seen in
        // HandlersTest, so the home shows server_error.
        selectCountry("xx", "EUR");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.server_error), latestAlertMessage());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the no_connection dialog is already up when setup returns, with
        // no wait needed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(app.getString(R.string.no_connection), latestAlertMessage());
    }

    @Test
    public void drawerOpensFromTheHomeButtonAndReachesTheScreens() throws Exception {
        selectCountry("es", "EUR");
        MainActivity activity = startHome();
        ListView drawer = activity.findViewById(R.id.navigation_menu_include);
        assertEquals(View.GONE, drawer.getVisibility());
        // Each home press toggles the drawer, so the third press leaves it open for the item
        // clicks below.
        RoboMenuItem home = new RoboMenuItem(android.R.id.home);
        assertTrue(activity.onOptionsItemSelected(home));
        assertEquals(View.VISIBLE, drawer.getVisibility());
        activity.onOptionsItemSelected(home);
        assertEquals(View.GONE, drawer.getVisibility());
        activity.onOptionsItemSelected(home);

        // Home, Search, Favourites, Settings, the separator, then the collections.
        assertEquals(7, drawer.getAdapter().getCount());
        // Position 4 is the separator and cannot be clicked.
        assertFalse(drawer.getAdapter().isEnabled(4));
        // Position 1 is Search: clicking it closes the drawer and starts SearchActivity.
        drawer.performItemClick(null, 1, 1);
        assertEquals(View.GONE, drawer.getVisibility());
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Position 5 is the first collection. Its tag becomes the search text of a results search
        // over all stores.
        CollectionNavigationItem collection = (CollectionNavigationItem) drawer.getAdapter().getItem(5);
        drawer.performItemClick(null, 5, 5);
        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchProductResultsGridActivity.class.getName(), results.getComponent().getClassName());
        SearchFilter filter = results.getParcelableExtra("searchFilter");
        assertEquals(collection.getTag(), filter.getText());
        assertEquals("TODASSTORES", filter.getStoreIds());
    }

    @Test
    public void theBannerRunsOnlyWhileTheHomeIsStartedAndATurnCountsNoLaunch() throws Exception {
        selectCountry("es", "EUR");
        // The paused executor holds the home's AsyncTask loads until runAll, so the products
        // arrive only after the activity has stopped.
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        // Home pressed before the products arrive, then back to the app.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        // Runs the held load, then idles the main looper to deliver its result to the stopped
        // activity.
        loads.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // restart() runs onRestart and onStart.
        home.restart().resume();
        // One timer: a new banner every 30 s.
        assertEquals(2, bannersShownIn(Duration.ofSeconds(61)));

        // recreate mimics a configuration change. The launch count staying at 1 shows that a turn
        // is not counted as a launch.
        home.recreate();
        loads.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PreferencesHandler.getInstance(app).getAppRateLaunchCount());
        home.pause().stop().destroy();
        // After destroy, no banner in 61 s shows the timer has stopped.
        assertEquals(0, bannersShownIn(Duration.ofSeconds(61)));
    }

    /**
     * Clears the log first so that only banners shown in this window are counted. idleFor advances
     * the paused main looper's clock and runs the posts scheduled within it.
     */
    private int bannersShownIn(Duration time) {
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        return loggedEvents("logEvent PrimeLeadMedia-Banner-Mostrado");
    }

    /**
     * Counts FlurryAgent log messages that start with the given text, so one call can count one
     * kind of event.
     */
    private int loggedEvents(String text) {
        int logged = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            if (item.msg.startsWith(text)) {
                logged++;
            }
        }
        return logged;
    }
}
