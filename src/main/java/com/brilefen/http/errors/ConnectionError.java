/*
 * A RequestError subtype whose second constructor keeps the underlying cause.
 */
package com.brilefen.http.errors;

public class ConnectionError extends RequestError {
    public ConnectionError() {}
    public ConnectionError(Throwable e) {
        super(e);
    }
}
