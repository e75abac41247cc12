/*
 * Extends ConnectionError, so any handler that catches ConnectionError also receives it.
 */
package com.brilefen.http.errors;

public class SSLError extends ConnectionError {

}
