/*
 * Exercises SearchActivity's form: the multi-choice stores picker, and gender and category
 * spinners that are refiltered by the server's facets. It also covers price validation and
 * behaviour without data. openSearchForm opens the form for "es" before each test and waits for
 * its asynchronous loads. search fills the prices, submits, and returns the SearchFilter from the
 * started results intent. pickStores ticks rows in the picker dialog and waits for the refiltering
 * to finish.
 */
package com.weldanor.supermoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldanor.supermoda.activities.SearchActivity;
import com.weldanor.supermoda.activities.SearchProductResultsGridActivity;
import com.weldanor.supermoda.model.Category;
import com.weldanor.supermoda.model.Gender;
import com.weldanor.supermoda.model.SearchFilter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class SearchActivityTest extends AppTestBase {

    private SearchActivity activity;
    private Spinner genders;
    private Spinner categories;

    @Before
    public void openSearchForm() throws Exception {
        selectCountry("es", "EUR");
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        genders = activity.findViewById(R.id.spinner_gender);
        categories = activity.findViewById(R.id.spinner_category);
        // Waits until submit is enabled and genders have an adapter, because the form's data
        // arrives asynchronously.
        waitFor(() -> activity.findViewById(R.id.button_submit).isEnabled() && genders.getAdapter() != null);
    }

    @Test
    public void searchOpensTheResultsOfTheFormsChoices() throws Exception {
        // Unfiltered, the spinners hold 4 genders and 7 categories, the same counts the home
        // caches.
        assertEquals(4, genders.getAdapter().getCount());
        assertEquals(7, categories.getAdapter().getCount());
        // Row 2 of the picker is the "lino" store.
        pickStores(2);
        genders.setSelection(1);
        // Choosing gender 1 refilters the categories, so the wait also holds until the list has
        // shrunk to 6.
        waitFor(() -> activity.findViewById(R.id.main_wait_panel).getVisibility() == View.GONE
                && categories.getAdapter().getCount() == 6);
        categories.setSelection(1);
        ((EditText) activity.findViewById(R.id.search_clothes)).setText("camisa");
        SearchFilter filter = search("10", "100");
        // Store ids are each picked id followed by a comma. For example, picking only "lino" gives
        // "lino,".
        assertEquals("lino,", filter.getStoreIds());
        assertEquals("camisa", filter.getText());
        assertEquals("1", filter.getGenderId());
        assertEquals("camisas", filter.getCategoryId());
        assertEquals(10, filter.getPriceFrom());
        assertEquals(100, filter.getPriceTo());

        // The keyboard's search key searches too.
        ((EditText) activity.findViewById(R.id.search_clothes)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(SearchProductResultsGridActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storesSelectionIsAllStoresAloneOrEveryPickedStore() throws Exception {
        // With nothing picked, the filter carries the single value TODASSTORES.
        assertEquals("TODASSTORES", search("", "").getStoreIds());
        pickStores(2, 3);
        Spinner stores = activity.findViewById(R.id.spinner_stores);
        // The stores spinner's one row shows the picked names joined by ", ".
        TextView shown = stores.getAdapter().getView(0, null, stores).findViewById(R.id.textStore);
        assertEquals("Lino & Co, Norte Moda", shown.getText().toString());
        assertEquals("lino,norte,", search("", "").getStoreIds());
        // Ticking row 0 goes back to all stores alone, even though other rows were ticked.
        pickStores(0);
        assertEquals("TODASSTORES", search("", "").getStoreIds());
    }

    @Test
    public void storeAndGenderChoicesRefilterGendersAndCategoriesByTheServersFacets() throws Exception {
        pickStores(2);
        // Gender "0" stays, "Niños" has no product in the store; "observaciones" stays though empty.
        assertEquals(List.of("0", "1", "2"), genderIds());
        // The categories keep the server's order, and "observaciones-rebajas" stays even though it
        // is empty.
        assertEquals(List.of("0", "vestidos", "camisas", "pantalones", "chaquetas", "zapatos",
                "observaciones-rebajas"), categoryIds());
        genders.setSelection(1);
        waitFor(() -> categories.getAdapter().getCount() == 6);
        assertEquals(List.of("0", "camisas", "pantalones", "chaquetas", "zapatos", "observaciones-rebajas"),
                categoryIds());
        // Going back to all stores restores the full, unfiltered lists.
        pickStores(0);
        assertEquals(4, genders.getAdapter().getCount());
        assertEquals(7, categories.getAdapter().getCount());
    }

    @Test
    public void anInvertedOrUnreadablePriceRangeIsRefusedAndAZeroMaximumHasNoBound() throws Exception {
        ((EditText) activity.findViewById(R.id.price_filter_min)).setText("100");
        ((EditText) activity.findViewById(R.id.price_filter_max)).setText("20");
        // A minimum above the maximum starts nothing and shows validate_prices_error.
        activity.findViewById(R.id.button_submit).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.validate_prices_error), latestAlertMessage());

        // Dismissing the dialog ensures the next check reads a new one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((EditText) activity.findViewById(R.id.price_filter_max)).setText("99999999999");
        activity.findViewById(R.id.button_submit).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.validate_prices_error), latestAlertMessage());

        // A maximum of 0 passes with a minimum of 100 and stays 0 in the filter, meaning no upper
        // bound.
        assertEquals(0, search("100", "0").getPriceTo());
    }

    @Test
    public void withoutItsDataTheFormNeitherSearchesNorCrashes() throws Exception {
        // With the servers down, the form ends its wait with server_error, submit stays disabled,
        // and the keyboard search starts nothing.
        SearchActivity offline = withServersDown(() -> {
            SearchActivity form = Robolectric.buildActivity(SearchActivity.class).setup().get();
            waitFor(() -> form.findViewById(R.id.main_wait_panel).getVisibility() == View.GONE);
            return form;
        });
        assertEquals(app.getString(R.string.server_error), latestAlertMessage());
        assertFalse(offline.findViewById(R.id.button_submit).isEnabled());
        ((EditText) offline.findViewById(R.id.search_clothes)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(shadowOf(offline).getNextStartedActivity());
    }

    /**
     * Ticks the given rows in the stores picker, then closes it.
     */
    private void pickStores(int... positions) throws Exception {
        // Clicking the spinner opens the picker as an AlertDialog. Clicking a row view toggles
        // that store.
        activity.findViewById(R.id.spinner_stores).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter stores = picker.getListView().getAdapter();
        for (int position : positions) {
            stores.getView(position, null, picker.getListView()).performClick();
        }
        picker.dismiss();
        // Closing the picker refilters the genders and categories behind the wait panel, so
        // callers see settled lists.
        waitFor(() -> activity.findViewById(R.id.main_wait_panel).getVisibility() == View.GONE);
    }

    private SearchFilter search(String from, String to) {
        ((EditText) activity.findViewById(R.id.price_filter_min)).setText(from);
        ((EditText) activity.findViewById(R.id.price_filter_max)).setText(to);
        activity.findViewById(R.id.button_submit).performClick();
        // Fails if nothing started or if the started activity is not the results grid.
        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchProductResultsGridActivity.class.getName(), results.getComponent().getClassName());
        return results.getParcelableExtra("searchFilter");
    }

    /**
     * Reads each gender spinner item as a Gender, in order.
     */
    private List<String> genderIds() {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < genders.getAdapter().getCount(); i++) {
            ids.add(((Gender) genders.getAdapter().getItem(i)).getGenderId());
        }
        return ids;
    }

    private List<String> categoryIds() {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            ids.add(((Category) categories.getAdapter().getItem(i)).getCategoryId());
        }
        return ids;
    }
}
