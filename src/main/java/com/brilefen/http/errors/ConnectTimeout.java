/*
 * Can be caught either as a ConnectionError or through the RequestTimeout marker.
 */
package com.brilefen.http.errors;

public class ConnectTimeout extends ConnectionError implements RequestTimeout {

}
