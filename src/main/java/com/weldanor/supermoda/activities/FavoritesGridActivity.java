/*
 * Shows the user's saved favorites in a grid, loading them page by page from the local database
 * and refreshing each page with current data from the server. Each load runs in a GetJSONData
 * task: it appends the next database page, sends a filter built from the IDs loaded so far, copies
 * server fields onto matching local rows and saves changed ones back, then attaches store logo
 * URLs. When the task ends, changeLayout either shows the empty-state message or builds a new
 * adapter over the list and restores the scroll position. The scroll listener starts the next load
 * when the last row is on screen, fewer rows are shown than the database holds, and no load is
 * running. Results from the detail screen update one row's favorite flag.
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
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.weldanor.supermoda.R;
import com.weldanor.supermoda.adapters.FavoritesListViewAdapter;
import com.weldanor.supermoda.dialogs.AlertDialogManager;
import com.weldanor.supermoda.handlers.InitialCacheHandler;
import com.weldanor.supermoda.handlers.PreferencesHandler;
import com.weldanor.supermoda.helpers.SupermodaSQLiteHelper;
import com.weldanor.supermoda.listeners.ActionBarDrawerToggleListener;
import com.weldanor.supermoda.model.NavigationMenuConfigurator;
import com.weldanor.supermoda.model.QueryResponseBody;
import com.weldanor.supermoda.model.SearchResult;
import com.weldanor.supermoda.model.Store;
import com.weldanor.supermoda.services.SolrService;
import com.weldanor.supermoda.util.ConnectionDetector;
import com.weldanor.supermoda.util.SolrUrlComposer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RestAdapter;

/**
 * This class implements the infinite scroll, to load information as it will be used
 *
 */
public class FavoritesGridActivity extends ActionBarActivity{
	private static final String TAG = FavoritesGridActivity.class.getSimpleName();
	/**
	 * onActivityResult only handles results carrying this request code.
	 */
	public static int FAVORITE_DETAILS_REQUEST = 2;
	
	/**
	 * Starting values for the ini and end arguments passed to loadFavorites on the first load.
	 */
	private static final int INI=0; 
	private static final int END=50;
	
	private RestAdapter restAdapter;
	private SolrService service;
	
	private AbsListView.OnScrollListener onScrollListener=new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
			// Example: rows 40 to 49 visible in a 50-row grid give lastInScreen 50, equal to
			// totalItemCount, so if the database holds more than 50 favorites the next page is
			// requested.
			int lastInScreen = firstVisibleItem + visibleItemCount;
			if((favoriteItemsBD.size()!=0) &&(lastInScreen<numberOfFavorites) && (lastInScreen == totalItemCount) )
			{
				if(isLoading==false)
				{
					
					// Remembers the last visible row so configureGridView can scroll back to it
					// after the new adapter replaces the old one.
					index = gridView.getLastVisiblePosition();
					
					// The next page starts after the rows already loaded; end keeps its initial
					// value.
					ini=favoriteItemsBD.size();
					ConnectionDetector cd = new ConnectionDetector(FavoritesGridActivity.this.getApplicationContext());
					if(!cd.isConnectingToInternet())
					{
						showNoConnectionDialog();
					}
					else
					{
						// Set before the task starts so further scroll events during the load do
						// not launch another one.
						isLoading=true; 
		    			new GetJSONData().execute();   			    			
					}			
				}
			}
		}
	};
	
	/**
	 * Cleared when a load ends, whether or not it succeeded.
	 */
	private static Boolean isLoading = false;	
	/**
	 * Grid position restored by configureGridView, updated to the last visible row before each
	 * scroll load.
	 */
	private int index = 1;
	private int ini;
	private int end;
	/**
	 * Total rows in the favorites table, read on every load; scrolling stops requesting pages once
	 * this many are shown.
	 */
	private int numberOfFavorites=0;
	private List<SearchResult> favoriteItemsBD = new ArrayList<SearchResult>();
	/**
	 * Server copies of favorites; each load appends the rows returned for all IDs sent.
	 */
	private List<SearchResult> favoriteItemsServer = new ArrayList<SearchResult>();
	
	/**
	 * Store ID to logo URL, built on the first load that finds favorites and reused on later
	 * loads.
	 */
	private Map<String,String> storeImageUrls;

	private GridView gridView;
	private FavoritesListViewAdapter adapter;
	private ActionBarDrawerToggle actionBarDrawerToggle;
	private DrawerLayout drawerLayout;
	private ListView drawerList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites_grid_layout);
		createRestAdapter();
		ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
		getViewElements();
		// Without a connection no data is requested and ini and end keep their default 0, but the
		// views and navigation drawer are still set up first.
		if (!cd.isConnectingToInternet()) 
		{			
			showNoConnectionDialog();
		} 
		else 
		{
			initialize();
			new GetJSONData().execute();
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the drawer's open or closed state after the activity's
		// state is restored.
		actionBarDrawerToggle.syncState();
	}
	
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	/**
	 * Ends the activity in the Flurry platform
	 */
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	 public void onConfigurationChanged(Configuration newConfig) 
	{
	 super.onConfigurationChanged(newConfig);
	 actionBarDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a changed favorite flag comes back as RESULT_OK; a cancelled result needs no row
		// update.
		if (requestCode == FAVORITE_DETAILS_REQUEST && resultCode == RESULT_OK) 
		{
			refreshCheckbox(data);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}	
		return super.onOptionsItemSelected(item);
	}
	
	private void createRestAdapter() {
		restAdapter = new RestAdapter.Builder()
		.setEndpoint(PreferencesHandler.getInstance(this).getActiveServerUrl())
		.build();
		service = restAdapter.create(SolrService.class);
	}
	
	private void initialize()
	{
		ini=INI;
		end=END;
	}
	
	private void showNoConnectionDialog() 
	{
		AlertDialogManager.showErrorDialogNoConnection(this);
	}
	
	private void refreshCheckbox(Intent data)
	{
		// listPosition indexes favoriteItemsBD directly, so it must match the position the detail
		// screen was opened for.
		favoriteItemsBD.get(data.getExtras().getInt("listPosition")).
		setIsFavorite(data.getExtras().getBoolean("isFavorite"));
		adapter.notifyDataSetChanged();
	}
	
	private void changeLayout() 
	{
		// The empty-state view is shown only when the very first page (ini 0) returned nothing; an
		// empty later page still goes through configureGridView.
		if (favoriteItemsBD.size()==0 && ini==0) 
		{
			TextView message=((TextView) findViewById(R.id.pgl_error_message));
			message.setText(R.string.no_favorite_description);
			findViewById(R.id.pgl_no_results_view).setVisibility(View.VISIBLE);
			findViewById(R.id.loading_wait_view).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.loading_wait_view).setVisibility(View.GONE);
			configureGridView();	
		}		
	}
	
	private void getViewElements() 
	{
		gridView = (GridView) findViewById(R.id.search_results_grid);
		drawerLayout = (DrawerLayout) findViewById(R.id.navigation_menu);
		drawerList =(ListView) findViewById(R.id.navigation_menu_include);
		configureNavigationMenu();
	}
	
	private void configureGridView(){
		// A new adapter is created over the current list after each load, since getFavoritesFromDB
		// replaces the list object.
		adapter = new FavoritesListViewAdapter(this,R.layout.list_item ,favoriteItemsBD);
		adapter.notifyDataSetChanged();
		gridView.setAdapter(adapter);
		gridView.setSelection(index);
		gridView.setOnScrollListener(onScrollListener);
	}
	
	private void configureNavigationMenu() 
	{
		drawerList.setAdapter(NavigationMenuConfigurator.createNavigationAdapter(getSupportActionBar().getThemedContext()));
		// The drawer toggle and the item click listener both receive the action bar's themed
		// context cast to an activity.
		actionBarDrawerToggle = new ActionBarDrawerToggleListener(
				((ActionBarActivity) getSupportActionBar()	.getThemedContext()),drawerLayout,R.drawable.ic_navigation_drawer, R.string.navigation_menu_open, R.string.navigation_menu_close);

		drawerLayout.setDrawerListener(actionBarDrawerToggle);
		drawerList.setOnItemClickListener(NavigationMenuConfigurator.createNavigationItemClickListener(
				(ActionBarActivity) getSupportActionBar().getThemedContext(), drawerLayout));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	private void getFavoritesFromDB() 
	{
		SupermodaSQLiteHelper supermodaSQLiteHelper = new SupermodaSQLiteHelper(getApplicationContext(),null);
		// The total is read fresh on each load, so favorites added or removed elsewhere move the
		// point where scrolling stops.
		numberOfFavorites=supermodaSQLiteHelper.countFavorites(supermodaSQLiteHelper);
		// Pages are appended, so favoriteItemsBD grows across scroll loads. They join a copy: the
		// grid keeps showing its list until onPostExecute gives it a new adapter on this one.
		List<SearchResult> results = supermodaSQLiteHelper.loadFavorites(supermodaSQLiteHelper,ini,end);
		favoriteItemsBD = new ArrayList<SearchResult>(favoriteItemsBD);
		favoriteItemsBD.addAll(results);
	}

	private void getFavoritesFromServer(){
		String filter=getSolrUrl();
		
		// The ID filter covers every favorite loaded so far, so the query asks for as many rows
		// as IDs it sends.
		QueryResponseBody<SearchResult> results=service.searchFavorites(filter,0, favoriteItemsBD.size(), "json",true).getBody();
		favoriteItemsServer.addAll(results.getElements());		
	}
	
	private String getSolrUrl() {
		
		// Collects the ID of every row loaded so far, in list order, for the query filter.
		String favoriteIDs[]= new String[favoriteItemsBD.size()];
		int x=0;
		for (SearchResult favorite: favoriteItemsBD)
		{
			favoriteIDs[x]=favorite.getId();
			x++;
		}
		return new SolrUrlComposer().generateFavoritesQuery(favoriteIDs);
	}
	
	private void compareFavoritesDBwithServer(){
		for (SearchResult favoriteBD:favoriteItemsBD)
		{
			for (SearchResult favoriteServer:favoriteItemsServer)
			{	
				// Rows with no server match keep their database data; matched rows are marked not
				// discontinued and take the server's fields.
				if (favoriteServer.getId().equals(favoriteBD.getId())) 
				{
					try {
						// Runs before the fields are copied over because it compares the database
						// values with the server values; a failure here is only logged and the
						// copy still happens.
						updateFavoriteInDBifNecessary(favoriteBD,favoriteServer);
					} catch (Exception e) {
						Log.e(TAG, "Error updating favorite data in DB", e);
					}
					favoriteBD.setIsDiscontinued(false);
					favoriteBD.setName(favoriteServer.getName());
					favoriteBD.setGenderId(favoriteServer.getGenderId());
					favoriteBD.setCategoryId(favoriteServer.getCategoryId());
					favoriteBD.setUrl(favoriteServer.getUrl());
					favoriteBD.setPrice(favoriteServer.getPrice());
					favoriteBD.setImageUrl(favoriteServer.getImageUrl());
					favoriteBD.setStoreName(favoriteServer.getStoreName());
					favoriteBD.setStoreId(favoriteServer.getStoreId());
				}		
			}					
		}
	}
	
	private void updateFavoriteInDBifNecessary(SearchResult favoriteBD, SearchResult favoriteServer) 
	{
		// Any difference in name, image URL, store name or URL triggers one database write; a
		// changed price alone does not.
		boolean needUpdate = false;
		if(!favoriteBD.getName().equals(favoriteServer.getName())){
			needUpdate=true;
		}
		else if(!favoriteBD.getImageUrl().equals(favoriteServer.getImageUrl())){
			needUpdate=true;
		}
		else if(!favoriteBD.getStoreName().equals(favoriteServer.getStoreName())){
			needUpdate=true;
		}
		else if(!favoriteBD.getUrl().equals(favoriteServer.getUrl())){
			needUpdate=true;
		}
		if(needUpdate){
			SupermodaSQLiteHelper supermodaSQLiteHelper = new SupermodaSQLiteHelper(getApplicationContext(),null);
			supermodaSQLiteHelper.updateFavorite(supermodaSQLiteHelper, favoriteServer);
		}
	}

	private void loadStoreImageData() {
		// A store ID with no entry in the map gives a null store image URL.
		if(storeImageUrls == null) loadStoreImageUrlsFromServer();
		for(SearchResult row: favoriteItemsBD){
			row.setStoreImageUrl(storeImageUrls.get(row.getStoreId()));
		}
	}

	private void loadStoreImageUrlsFromServer() 
	{
		storeImageUrls = new HashMap<String, String>();
		QueryResponseBody<Store> listOfStores = InitialCacheHandler.readStoreCache(getApplicationContext());
		// The cached store list is used when present and non-empty; otherwise visible stores are
		// fetched from the server, up to 1000 rows.
		if(listOfStores == null || listOfStores.getElements().size() == 0)
		{
			listOfStores = service.getListOfStores("stores:true AND stores_hidden:false",1000,"json",true).getBody();
			Log.i(TAG, "Call server to load StoreImageUrls");
		}
		// The loop is bounded by the element list size, which can be below numFound.
		for(int i = 0; i < listOfStores.getElements().size(); i++)
		{
			Store store = listOfStores.getElements().get(i);
			storeImageUrls.put(store.getId(), store.getImageUrl());	
		}

	}
	
	/**
	 * Loads the favorites from the database in the background, refreshes them
	 * with the server data and shows them when done
	 */
	private class GetJSONData extends AsyncTask <Void,Void,Void>
	{
		/**
		 * Set by doInBackground when any step throws, and read in onPostExecute on the main
		 * thread.
		 */
		private Exception error = null;
		
		@Override
		protected Void doInBackground(Void... params) 
		{			
			try 
			{
				// Database load and server refresh run off the main thread; an exception skips the
				// remaining steps and is reported in onPostExecute.
				getFavoritesFromDB();
				// With no favorites loaded, the server query and store data steps are skipped.
				if(favoriteItemsBD.size()>0)
				{	
					getFavoritesFromServer();
					compareFavoritesDBwithServer();
					loadStoreImageData();
				}
			} 
			catch (Exception e) {
				error = e;
			}
			return null;
		}

		/**
		 * This method displays the loaded favorites, or an error dialog if loading failed
		 */
		@Override
		protected void onPostExecute(Void result) 
		{
			isLoading = false;
			if(error == null)
			{
				changeLayout();
			}
			else
			{	
				// On error the grid and loading view are left as they were and only the dialog is
				// shown.
				AlertDialogManager.showErrorDialogFavoriteLoadDataFail(FavoritesGridActivity.this);
			}
		}
	}	
}
