package com.weldanor.supermoda.model;

import java.util.List;

/**
 * The countries service's answer: {"countries": [...]}.
 */
public class CountriesResult {

    /**
     * Null when the answer has no "countries" key, since Gson leaves missing fields unset.
     */
    private List<Country> countries;

    public List<Country> getCountries() {
        return countries;
    }
}
