/*
 * Part of the catalogue stand-in (see CatalogServer): a parsed Solr query, true or false for a
 * document.
 */
package example.catalog;

import com.google.gson.JsonObject;

interface Query {

    boolean matches(JsonObject doc);
}
