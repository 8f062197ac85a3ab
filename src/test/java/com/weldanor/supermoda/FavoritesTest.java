/*
 * Tests the favourites flow against the catalogue server for Spain in EUR. Favourites stored
 * through SupermodaSQLiteHelper are refreshed from the server when FavoritesGridActivity opens,
 * loaded in pages, and shown as discontinued when the server lacks them. They can be toggled from
 * the grid, the home screen and FavoriteDetailActivity. Each test seeds the database with
 * favorite() before it launches a screen, then waits for the grid's adapter before reading rows.
 * Results from the detail screen are fed back to the grid through receiveResult.
 */
package com.weldanor.supermoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.weldanor.supermoda.activities.FavoriteDetailActivity;
import com.weldanor.supermoda.activities.FavoritesGridActivity;
import com.weldanor.supermoda.helpers.SupermodaSQLiteHelper;
import com.weldanor.supermoda.model.SearchResult;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class FavoritesTest extends AppTestBase {

    private SupermodaSQLiteHelper helper;

    @Before
    public void openDatabase() {
        // The es core and EUR decide both the products the server returns and the currency written
        // after prices.
        selectCountry("es", "EUR");
        helper = new SupermodaSQLiteHelper(app, null);
    }

    /**
     * Stores a product with a fixed price of 10 and the given name, so a test can tell when server
     * data has replaced the stored copy.
     */
    private SearchResult favorite(String id, String name) {
        SearchResult product = new SearchResult();
        product.setId(id);
        product.setName(name);
        product.setPrice(10);
        product.setUrl("http://www.catalog.example/tienda/urbana/" + id);
        product.setImageUrl("http://www.catalog.example/img/products/" + id + ".png");
        product.setStoreId("urbana");
        product.setStoreName("Urbana");
        helper.saveFavorite(helper, product);
        return product;
    }

    @Test
    public void favouritesAreRefreshedFromTheServerAndTheMissingOnesShownDiscontinued() throws Exception {
        // The assertions below expect the server to have es-002, named Camisa de lino at 46.99,
        // and to have no es-999.
        favorite("es-002", "Camisa antigua");
        favorite("es-999", "Falda retirada");
        FavoritesGridActivity activity = Robolectric.buildActivity(FavoritesGridActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.search_results_grid);
        waitFor(() -> grid.getAdapter() != null);

        // Row 0 is the matched favourite, now carrying the server's name and price in place of the
        // seeded ones.
        SearchResult matched = (SearchResult) grid.getAdapter().getItem(0);
        assertFalse(matched.getIsDiscontinued());
        assertEquals("Camisa de lino", matched.getName());
        assertEquals(46.99, matched.getPrice(), 0);
        // The refresh also rewrites the stored row, not only the object in the grid.
        assertEquals("Camisa de lino", helper.loadFavorites(helper, 0, 50).get(0).getName());
        assertTrue(((SearchResult) grid.getAdapter().getItem(1)).getIsDiscontinued());

        View continued = grid.getAdapter().getView(0, null, grid);
        // 46.99 is shown with a comma decimal and the active currency.
        assertEquals("46,99 EUR", ((TextView) continued.findViewById(R.id.fav_itemDescription)).getText().toString());
        assertEquals(View.INVISIBLE, continued.findViewById(R.id.fav_discontinued).getVisibility());
        View discontinued = grid.getAdapter().getView(1, null, grid);
        // A discontinued row shows no price and hides its buy button, since its url may no longer
        // lead anywhere.
        assertEquals("", ((TextView) discontinued.findViewById(R.id.fav_itemDescription)).getText().toString());
        assertEquals(View.VISIBLE, discontinued.findViewById(R.id.fav_discontinued).getVisibility());
        assertEquals(View.INVISIBLE, discontinued.findViewById(R.id.fav_goToBuyButton).getVisibility());

        continued.findViewById(R.id.fav_goToBuyButton).performClick();
        assertEquals(matched.getUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
        continued.findViewById(R.id.fav_shareButton).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        continued.findViewById(R.id.fav_itemImage).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FavoriteDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(FavoritesGridActivity.FAVORITE_DETAILS_REQUEST, detail.requestCode);
        // The detail screen reports its toggle by list position; position 0 must clear the flag on
        // that row's own object, the same instance as matched.
        shadowOf(activity).receiveResult(detail.intent, Activity.RESULT_OK,
                new Intent().putExtra("isFavorite", false).putExtra("listPosition", 0));
        assertFalse(matched.getIsFavorite());

        ((CheckBox) discontinued.findViewById(R.id.fav_product_favorite)).performClick();
        // Of the two favourites seeded, one is expected to remain in the database after the detail
        // result and this click.
        assertEquals(1, helper.countFavorites(helper));
    }

    @Test
    public void favouritesPastTheFirstPageAreRefreshedFromTheServerToo() throws Exception {
        // %03d pads the index, so the ids run from es-001 to es-063.
        for (int i = 1; i <= 63; i++) {
            favorite(String.format("es-%03d", i), "Guardado");
        }
        FavoritesGridActivity activity = Robolectric.buildActivity(FavoritesGridActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.search_results_grid);
        waitFor(() -> grid.getAdapter() != null);
        // Row 49 is the last of the 50-row first page, so selecting it triggers the next page; 63
        // rows means 50 plus 13.
        grid.setSelection(49);
        waitFor(() -> grid.getCount() == 63);
        // Every row on both pages has to be matched by the server, none of them discontinued.
        for (int i = 0; i < 63; i++) {
            assertFalse(((SearchResult) grid.getAdapter().getItem(i)).getIsDiscontinued());
        }
    }

    @Test
    public void aFailedPageLeavesTheGridAsItWasAndScrollingOnLoadsItAgain() throws Exception {
        for (int i = 1; i <= 63; i++) {
            favorite(String.format("es-%03d", i), "Guardado");
        }
        // A paused executor holds AsyncTask work until runAll, so the test decides when each page
        // loads and can run the second page with the servers unreachable.
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        FavoritesGridActivity activity = Robolectric.buildActivity(FavoritesGridActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.search_results_grid);
        // Runs the first page's load.
        loads.runAll();
        waitFor(() -> grid.getAdapter() != null);
        grid.setSelection(49);
        // The scroll to row 49 has to queue the second page before it is run.
        waitFor(loads::hasQueuedTasks);
        // withServersDown points the HTTP proxy at port 1, so the page request fails.
        withServersDown(() -> loads.runAll());
        // The page reaches the grid's list on the UI thread only.
        assertEquals(50, grid.getAdapter().getCount());
        // The failure is reported through an alert with the favourites-unavailable message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.favorites_not_availables), latestAlertMessage());

        // The user closes the message with the back key and scrolls on.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Scrolling back to the top and down to row 49 again must queue the failed page once more,
        // because the grid still ends at its 50th row.
        grid.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        grid.setSelection(49);
        waitFor(loads::hasQueuedTasks);
        loads.runAll();
        // With the servers back, the retried page adds the remaining 13 rows.
        waitFor(() -> grid.getCount() == 63);
    }

    @Test
    public void tickingAProductAlreadyStoredMarksItAndKeepsItOnceWithItsData() throws Exception {
        // startHome waits for the promoted products, so row 0 exists.
        GridView grid = startHome().findViewById(R.id.search_results_grid);
        SearchResult product = (SearchResult) grid.getAdapter().getItem(0);
        // Stored from another screen after the home marked its rows.
        favorite(product.getId(), "Guardado antes");
        ((CheckBox) grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_product_favorite)).performClick();
        // Ticking shows the save toast even though the product was already stored.
        assertEquals(app.getString(R.string.save_favorite), ShadowToast.getTextOfLatestToast());
        assertTrue(product.getIsFavorite());
        // A count of 1 with the home product's name, not "Guardado antes", shows the earlier row
        // was replaced and not duplicated.
        assertEquals(1, helper.countFavorites(helper));
        assertEquals(product.getName(), helper.loadFavorites(helper, 0, 50).get(0).getName());
    }

    @Test
    public void withoutFavouritesTheGridSaysHowToAddThem() throws Exception {
        FavoritesGridActivity activity = Robolectric.buildActivity(FavoritesGridActivity.class).setup().get();
        // With nothing seeded, the grid stays empty and the no-results view shows the hint on how
        // to add favourites.
        waitFor(() -> activity.findViewById(R.id.pgl_no_results_view).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.no_favorite_description),
                ((TextView) activity.findViewById(R.id.pgl_error_message)).getText().toString());
    }

    @Test
    public void theFavouriteDetailTogglesBuysSharesAndReportsTheChange() throws Exception {
        SearchResult product = favorite("es-002", "Camisa de lino");
        // Flagged by hand so the detail screen opens with the box already ticked.
        product.setIsFavorite(true);
        Intent intent = new Intent(app, FavoriteDetailActivity.class)
                .putExtra("productDetails", (Parcelable) product).putExtra("listPosition", 3);
        FavoriteDetailActivity activity = Robolectric.buildActivity(FavoriteDetailActivity.class, intent).setup().get();
        // The detail screen shows the name upper-cased.
        assertEquals("CAMISA DE LINO", ((TextView) activity.findViewById(R.id.textproduct)).getText().toString());

        activity.findViewById(R.id.buyButtonLayout).performClick();
        assertEquals(product.getUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.shareButtonLayout).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        ((CheckBox) activity.findViewById(R.id.product_favorite)).performClick();
        // Unticking deletes the stored row, taking the count from 1 to 0.
        assertEquals(0, helper.countFavorites(helper));
        activity.onBackPressed();
        // Leaving with the back key still ends with RESULT_OK and a result intent, which the grid
        // reads to update its row.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertFalse(result.getBooleanExtra("isFavorite", true));
        // getIntExtra's default here is 0, so getting 3 proves the position was passed back
        // unchanged.
        assertEquals(3, result.getIntExtra("listPosition", 0));
    }
}
