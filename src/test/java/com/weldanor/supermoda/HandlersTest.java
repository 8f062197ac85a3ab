/*
 * Checks how ErrorHandler turns failed Solr searches into SupermodaError values, and that
 * InitialCacheHandler reads a missing cache as null. Each error case sends a real search through a
 * Retrofit SolrService and converts the RetrofitError it throws.
 */
package com.weldanor.supermoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weldanor.supermoda.handlers.ErrorHandler;
import com.weldanor.supermoda.handlers.InitialCacheHandler;
import com.weldanor.supermoda.services.SolrService;

import org.junit.Test;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

public class HandlersTest extends AppTestBase {

    /**
     * Builds a fresh SolrService for the endpoint and runs a search that should throw. If the
     * search returns normally, fail throws, so a passing test never reaches the trailing null.
     */
    private SupermodaError errorOf(String serverUrl, String query) {
        SolrService service = new RestAdapter.Builder().setEndpoint(serverUrl).build().create(SolrService.class);
        try {
            service.search(query, 0, 10, "price asc", "json", true);
        } catch (RetrofitError error) {
            return ErrorHandler.handleRetrofitError(error);
        }
        fail("the call did not fail");
        return null;
    }

    @Test
    public void errorsComeFromTheJsonBodyTheCauseOrTheHttpStatus() throws Exception {
        // The open bracket in "name:(" makes the query unparsable, and the message comes from the
        // server's JSON error body.
        SupermodaError json = errorOf("http://www.catalog.example/solr/es", "name:(");
        assertTrue(json.getMessage().startsWith("Cannot parse the query 'name:('"));
        assertFalse(json.isNetworkError());

        // An unknown core path answers 404, and the message is built from the HTTP reason and
        // status code.
        SupermodaError status = errorOf("http://www.catalog.example/solr/xx", "*:*");
        assertEquals("Not Found --- status code: 404", status.getMessage());
        assertFalse(status.isNetworkError());

        // With the servers down, the cause's exception name appears in the message and the error
        // is flagged as a network error.
        SupermodaError network = withServersDown(() -> errorOf("http://www.catalog.example/solr/es", "*:*"));
        assertTrue(network.getMessage().contains("ConnectException"));
        assertTrue(network.isNetworkError());
    }

    @Test
    public void aMissingCacheFileReadsAsNoCache() {
        assertNull(InitialCacheHandler.readStoreCache(app));
        assertNull(InitialCacheHandler.readCountryListCache(app));
    }
}
