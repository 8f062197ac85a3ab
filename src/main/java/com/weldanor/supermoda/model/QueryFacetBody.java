/*
 * Gson maps a search server facet answer through three nested levels, from facet_counts to
 * facet_fields, down to one flat list per faceted field. Only the gender and category fields are
 * read.
 */
package com.weldanor.supermoda.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The facet part of a search server answer: each field's values alternate with their counts.
 */
public class QueryFacetBody {

    @SerializedName("facet_counts")
    private FacetCounts facetCounts;

    public FacetCounts getFacetCounts() {
        return facetCounts;
    }

    public static class FacetCounts {

        @SerializedName("facet_fields")
        private FacetFields facetFields;

        public FacetFields getFacetFields() {
            return facetFields;
        }
    }

    public static class FacetFields {

        /**
         * Values and counts are both read as strings. Example: ["1","40","2","12"] means id "1"
         * has 40 documents and id "2" has 12.
         */
        @SerializedName("genero_id")
        private List<String> genderID;
        @SerializedName("categorys_id")
        private List<String> categoryId;

        public List<String> getGenderID() {
            return genderID;
        }

        public List<String> getCategoryId() {
            return categoryId;
        }
    }
}
