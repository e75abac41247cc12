/*
 * Checked base exception of the error hierarchy. Each constructor forwards its arguments unchanged
 * to the matching Exception constructor, so catching RequestError catches every subtype.
 */
package com.brilefen.http.errors;

public class RequestError extends Exception {
    public RequestError() {
    }

    public RequestError(String message) {
        super(message);
    }

    public RequestError(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestError(Throwable cause) {
        super(cause);
    }

    public RequestError(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
