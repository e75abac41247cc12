/*
 * Tagged with RequestTimeout but, unlike ConnectTimeout, not a ConnectionError.
 */
package com.brilefen.http.errors;

public class ReadTimeout extends RequestError implements RequestTimeout {

}
