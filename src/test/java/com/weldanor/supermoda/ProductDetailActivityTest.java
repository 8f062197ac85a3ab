/*
 * Drives ProductDetailActivity through paging, favourites, the buy web panel, its menu, a turn and
 * the help overlay. openDetail fetches stores and products from the server and caches the stores.
 * It then launches the activity with the product list, start position, filter query and total
 * count as extras, and sets the controller, activity and pager fields that the tests use. swipeTo
 * moves the pager as a user swipe would, and currentPage reaches the shown fragment's views.
 */
package com.weldanor.supermoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.weldanor.supermoda.activities.ProductDetailActivity;
import com.weldanor.supermoda.adapters.ScreenSliderProductAdapter;
import com.weldanor.supermoda.handlers.InitialCacheHandler;
import com.weldanor.supermoda.handlers.PreferencesHandler;
import com.weldanor.supermoda.helpers.SupermodaSQLiteHelper;
import com.weldanor.supermoda.model.SearchFilter;
import com.weldanor.supermoda.model.SearchResult;
import com.weldanor.supermoda.services.SolrService;
import com.weldanor.supermoda.util.SolrUrlComposer;
import com.weldanor.supermoda.views.CustomViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailActivityTest extends AppTestBase {

    /**
     * The search URL that SolrUrlComposer builds for a SearchFilter over all stores with its other
     * fields empty or zero. It is passed as the filter query for the all-products case.
     */
    private static final String ALL = new SolrUrlComposer().generateSearchUrl(
            new SearchFilter("TODASSTORES", "", "0", "0", 0, 0));

    /**
     * Set by openDetail. A recreate replaces the activity, so tests must read activity and pager
     * again from it.
     */
    private ActivityController<ProductDetailActivity> controller;
    private ProductDetailActivity activity;
    private CustomViewPager pager;

    /**
     * loaded is how many products are fetched and handed over, position is the first page shown,
     * and count is the server total passed as countProducts. The query "promoted" uses
     * searchPromoted; any other string is searched with price ascending, then popularity.
     */
    private void openDetail(String filterQuery, int loaded, int position, int count) throws Exception {
        selectCountry("es", "EUR");
        SolrService service = service();
        InitialCacheHandler.writeStoreCache(app,
                service.getListOfStores("stores:true AND stores_hidden:false", 1000, "json", true).getBody());
        List<SearchResult> products = filterQuery.equals("promoted")
                ? service.searchPromoted(0, loaded, "json").getBody().getElements()
                : service.search(filterQuery, 0, loaded, "price asc, popularity desc", "json", true).getBody().getElements();
        Intent intent = new Intent(app, ProductDetailActivity.class)
                .putParcelableArrayListExtra("productsList", new ArrayList<SearchResult>(products))
                .putExtra("listPosition", position).putExtra("filterQuery", filterQuery).putExtra("countProducts", count);
        controller = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup();
        activity = controller.get();
        pager = activity.findViewById(R.id.product_view_pager);
    }

    /**
     * A swipe: the pager scrolls to the item over the next frames, as its drawing drives it.
     */
    private void swipeTo(int item) throws Exception {
        // Each poll calls computeScroll to advance the scroller. The wait ends when scrollX
        // reaches item times page width; for example, item 46 on a 480-pixel pager ends at 22080.
        pager.setCurrentItem(item, true);
        waitFor(() -> {
            pager.computeScroll();
            return pager.getScrollX() == item * pager.getWidth();
        });
    }

    private View currentPage() {
        // Casts the adapter to ScreenSliderProductAdapter to reach the fragment at the current
        // item.
        return ((ScreenSliderProductAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView();
    }

    @Test
    public void swipingNearTheEndLoadsMoreAndAFavouriteComesBackToTheGrid() throws Exception {
        // With the executor paused, the load started by opening at 45 of 50 is queued but not run.
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        openDetail(ALL, 50, 45, 63);
        waitFor(loads::hasQueuedTasks);
        // Runs only the background part of the load.
        loads.runAll();
        // The page reaches the pager's list on the UI thread only.
        assertEquals(50, pager.getAdapter().getCount());
        // The swipe's waits run the main looper, which delivers the held page.
        swipeTo(46);
        List<SearchResult> products = activity.getIntent().getParcelableArrayListExtra("productsList");
        // The new page arrives with its store logos last.
        waitFor(() -> products.size() == 63 && products.get(62).getStoreImageUrl() != null);
        assertEquals(63, pager.getAdapter().getCount());

        ((CheckBox) currentPage().findViewById(R.id.product_favorite)).performClick();
        SupermodaSQLiteHelper helper = new SupermodaSQLiteHelper(app, null);
        assertEquals(1, helper.countFavorites(helper));
        // Back returns RESULT_OK with all 63 products, and the favourite flag is kept on number
        // 46.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<SearchResult> returned = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("productsList");
        assertEquals(63, returned.size());
        assertTrue(returned.get(46).getIsFavorite());
    }

    @Test
    public void morePagesLoadOnlyNearTheEndOfWhatTheServerHas() throws Exception {
        // Five of nine promoted products are loaded, so page 1 is already near the end and the
        // remaining four load.
        openDetail("promoted", 5, 0, 9);
        swipeTo(1);
        waitFor(() -> pager.getAdapter().getCount() == 9);

        // Page 11 of 50 is far from the end, so nothing loads. The sleep gives any load time to
        // show up before the count is checked.
        openDetail(ALL, 50, 10, 63);
        swipeTo(11);
        Thread.sleep(300);
        assertEquals(50, pager.getAdapter().getCount());
        activity.onBackPressed();
        // Leaving with nothing changed gives RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void buyShowsTheWebPanelWithItsProductLoadedAndItsMenuUntilClosed() throws Exception {
        openDetail(ALL, 5, 3, 5);
        View page = currentPage();
        // With web preload on, buy shows the panel and loads the product URL in its WebView.
        page.findViewById(R.id.buyButtonLayout).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.fpd_web_layout).getVisibility());
        List<SearchResult> products = activity.getIntent().getParcelableArrayListExtra("productsList");
        assertEquals(products.get(3).getUrl(),
                shadowOf((WebView) page.findViewById(R.id.fpd_web_product)).getLastLoadedUrl());
        // Creating and then preparing the menu is what decides the close item's visibility.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.pd_action_close).isVisible());
        MotionEvent touch = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);
        // The pager refuses touches while the panel is open, so a swipe cannot leave the page
        // under it.
        assertFalse(pager.onTouchEvent(touch));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.pd_action_browser));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // Close hides the panel as INVISIBLE, hides the close item on the next prepare, and lets
        // the pager take touches again.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.pd_action_close));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.fpd_web_layout).getVisibility());
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.pd_action_close).isVisible());
        assertTrue(pager.onTouchEvent(touch));

        page.findViewById(R.id.shareButtonLayout).performClick();
        // Share goes through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void afterATurnTheShownPageStillGetsItsWebMenu() throws Exception {
        openDetail(ALL, 5, 3, 5);
        // After the turn, the fields are refreshed from the controller. Buy on the recreated page
        // must still show the close item.
        controller.recreate();
        activity = controller.get();
        pager = activity.findViewById(R.id.product_view_pager);
        currentPage().findViewById(R.id.buyButtonLayout).performClick();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.pd_action_close).isVisible());
    }

    @Test
    public void withoutPreloadBuyOpensTheBrowserAndTheHelpGoesOnFirstTouch() throws Exception {
        // With preload off, buy skips the panel and opens the URL with ACTION_VIEW.
        PreferencesHandler.getInstance(app).savePreloadWebProduct(false);
        openDetail(ALL, 5, 0, 5);
        currentPage().findViewById(R.id.buyButtonLayout).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());

        View help = activity.findViewById(R.id.product_detail_help_screen);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.GONE, help.getVisibility());
        assertFalse(PreferencesHandler.getInstance(app).showProductHelpState());
    }
}
