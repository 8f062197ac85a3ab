/*
 * Shows a swipeable pager of product details that opens at the product the caller picked. As the
 * user nears the end, it grows the list in pages of 50 fetched from the search server. onCreate
 * reads the list, start position, filter query and total count from the launching intent. The page
 * listener then starts GetJSONData, which calls loadJson off the UI thread, fills in favourite
 * flags and store logos, and appends the page on the UI thread. When web preloading is on, landing
 * on a page starts its web load and invalidates the menu, so onPrepareOptionsMenu can show the
 * browser and close actions and lock paging. Favourite toggles and appended pages set
 * needUpdateView, which decides whether onBackPressed hands the list back to the caller.
 */
package com.weldanor.supermoda.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.weldanor.supermoda.R;
import com.weldanor.supermoda.adapters.ScreenSliderProductAdapter;
import com.weldanor.supermoda.fragments.ScreenSlideProductFragment;
import com.weldanor.supermoda.handlers.InitialCacheHandler;
import com.weldanor.supermoda.handlers.PreferencesHandler;
import com.weldanor.supermoda.helpers.SupermodaSQLiteHelper;
import com.weldanor.supermoda.model.QueryResponseBody;
import com.weldanor.supermoda.model.SearchResult;
import com.weldanor.supermoda.model.Store;
import com.weldanor.supermoda.services.SolrService;
import com.weldanor.supermoda.views.CustomViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

public class ProductDetailActivity extends ActionBarActivity implements ScreenSlideProductFragment.OnFragmentInteractionListener {

    private static final String TAG = ProductDetailActivity.class.getSimpleName();

    private ImageView help;

    /**
     * Set once the list differs from the one received, through a favourite change or an appended
     * page; onBackPressed then returns RESULT_OK with the list.
     */
    private boolean needUpdateView = false;
    private boolean isLoading = false;
    private boolean isFirstProductLoad = false;
    /**
     * Read once in onCreate; while false, startLoadWebProduct does nothing and the browser and
     * close actions stay hidden.
     */
    private boolean isPreloadWebProductActivated;

    private List<SearchResult> productsList;
    /**
     * Maps a store id to its logo URL. It is filled from the store cache on the first
     * loadStoreImageData call and reused for later pages.
     */
    private Map<String, String> storeImageUrls;
    private PreferencesHandler preferences;

    private int initialListPosition;
    /**
     * Total number of products the query matches; fetching stops once the list reaches this size.
     */
    private int endJson;

    /**
     * Sent to the server as the search filter; the value promoted selects the promoted-products
     * query instead.
     */
    private String filterQuery;
    private String currency;

    private PagerAdapter mPagerAdapter;
    private CustomViewPager mPager;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectLayoutToShow();

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);

        // Must run before the adapter and listener are built, since both read productsList,
        // initialListPosition and endJson.
        getProductsList();
        preferences = PreferencesHandler.getInstance(this.getApplicationContext());
        currency = preferences.getActiveCurrency();
        isPreloadWebProductActivated = preferences.getPreloadWebProduct();
        help = (ImageView) findViewById(R.id.product_detail_help_screen);

        mPager = (CustomViewPager) findViewById(R.id.product_view_pager);
        mPagerAdapter = new ScreenSliderProductAdapter(getSupportFragmentManager(), productsList, currency);
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(initialListPosition);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Prefetches once the page has settled (offset 0) within the last ten items. With
                // 40 loaded and endJson 120, position 31 gives 40 - 31 = 9, which is below 10, so
                // a fetch starts; position 30 gives 10 and does not.
                if (positionOffset == 0 && ((productsList.size() - position) < 10) && !isLoading && productsList.size() < endJson) {
                    isLoading = true;
                    new GetJSONData().execute();
                }

                // onPageSelected is not called for the page shown at start, so the opening product's
                // web view is started here once, when that page first settles.
                if (positionOffset == 0 && position == initialListPosition && !isFirstProductLoad) {
                    startLoadWebProduct(position);
                    isFirstProductLoad = true;
                }
            }

            // Each page the user lands on after the opening one starts its web load here.
            public void onPageSelected(int position) {
                startLoadWebProduct(position);
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void selectLayoutToShow() {
        this.setContentView(R.layout.activity_product_detail);
    }

    /**
     * A null fragment means the adapter holds none for that position, so its load is skipped. The
     * menu is invalidated either way so onPrepareOptionsMenu re-reads the web state.
     */
    private void startLoadWebProduct(int position) {
        if (isPreloadWebProductActivated) {
            ScreenSlideProductFragment screenSlideProductFragment = ((ScreenSliderProductAdapter) mPagerAdapter).getFragment(position);
            if (screenSlideProductFragment != null) {
                screenSlideProductFragment.startLoadingProductInWebLayout();
            }
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.product_detail, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after each supportInvalidateOptionsMenu. While the current fragment shows its web
        // layout, both actions appear and swiping between products is disabled; otherwise both
        // hide and paging is restored.
        ScreenSlideProductFragment screenSlideProductFragment = ((ScreenSliderProductAdapter) mPagerAdapter).getFragment(mPager.getCurrentItem());
        if (isPreloadWebProductActivated && screenSlideProductFragment != null && screenSlideProductFragment.isWebLayoutProductShown()) {
            menu.findItem(R.id.pd_action_browser).setVisible(true);
            menu.findItem(R.id.pd_action_close).setVisible(true);
            mPager.setPagingEnabled(false);
        } else {
            menu.findItem(R.id.pd_action_browser).setVisible(false);
            menu.findItem(R.id.pd_action_close).setVisible(false);
            mPager.setPagingEnabled(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledOptionItem;

        ScreenSlideProductFragment screenSlideProductFragment = ((ScreenSliderProductAdapter) mPagerAdapter).getFragment(mPager.getCurrentItem());

        switch (item.getItemId()) {
            // Up navigation goes through onBackPressed so the caller gets the same result as with
            // the back key.
            case android.R.id.home:
                this.onBackPressed();
                handledOptionItem = true;
                break;
            case R.id.pd_action_browser:
                inCurrentFragmentOpenProductInBrowser(screenSlideProductFragment);
                handledOptionItem = true;
                break;
            case R.id.pd_action_close:
                inCurrentFragmentCloseProductWebLayout(screenSlideProductFragment);
                handledOptionItem = true;
                break;
            default:
                handledOptionItem = super.onOptionsItemSelected(item);
                break;
        }

        return handledOptionItem;
    }

    private void inCurrentFragmentOpenProductInBrowser(ScreenSlideProductFragment screenSlideProductFragment) {
        if (screenSlideProductFragment != null) {
            screenSlideProductFragment.openProductInBrowser();
        }
    }

    private void inCurrentFragmentCloseProductWebLayout(ScreenSlideProductFragment screenSlideProductFragment) {
        if (screenSlideProductFragment != null) {
            screenSlideProductFragment.closeProductWebView();
        }
    }

    @SuppressWarnings("unchecked")
    private void getProductsList() {
        Intent intent = getIntent();
        // The launcher must supply the extras, since getExtras is read without a check. A missing
        // countProducts reads as 0, so size < endJson never holds and no page is fetched.
        this.productsList = intent.getExtras().getParcelableArrayList("productsList");
        this.initialListPosition = intent.getExtras().getInt("listPosition");
        this.filterQuery = intent.getExtras().getString("filterQuery");
        this.endJson = intent.getExtras().getInt("countProducts");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session opened here is closed in onStop.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.preferences.showProductHelpState()) {
            this.help.setVisibility(View.VISIBLE);
            this.help.setOnTouchListener(helpOnTouchListener());
        } else {
            this.help.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onBackPressed() {
        if (this.needUpdateView) {
            Intent returnIntent = new Intent();
            // The list goes back with appended pages and changed favourite flags.
            returnIntent.putParcelableArrayListExtra("productsList", (ArrayList) this.productsList);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    private View.OnTouchListener helpOnTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Saving false keeps the overlay hidden on later resumes. Returning false leaves
                // the touch unconsumed.
                preferences.saveProductsHelpState(false);
                v.setVisibility(View.GONE);
                return false;
            }
        };
    }

    @Override
    public void onFavoriteCheckPressed(int position, boolean isChecked, Map<String, String> articleParams) {
        SupermodaSQLiteHelper supermodaSQLiteHelper = new SupermodaSQLiteHelper(ProductDetailActivity.this, null);
        if (isChecked) {
            // The product is flagged, toasted and logged only when saveFavorite reports success;
            // otherwise the list is left unchanged.
            if (supermodaSQLiteHelper.saveFavorite(supermodaSQLiteHelper, this.productsList.get(position))) {
                Toast.makeText(ProductDetailActivity.this, this.getApplicationContext().getString(R.string.save_favorite), Toast.LENGTH_SHORT).show();
                this.productsList.get(position).setIsFavorite(true);
                this.needUpdateView = true;
                FlurryAgent.logEvent("Producto-Marcado-Favorito", articleParams);
            }
        } else {
            // The delete result is not checked, so the item is always marked not favourite.
            supermodaSQLiteHelper.deleteFavorite(supermodaSQLiteHelper, this.productsList.get(position).getId());
            this.productsList.get(position).setIsFavorite(false);
            this.needUpdateView = true;
        }
    }

    /**
     * Fetches the next page of products off the UI thread. isLoading stays true from the start of
     * the fetch until onPostExecute, so the page listener starts no second fetch while one is
     * running, and the list does not change until the page joins it.
     */
    private class GetJSONData extends AsyncTask<Void, Void, List<SearchResult>> {

        @Override
        protected List<SearchResult> doInBackground(Void... params) {
            List<SearchResult> page;
            try {
                // Request failures already come back from loadJson as an empty page. Any other
                // exception returns null, which onPostExecute ignores.
                page = loadJson();
            } catch (Exception e) {
                return null;
            }
            // The lookups run on a copy, so productsList is not modified off the UI thread. The
            // copy shares its SearchResult objects, so the page's items keep their flags when they
            // join the list.
            List<SearchResult> products = new ArrayList<>(productsList);
            products.addAll(page);
            if (products.size() > 0) {
                loadFavoriteData(products);
                loadStoreImageData(products);
            }
            // Only the new page is returned; onPostExecute appends it.
            return page;
        }

        /**
         * The page joins the list on the UI thread, where the pager reads it. The adapter is
         * notified only when new items arrived; an empty page leaves the list, needUpdateView and
         * the pager untouched.
         */
        @Override
        protected void onPostExecute(List<SearchResult> page) {
            isLoading = false;
            if (page != null && page.size() > 0) {
                productsList.addAll(page);
                needUpdateView = true;
                mPagerAdapter.notifyDataSetChanged();
            }
        }

    }

    private List<SearchResult> loadJson() {
        // Uses the server URL active in preferences at fetch time.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(PreferencesHandler.getInstance(this).getActiveServerUrl()).build();

        SolrService service = restAdapter.create(SolrService.class);
        // The offset is the number already loaded. With 50 products loaded, the request asks for
        // 50 items starting at index 50.
        int ini = this.productsList.size();
        QueryResponseBody<SearchResult> results;
        List<SearchResult> page = new ArrayList<>();

        try {
            // A null filterQuery would throw here outside the RetrofitError catch and end in the
            // doInBackground catch.
            if (this.filterQuery.equals("promoted")) {
                results = service.searchPromoted(ini, 50, "json").getBody();
                Log.i(TAG, "Loading promoted");
            } else {
                results = service.search(this.filterQuery, ini, 50, "price asc, popularity desc", "json", true).getBody();
                Log.i(TAG, "Loading normal search");
            }

            page = results.getElements();
        } catch (RetrofitError e) {
            Log.e(TAG, "SocketTimeoutException", e);
        }
        return page;
    }

    private void loadFavoriteData(List<SearchResult> products) {
        SupermodaSQLiteHelper supermodaSQLiteHelper = new SupermodaSQLiteHelper(this.getApplicationContext(), null);
        supermodaSQLiteHelper.searchFavorites(supermodaSQLiteHelper, products);
    }

    private void loadStoreImageData(List<SearchResult> products) {
        // The store cache is read once per activity.
        if (this.storeImageUrls == null) {
            loadStoreImageUrlsFromCache();
        }

        for (SearchResult row : products) {
            // A store id that is absent from the map sets a null image URL on that row.
            row.setStoreImageUrl(storeImageUrls.get(row.getStoreId()));
        }
    }

    private void loadStoreImageUrlsFromCache() {
        this.storeImageUrls = new HashMap<>();

        QueryResponseBody<Store> listOfStores = InitialCacheHandler.readStoreCache(this.getApplicationContext());
        Store store;
        // The loop is bounded by the stores the cache holds, which can be fewer than getNumFound.
        for (int i = 0; i < listOfStores.getElements().size(); i++) {
            store = listOfStores.getElements().get(i);
            this.storeImageUrls.put(store.getId(), store.getImageUrl());
        }
    }
}
