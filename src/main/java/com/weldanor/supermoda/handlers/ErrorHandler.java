/*
 * Converts a Retrofit failure into the app's SupermodaError. A JSON error body is parsed into one;
 * otherwise it is built from the underlying cause or from the HTTP reason and status, and the
 * network-error flag is copied over either way.
 */
package com.weldanor.supermoda.handlers;

import com.weldanor.supermoda.SupermodaError;

import retrofit.RetrofitError;

public class ErrorHandler {

    public static SupermodaError handleRetrofitError(RetrofitError rfError) {
        SupermodaError stError = null;
        // contains also matches JSON types that carry parameters, such as a charset suffix.
        if (rfError.getResponse() != null && rfError.getResponse().getBody() != null &&
                rfError.getResponse().getBody().mimeType().contains("application/json")) {
            stError = (SupermodaError) rfError.getBodyAs(SupermodaError.class);
        } else {
            // TODO do sth with the error message
            if (rfError.getCause() != null) {
                stError = new SupermodaError(rfError.getCause());
            } else {
                // For example, reason Not Found with status 404 gives the message "Not Found ---
                // status code: 404".
                stError = new SupermodaError(rfError.getResponse().getReason()
                        + " --- status code: " + rfError.getResponse().getStatus());
            }

        }

        stError.setNetworkError(rfError.isNetworkError());

        return stError;
    }
}
