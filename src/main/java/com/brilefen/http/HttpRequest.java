/*
 * Describes one outgoing HTTP request: the method, URL, query map, cookies, headers from
 * HasHeaders, a body, and limits such as maximum body size and redirect count. The static
 * factories create a POST request and fill its body through setJson, setForm or setFormData. Each
 * of those also sets the matching Content-Type, so body and type stay in step, but a later setBody
 * changes only the bytes. getStream supplies the bytes to send and prefers an explicitly set
 * stream over the body array.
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

/**
 * 一个HTTP请求。
 * 
 * 可以通过 {@code fromJson}, {@code fromForm}, {@code fromFormData} 构造此类型的对象。
 * 
 */
public class HttpRequest extends HasHeaders {

    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String PATCH = "PATCH";
    public static final String HEAD = "HEAD";
    public static final String DELETE = "DELETE";
    public static final String OPTIONS = "OPTIONS";
    public static final String TRACE = "TRACE";
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_FORM_ENCODED = "application/x-www-form-urlencoded";
    public static final String CONTENT_TYPE_BINARY = "application/octet-stream";
    public static final String CONTENT_TYPE_TEXT = "text/plain";

    public enum Priority {
        High, Normal, Low
    }

    /**
     * A fresh request defaults to GET with an empty body, a body limit of 16 * 1024 * 1024 =
     * 16777216 bytes, three redirects, Normal priority, HTTP/1.1 and a timeout of 0.
     */
    private String method = GET;
    private Url url;
    private Map<String, String> query = new HashMap<>();
    private List<HttpCookie> cookies = new ArrayList<>();
    private byte[] body = new byte[] { };
    private String userAgent;
    private InputStream stream;
    private boolean streamResponse;
    private int maxBodySize = 16 * 1024 * 1024; // 16MB
    private int maxRedirects = 3;
    private Priority priority = Priority.Normal;
    private HttpVersion version = HttpVersion.Http1_1;
    private float timeout = 0.0f;

    public static HttpRequest fromJson(JSONObject json) {
        HttpRequest request = new HttpRequest();
        request.setMethod(POST);
        request.setJson(json);
        return request;
    }

    public static HttpRequest fromJson(JSONArray json) {
        HttpRequest request = new HttpRequest();
        request.setMethod(POST);
        request.setJson(json);
        return request;
    }

    public static HttpRequest fromForm(Map<String, String> data) {
        HttpRequest request = new HttpRequest();
        request.setMethod(POST);
        request.setForm(data);
        return request;
    }

    /**
     * Assigns the field directly, which has the same effect as setMethod(POST).
     */
    public static HttpRequest fromFormData(FormData data) {
        HttpRequest request = new HttpRequest();
        request.method = POST;
        request.setFormData(data);
        return request;
    }

    /**
     * A null argument sends an empty object, {}. If UTF-8 encoding fails, the previous body stays
     * while the JSON Content-Type is already set.
     */
    public void setJson(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        this.setContentType(CONTENT_TYPE_JSON);
        try {
            this.body = json.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Behaves like the object variant; a null argument becomes an empty array, [].
     */
    public void setJson(JSONArray json) {
        if (json == null) {
            json = new JSONArray();
        }
        this.setContentType(CONTENT_TYPE_JSON);
        try {
            this.body = json.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * A null or empty map returns early and leaves both the body and the Content-Type as they
     * were.
     */
    public void setForm(Map<String, String> form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder(1024);
        for (Map.Entry<String, String> ent : form.entrySet()) {
            try {
                // Keys and values are percent-encoded as UTF-8 with spaces as '+', so the text is
                // plain ASCII before getBytes.
                sb.append(URLEncoder.encode(ent.getKey(), "utf-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(ent.getValue(), "utf-8"));
                sb.append("&");
            } catch (UnsupportedEncodingException e) {
                // 永远不会发生
            }
        }
        this.body = sb.toString().getBytes();
        // Every pair ends with '&', so the last byte is cut off: {q: "a b"} builds q=a+b& and
        // stores q=a+b.
        this.body = Arrays.copyOf(this.body, this.body.length - 1);
        this.setContentType(CONTENT_TYPE_FORM_ENCODED);
    }

    public void setFormData(FormData data) {
        if (data == null) {
            return;
        }
        this.body = data.toByteArray();
        // The header reuses the boundary that toByteArray just wrote, which lets the parts be
        // split apart.
        this.setContentType("multipart/form-data; boundary=" + data.getBoundaryStr());
        // An existing MIME-Version header is kept; only a missing one is added, as 1.0.
        if (!this.hasHeader("MIME-Version")) {
            this.setHeader("MIME-Version", "1.0");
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
     * If Url's constructor throws MalformedURLException, it reaches the caller and the previous
     * url stays unchanged.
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
     * Stores the given map itself, so later changes to that map show up in this request.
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

    /**
     * Replaces only the bytes; a Content-Type set earlier by setJson, setForm or setFormData
     * remains.
     */
    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * Otherwise an empty body gives null. Each call wraps the body in a new ByteArrayInputStream
     * starting at byte 0, so repeated calls never share a read position.
     */
    public InputStream getStream() {
        if (this.stream != null) {
            return this.stream;
        }
        if (this.body == null || this.body.length <= 0) {
            return null;
        }
        return new ByteArrayInputStream(this.body);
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

    /**
     * 超时的时间。
     * 
     * @param timeout 超时的时间。
     */
    public void setTimeout(float timeout) {
        this.timeout = timeout;
    }

}
