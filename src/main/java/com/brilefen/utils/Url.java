/*
 * Holds a java.net.URL and swaps it for a rebuilt one when mergeQuery adds parameters; every other
 * method delegates to whichever URL is current. A Url is made by parsing a spec, resolving a spec
 * against another Url, or wrapping an existing URL.
 */
package com.brilefen.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A URL that can be changed in place: mergeQuery appends parameters to its query string.
 */
public class Url {
    private URL url;

    public Url(String spec) throws MalformedURLException {
        this.url = new URL(spec);
    }

    /**
     * Resolves spec relative to base, e.g. "c" against a base path /a/b gives /a/c.
     */
    public Url(Url base, String spec) throws MalformedURLException {
        this.url = new URL(base.url, spec);
    }

    public Url(URL url) {
        this.url = url;
    }

    public String getProtocol() {
        return url.getProtocol();
    }

    public String getHost() {
        return url.getHost();
    }

    /**
     * Appends each pair, percent-encoded as UTF-8, after the parameters the URL already has.
     */
    public void mergeQuery(Map<String, String> query) throws MalformedURLException {
        StringBuilder sb = new StringBuilder();
        if (!IoUtils.isEmpty(url.getQuery())) {
            sb.append(url.getQuery());
        }
        try {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                // The ampersand goes only between pairs. An existing query a=1 plus {b: "x y"}
                // yields a=1&b=x+y, since URLEncoder encodes a space as a plus.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
                // A null value still writes the key and '=', giving an empty value.
                if (entry.getValue() != null) {
                    sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Rethrown as MalformedURLException so the method declares a single checked exception.
            throw new MalformedURLException(e.getMessage());
        }
        // Rebuilt from protocol, authority (user info and port included) and path. With an empty
        // map and no existing query, the result still ends in '?'.
        String spec = url.getProtocol() + "://" + url.getAuthority() + url.getPath() + "?" + sb;
        if (url.getRef() != null) {
            spec += "#" + url.getRef();
        }
        url = new URL(spec);
    }

    public URLConnection openConnection() throws IOException {
        return url.openConnection();
    }

    public URLConnection openConnection(Proxy proxy) throws IOException {
        return url.openConnection(proxy);
    }

    public URI toURI() throws URISyntaxException {
        return url.toURI();
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
