/*
 * Fetches the country list from a remote service through Retrofit and adapts Retrofit's callback
 * to the app's own Callback. Each handler builds its own RestAdapter and service in the
 * constructor. getCountries then sends the request and either passes the result's country list to
 * success, or logs the failure and converts it with ErrorHandler before calling failure.
 */
package com.weldanor.supermoda.handlers;

import android.content.Context;
import android.util.Log;

import com.weldanor.supermoda.SupermodaError;
import com.weldanor.supermoda.async.Callback;
import com.weldanor.supermoda.model.CountriesResult;
import com.weldanor.supermoda.model.Country;
import com.weldanor.supermoda.services.CountriesService;

import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CountriesHandler {

    private final Context context;
    private final RestAdapter restAdapter;
    private final CountriesService service;

    public CountriesHandler(Context context) {
        this.context = context;

        restAdapter = new RestAdapter.Builder()
                .setEndpoint("http://www.catalog.example/logostiendas")
                .build();

        service = restAdapter.create(CountriesService.class);
    }

    public void getCountries(final Callback<List<Country>> callback) {
        retrofit.Callback<CountriesResult> retroCallback = new retrofit.Callback<CountriesResult>() {
            @Override
            public void success(CountriesResult countries, Response response) {
                // Only the inner list is passed on, not the CountriesResult wrapper.
                callback.success(countries.getCountries());
            }

            @Override
            public void failure(RetrofitError error) {
                // The failure is logged under the request URL before it is converted.
                Log.e("CountriesHandler", error.getUrl(), error);
                SupermodaError stError = ErrorHandler.handleRetrofitError(error);
                callback.failure(stError);
            }
        };

        service.getCountries(retroCallback);
    }
}
