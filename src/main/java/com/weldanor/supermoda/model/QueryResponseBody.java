package com.weldanor.supermoda.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One page of documents and the number found in all; cached as it is.
 */
public class QueryResponseBody<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * numFound counts every match, so it can be larger than the page. For example, 50 docs with
     * numFound 1200.
     */
    private int numFound;
    @SerializedName("docs")
    private List<T> elements;

    public int getNumFound() {
        return numFound;
    }

    public List<T> getElements() {
        return elements;
    }
}
