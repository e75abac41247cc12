/*
 * A RequestError subtype with no added state, built only with its implicit constructor.
 */
package com.brilefen.http.errors;

public class ContentDecodingError extends RequestError {

}
