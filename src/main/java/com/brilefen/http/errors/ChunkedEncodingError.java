/*
 * Checked exception under RequestError that adds no state or constructors.
 */
package com.brilefen.http.errors;

public class ChunkedEncodingError extends RequestError {

}
