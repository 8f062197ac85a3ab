/*
 * Exercises SearchProductResultsGridActivity: paged loading, favourites across pages, store logos
 * from the cached store list, error and empty states, and the actions on each row. openResults
 * launches the grid with a SearchFilter over all stores and the given text, and sets the activity
 * and grid fields. row reads a grid adapter item as a SearchResult.
 */
package com.weldanor.supermoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.weldanor.supermoda.activities.ProductDetailActivity;
import com.weldanor.supermoda.activities.SearchProductResultsGridActivity;
import com.weldanor.supermoda.handlers.InitialCacheHandler;
import com.weldanor.supermoda.helpers.SupermodaSQLiteHelper;
import com.weldanor.supermoda.model.SearchFilter;
import com.weldanor.supermoda.model.SearchResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;


public class SearchProductResultsGridActivityTest extends AppTestBase {

    private SearchProductResultsGridActivity activity;
    private GridView grid;

    private void openResults(String text) throws Exception {
        Intent intent = new Intent(app, SearchProductResultsGridActivity.class)
                .putExtra("searchFilter", new SearchFilter("TODASSTORES", text, "0", "0", 0, 0));
        activity = Robolectric.buildActivity(SearchProductResultsGridActivity.class, intent).setup().get();
        grid = activity.findViewById(R.id.search_results_grid);
    }

    private SearchResult row(int position) {
        return (SearchResult) grid.getAdapter().getItem(position);
    }

    @Test
    public void resultsLoadInPagesWithFavouritesStoreLogosAndTheAdsBanner() throws Exception {
        selectCountry("es", "EUR");
        // Starting the home first writes the initial caches, including the store list used for the
        // logos.
        startHome();
        SupermodaSQLiteHelper helper = new SupermodaSQLiteHelper(app, null);
        openResults("");
        waitFor(() -> grid.getAdapter() != null);
        // The first page holds 50 results, cheapest first, so row 0 has the lowest price, 4.95.
        assertEquals(50, grid.getCount());
        assertEquals(4.95, row(0).getPrice(), 0);
        assertEquals("http://www.catalog.example/img/stores/urbana.png", row(0).getStoreImageUrl());
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(log -> log.msg.startsWith("logEvent PrimeLeadMedia-Banner-Mostrado")));

        // Row 49 is saved as a favourite before the next page loads, and it must keep the flag
        // after the page is merged.
        helper.saveFavorite(helper, row(49));
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        // Scrolling to 45 of 50 queues the next page on the paused executor.
        grid.setSelection(45);
        waitFor(loads::hasQueuedTasks);
        loads.runAll();
        // The page reaches the grid's rows on the UI thread only.
        assertEquals(50, grid.getAdapter().getCount());
        // The remaining 13 rows reach the grid once the main looper runs, for 63 in all.
        waitFor(() -> grid.getCount() == 63);
        assertTrue(row(49).getIsFavorite());
        assertFalse(row(50).getIsFavorite());
    }

    @Test
    public void storeLogosComeFromACachedListShorterThanItsCount() throws Exception {
        selectCountry("es", "EUR");
        // A server with more stores than a list holds, as with over 1000.
        InitialCacheHandler.writeStoreCache(app,
                service().getListOfStores("stores:true AND stores_hidden:false", 2, "json", true).getBody());
        openResults("");
        waitFor(() -> grid.getAdapter() != null);
        // The logo for row 0 is still found even though the cached list holds only two stores.
        assertEquals("http://www.catalog.example/img/stores/urbana.png", row(0).getStoreImageUrl());
    }

    @Test
    public void aFailedSearchShowsTheServerErrorAndNotAnEmptyResult() throws Exception {
        selectCountry("es", "EUR");
        withServersDown(() -> {
            openResults("");
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            return null;
        });
        assertEquals(app.getString(R.string.server_error), latestAlertMessage());
        // A failed search shows only the error dialog; the no-results view stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.pgl_no_results_view).getVisibility());
    }

    @Test
    public void aSearchWithoutResultsSaysSo() throws Exception {
        selectCountry("es", "EUR");
        // "zzz" matches no product, so the no-results view shows the noresults text.
        openResults("zzz");
        waitFor(() -> activity.findViewById(R.id.pgl_no_results_view).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.noresults),
                ((TextView) activity.findViewById(R.id.pgl_error_message)).getText().toString());
    }

    @Test
    public void rowsSaveFavouritesShareBuyOpenTheDetailAndTakeItsResult() throws Exception {
        selectCountry("es", "EUR");
        openResults("vestido");
        waitFor(() -> grid.getAdapter() != null);
        SupermodaSQLiteHelper helper = new SupermodaSQLiteHelper(app, null);
        View view = grid.getAdapter().getView(0, null, grid);

        CheckBox favorite = view.findViewById(R.id.grid_product_favorite);
        // The first click saves the favourite, sets the row's flag and shows a save_favorite
        // toast. The second click removes it again.
        favorite.performClick();
        assertEquals(1, helper.countFavorites(helper));
        assertTrue(row(0).getIsFavorite());
        assertEquals(app.getString(R.string.save_favorite), ShadowToast.getTextOfLatestToast());
        favorite.performClick();
        assertEquals(0, helper.countFavorites(helper));
        assertFalse(row(0).getIsFavorite());

        view.findViewById(R.id.shareButton).performClick();
        // Share starts a chooser that wraps an ACTION_SEND carrying the product URL as its text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(row(0).getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));
        // Buy opens the product URL directly with ACTION_VIEW.
        view.findViewById(R.id.goToBuyButton).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals(row(0).getUrl(), buy.getDataString());

        // The image opens the detail for a result and passes the grid's current row count as
        // countProducts.
        view.findViewById(R.id.itemImage).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ProductDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(SearchProductResultsGridActivity.PRODUCT_DETAILS_REQUEST, detail.requestCode);
        assertEquals(grid.getCount(), detail.intent.getIntExtra("countProducts", 0));

        // The detail's result replaces the grid's rows with the two returned products.
        returnTwoProducts(activity, detail);
        assertEquals(2, grid.getAdapter().getCount());
    }
}
