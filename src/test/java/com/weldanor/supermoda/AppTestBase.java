package com.weldanor.supermoda;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.Spinner;

import com.weldanor.supermoda.activities.FavoritesGridActivity;
import com.weldanor.supermoda.activities.MainActivity;
import com.weldanor.supermoda.activities.SearchProductResultsGridActivity;
import com.weldanor.supermoda.dialogs.AlertDialogManager;
import com.weldanor.supermoda.dialogs.CountriesDialog;
import com.weldanor.supermoda.handlers.PreferencesHandler;
import com.weldanor.supermoda.model.SearchResult;
import com.weldanor.supermoda.services.SolrService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import example.catalog.CatalogServer;
import retrofit.RestAdapter;

/**
 * Runs each test against the catalogue stand-in, with the app's process-wide state as a fresh
 * process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static so the catalogue starts once and serves every test in the JVM.
     */
    private static CatalogServer catalog;

    protected Application app;

    @Before
    public void startCatalogAndResetProcessState() throws Exception {
        if (catalog == null) {
            catalog = CatalogServer.start();
        }
        app = RuntimeEnvironment.getApplication();
        // The app's static singletons and flags outlive a test; left as they were, one test's
        // preferences, dialog or loading state would carry into the next.
        setStatic(PreferencesHandler.class, "INSTANCE", null);
        setStatic(AlertDialogManager.class, "alertDialog", null);
        setStatic(SearchProductResultsGridActivity.class, "isLoading", false);
        setStatic(FavoritesGridActivity.class, "isLoading", false);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Lets the main looper and the clock run, and background work end, until the condition holds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of 20 ms looper time and 20 ms real time, about ten seconds of each.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            // The real sleep lets background threads, which the looper clock does not drive, get
            // on.
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /**
     * Runs the code while the catalogue's servers are out of reach.
     */
    protected static <T> T withServersDown(Callable<T> code) throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Requests go through the proxy on this port; port 1 makes each connection fail.
        System.setProperty("http.proxyPort", "1");
        try {
            return code.call();
        } finally {
            // Restored in finally, so a failing call still leaves the servers reachable for the
            // next test.
            System.setProperty("http.proxyPort", port);
        }
    }

    /**
     * The message of the alert dialog showing last.
     */
    protected String latestAlertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * A first run, launched as the host does: the launcher asks for the country and the user picks the first in the list.
     */
    protected Activity firstRun() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CountriesDialog);
        Spinner countries = ShadowDialog.getLatestDialog().findViewById(R.id.country_selector);
        countries.setSelection(1);
        GridView grid = activity.findViewById(R.id.search_results_grid);
        // The adapter appears once the picked country's products have loaded.
        waitFor(() -> grid.getAdapter() != null);
        return activity;
    }

    /**
     * Launches the home screen of the selected country and waits for its promoted products.
     */
    protected MainActivity startHome() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.search_results_grid);
        waitFor(() -> grid.getAdapter() != null);
        return activity;
    }

    /**
     * The detail screen a row opened ends with its first two products, in a new list as the
     * system hands a result over.
     */
    protected static void returnTwoProducts(Activity activity, ShadowActivity.IntentForResult detail) {
        // subList is a view of the extra's list; copying gives the result a list of its own, as a
        // real return would.
        ArrayList<SearchResult> products = new ArrayList<SearchResult>(
                detail.intent.<SearchResult>getParcelableArrayListExtra("productsList").subList(0, 2));
        shadowOf(activity).receiveResult(detail.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("productsList", products));
    }

    protected SolrService service() {
        // The Spanish server, asked synchronously from the test thread.
        return new RestAdapter.Builder().setEndpoint("http://www.catalog.example/solr/es").build().create(SolrService.class);
    }

    protected void selectCountry(String code, String currency) {
        PreferencesHandler preferences = PreferencesHandler.getInstance(app);
        preferences.saveActiveCountry(code);
        preferences.saveActiveCurrency(currency);
        // The server url is the catalogue's solr path plus the country code, read by the app for
        // the active country.
        preferences.saveActiveServerUrl("http://www.catalog.example/solr/" + code);
    }
}
