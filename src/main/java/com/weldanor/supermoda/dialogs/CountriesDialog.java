/*
 * Shows a dialog that can't be dismissed by back or outside touches, holding a spinner of
 * countries. Choosing any entry except the first saves that country's code, currency and server
 * URL to preferences, logs a Flurry event and closes the dialog, so the first list entry can never
 * be chosen and the dialog stays open until another one is picked.
 */
package com.weldanor.supermoda.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;
import com.weldanor.supermoda.R;
import com.weldanor.supermoda.handlers.PreferencesHandler;
import com.weldanor.supermoda.model.Country;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to be used to display a dialog box to the user with the list of countries.
 */
public class CountriesDialog extends AlertDialog {

    private final LinearLayout layout;
    private final List<Country> countriesList;
    private final PreferencesHandler preferencesHandler;

    public CountriesDialog(Context context, PreferencesHandler preferencesHandler, List<Country> countriesList) {
        super(context);
        this.countriesList = countriesList;
        this.preferencesHandler = preferencesHandler;
        // Inflated without a parent because the dialog has no window yet; setView must be called
        // before the dialog is shown.
        layout = (LinearLayout) getLayoutInflater().inflate(R.layout.choose_country_layout, null);
        setView(layout);
        setTitle(getContext().getResources().getString(R.string.choose_country_title));
        setCanceledOnTouchOutside(false);
        populateCountriesSpinner();
    }

    private void populateCountriesSpinner() {
        final Spinner spinner = (Spinner) layout.findViewById(R.id.country_selector);
        // ArrayAdapter labels each row with Country.toString().
        ArrayAdapter<Country> arrayAdapter = new ArrayAdapter<Country>(getContext(), android.R.layout.simple_spinner_item, countriesList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The listener is attached before the adapter, and the spinner reports its initial
        // selection at position 0 on layout, which the position check ignores.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position > 0) {
                    Country country = (Country) parent.getItemAtPosition(position);
                    // Code, currency and server URL are saved together, so later requests use the
                    // server and currency of the chosen country.
                    preferencesHandler.saveActiveCountry(country.getCode());
                    preferencesHandler.saveActiveCurrency(country.getCurrency());
                    preferencesHandler.saveActiveServerUrl(country.getUrl());

                    Map<String, String> flurryLogParameters = new HashMap<String, String>();
                    flurryLogParameters.put("active_country", country.getCode());
                    // Logs the selection with the country code as its only parameter.
                    FlurryAgent.logEvent("Pais-Seleccionado", flurryLogParameters);
                    dismiss();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner.setAdapter(arrayAdapter);
    }


    /**
     * Left empty so the back button cannot close the dialog before a country is chosen.
     */
    @Override
    public void onBackPressed() {
        // Avoid back button
    }

}
