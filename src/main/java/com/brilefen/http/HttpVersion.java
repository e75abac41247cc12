/*
 * Enumerates HTTP versions plus Unknown; requests default to Http1_1.
 */
package com.brilefen.http;

/**
 * HTTP 的版本
 * 
 */
public enum HttpVersion {
    Unknown, Http1_0, Http1_1, Http2_0;
}
