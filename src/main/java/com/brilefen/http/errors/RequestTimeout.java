/*
 * Marker interface with no methods, so timeout errors can be detected with instanceof.
 */
package com.brilefen.http.errors;

public interface RequestTimeout {
}
