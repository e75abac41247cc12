/*
 * Holds the result of one HTTP exchange: status, headers from HasHeaders, the body bytes or a
 * stream, cookies, the request that produced it, earlier responses in history, and an optional
 * RequestError. Success can be checked with isOk, which combines the stored error with the status
 * code, or with raiseForStatus, which throws the stored error. text, html, json and jsonArray all
 * decode the body as UTF-8.
 */
package com.brilefen.http;

import com.brilefen.http.errors.RequestError;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.Url;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

/**
 * 代表一次HTTP的响应。
 * 
 * @see RequestError
 */
public class HttpResponse extends HasHeaders {

    private int statusCode;
    private byte[] body = new byte[] { };
    private Url url;
    private String statusText = "";
    private List<HttpCookie> cookies = new ArrayList<>();
    private InputStream stream;
    private List<HttpResponse> history = new ArrayList<>();
    private HttpRequest request;
    private HttpVersion version;
    private long elapsed;
    private RequestError error;

    public HttpResponse() {
    }

    /**
     * Throws only the stored error and never examines the status code, so a 500 response with no
     * error set returns normally.
     */
    public void raiseForStatus() throws RequestError {
        if (this.error != null) {
            throw this.error;
        }
    }

    public Url getUrl() {
        return url;
    }

    public void setUrl(Url url) {
        this.url = url;
    }

    public RequestError getError() {
        return error;
    }

    public void setError(RequestError error) {
        this.error = error;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public InputStream getStream() {
        return stream;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    public HttpRequest getRequest() {
        return request;
    }

    public void setRequest(HttpRequest request) {
        this.request = request;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public List<HttpCookie> getCookies() {
        return cookies;
    }

    public void setCookies(List<HttpCookie> cookies) {
        this.cookies = cookies;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public List<HttpResponse> getHistory() {
        return history;
    }

    public void setHistory(List<HttpResponse> history) {
        this.history = history;
    }

    public HttpVersion getVersion() {
        return version;
    }

    public void setVersion(HttpVersion version) {
        this.version = version;
    }

    /**
     * Returns the same array as getBody, not a copy.
     */
    public byte[] content() {
        return this.body;
    }

    /**
     * Always decodes as UTF-8, whatever charset the Content-Type names; html does exactly the
     * same.
     */
    public String text() {
        try {
            return new String(this.body, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public String html() {
        try {
            return new String(this.body, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Parses text(), so a body that is not a JSON object raises JSONException.
     */
    public JSONObject json() throws JSONException {
        return new JSONObject(this.text());
    }

    public JSONArray jsonArray() throws JSONException {
        return new JSONArray(this.text());
    }

    /**
     * A 302 passes and a 404 fails, while an unset status of 0 also passes when no error is
     * stored.
     */
    public boolean isOk() {
        return error == null && this.statusCode < 400;
    }

}
