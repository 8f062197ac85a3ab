package com.weldanor.supermoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.Spinner;

import com.weldanor.supermoda.activities.MainActivity;
import com.weldanor.supermoda.dialogs.CountriesDialog;
import com.weldanor.supermoda.handlers.PreferencesHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

    @Test
    public void firstRunPicksACountryAndShowsItsPromotedProducts() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CountriesDialog);
        CountriesDialog dialog = (CountriesDialog) ShadowDialog.getLatestDialog();
        Spinner countries = dialog.findViewById(R.id.country_selector);
        countries.setSelection(1);
        final GridView grid = activity.findViewById(R.id.search_results_grid);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals("es", PreferencesHandler.getInstance(activity).getActiveCountry());
        assertEquals(9, grid.getAdapter().getCount());
    }
}
