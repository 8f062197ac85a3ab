/*
 * Declares Retrofit calls to a Solr core's /select handler. Each call maps its arguments to
 * query-string pairs and blocks until the JSON body is parsed into the declared return type. All
 * of them send rows and the format in wt, and all but searchPromoted send the q text. The
 * QueryResponse type parameter decides which model the returned documents become. The interface
 * adds nothing to q itself, so callers must pass a complete query, such as the ones
 * SolrUrlComposer writes.
 */
package com.weldanor.supermoda.services;

import com.weldanor.supermoda.model.AdsItem;
import com.weldanor.supermoda.model.Category;
import com.weldanor.supermoda.model.CollectionNavigationItem;
import com.weldanor.supermoda.model.Gender;
import com.weldanor.supermoda.model.QueryFacetBody;
import com.weldanor.supermoda.model.QueryResponse;
import com.weldanor.supermoda.model.SearchResult;
import com.weldanor.supermoda.model.Store;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * A country's search server (Solr), asked synchronously: call it off the UI thread.
 */
public interface SolrService {

    @GET("/select")
    QueryResponse<Store> getListOfStores(@Query("q") String query, @Query("rows") int rows,
                                         @Query("wt") String format, @Query("indent") boolean indent);

    @GET("/select")
    QueryResponse<Gender> getListOfGender(@Query("q") String query, @Query("rows") int rows,
                                          @Query("wt") String format, @Query("indent") boolean indent);

    @GET("/select")
    QueryResponse<Category> getListOfCategories(@Query("q") String query, @Query("rows") int rows,
                                                @Query("sort") String sort, @Query("wt") String format,
                                                @Query("indent") boolean indent);

    @GET("/select")
    QueryResponse<AdsItem> getListOfAds(@Query("q") String query, @Query("rows") int rows,
                                        @Query("wt") String format, @Query("indent") boolean indent);

    @GET("/select")
    QueryResponse<CollectionNavigationItem> getListOfCollections(@Query("q") String query, @Query("rows") int rows,
                                                                 @Query("wt") String format,
                                                                 @Query("indent") boolean indent);

    /**
     * Both facet.field arguments are sent under the same name, so one request gets counts for the
     * gender field and the category field together. facet.limit caps the values returned per
     * field, and a rows of 0 gets the counts without any documents.
     */
    @GET("/select")
    QueryFacetBody getActiveCategoriesAndGenders(@Query("q") String query, @Query("rows") int rows,
                                                 @Query("facet") boolean facet, @Query("facet.limit") int facetLimit,
                                                 @Query("facet.field") String genderField,
                                                 @Query("facet.field") String categoryField,
                                                 @Query("wt") String format);

    /**
     * start and rows page the sorted matches: start 50 with rows 50 asks for matches 51 to 100.
     */
    @GET("/select")
    QueryResponse<SearchResult> search(@Query("q") String query, @Query("start") int start, @Query("rows") int rows,
                                       @Query("sort") String sort, @Query("wt") String format,
                                       @Query("indent") boolean indent);

    /**
     * The q and sort fixed in the path are sent along with the parameters Retrofit appends, so
     * this only pages through promoted documents, most popular first.
     */
    @GET("/select?q=promoted:true&sort=popularity+desc")
    QueryResponse<SearchResult> searchPromoted(@Query("start") int start, @Query("rows") int rows,
                                               @Query("wt") String format);

    /**
     * The same paging as search, but with no sort parameter, so the server's default order
     * applies.
     */
    @GET("/select")
    QueryResponse<SearchResult> searchFavorites(@Query("q") String query, @Query("start") int start,
                                                @Query("rows") int rows, @Query("wt") String format,
                                                @Query("indent") boolean indent);
}
