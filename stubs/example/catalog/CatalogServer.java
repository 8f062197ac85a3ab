/*
 * Stand-in for the catalogue's servers, which can't be had here: the countries endpoint and each
 * country's Solr search server, all on www.catalog.example. It is a small HTTP server on a free
 * loopback port; start() points the JVM's http.proxyHost and http.proxyPort at it, so the app's
 * requests for www.catalog.example reach it. Every answer is computed from catalog.json and the
 * request: /logostiendas/countries.json, /solr/{country}/select (q, sort, start, rows, facets) and a
 * placeholder image for any /img/ path.
 */
package example.catalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;

public class CatalogServer implements HttpHandler {

    private final JsonObject data;
    private final byte[] placeholderImage;
    private final HttpServer server;

    private CatalogServer() throws IOException {
        data = new JsonParser().parse(new InputStreamReader(
                CatalogServer.class.getResourceAsStream("catalog.json"), "UTF-8")).getAsJsonObject();
        placeholderImage = readAll(CatalogServer.class.getResourceAsStream("placeholder.png"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Starts the server and routes the JVM's plain HTTP through it.
     */
    public static CatalogServer start() throws IOException {
        CatalogServer catalog = new CatalogServer();
        catalog.server.start();
        System.setProperty("http.proxyHost", catalog.server.getAddress().getAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(catalog.server.getAddress().getPort()));
        return catalog;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        try {
            if (path.equals("/logostiendas/countries.json")) {
                JsonObject countries = new JsonObject();
                countries.add("countries", data.get("countries"));
                send(exchange, 200, "application/json", countries.toString().getBytes("UTF-8"));
            } else if (path.startsWith("/img/")) {
                send(exchange, 200, "image/png", placeholderImage);
            } else if (parts.length == 4 && parts[1].equals("solr") && parts[3].equals("select")
                    && data.getAsJsonObject("servers").has(parts[2])) {
                JsonArray docs = data.getAsJsonObject("servers").getAsJsonArray(parts[2]);
                Map<String, List<String>> params = parseParams(exchange.getRequestURI().getRawQuery());
                send(exchange, 200, "application/json", select(docs, params).toString().getBytes("UTF-8"));
            } else {
                send(exchange, 404, "text/plain", ("Not found: " + path).getBytes("UTF-8"));
            }
        } catch (IllegalArgumentException e) {
            // Solr reports errors inside an "error" object with msg and code fields; this stub
            // puts message and code at the top level.
            JsonObject error = new JsonObject();
            error.addProperty("message", e.getMessage());
            error.addProperty("code", 400);
            send(exchange, 400, "application/json", error.toString().getBytes("UTF-8"));
        }
    }

    private JsonObject select(JsonArray docs, Map<String, List<String>> params) {
        Query query = new QueryParser(first(params, "q", "*:*")).parse();
        List<JsonObject> matches = new ArrayList<JsonObject>();
        for (JsonElement doc : docs) {
            if (query.matches(doc.getAsJsonObject())) {
                matches.add(doc.getAsJsonObject());
            }
        }
        String sort = first(params, "sort", null);
        if (sort != null) {
            Collections.sort(matches, sortComparator(sort));
        }
        int start = Integer.parseInt(first(params, "start", "0"));
        int rows = Integer.parseInt(first(params, "rows", "10"));
        JsonArray page = new JsonArray();
        for (int i = start; i < Math.min(matches.size(), start + rows); i++) {
            page.add(matches.get(i));
        }
        JsonObject response = new JsonObject();
        response.addProperty("numFound", matches.size());
        response.addProperty("start", start);
        response.add("docs", page);
        // Solr's response also carries a responseHeader block by default; this stub returns only
        // response and, when asked, facet_counts.
        JsonObject result = new JsonObject();
        result.add("response", response);
        if ("true".equals(first(params, "facet", "false")) && params.containsKey("facet.field")) {
            JsonObject fields = new JsonObject();
            for (String field : params.get("facet.field")) {
                fields.add(field, facet(docs, matches, field));
            }
            JsonObject counts = new JsonObject();
            counts.add("facet_fields", fields);
            result.add("facet_counts", counts);
        }
        return result;
    }

    /**
     * Every value the field has in the index, in index order, each followed by its count among the
     * matches, zero counts included.
     */
    private JsonArray facet(JsonArray docs, List<JsonObject> matches, String field) {
        // The TreeMap lists values in string order, whereas Solr by default sorts facet values by
        // count.
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (JsonElement doc : docs) {
            for (String value : values(doc.getAsJsonObject(), field)) {
                counts.put(value, 0);
            }
        }
        for (JsonObject doc : matches) {
            for (String value : new TreeSet<String>(values(doc, field))) {
                counts.put(value, counts.get(value) + 1);
            }
        }
        JsonArray facet = new JsonArray();
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            facet.add(new JsonPrimitive(count.getKey()));
            facet.add(new JsonPrimitive(count.getValue()));
        }
        return facet;
    }

    /**
     * "f asc, g desc": numbers compare as numbers, documents without the field go last.
     */
    private Comparator<JsonObject> sortComparator(String sort) {
        Comparator<JsonObject> comparator = null;
        for (String clause : sort.split(",")) {
            String[] words = clause.trim().split("\\s+");
            final String field = words[0];
            final int direction = words.length > 1 && words[1].equals("desc") ? -1 : 1;
            Comparator<JsonObject> next = new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    List<String> va = values(a, field);
                    List<String> vb = values(b, field);
                    if (va.isEmpty() || vb.isEmpty()) {
                        return Boolean.compare(va.isEmpty(), vb.isEmpty());
                    }
                    Double na = number(va.get(0));
                    Double nb = number(vb.get(0));
                    int order = na != null && nb != null ? na.compareTo(nb) : va.get(0).compareTo(vb.get(0));
                    return direction * order;
                }
            };
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        return comparator;
    }

    static List<String> values(JsonObject doc, String field) {
        List<String> values = new ArrayList<String>();
        JsonElement element = doc.get(field);
        if (element != null && element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                values.add(item.getAsString());
            }
        } else if (element != null && !element.isJsonNull()) {
            values.add(element.getAsString());
        }
        return values;
    }

    static Double number(String text) {
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String first(Map<String, List<String>> params, String name, String fallback) {
        return params.containsKey(name) ? params.get(name).get(0) : fallback;
    }

    private static Map<String, List<String>> parseParams(String rawQuery) throws IOException {
        Map<String, List<String>> params = new TreeMap<String, List<String>>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            if (!params.containsKey(name)) {
                params.put(name, new ArrayList<String>());
            }
            params.get(name).add(value);
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
