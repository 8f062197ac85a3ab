package com.weldanor.supermoda;

/**
 * The app's error type. Gson reads it from a server's JSON error body ({"message": ...});
 * ErrorHandler builds it from a failed call otherwise.
 */
public class SupermodaError {

    private String message;
    private boolean networkError;

    /**
     * The message is the cause's toString(), so it holds the exception's class name as well as its
     * text.
     */
    public SupermodaError(Throwable cause) {
        this.message = cause.toString();
    }

    public SupermodaError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isNetworkError() {
        return networkError;
    }

    /**
     * False unless set here, so every error counts as a server one by default.
     */
    public void setNetworkError(boolean networkError) {
        this.networkError = networkError;
    }
}
