/*
 * Part of the catalogue stand-in (see CatalogServer): reads the Solr query forms the app writes.
 * field:value, field:(a OR b), field:[lo TO hi] with * for an open end, field:*word* (contains,
 * case-insensitive), *:*, AND, OR (AND binds tighter) and parentheses. Anything else is an
 * IllegalArgumentException, which the server answers with a 400 error.
 */
package example.catalog;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class QueryParser {

    private final String text;
    private int position;

    QueryParser(String text) {
        this.text = text;
    }

    Query parse() {
        Query query = or();
        skipSpaces();
        if (position < text.length()) {
            throw error();
        }
        return query;
    }

    private Query or() {
        final List<Query> parts = new ArrayList<Query>();
        parts.add(and());
        while (keyword("OR")) {
            parts.add(and());
        }
        return new Query() {
            @Override
            public boolean matches(JsonObject doc) {
                for (Query part : parts) {
                    if (part.matches(doc)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    private Query and() {
        final List<Query> parts = new ArrayList<Query>();
        parts.add(unary());
        while (keyword("AND")) {
            parts.add(unary());
        }
        return new Query() {
            @Override
            public boolean matches(JsonObject doc) {
                for (Query part : parts) {
                    if (!part.matches(doc)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    private Query unary() {
        if (symbol('(')) {
            Query query = or();
            expect(')');
            return query;
        }
        final String field = word();
        expect(':');
        if (field.equals("*")) {
            expect('*');
            return new Query() {
                @Override
                public boolean matches(JsonObject doc) {
                    return true;
                }
            };
        }
        if (symbol('[')) {
            final Double low = bound(word());
            if (!keyword("TO")) {
                throw error();
            }
            final Double high = bound(word());
            expect(']');
            return new Query() {
                @Override
                public boolean matches(JsonObject doc) {
                    for (String value : CatalogServer.values(doc, field)) {
                        Double number = CatalogServer.number(value);
                        // Only values that parse as numbers can match here, whereas Solr compares
                        // ranges on a string field by term order.
                        if (number != null && (low == null || number >= low) && (high == null || number <= high)) {
                            return true;
                        }
                    }
                    return false;
                }
            };
        }
        final List<String> terms = new ArrayList<String>();
        if (symbol('(')) {
            terms.add(word());
            while (keyword("OR")) {
                terms.add(word());
            }
            expect(')');
        } else {
            terms.add(word());
        }
        return new Query() {
            @Override
            public boolean matches(JsonObject doc) {
                for (String value : CatalogServer.values(doc, field)) {
                    for (String term : terms) {
                        if (termMatches(term, value)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }

    private static boolean termMatches(String term, String value) {
        if (term.equals("*")) {
            return true;
        }
        if (term.length() > 1 && term.startsWith("*") && term.endsWith("*")) {
            // The contains test ignores case for every field here, whereas Solr matches wildcards
            // against the indexed terms, so on a string field it is case-sensitive.
            return value.toLowerCase().contains(term.substring(1, term.length() - 1).toLowerCase());
        }
        return term.equals(value);
    }

    private Double bound(String word) {
        if (word.equals("*")) {
            return null;
        }
        Double number = CatalogServer.number(word);
        if (number == null) {
            throw error();
        }
        return number;
    }

    private String word() {
        skipSpaces();
        int start = position;
        while (position < text.length() && " :()[]".indexOf(text.charAt(position)) < 0) {
            position++;
        }
        if (start == position) {
            throw error();
        }
        return text.substring(start, position);
    }

    private boolean keyword(String keyword) {
        skipSpaces();
        int end = position + keyword.length();
        if (text.startsWith(keyword, position) && (end == text.length() || " ([".indexOf(text.charAt(end)) >= 0)) {
            position = end;
            return true;
        }
        return false;
    }

    private boolean symbol(char symbol) {
        skipSpaces();
        if (position < text.length() && text.charAt(position) == symbol) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(char symbol) {
        if (!symbol(symbol)) {
            throw error();
        }
    }

    private void skipSpaces() {
        while (position < text.length() && text.charAt(position) == ' ') {
            position++;
        }
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Cannot parse the query '" + text + "' at " + position);
    }
}
