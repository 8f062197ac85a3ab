package com.weldanor.supermoda.model;

import java.io.Serializable;

/**
 * A country of the catalogue: its code, name, currency and the url of its search server.
 */
public class Country implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String name;
    private String currency;
    /**
     * Gson fills every field by its JSON name, and the class has no setters. The url is the search
     * server's base url.
     */
    private String url;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getCurrency() {
        return currency;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The name is what the countries dialog shows.
     */
    @Override
    public String toString() {
        // The dialog's label for the country. A country without a name has no label.
        return name;
    }
}
