/*
 * Keeps an ordered list of HTTP headers, which HttpRequest and HttpResponse inherit. Names may
 * repeat. Every lookup compares names without regard to case and walks the list from the front, so
 * the first matching entry wins. Most writers pass the name through normalize, which gives
 * well-known names their canonical spelling. Content-Length, Content-Type and Location get typed
 * accessors built on those lookups.
 */
package com.brilefen.http;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class HasHeaders {
    /**
     * The field is final, and getHeaders hands out this live list, so the setters clear and refill
     * it rather than replace it.
     */
    protected final List<HttpHeader> headers = new ArrayList<>();

    public List<HttpHeader> getHeaders() {
        return headers;
    }

    /**
     * Drops all existing headers first; each map key is normalized before it is stored.
     */
    public void setHeaders(Map<String, String> m) {
        headers.clear();
        for (Map.Entry<String, String> ent : m.entrySet()) {
            String key = normalize(ent.getKey());
            String value = ent.getValue();
            this.headers.add(new HttpHeader(key, value));
        }
    }

    /**
     * Copies the given entries into this list, keeping their names exactly as given.
     */
    public void setHeaders(List<HttpHeader> headers) {
        this.headers.clear();
        this.headers.addAll(headers);
    }

    /**
     * Returns -1 when the header is missing, not an integer, or negative: "abc" and "-5" both give
     * -1, while "42" gives 42.
     */
    public int getContentLength() {
        String header = header("Content-Length");
        if (header == null) {
            return -1;
        }
        try {
            int value = Integer.parseInt(header);
            if (value < 0) {
                return -1;
            }
            return value;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void setContentLength(int contentLength) {
        this.setHeader("Content-Length", String.valueOf(contentLength));
    }

    public String getContentType() {
        return this.header("Content-Type");
    }

    public void setContentType(String contentType) {
        setHeader("Content-Type", contentType);
    }

    /**
     * Only an absolute URL parses. A relative value such as /next has no protocol, so it returns
     * null, as a missing or empty header does.
     */
    public URL getLocation() {
        String header = this.header("Location");
        if (header == null || header.length() == 0) {
            return null;
        }
        try {
            return new URL(header);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public void setLocation(URL location) {
        this.setHeader("Location", location.toString());
    }

    /**
     * Replaces the first entry whose name matches case-insensitively, storing the normalized name;
     * later duplicates stay. With no match, the header is appended at the end.
     */
    public void setHeader(String name, String value) {
        String key = normalize(name);
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).name.compareToIgnoreCase(name) == 0) {
                headers.set(i, new HttpHeader(key, value));
                return;
            }
        }
        headers.add(new HttpHeader(key, value));
    }

    /**
     * Collects every value for the name in list order; the list is empty, not null, when none
     * match.
     */
    public List<String> multiHeader(String name) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).name.compareToIgnoreCase(name) == 0) {
                values.add(headers.get(i).value);
            }
        }
        return values;
    }

    public String header(String name) {
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).name.compareToIgnoreCase(name) == 0) {
                return headers.get(i).value;
            }
        }
        return null;
    }

    public boolean hasHeader(String name) {
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).name.compareToIgnoreCase(name) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first matching entry; call again to remove further duplicates.
     */
    public boolean removeHeader(String name) {
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).name.compareToIgnoreCase(name) == 0) {
                headers.remove(i);
                return true;
            }
        }
        return false;
    }

    public void addHeader(String name, String value) {
        if (name == null || value == null) {
            throw new IllegalArgumentException("name and value can not be null.");
        }
        String key = this.normalize(name);
        this.headers.add(new HttpHeader(key, value));
    }

    /**
     * Appends the entries without normalizing their names and keeps any existing headers of the
     * same name.
     */
    public void addHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            this.headers.add(new HttpHeader(header.getKey(), header.getValue()));
        }
    }

    /**
     * Inserting at index 0 makes this the entry that header() returns, ahead of older entries with
     * the same name.
     */
    public void prependHeader(String name, String value) {
        if (name == null || value == null) {
            throw new IllegalArgumentException("name and value can not be null.");
        }
        String key = this.normalize(name);
        this.headers.add(0, new HttpHeader(key, value));
    }

    /**
     * Compares the name case-insensitively with a fixed list and returns the listed spelling, so
     * content-type becomes Content-Type; other names come back unchanged.
     */
    public String normalize(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name can not be null.");
        }
        for (String it : Arrays.asList("Content-Type", "Content-Length", "Content-Encoding", "Transfer-Encoding",
                "Location", "Last-Modified", "Cookie", "Set-Cookie", "Content-Disposition", "Server", "User-Agent",
                "Accept", "Accept-Language", "Accept-Encoding", "DNT", "Connection", "Pragma", "Cache-Control", "Date",
                "Allow", "Vary", "X-Frame-Options", "MIME-Version")) {
            if (it.toLowerCase().equals(name.toLowerCase())) {
                return it;
            }
        }
        return name;
    }
}
