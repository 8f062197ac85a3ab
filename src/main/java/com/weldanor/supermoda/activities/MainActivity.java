/*
 * Runs the home screen. On create it wires the drawer, then either loads the home at once when a
 * country is stored, or first asks for one through the countries dialog, whose dismissal starts
 * the load. loadHome builds a Retrofit service for the active country's server and starts
 * GetJSONData, which runs loadInitialData on a background thread and hands the promoted page to
 * showPromoted on the UI thread. The started flag and the adapter, which is set only when the
 * first load ends, decide whether onStart or showPromoted starts the ad banner, and onStop stops
 * any running banner. rowItems is the one list behind the grid: showPromoted fills it and the
 * details screen's result replaces it.
 */
package com.weldanor.supermoda.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.weldanor.supermoda.R;
import com.weldanor.supermoda.SupermodaError;
import com.weldanor.supermoda.adapters.CustomListViewAdapter;
import com.weldanor.supermoda.async.Callback;
import com.weldanor.supermoda.dialogs.AlertDialogManager;
import com.weldanor.supermoda.dialogs.AppRateDialog;
import com.weldanor.supermoda.dialogs.CountriesDialog;
import com.weldanor.supermoda.handlers.CountriesHandler;
import com.weldanor.supermoda.handlers.InitialCacheHandler;
import com.weldanor.supermoda.handlers.PreferencesHandler;
import com.weldanor.supermoda.helpers.SupermodaSQLiteHelper;
import com.weldanor.supermoda.listeners.ActionBarDrawerToggleListener;
import com.weldanor.supermoda.model.Country;
import com.weldanor.supermoda.model.NavigationMenuConfigurator;
import com.weldanor.supermoda.model.QueryResponseBody;
import com.weldanor.supermoda.model.SearchResult;
import com.weldanor.supermoda.model.Store;
import com.weldanor.supermoda.services.SolrService;
import com.weldanor.supermoda.util.ConnectionDetector;
import com.weldanor.supermoda.wrapper.AdsWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RestAdapter;

/**
 * The launcher. A first run asks for the country; then the country's initial data is loaded from
 * its server and cached for the other screens, and its promoted products are shown.
 */
public class MainActivity extends ActionBarActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Size of the single promoted page the home asks for, starting at offset 0; the adapter is
     * also given the server's total count.
     */
    private static final int PROMOTED_ROWS = 50;

    // Code to start correctly details activity
    public static int PROMOTED_DETAILS_REQUEST = 3;

    /**
     * Built in getViewElements; the toggle also receives the post-create, configuration and
     * options-menu events forwarded below.
     */
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerList;

    private GridView gridView;
    private ImageView help;
    /**
     * Stays null until the first promoted page is shown, so onStart uses it to tell whether the
     * ads may start yet.
     */
    private CustomListViewAdapter adapter;
    /**
     * The adapter holds this same list, so onActivityResult and showPromoted change its contents
     * in place rather than replacing the reference.
     */
    private List<SearchResult> rowItems = new ArrayList<SearchResult>();
    /**
     * Non-null only between initAds and finishAds.
     */
    private AdsWrapper adsWrapper;
    private PreferencesHandler preferences;
    /**
     * Rebuilt by each loadHome and used only by loadInitialData on the background thread.
     */
    private SolrService service;
    /**
     * True between onStart and onStop. showPromoted checks it because the load can end while the
     * home is not visible.
     */
    private boolean started;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Needed before onResume and loadHome, both of which read it.
        preferences = PreferencesHandler.getInstance(this);
        getViewElements();
        // A launch is counted once per session, not when the system recreates the home.
        if (savedInstanceState == null) {
            new AppRateDialog(this).init();
        }

        // A stored country skips the dialog; otherwise the home loads only after the dialog is
        // dismissed.
        if (preferences.hasActiveCountry()) {
            loadHome();
        } else {
            chooseCountry();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        // One analytics session per start/stop pair, ended in onStop.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
        // The banner starts once the ads are cached, so not before the first load ends.
        if (adapter != null) {
            initAds();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The help overlay stays until its first touch, which saves the hidden state for later
        // resumes. Returning false leaves the touch unconsumed.
        if (preferences.showHomeHelpState()) {
            help.setVisibility(View.VISIBLE);
            help.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    preferences.saveHomeHelpState(false);
                    v.setVisibility(View.GONE);
                    return false;
                }
            });
        } else {
            help.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared so that a load ending while the home is stopped does not start the banner.
        started = false;
        finishAds();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after state restore so the drawer indicator matches whether the drawer is open.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle sees home-button taps first; when it opens or closes the drawer, the tap is
        // consumed there.
        return actionBarDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the details screen started with this request code and returning RESULT_OK is
        // handled. Its "productsList" extra replaces the grid's items; a missing list leaves the
        // grid as it was.
        if (requestCode == PROMOTED_DETAILS_REQUEST && resultCode == RESULT_OK) {
            List<SearchResult> aux = data.getExtras().getParcelableArrayList("productsList");
            if (aux != null) {
                rowItems.clear();
                rowItems.addAll(aux);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void getViewElements() {
        gridView = (GridView) findViewById(R.id.search_results_grid);
        help = (ImageView) findViewById(R.id.home_help_screen);
        drawerLayout = (DrawerLayout) findViewById(R.id.navigation_menu);
        drawerList = (ListView) findViewById(R.id.navigation_menu_include);

        // Built now from whatever collections are already cached. On a first run there may be none
        // yet, so showPromoted builds it again.
        drawerList.setAdapter(NavigationMenuConfigurator.createNavigationAdapter(getSupportActionBar().getThemedContext()));
        actionBarDrawerToggle = new ActionBarDrawerToggleListener((ActionBarActivity) getSupportActionBar().
                getThemedContext(), drawerLayout, R.drawable.ic_navigation_drawer, R.string.navigation_menu_open,
                R.string.navigation_menu_close);
        // The toggle also listens to the drawer, so opening and closing it by swipe update the
        // indicator and the menu.
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        drawerList.setOnItemClickListener(NavigationMenuConfigurator.createNavigationItemClickListener
                ((ActionBarActivity) getSupportActionBar().getThemedContext(), drawerLayout));
        // Enabling the home button lets its taps reach onOptionsItemSelected and so the toggle.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * First run: the countries are fetched and cached, and the home loads once one is picked.
     */
    private void chooseCountry() {
        // The callback runs after the fetch ends. On success the list is cached before the dialog
        // shows, and loadHome runs on every dismissal of the dialog.
        new CountriesHandler(this).getCountries(new Callback<List<Country>>() {
            @Override
            public void success(List<Country> countries) {
                InitialCacheHandler.writeCountryListCache(getApplicationContext(), countries);
                CountriesDialog dialog = new CountriesDialog(MainActivity.this, preferences, countries);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        loadHome();
                    }
                });
                dialog.show();
            }

            @Override
            public void failure(SupermodaError error) {
                // On failure only an error dialog shows; no load is started.
                AlertDialogManager.showErrorDialogNoCountryList(MainActivity.this);
            }
        });
    }

    private void loadHome() {
        // Without a connection nothing is built or loaded, and the user only sees the dialog.
        if (!new ConnectionDetector(getApplicationContext()).isConnectingToInternet()) {
            AlertDialogManager.showErrorDialogNoConnection(this);
        } else {
            // The adapter is built for each load from the stored server url, so a newly chosen
            // country takes effect on the next loadHome.
            service = new RestAdapter.Builder().setEndpoint(preferences.getActiveServerUrl()).build()
                    .create(SolrService.class);
            // The service's methods return their bodies directly, so the calls block; they run in
            // the AsyncTask, off the UI thread.
            new GetJSONData().execute();
        }
    }

    /**
     * Writes every cache the other screens read, then returns the promoted products with their
     * favourite marks and store logos.
     */
    private QueryResponseBody<SearchResult> loadInitialData() {
        Context context = getApplicationContext();
        // Kept in a local because the stores are both cached and used below for the product logos.
        QueryResponseBody<Store> stores = service.getListOfStores("stores:true AND stores_hidden:false", 1000, "json", true).getBody();
        InitialCacheHandler.writeStoreCache(context, stores);
        // The caches are written one after another. A call that throws stops the rest;
        // doInBackground then returns null and the no-data dialog shows, while caches written
        // before the failure remain.
        InitialCacheHandler.writeGenderCache(context, service.getListOfGender("genero:true", 1000, "json", true).getBody());
        InitialCacheHandler.writeCategoryCache(context, service.getListOfCategories("categorys:true AND features:(v2)",
                1000, "weight asc", "json", true).getBody());
        InitialCacheHandler.writeAdsItemsCache(context, service.getListOfAds("ads:true", 1000, "json", true)
                .getBody().getElements());
        InitialCacheHandler.writeCollectionNavigationItemsCache(context, service.getListOfCollections("collections:true",
                1000, "json", true).getBody().getElements());
        QueryResponseBody<SearchResult> promoted = service.searchPromoted(0, PROMOTED_ROWS, "json").getBody();
        InitialCacheHandler.writePromotedCache(context, promoted);

        // The helper is passed to its own method, which opens and closes the database for this
        // single read.
        SupermodaSQLiteHelper supermodaSQLiteHelper = new SupermodaSQLiteHelper(context, null);
        supermodaSQLiteHelper.searchFavorites(supermodaSQLiteHelper, promoted.getElements());
        // Maps store id to logo url so each product needs one lookup. Example: a product with
        // store id "12" gets the url of store "12"; a store id not in the list gives null, and
        // with duplicate store ids the last one wins.
        Map<String, String> storeImageUrls = new HashMap<String, String>();
        for (Store store : stores.getElements()) {
            storeImageUrls.put(store.getId(), store.getImageUrl());
        }
        for (SearchResult row : promoted.getElements()) {
            row.setStoreImageUrl(storeImageUrls.get(row.getStoreId()));
        }
        return promoted;
    }

    private void showPromoted(QueryResponseBody<SearchResult> promoted) {
        // Appended to the shared list that the new adapter wraps.
        rowItems.addAll(promoted.getElements());
        // numFound is the server's total for the query, which can exceed the PROMOTED_ROWS items
        // actually loaded.
        adapter = new CustomListViewAdapter(this, R.layout.list_item, rowItems, "promoted", promoted.getNumFound());
        gridView.setAdapter(adapter);
        findViewById(R.id.loading_wait_view).setVisibility(View.GONE);
        // The collections are cached now, so the drawer is filled again.
        drawerList.setAdapter(NavigationMenuConfigurator.createNavigationAdapter(getSupportActionBar().getThemedContext()));
        // The banner runs only while the home is started; otherwise it starts at the next onStart.
        if (started) {
            initAds();
        }
    }

    private void initAds() {
        // A new wrapper is made at each start and dropped by finishAds.
        adsWrapper = new AdsWrapper(this, (ImageView) findViewById(R.id.image_banner_id));
        adsWrapper.startShowAds();
    }

    private void finishAds() {
        // onStop can run before any banner has started, when the wrapper is still null.
        if (adsWrapper != null) {
            adsWrapper.finishShowAds();
            adsWrapper = null;
        }
    }

    /**
     * Any exception from the network calls or cache writes is logged and turned into null;
     * onPostExecute, on the UI thread, shows the no-data dialog for null and the grid otherwise.
     */
    private class GetJSONData extends AsyncTask<Void, Void, QueryResponseBody<SearchResult>> {

        @Override
        protected QueryResponseBody<SearchResult> doInBackground(Void... params) {
            try {
                return loadInitialData();
            } catch (Exception e) {
                Log.e(TAG, "Error loading the initial data", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(QueryResponseBody<SearchResult> promoted) {
            if (promoted == null) {
                AlertDialogManager.showErrorDialogNoData(MainActivity.this);
            } else {
                showPromoted(promoted);
            }
        }
    }
}
