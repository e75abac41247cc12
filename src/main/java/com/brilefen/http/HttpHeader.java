/*
 * Holds a name and value as two public, reassignable strings.
 */
package com.brilefen.http;

public class HttpHeader {
    public String name;
    public String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
