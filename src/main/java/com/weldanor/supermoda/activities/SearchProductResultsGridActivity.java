/*
 * Shows product search results in a grid and loads them one page at a time from a search service
 * that Retrofit builds against the active server URL in preferences. onCreate checks connectivity,
 * reads the search filter from the launching intent and starts a GetJSONData task. The task
 * fetches a page on a worker thread and fills in favorite flags and store image URLs. It then
 * appends the page to rowItems on the UI thread and refreshes the grid. The first non-empty
 * refresh builds the adapter and a scroll listener that starts the next load near the end of the
 * grid, guarded by the shared isLoading flag and the server total endJson. A RESULT_OK answer to
 * PRODUCT_DETAILS_REQUEST replaces the whole list.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.weldanor.supermoda.R;
import com.weldanor.supermoda.adapters.CustomListViewAdapter;
import com.weldanor.supermoda.dialogs.AlertDialogManager;
import com.weldanor.supermoda.handlers.InitialCacheHandler;
import com.weldanor.supermoda.handlers.PreferencesHandler;
import com.weldanor.supermoda.helpers.SupermodaSQLiteHelper;
import com.weldanor.supermoda.listeners.ActionBarDrawerToggleListener;
import com.weldanor.supermoda.model.NavigationMenuConfigurator;
import com.weldanor.supermoda.model.QueryResponseBody;
import com.weldanor.supermoda.model.SearchFilter;
import com.weldanor.supermoda.model.SearchResult;
import com.weldanor.supermoda.model.Store;
import com.weldanor.supermoda.services.SolrService;
import com.weldanor.supermoda.util.ConnectionDetector;
import com.weldanor.supermoda.util.SolrUrlComposer;
import com.weldanor.supermoda.wrapper.AdsWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

public class SearchProductResultsGridActivity extends ActionBarActivity {

	private static final String TAG = SearchProductResultsGridActivity.class
			.getSimpleName();

	// Valores iniciales de paginacion
	private static final int INI = 0;
	/**
	 * end is never changed after getParametersActivity, so every request sends this same value
	 * alongside the moving ini.
	 */
	private static final int END = 50;

	// Para el ActionBar y el Sliding Drawer
	private ActionBarDrawerToggle actionBarDrawerToggle;
	private DrawerLayout drawerLayout;
	private ListView drawerList;

	private GridView gridView;
	private CustomListViewAdapter adapter;
	private List<SearchResult> rowItems = new ArrayList<SearchResult>();
	private SearchFilter searchFilter;

	// Para el uso de la autocarga de datos
	private int endJson = 0;
	/**
	 * Offset of the next request: 0 for the first page, then rowItems.size() set by the scroll
	 * listener, e.g. 50 once the first 50 rows are shown.
	 */
	private int ini;
	private int end;
	/**
	 * Static, so the loading flag is shared by every instance of this activity. It is cleared when
	 * a load ends, whether or not it succeeded.
	 */
	private static Boolean isLoading = false;
	/**
	 * True until setupGridView has built the adapter and scroll listener once; later refreshes
	 * only notify the existing adapter.
	 */
	private boolean firstTimeLoad = true;

	// Para el cargador de la publicidad
	private AdsWrapper adsWrapper;
	private ImageView adsBanner;
	private SolrService service;

	/**
	 * Store id to image URL, filled on the first loadStoreImageData call (worker thread) and
	 * reused for every later page.
	 */
	private Map<String, String> storeImageUrls;

	// Code to start correctly details activity
	public static int PRODUCT_DETAILS_REQUEST = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.products_grid_layout);
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(
						PreferencesHandler.getInstance(this)
								.getActiveServerUrl()).build();
		service = restAdapter.create(SolrService.class);

		ConnectionDetector cd = new ConnectionDetector(
				getApplicationContext());

		getViewElements();
		// Without a connection only the dialog is shown: initialize is skipped, searchFilter stays
		// null and no load starts.
		if (!cd.isConnectingToInternet()) {
			AlertDialogManager.showErrorDialogNoConnection(this);
		} else {
			initialize();
			new GetJSONData().execute();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		actionBarDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		actionBarDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PRODUCT_DETAILS_REQUEST && resultCode == RESULT_OK) {
			// refresh list view main window
			refreshView(data);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		return actionBarDrawerToggle.onOptionsItemSelected(menuItem)
				|| super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Clears and refills the same list object the adapter was built with, then notifies it; a null
	 * list from the extras leaves the grid as it is.
	 */
	private void refreshView(Intent data) {
		List<SearchResult> aux = data.getExtras().getParcelableArrayList(
				"productsList");
		if (aux != null) {
			rowItems.clear();
			rowItems.addAll(aux);
			adapter.notifyDataSetChanged();
		}

	}

	private void getViewElements() {
		gridView = (GridView) findViewById(R.id.search_results_grid);

		drawerLayout = (DrawerLayout) findViewById(R.id.navigation_menu);
		drawerList = (ListView) findViewById(R.id.navigation_menu_include);
		configureNavigationMenu();
	}

	private void configureNavigationMenu() {
		drawerList
				.setAdapter(NavigationMenuConfigurator
						.createNavigationAdapter(getSupportActionBar()
								.getThemedContext()));

		actionBarDrawerToggle = new ActionBarDrawerToggleListener(
				(ActionBarActivity) getSupportActionBar().getThemedContext(),
				drawerLayout, R.drawable.ic_navigation_drawer,
				R.string.navigation_menu_open, R.string.navigation_menu_close);
		drawerLayout.setDrawerListener(actionBarDrawerToggle);
		drawerList.setOnItemClickListener(NavigationMenuConfigurator
				.createNavigationItemClickListener(
						(ActionBarActivity) getSupportActionBar()
								.getThemedContext(), drawerLayout));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	private void refreshLayout() {
		// Only an empty first page shows the no-results view; an empty later page, such as a
		// failed one, falls to the else branch and just notifies the adapter.
		if (rowItems.size() == 0 && ini == 0) {
			((TextView) findViewById(R.id.pgl_error_message))
					.setText(R.string.noresults);
			findViewById(R.id.pgl_no_results_view)
					.setVisibility(View.VISIBLE);
			findViewById(R.id.loading_wait_view)
					.setVisibility(View.GONE);
		} else {
			setupGridView();
			adapter.notifyDataSetChanged();
		}
	}

	private void setupGridView() {
		if (firstTimeLoad) {
			findViewById(R.id.loading_wait_view)
					.setVisibility(View.GONE);
			adapter = new CustomListViewAdapter(this, R.layout.list_item,
					rowItems, getSolrUrl(), endJson);
			adapter.notifyDataSetChanged();
			gridView.setAdapter(adapter);
			gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Example: 50 rows loaded, endJson 120, items 30 to 44 visible gives
					// lastInScreen 45, which is at least 50 - 15 = 35, so the next page from
					// offset 50 is requested; once totalItemCount reaches endJson no more loads
					// start.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if ((rowItems.size() != 0)
							&& (totalItemCount < endJson)
							&& (lastInScreen >= totalItemCount - 15)
							&& (!isLoading)) {
						// Set before the task starts so loadJson asks for rows after those already
						// held.
						ini = rowItems.size();
						ConnectionDetector connectionDetector = new ConnectionDetector(
								getApplicationContext());
						if (!connectionDetector.isConnectingToInternet()) {
							AlertDialogManager
									.showErrorDialogNoConnection(SearchProductResultsGridActivity.this);
						} else {
							// Raised before execute so further scroll callbacks do not start a
							// second load; the first load from onCreate does not raise it.
							isLoading = true;
							new GetJSONData().execute();
						}
					}

				}
			});
			firstTimeLoad = false;
		}
	}

	/**
	 * Loads the next page on a worker thread; onPostExecute appends it to rowItems on the UI
	 * thread. A null result means the load failed.
	 */
	private class GetJSONData extends AsyncTask<Void, Void, List<SearchResult>> {
		@Override
		protected List<SearchResult> doInBackground(Void... arg0) {
			List<SearchResult> result = null;
			try {
				// loadJson catches RetrofitError itself past the first page, so a failed later
				// request still falls through with an empty page. Other failures return null.
				result = loadJson();
				// The copy holds the same SearchResult objects as rowItems, so favorites and store
				// images are applied to existing rows as well as to the new page.
				List<SearchResult> rows = new ArrayList<SearchResult>(rowItems);
				rows.addAll(result);
				if (rows.size() > 0) {
					loadFavoriteData(rows);
					loadStoreImageData(rows);
				}
			} catch (Exception e) {
				return null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(List<SearchResult> result) {
			// Cleared before the result is checked, so a failed load does not block later scroll
			// loads.
			isLoading = false;
			if (result != null) {
				// The page is appended here on the UI thread; doInBackground only reads rowItems.
				rowItems.addAll(result);
				refreshLayout();
			} else {
				AlertDialogManager.showErrorDialogNoData(SearchProductResultsGridActivity.this);
			}
		} // onPostExecute
	}

	/**
	 * Returns one page starting at ini and records the server total in endJson, which gates
	 * further scroll loads. A failed first page throws; a failed later one is an empty page.
	 */
	private List<SearchResult> loadJson() {
		String filter = getSolrUrl();
		try {
			QueryResponseBody<SearchResult> results = service.search(filter,
					ini, end, "price asc, popularity desc", "json", true)
					.getBody();

			// Refreshed on every successful page, and passed to the adapter only when the grid is
			// first set up.
			endJson = results.getNumFound();
			return results.getElements();
		} catch (RetrofitError e) {
			Log.e(TAG, "SocketTimeoutException", e);
			// The rethrown error reaches the catch in doInBackground, which returns null so
			// onPostExecute shows the no-data dialog.
			if (ini == 0) {
				throw e;
			}
			return new ArrayList<SearchResult>();
		}
	}

	private void initialize() {
		getParametersActivity();
		getSolrUrl();
	}

	private String getSolrUrl() {
		return new SolrUrlComposer().generateSearchUrl(searchFilter);
	}

	private void getParametersActivity() {
		Intent intent = getIntent();
		searchFilter = intent.getExtras().getParcelable("searchFilter");
		// Resets paging so the first request starts at offset 0.
		ini = INI;
		end = END;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session and the ad banner follow onStart and onStop, so each visible
		// period gets a new AdsWrapper.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
		initAds();
	}

	@Override
	protected void onStop() {
		super.onStop();
		finishAds();
		FlurryAgent.onEndSession(this);
	}

	private void initAds() {
		adsBanner = (ImageView) findViewById(R.id.image_banner_id);
		adsWrapper = new AdsWrapper(this, adsBanner);
		adsWrapper.startShowAds();
	}

	private void finishAds() {
		adsWrapper.finishShowAds();
		// Dropped after stopping so the next onStart builds a fresh wrapper in initAds.
		adsWrapper = null;
	}

	private void loadFavoriteData(List<SearchResult> rows) {
		SupermodaSQLiteHelper supermodaSQLiteHelper = new SupermodaSQLiteHelper(
				getApplicationContext(), null);
		// Marks the rows found in the local SQLite favorites; runs on the worker thread because
		// doInBackground calls it.
		supermodaSQLiteHelper.searchFavorites(supermodaSQLiteHelper, rows);
	}

	private void loadStoreImageData(List<SearchResult> rows) {
		// Filled only once per activity instance; a store id with no entry leaves the row's image
		// URL null, since HashMap.get returns null.
		if (storeImageUrls == null) {
			loadStoreImageUrlsFromServer();
		}

		for (SearchResult row : rows) {
			row.setStoreImageUrl(storeImageUrls.get(row.getStoreId()));
		}
	}

	private void loadStoreImageUrlsFromServer() {
		storeImageUrls = new HashMap<String, String>();
		// The cached store list is tried first; the server is queried only when that cache is null
		// or holds no stores.
		QueryResponseBody<Store> listOfStores = InitialCacheHandler.readStoreCache(getApplicationContext());
                
                if (listOfStores == null || listOfStores.getElements().size() == 0) {
                   listOfStores =  service.getListOfStores("stores:true AND stores_hidden:false", 1000, "json", true).getBody();
                   Log.i(TAG,"Call server to load StoreImageUrls");
                }
                       
		// Loops over the stores the list holds, which can be fewer than getNumFound.
		for (int i = 0; i < listOfStores.getElements().size(); i++) {
			Store store = listOfStores.getElements().get(i);
			storeImageUrls.put(store.getId(), store.getImageUrl());
		}
	}

}
