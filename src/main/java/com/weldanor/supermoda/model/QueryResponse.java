package com.weldanor.supermoda.model;

/**
 * The search server's answer: {"response": {"numFound": N, "start": S, "docs": [...]}}.
 */
public class QueryResponse<T> {

    /**
     * Null when the answer has no "response" object.
     */
    private QueryResponseBody<T> response;

    public QueryResponseBody<T> getBody() {
        return response;
    }
}
