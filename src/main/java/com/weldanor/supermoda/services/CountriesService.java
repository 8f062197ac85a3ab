/*
 * Retrofit runs this GET of /countries.json in the background and passes the parsed
 * CountriesResult to the callback instead of returning it.
 */
package com.weldanor.supermoda.services;

import com.weldanor.supermoda.model.CountriesResult;

import retrofit.Callback;
import retrofit.http.GET;

/**
 * The countries endpoint, asked asynchronously.
 */
public interface CountriesService {

    @GET("/countries.json")
    void getCountries(Callback<CountriesResult> callback);
}
