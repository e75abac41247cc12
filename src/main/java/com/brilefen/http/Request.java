/*
 * Describes one HTTP request as plain data: target URL, method, query map, cookies, a body held
 * either as bytes or as an InputStream, and limits such as maximum body size, redirect count,
 * priority, protocol version and timeout. The static factories build POST requests and fill the
 * body through setJson, setForm or setFormData, and each of these also sets Content-Type through
 * the inherited header methods. Every body setter replaces the byte array, so the last one called
 * decides the payload. getStream is the single read path for the payload and prefers an explicitly
 * set stream over the byte body.
 */
package com.brilefen.http;

import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.Url;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request extends HasHeaders {

    private Url url;
    /**
     * Defaults to GET; the factory methods switch it to POST before filling the body.
     */
    private String method = Request.GET;
    private Map<String, String> query = new HashMap<>();
    private List<HttpCookie> cookies = new ArrayList<>();
    /**
     * Starts as an empty array rather than null, so getStream returns null until some body is set.
     */
    private byte[] body = new byte[0];
    private InputStream stream;
    private boolean streamResponse;
    private String userAgent;
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes; this class only stores the value and never checks it.
     */
    private int maxBodySize = 16 * 1024 * 1024;
    private int maxRedirects = 3;
    private Priority priority = Priority.Normal;
    private HttpVersion version = HttpVersion.Http1_1;
    private float timeout = 0;

    public static final String DELETE = "DELETE";
    public static final String GET = "GET";
    public static final String HEAD = "HEAD";
    public static final String PATCH = "PATCH";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String OPTIONS = "OPTIONS";
    public static final String TRACE = "TRACE";

    public enum Priority {
        High, Normal, Low
    }

    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_BINARY = "application/octet-stream";
    public static final String CONTENT_TYPE_TEXT = "text/plain";
    public static final String CONTENT_TYPE_FORM_ENCODED = "application/x-www-form-urlencoded";

    /**
     * Sets POST first, then setJson serializes the object and sets the JSON content type.
     */
    public static Request fromJson(JSONObject json) {
        Request request = new Request();
        request.setMethod(Request.POST);
        request.setJson(json);
        return request;
    }

    public static Request fromJson(JSONArray json) {
        Request request = new Request();
        request.setMethod(Request.POST);
        request.setJson(json);
        return request;
    }

    public static Request fromForm(Map<String, String> form) {
        Request request = new Request();
        request.setMethod(Request.POST);
        request.setForm(form);
        return request;
    }

    /**
     * Assigns the field directly; setMethod does the same plain assignment, so the result matches
     * the other factories.
     */
    public static Request fromFormData(FormData data) {
        Request request = new Request();
        request.method = Request.POST;
        request.setFormData(data);
        return request;
    }

    /**
     * A null argument is replaced by an empty object, so the body becomes the two UTF-8 bytes of
     * "{}".
     */
    public void setJson(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        setContentType(CONTENT_TYPE_JSON);
        try {
            // UTF-8 support is required of every JVM, so the catch cannot run in practice; if it
            // did, the body would keep its old value while the content type had already changed.
            this.body = json.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
    }

    public void setJson(JSONArray json) {
        if (json == null) {
            json = new JSONArray();
        }
        setContentType(CONTENT_TYPE_JSON);
        try {
            this.body = json.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
    }

    /**
     * A null or empty map returns early and leaves both the body and the content type unchanged.
     */
    public void setForm(Map<String, String> form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder(1024);
        // Each pair is written as key=value& with both sides URL-encoded; pair order follows the
        // map's iteration order, which a HashMap does not define.
        for (Map.Entry<String, String> entry : form.entrySet()) {
            try {
                sb.append(URLEncoder.encode(entry.getKey(), "utf-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue(), "utf-8"));
                sb.append("&");
            } catch (UnsupportedEncodingException e) {
                // ignore
            }
        }
        // URLEncoder output is pure ASCII, so this conversion gives those ASCII bytes.
        this.body = sb.toString().getBytes();
        // Drops the trailing '&' left by the loop: {"a": "1 2"} builds "a=1+2&" and ends as
        // "a=1+2".
        this.body = Arrays.copyOf(this.body, this.body.length - 1);
        setContentType(CONTENT_TYPE_FORM_ENCODED);
    }

    public void setFormData(FormData formData) {
        if (formData == null) {
            return;
        }
        this.body = formData.toByteArray();
        // The receiver needs the same boundary string that FormData wrote between parts, so it
        // goes into the Content-Type value.
        setContentType("multipart/form-data; boundary=" + formData.getBoundaryStr());
        // Adds MIME-Version only when the caller has not already set it, so a caller's own header
        // is kept.
        if (!hasHeader("MIME-Version")) {
            setHeader("MIME-Version", "1.0");
        }
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public Url getUrl() {
        return url;
    }

    public void setUrl(Url url) {
        this.url = url;
    }

    /**
     * The declared MalformedURLException comes from the Url constructor when the string cannot be
     * parsed.
     */
    public void setUrl(String url) throws MalformedURLException {
        this.url = new Url(url);
    }

    public void setUrl(URL url) {
        this.url = new Url(url);
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, String> getQuery() {
        return query;
    }

    /**
     * Stores the caller's map itself, so later changes the caller makes to it show up in this
     * request.
     */
    public void setQuery(Map<String, String> query) {
        this.query = query;
    }

    public List<HttpCookie> getCookies() {
        return cookies;
    }

    public void setCookies(List<HttpCookie> cookies) {
        this.cookies = cookies;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * Returns the explicit stream when one is set; otherwise it wraps the current body in a new
     * ByteArrayInputStream on each call, so every reader starts at offset 0.
     */
    public InputStream getStream() {
        if (this.stream != null) {
            return this.stream;
        }
        if (this.body != null && this.body.length > 0) {
            return new ByteArrayInputStream(this.body);
        }
        // Reached when no stream is set and the body is null or empty.
        return null;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    public boolean isStreamResponse() {
        return streamResponse;
    }

    public void setStreamResponse(boolean streamResponse) {
        this.streamResponse = streamResponse;
    }

    public int getMaxBodySize() {
        return maxBodySize;
    }

    public void setMaxBodySize(int maxBodySize) {
        this.maxBodySize = maxBodySize;
    }

    public int getMaxRedirects() {
        return maxRedirects;
    }

    public void setMaxRedirects(int maxRedirects) {
        this.maxRedirects = maxRedirects;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public HttpVersion getVersion() {
        return version;
    }

    public void setVersion(HttpVersion version) {
        this.version = version;
    }

    public float getTimeout() {
        return timeout;
    }

    public void setTimeout(float timeout) {
        this.timeout = timeout;
    }
}
