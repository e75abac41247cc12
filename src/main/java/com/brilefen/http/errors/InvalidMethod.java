/*
 * A RequestError subtype, created either bare or wrapping the throwable that caused it.
 */
package com.brilefen.http.errors;

public class InvalidMethod extends RequestError {
    public InvalidMethod() {}
    public InvalidMethod(Throwable e) {
        super(e);
    }
}
