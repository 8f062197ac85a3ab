package com.weldanor.supermoda.util;

import android.text.TextUtils;

import com.weldanor.supermoda.model.SearchFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the search server's queries (the q parameter) from what the user picked.
 */
public class SolrUrlComposer {

    private static final String ALL_STORES = "TODASSTORES";
    private static final String ALL = "0";

    /**
     * The price range is always part of the query, which keeps it to products; the text, stores,
     * gender and category only when they narrow the search.
     */
    public String generateSearchUrl(SearchFilter searchFilter) {
        List<String> clauses = new ArrayList<String>();
        for (String word : searchFilter.getText().trim().split("\\s+")) {
            word = word.replaceAll("[^\\p{L}\\p{N}]", "");
            if (!word.isEmpty()) {
                clauses.add("name:*" + word + "*");
            }
        }
        if (!ALL_STORES.equals(searchFilter.getStoreIds())) {
            clauses.add(storesClause(searchFilter.getStoreIds()));
        }
        if (!ALL.equals(searchFilter.getGenderId())) {
            clauses.add("genero_id:" + searchFilter.getGenderId());
        }
        if (!ALL.equals(searchFilter.getCategoryId())) {
            clauses.add("categorys_id:" + searchFilter.getCategoryId());
        }
        String priceTo = searchFilter.getPriceTo() == 0 ? "*" : String.valueOf(searchFilter.getPriceTo());
        clauses.add("price:[" + searchFilter.getPriceFrom() + " TO " + priceTo + "]");
        return TextUtils.join(" AND ", clauses);
    }

    public String generateFavoritesQuery(String[] ids) {
        return "id:(" + TextUtils.join(" OR ", ids) + ")";
    }

    /**
     * storeIds is "TODASSTORES" or "a,b," as the search form builds it; gender "0" leaves the gender
     * out.
     */
    public String generateActiveCategoriesAndGendersQuery(String storeIds, String genderId) {
        String query = ALL_STORES.equals(storeIds) ? "price:[* TO *]" : storesClause(storeIds);
        if (!ALL.equals(genderId)) {
            query += " AND genero_id:" + genderId;
        }
        return query;
    }

    private String storesClause(String storeIds) {
        return "store_id:(" + TextUtils.join(" OR ", storeIds.split(",")) + ")";
    }
}
