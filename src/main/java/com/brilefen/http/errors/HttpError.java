/*
 * A RequestError subtype that records the integer status code passed at construction.
 */
package com.brilefen.http.errors;

public class HttpError extends RequestError {
    private int statusCode;

    public HttpError(int statusCode) {
        this.statusCode = statusCode;
    }
}
