/*
 * Builds a clothes search form and opens the results grid with the chosen filter. On create it
 * builds a Retrofit client for the active server URL, wires the views and the navigation drawer,
 * and, if online, runs GetJSONData in the background to load stores, genders and categories (cache
 * first, then server) into the spinners. Closing the store multi-spinner, or picking a different
 * gender, runs UpdateSpinners, which asks the server which genders and categories have results for
 * the chosen stores and narrows those spinners. While a task runs the wait panel shows and the
 * search button is off. The loaded lists, storeSelectedData and currentGenderSelected are shared
 * between the UI thread and these tasks.
 */
package com.weldanor.supermoda.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.weldanor.supermoda.R;
import com.weldanor.supermoda.adapters.SearchSpinnerAdapter;
import com.weldanor.supermoda.adapters.StoresSpinnerDropDownAdapter;
import com.weldanor.supermoda.dialogs.AlertDialogManager;
import com.weldanor.supermoda.handlers.InitialCacheHandler;
import com.weldanor.supermoda.handlers.PreferencesHandler;
import com.weldanor.supermoda.listeners.ActionBarDrawerToggleListener;
import com.weldanor.supermoda.model.Category;
import com.weldanor.supermoda.model.Gender;
import com.weldanor.supermoda.model.NavigationMenuConfigurator;
import com.weldanor.supermoda.model.QueryFacetBody;
import com.weldanor.supermoda.model.QueryResponseBody;
import com.weldanor.supermoda.model.SearchFilter;
import com.weldanor.supermoda.model.Store;
import com.weldanor.supermoda.services.SolrService;
import com.weldanor.supermoda.util.ConnectionDetector;
import com.weldanor.supermoda.util.SolrUrlComposer;
import com.weldanor.supermoda.views.MultiSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RestAdapter;

public class SearchActivity extends ActionBarActivity {

    private static final String TAG = SearchActivity.class.getSimpleName();

    private Spinner genderSpinner, categorySpinner;
    private MultiSpinner storeSpinner;
    private EditText searchTextField, searchFrom, searchTo;
    private Button searchButton;
    private RelativeLayout waitPanel;
    /**
     * Full lists filled once by GetJSONData; UpdateSpinners builds filtered copies from them and
     * never changes them, so later filtering always starts from the complete set.
     */
    private List<Store> listOfStores;
    private List<Gender> listOfGenders;
    private List<Category> listOfCategories;
    /**
     * Gender id last installed or picked; the gender listener compares against it so that only a
     * real change of gender starts an update.
     */
    private String currentGenderSelected;
    /**
     * Two strings built by getStoreSelectedData: index 0 holds the selected store ids, index 1
     * their names, in matching order.
     */
    private String[] storeSelectedData;
    private Map<String, String> flurryArticleParams;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerList;

    /**
     * Runs on every close of the store dropdown, whether or not the selection changed, and
     * rebuilds both gender and category spinners.
     */
    private MultiSpinner.MultiSpinnerListener multiSpinnerStoreListener = new MultiSpinner.MultiSpinnerListener() {
        public void onMultiSpinnerClosed() {
            storeSelectedData = getStoreSelectedData();
            new UpdateSpinners(true).execute();
        }
    };

    /**
     * Set in createRestAdapter before any task starts; both AsyncTasks call it from background
     * threads.
     */
    private SolrService service;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Must precede GetJSONData, whose background loads use service.
        createRestAdapter();

        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());

        // Views and the drawer toggle must exist before onPostCreate syncs the toggle and before
        // the task's onPostExecute touches the spinners.
        getViewElements();

        // Offline, only the dialog is shown: no load runs, so the spinners stay empty and the
        // search button stays disabled.
        if (!cd.isConnectingToInternet()) {
            AlertDialogManager.showErrorDialogNoConnection(this);
        } else {
            new GetJSONData().execute();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Session tied to the visible lifetime; onStop ends it.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced after restore so the drawer indicator matches whether the drawer is open.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the home button first, so it opens or closes the drawer instead of the
        // default action.
        return actionBarDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    private void createRestAdapter() {
        // The endpoint is read once here, so a later change of the active server applies only when
        // the activity is recreated.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(PreferencesHandler.getInstance(this).
                getActiveServerUrl()).build();
        service = restAdapter.create(SolrService.class);
    }

    private void getViewElements() {
        storeSpinner = (MultiSpinner) findViewById(R.id.spinner_stores);
        storeSpinner.setMultiSpinnerListener(multiSpinnerStoreListener);

        genderSpinner = (Spinner) findViewById(R.id.spinner_gender);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A selection event for the same gender id, e.g. after a new adapter is installed,
                // is ignored.
                if (!currentGenderSelected.equals(getSelectedGenderInSpinner())) {
                    // Stores are captured on the UI thread before the task, which reads
                    // storeSelectedData in the background.
                    storeSelectedData = getStoreSelectedData();
                    currentGenderSelected = getSelectedGenderInSpinner();
                    // false keeps the gender list as it is and only rebuilds categories for the
                    // chosen stores and gender.
                    new UpdateSpinners(false).execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        categorySpinner = (Spinner) findViewById(R.id.spinner_category);

        searchTextField = (EditText) findViewById(R.id.search_clothes);
        searchFrom = (EditText) findViewById(R.id.price_filter_min);
        searchTo = (EditText) findViewById(R.id.price_filter_max);
        searchButton = (Button) findViewById(R.id.button_submit);
        // Search stays off until the spinners have data, since goToSearch reads their selected
        // items.
        changeStatusSearchButton(false);
        waitPanel = (RelativeLayout) findViewById(R.id.main_wait_panel);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSearch();
            }
        });

        searchTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Like the button, the search key searches only once the spinners are loaded.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && searchButton.isEnabled()) {
                    goToSearch();
                    handled = true;
                }
                return handled;
            }
        });
        drawerLayout = (DrawerLayout) findViewById(R.id.navigation_menu);
        drawerList = (ListView) findViewById(R.id.navigation_menu_include);
        configureNavigationMenu();
    }

    private void configureNavigationMenu() {
        // The adapter and click handling come from NavigationMenuConfigurator; registering the
        // toggle as drawer listener keeps the home indicator in step with the drawer.
        drawerList.setAdapter(NavigationMenuConfigurator.createNavigationAdapter
                (getSupportActionBar().getThemedContext()));
        actionBarDrawerToggle = new ActionBarDrawerToggleListener((ActionBarActivity) getSupportActionBar().
                getThemedContext(), drawerLayout, R.drawable.ic_navigation_drawer, R.string.navigation_menu_open,
                R.string.navigation_menu_close);
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        drawerList.setOnItemClickListener(NavigationMenuConfigurator.createNavigationItemClickListener
                ((ActionBarActivity) getSupportActionBar().getThemedContext(), drawerLayout));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Runs on GetJSONData's background thread; the server is queried only when the cache is null
     * or empty, and any failure propagates to the task.
     */
    private void initShopsSpinner() {
        QueryResponseBody<Store> listOfStores = InitialCacheHandler.readStoreCache(getApplicationContext());
        if (listOfStores == null || listOfStores.getElements().size() == 0) {
            listOfStores = service.getListOfStores("stores:true AND stores_hidden:false", 1000, "json", true).getBody();
            Log.i(TAG, "Call to server to load Stores");
        }
        this.listOfStores = listOfStores.getElements();
    }

    private void initCategoriesSpinner() {
        QueryResponseBody<Category> listOfCategories = InitialCacheHandler.readCategoryCache(getApplicationContext());
        if (listOfCategories == null || listOfCategories.getElements().size() == 0) {
            // The server query returns categories sorted by weight ascending, which sets the
            // spinner order.
            listOfCategories = service.getListOfCategories("categorys:true AND features:(v2)", 1000, "weight asc", "json", true).getBody();
            Log.i(TAG, "Call to server to load Categories");
        }
        this.listOfCategories = listOfCategories.getElements();
    }

    private void initGenderSpinner() {
        QueryResponseBody<Gender> listOfGenders = InitialCacheHandler.readGenderCache(getApplicationContext());
        if (listOfGenders == null || listOfGenders.getElements().size() == 0) {
            listOfGenders = service.getListOfGender("genero:true", 1000, "json", true).getBody();
            Log.i(TAG, "Call to server to load Genders");
        }
        this.listOfGenders = listOfGenders.getElements();
    }

    /**
     * Runs on the UI thread after the three lists are loaded; currentGenderSelected gets its first
     * value here, giving the gender listener a baseline.
     */
    private void loadDataInSpinners() {
        storeSpinner.setAdapter(new StoresSpinnerDropDownAdapter
                (this, R.layout.stores_spinner_rows_dropdown, this.listOfStores));
        genderSpinner.setAdapter(new SearchSpinnerAdapter(this, R.layout.spinner_rows_text, this.listOfGenders));
        currentGenderSelected = getSelectedGenderInSpinner();
        categorySpinner.setAdapter(new SearchSpinnerAdapter(this, R.layout.spinner_rows_text, this.listOfCategories));
    }

    private void goToSearch() {
        int searchFromPrice;
        int searchToPrice;
        String searchText = searchTextField.getText().toString();

        // Stores are read again at submit time so the search uses the latest selection, not the
        // one from the last update.
        storeSelectedData = getStoreSelectedData();
        String storeSelectId = storeSelectedData[0];
        String storeSelectName = storeSelectedData[1];

        int categoryPositionSelect = categorySpinner.getSelectedItemPosition();
        // Needs both spinners to have adapters and a selection, which holds once the search button
        // is enabled.
        String categorySelectId = ((Category) categorySpinner.getAdapter().getItem(categoryPositionSelect)).getCategoryId();
        String categorySelectName = ((Category) categorySpinner.getAdapter().getItem(categoryPositionSelect)).getName();

        int genderPositionSelect = genderSpinner.getSelectedItemPosition();
        String genderSelectId = ((Gender) genderSpinner.getAdapter().getItem(genderPositionSelect)).getGenderId();
        String genderSelectName = ((Gender) genderSpinner.getAdapter().getItem(genderPositionSelect)).getName();

        try {
            // A blank field becomes 0; a 0 upper bound is later treated as no upper limit.
            if (searchFrom.getText().toString().equals("")) {
                searchFromPrice = 0;
            } else {
                // Empty input means 0; non-numeric or too large input is refused like an
                // inverted range.
                searchFromPrice = Integer.valueOf(searchFrom.getText().toString());
            }

            if (searchTo.getText().toString().equals("")) {
                searchToPrice = 0;
            } else {
                searchToPrice = Integer.valueOf(searchTo.getText().toString());
            }
        } catch (NumberFormatException e) {
            AlertDialogManager.showErrorDialogPriceFilter(this);
            return;
        }
        // The event is logged before the price check, so searches refused below are still counted.
        flurryArticleParams = generateFlurryArticleParams(searchText, storeSelectName, genderSelectName, categorySelectName);
        FlurryAgent.logEvent("Main-Busqueda", flurryArticleParams);

        Intent intent = new Intent(this, SearchProductResultsGridActivity.class);
        SearchFilter searchFilter = new SearchFilter(storeSelectId, searchText, categorySelectId,
                genderSelectId, searchFromPrice, searchToPrice);
        intent.putExtra("searchFilter", searchFilter);

        // Example: from 50 to 20 is refused; from 50 to 0 passes as no upper bound; from 0 to 20
        // passes.
        if (invalidPriceSearch(searchFromPrice, searchToPrice)) {
            AlertDialogManager.showErrorDialogPriceFilter(this);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Assumes the spinner's flags line up with listOfStores by position.
     */
    private String[] getStoreSelectedData() {
        String[] storeSelectedData = new String[]{"", ""};
        boolean[] storePositionSelect = storeSpinner.getSelectedItems();
        for (int i = 0; i < storePositionSelect.length; i++) {
            // If the first entry is selected it is returned alone and the scan stops, whatever
            // else is ticked; otherwise each ticked store is appended with a trailing comma, e.g.
            // ids a and b give "a,b,". With nothing ticked both strings stay empty.
            if (i == 0 && storePositionSelect[i]) {
                storeSelectedData[0] = storeSelectedData[0] + this.listOfStores.get(i).getId();
                storeSelectedData[1] = storeSelectedData[1] + this.listOfStores.get(i).getName();
                break;
            } else if (storePositionSelect[i]) {
                storeSelectedData[0] = storeSelectedData[0] + this.listOfStores.get(i).getId() + ",";
                storeSelectedData[1] = storeSelectedData[1] + this.listOfStores.get(i).getName() + ",";
            }
        }
        return storeSelectedData;
    }

    private boolean invalidPriceSearch(int searchFrom, int searchTo) {
        // The range is refused only when max is nonzero and below min.
        return searchFrom > searchTo && searchTo != 0;
    }

    private Map<String, String> generateFlurryArticleParams(String searchText, String storeName,
                                                            String genderName, String categoryName) {
        Map<String, String> articleParams = new HashMap<>();
        articleParams.put("store_select", storeName);
        articleParams.put("text_search", searchText);
        articleParams.put("category_select", categoryName);
        articleParams.put("genero_select", genderName);
        return articleParams;
    }

    /**
     * Always reached on the UI thread from UpdateSpinners.onPostExecute, including after a failed
     * update, so the wait panel is hidden and search re-enabled in every case. Replacing the
     * category adapter resets that spinner's selection.
     */
    private void updateGenderAndCategoriesSpinner(List<Gender> listOfGenders, boolean updateGender,
                                                  List<Category> listOfCategories) {
        if (updateGender) {
            genderSpinner.setAdapter(new SearchSpinnerAdapter(getApplicationContext(), R.layout.spinner_rows_text,
                    listOfGenders));
            // Recorded right after the new gender adapter is set, so the selection event it causes
            // finds no change and does not start another update.
            currentGenderSelected = getSelectedGenderInSpinner();
        }

        categorySpinner.setAdapter(new SearchSpinnerAdapter(getApplicationContext(), R.layout.spinner_rows_text,
                listOfCategories));
        waitPanel.setVisibility(View.GONE);
        changeStatusSearchButton(true);
    }

    private String getSelectedGenderInSpinner() {
        int genderPositionSelect = genderSpinner.getSelectedItemPosition();
        // Requires the gender spinner to have an adapter and a selected position.
        return ((Gender) genderSpinner.getAdapter().getItem(genderPositionSelect)).getGenderId();
    }

    private void changeStatusSearchButton(boolean status) {
        searchButton.setEnabled(status);
    }

    /**
     * Loads stores, genders and categories in that order; the first failure skips the rest and is
     * replaced by a generic exception.
     */
    private class GetJSONData extends AsyncTask<Void, Void, Void> {

        private Exception error;

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                initShopsSpinner();
                initGenderSpinner();
                initCategoriesSpinner();
            } catch (Exception e) {
                this.error = new Exception("Error trying to load spinner");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The panel is hidden even on error; search is enabled only when the spinners get
            // their adapters.
            waitPanel.setVisibility(View.GONE);
            if (this.error == null) {
                changeStatusSearchButton(true);
                // Only here do the spinners receive adapters after a successful load.
                loadDataInSpinners();
            } else {
                AlertDialogManager.showErrorDialogNoData(SearchActivity.this);
            }
        }
    }

    /**
     * The constructor flag chooses whether the gender spinner is rebuilt too or only the category
     * spinner.
     */
    private class UpdateSpinners extends AsyncTask<Void, Void, Void> {

        private Exception error;
        private boolean updateGender;
        private List<Gender> genderList;
        private List<Category> categoryList;

        private UpdateSpinners(boolean updateGender) {
            this.updateGender = updateGender;
        }

        @Override
        protected void onPreExecute() {
            // Search is disabled so a submit cannot read spinners that are about to be replaced.
            waitPanel.setVisibility(View.VISIBLE);
            changeStatusSearchButton(false);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                // When the first store id is exactly "TODASSTORES", the full lists are used and no
                // server call is made.
                if (storeSelectedData[0].equals("TODASSTORES")) {
                    genderList = listOfGenders;
                    categoryList = listOfCategories;
                } else {
                    String genderSelected;
                    if (updateGender) {
                        // When genders are rebuilt the query is sent with "0" instead of the
                        // current gender, so the old gender choice does not limit the result.
                        genderSelected = "0";
                    } else {
                        genderSelected = getSelectedGenderInSpinner();
                    }

                    // The facet result comes back as flat lists alternating id and count, e.g.
                    // ["1","12","2","0"].
                    QueryFacetBody results = service.getActiveCategoriesAndGenders(new SolrUrlComposer().
                                    generateActiveCategoriesAndGendersQuery(storeSelectedData[0], genderSelected), 0,
                            true, -1, "genero_id", "categorys_id", "json");

                    if (updateGender) {
                        List<Gender> genders = new ArrayList<>();
                        for (Gender gender : listOfGenders) {
                            List<String> facetGenders = results.getFacetCounts().getFacetFields().getGenderID();
                            // Steps by two over id/count pairs; a gender with id "0" is kept
                            // outright, any other only if its id appears with a nonzero count.
                            // With the pairs above, gender 1 stays and gender 2 is dropped. An
                            // empty facet list drops every gender, "0" included.
                            for (int i = 0; i < facetGenders.size(); i += 2) {
                                if (gender.getGenderId().equals("0")) {
                                    genders.add(gender);
                                    break;
                                } else if (gender.getGenderId().equals(facetGenders.get(i)) &&
                                        !facetGenders.get(i + 1).equals("0")) {
                                    genders.add(gender);
                                    break;
                                }
                            }
                        }
                        genderList = genders;
                    }

                    List<Category> categories = new ArrayList<>();
                    for (Category category : listOfCategories) {
                        List<String> facetCategories = results.getFacetCounts().getFacetFields().getCategoryId();
                        for (int i = 0; i < facetCategories.size(); i += 2) {
                            // Category ids are lowercased before comparing with facet ids; ids
                            // containing "observaciones" are kept whenever the facet list has
                            // entries, as is id "0".
                            if (category.getCategoryId().equals("0")) {
                                categories.add(category);
                                break;
                            } else if (category.getCategoryId().toLowerCase().equals(facetCategories.get(i)) &&
                                    !facetCategories.get(i + 1).equals("0")) {
                                categories.add(category);
                                break;
                            } else if (category.getCategoryId().contains("observaciones")) {
                                categories.add(category);
                                break;
                            }
                        }
                        // Assigned on each pass of the outer loop; the final value is the complete
                        // filtered list.
                        categoryList = categories;
                    }
                }
            } catch (Exception e) {
                // On any failure both spinners fall back to the full lists, and forcing
                // updateGender resets the gender spinner as well.
                this.error = e;
                updateGender = true;
                genderList = listOfGenders;
                categoryList = listOfCategories;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, so adapters can be replaced here rather than in
            // doInBackground.
            updateGenderAndCategoriesSpinner(genderList, updateGender, categoryList);
        }
    }
}
