/*
 * Sends HTTP requests through HttpURLConnection and reports failures by setting an error on the
 * returned HttpResponse rather than throwing. The per-method helpers build an HttpRequest and pass
 * it to send, which follows redirects by calling internalSend once per hop. internalSend applies
 * the query, cookies, headers, proxy, TLS factory and timeout, then performs one exchange and
 * fills the response. A single read-write lock guards the shared settings, the cookie manager and
 * the custom socket factory, so one session's cookies and settings can be shared by several
 * threads.
 */
package com.brilefen.http;

import com.brilefen.http.errors.ConnectTimeout;
import com.brilefen.http.errors.ConnectionError;
import com.brilefen.http.errors.HttpError;
import com.brilefen.http.errors.InvalidMethod;
import com.brilefen.http.errors.InvalidScheme;
import com.brilefen.http.errors.InvalidURL;
import com.brilefen.http.errors.TooManyRedirects;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.IoUtils;
import com.brilefen.utils.Url;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class HttpSession {
    /**
     * Request setup and cookie lookups take the read lock and may run together; most setters,
     * cookie storage and certificate installation take the write lock and exclude them.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private String defaultUserAgent = "Mozilla/5.0 (X11; Linux x86_64; rv:52.0) Gecko/20100101 Firefox/52.0";
    /**
     * Above 0, sent and received headers, the status line and cookie errors are printed to
     * standard output; above 1 the number of body bytes sent is printed as well.
     */
    private int debugLevel = 0;
    /**
     * In seconds; internalSend multiplies by 1000 for the connect timeout whenever the request has
     * no positive timeout of its own, so 5 gives 5000 ms.
     */
    private float defaultTimeout = 5;
    /**
     * A null store makes CookieManager use its default in-memory store; ACCEPT_ORIGINAL_SERVER
     * accepts only cookies whose domain matches the host that sent them.
     */
    private final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    /**
     * Optional; when null, or when it returns null for a URL, the connection opens without an
     * explicit proxy.
     */
    private ProxySwitcher proxySwitcher;
    /**
     * Assigned only by setCertificate; when non-null it becomes the TLS socket factory of each
     * HTTPS connection, otherwise the platform default is used.
     */
    private SSLSocketFactory factory;

    /**
     * Used for redirect Location values: an empty value yields base itself, a relative value is
     * resolved against base by Url, and a malformed one yields null, which send turns into an
     * InvalidURL error.
     */
    private static Url resolveUrl(Url base, String url) {
        if (IoUtils.isEmpty(url)) {
            return base;
        }
        try {
            return new Url(base, url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public void setDebugLevel(int debugLevel) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            this.debugLevel = debugLevel;
        } finally {
            writeLock.unlock();
        }
    }

    public String getDefaultUserAgent() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return defaultUserAgent;
        } finally {
            readLock.unlock();
        }
    }

    public void setDefaultUserAgent(String defaultUserAgent) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            this.defaultUserAgent = defaultUserAgent;
        } finally {
            writeLock.unlock();
        }
    }

    public float getDefaultTimeout() {
        return defaultTimeout;
    }

    public void setDefaultTimeout(float defaultTimeout) {
        this.defaultTimeout = defaultTimeout;
    }

    /**
     * The caller receives the session's own manager object, so cookies it adds or removes are seen
     * by later requests.
     */
    public CookieManager getCookieManager() {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return cookieManager;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Takes effect for exchanges that start after this call, since each internalSend copies the
     * switcher once under the read lock.
     */
    public void setProxySwitcher(ProxySwitcher proxySwitcher) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            this.proxySwitcher = proxySwitcher;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Each convenience method below creates a fresh HttpRequest, sets the method and the optional
     * parts, and hands it to send(String, HttpRequest); a null query, json, form or formData
     * argument is skipped, so the request goes out without that part.
     */
    public HttpResponse get(String url) {
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        return send(url, request);
    }

    public HttpResponse get(String url, Map<String, String> query) {
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        if (query != null) {
            request.setQuery(query);
        }
        return send(url, request);
    }

    public HttpResponse get(String url, Map<String, String> query, Map<String, String> headers) {
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.addHeaders(headers);
        if (query != null) {
            request.setQuery(query);
        }
        return send(url, request);
    }

    public HttpResponse post(String url) {
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        return send(url, request);
    }

    public HttpResponse post(String url, byte[] body) {
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setBody(body);
        return send(url, request);
    }

    public HttpResponse post(String url, JSONObject json) {
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        if (json != null) {
            request.setJson(json);
        }
        return send(url, request);
    }

    public HttpResponse post(String url, JSONObject json, Map<String, String> headers) {
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.addHeaders(headers);
        if (json != null) {
            request.setJson(json);
        }
        return send(url, request);
    }

    public HttpResponse post(String url, FormData formData) {
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        if (formData != null) {
            request.setFormData(formData);
        }
        return send(url, request);
    }

    public HttpResponse post(String url, FormData formData, Map<String, String> headers) {
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.addHeaders(headers);
        if (formData != null) {
            request.setFormData(formData);
        }
        return send(url, request);
    }

    public HttpResponse post(String url, Map<String, String> form) {
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        if (form != null) {
            request.setForm(form);
        }
        return send(url, request);
    }

    /**
     * Sends a POST carrying only the given headers and no body content.
     */
    public HttpResponse postHeaders(String url, Map<String, String> headers) {
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.addHeaders(headers);
        return send(url, request);
    }

    /**
     * The DELETE, PATCH and PUT families mirror the POST overloads one for one, differing only in
     * the method string, except that they have no raw byte array variant.
     */
    public HttpResponse delete(String url) {
        HttpRequest request = new HttpRequest();
        request.setMethod("DELETE");
        return send(url, request);
    }

    public HttpResponse delete(String url, JSONObject json) {
        HttpRequest request = new HttpRequest();
        request.setMethod("DELETE");
        if (json != null) {
            request.setJson(json);
        }
        return send(url, request);
    }

    public HttpResponse delete(String url, JSONObject json, Map<String, String> headers) {
        HttpRequest request = new HttpRequest();
        request.setMethod("DELETE");
        request.addHeaders(headers);
        if (json != null) {
            request.setJson(json);
        }
        return send(url, request);
    }

    public HttpResponse delete(String url, FormData formData) {
        HttpRequest request = new HttpRequest();
        request.setMethod("DELETE");
        if (formData != null) {
            request.setFormData(formData);
        }
        return send(url, request);
    }

    public HttpResponse delete(String url, FormData formData, Map<String, String> headers) {
        HttpRequest request = new HttpRequest();
        request.setMethod("DELETE");
        request.addHeaders(headers);
        if (formData != null) {
            request.setFormData(formData);
        }
        return send(url, request);
    }

    public HttpResponse delete(String url, Map<String, String> form) {
        HttpRequest request = new HttpRequest();
        request.setMethod("DELETE");
        if (form != null) {
            request.setForm(form);
        }
        return send(url, request);
    }

    public HttpResponse deleteHeaders(String url, Map<String, String> headers) {
        HttpRequest request = new HttpRequest();
        request.setMethod("DELETE");
        request.addHeaders(headers);
        return send(url, request);
    }

    public HttpResponse patch(String url) {
        HttpRequest request = new HttpRequest();
        request.setMethod("PATCH");
        return send(url, request);
    }

    public HttpResponse patch(String url, JSONObject json) {
        HttpRequest request = new HttpRequest();
        request.setMethod("PATCH");
        if (json != null) {
            request.setJson(json);
        }
        return send(url, request);
    }

    public HttpResponse patch(String url, JSONObject json, Map<String, String> headers) {
        HttpRequest request = new HttpRequest();
        request.setMethod("PATCH");
        request.addHeaders(headers);
        if (json != null) {
            request.setJson(json);
        }
        return send(url, request);
    }

    public HttpResponse patch(String url, FormData formData) {
        HttpRequest request = new HttpRequest();
        request.setMethod("PATCH");
        if (formData != null) {
            request.setFormData(formData);
        }
        return send(url, request);
    }

    public HttpResponse patch(String url, FormData formData, Map<String, String> headers) {
        HttpRequest request = new HttpRequest();
        request.setMethod("PATCH");
        request.addHeaders(headers);
        if (formData != null) {
            request.setFormData(formData);
        }
        return send(url, request);
    }

    public HttpResponse patch(String url, Map<String, String> form) {
        HttpRequest request = new HttpRequest();
        request.setMethod("PATCH");
        if (form != null) {
            request.setForm(form);
        }
        return send(url, request);
    }

    public HttpResponse patchHeaders(String url, Map<String, String> headers) {
        HttpRequest request = new HttpRequest();
        request.setMethod("PATCH");
        request.addHeaders(headers);
        return send(url, request);
    }

    public HttpResponse put(String url) {
        HttpRequest request = new HttpRequest();
        request.setMethod("PUT");
        return send(url, request);
    }

    public HttpResponse put(String url, JSONObject json) {
        HttpRequest request = new HttpRequest();
        request.setMethod("PUT");
        if (json != null) {
            request.setJson(json);
        }
        return send(url, request);
    }

    public HttpResponse put(String url, JSONObject json, Map<String, String> headers) {
        HttpRequest request = new HttpRequest();
        request.setMethod("PUT");
        request.addHeaders(headers);
        if (json != null) {
            request.setJson(json);
        }
        return send(url, request);
    }

    public HttpResponse put(String url, FormData formData) {
        HttpRequest request = new HttpRequest();
        request.setMethod("PUT");
        if (formData != null) {
            request.setFormData(formData);
        }
        return send(url, request);
    }

    public HttpResponse put(String url, FormData formData, Map<String, String> headers) {
        HttpRequest request = new HttpRequest();
        request.setMethod("PUT");
        request.addHeaders(headers);
        if (formData != null) {
            request.setFormData(formData);
        }
        return send(url, request);
    }

    public HttpResponse put(String url, Map<String, String> form) {
        HttpRequest request = new HttpRequest();
        request.setMethod("PUT");
        if (form != null) {
            request.setForm(form);
        }
        return send(url, request);
    }

    public HttpResponse putHeaders(String url, Map<String, String> headers) {
        HttpRequest request = new HttpRequest();
        request.setMethod("PUT");
        request.addHeaders(headers);
        return send(url, request);
    }

    /**
     * Turns a malformed URL string into a response carrying InvalidURL, so callers of the string
     * overloads get an error value instead of a MalformedURLException; no connection is attempted
     * in that case.
     */
    private HttpResponse send(String url, HttpRequest request) {
        try {
            request.setUrl(url);
        } catch (MalformedURLException e) {
            HttpResponse response = new HttpResponse();
            response.setRequest(request);
            response.setError(new InvalidURL());
            return response;
        }
        return send(request);
    }

    /**
     * Runs the first exchange, then, when the request allows redirects, keeps following redirect
     * statuses; each hop is a new request carrying only the method and the resolved Location URL,
     * not the original headers, body, query or timeout.
     */
    public HttpResponse send(HttpRequest request) {
        HttpResponse prevResponse = internalSend(request);
        List<HttpResponse> history = new ArrayList<HttpResponse>();
        // With a maximum of zero or less the first response is returned as is, even when it is a
        // redirect, and no history is attached.
        if (request.getMaxRedirects() > 0) {
            // redirects counts hops already followed; with a maximum of 2, a third redirect
            // response in a row meets the check below at redirects == 2.
            for (int redirects = 0; isRedirect(prevResponse.getStatusCode()); ++redirects) {
                if (redirects >= request.getMaxRedirects()) {
                    // The last redirect response is returned carrying the error, and history is
                    // not attached on this path.
                    prevResponse.setError(new TooManyRedirects());
                    return prevResponse;
                }
                HttpRequest redirectRequest = new HttpRequest();
                // 307 and 308 keep the original method; 300 to 303 switch to GET, so a POST
                // answered with 303 is retried as a GET without its body.
                if (prevResponse.getStatusCode() == 307 || prevResponse.getStatusCode() == 308) {
                    redirectRequest.setMethod(request.getMethod());
                } else {
                    redirectRequest.setMethod("GET");
                }
                redirectRequest.setUrl(resolveUrl(request.getUrl(), prevResponse.header("Location")));
                if (redirectRequest.getUrl() == null) {
                    prevResponse.setError(new InvalidURL());
                    return prevResponse;
                }
                HttpResponse redirectResponse = internalSend(redirectRequest);
                // history keeps every earlier response in order; the final response stays out of
                // it and is the one returned.
                history.add(prevResponse);
                prevResponse = redirectResponse;
            }
            prevResponse.setHistory(history);
        }
        return prevResponse;
    }

    /**
     * Performs one exchange without following redirects; each network, URL, method or timeout
     * failure sets an error and the elapsed time on the response and returns early.
     */
    private HttpResponse internalSend(HttpRequest request) {
        long start = System.currentTimeMillis();
        ProxySwitcher proxySwitcher;
        SSLSocketFactory factory;
        int debugLevel;
        // The shared settings are copied once under the read lock so a concurrent setter cannot
        // change them partway through this exchange.
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            proxySwitcher = this.proxySwitcher;
            factory = this.factory;
            debugLevel = this.debugLevel;
        } finally {
            readLock.unlock();
        }

        HttpResponse response = new HttpResponse();
        response.setRequest(request);
        Url url = request.getUrl();
        // Only http and https are accepted, compared case-insensitively; an ftp URL, for example,
        // ends here with InvalidScheme before any connection is opened.
        if ("http".equalsIgnoreCase(url.getProtocol()) || "https".equalsIgnoreCase(url.getProtocol())) {
            response.setUrl(request.getUrl());
        } else {
            response.setError(new InvalidScheme());
            response.setElapsed(System.currentTimeMillis() - start);
            return response;
        }
        // Query parameters are merged into the URL before cookies are looked up and the connection
        // is opened, so both work with the final address.
        if (!request.getQuery().isEmpty()) {
            try {
                url.mergeQuery(request.getQuery());
            } catch (MalformedURLException e) {
                response.setError(new InvalidScheme());
                response.setElapsed(System.currentTimeMillis() - start);
                return response;
            }
        }
        // Cookies must be merged before makeHeaders copies the request headers, otherwise the
        // Cookie headers would not reach the connection.
        mergeCookies(request, url);
        List<HttpHeader> headers = makeHeaders(request, url);
        Proxy proxy = null;
        if (proxySwitcher != null) {
            proxy = proxySwitcher.selectHttpProxy(url);
        }
        HttpURLConnection conn;
        try {
            if (proxy != null) {
                conn = (HttpURLConnection) url.openConnection(proxy);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
        } catch (IOException e) {
            response.setError(new ConnectionError(e));
            response.setElapsed(System.currentTimeMillis() - start);
            return response;
        }
        // A factory from setCertificate is installed only on HTTPS connections; the anonymous
        // verifier delegates to the platform default, so hostnames are still checked against the
        // server certificate.
        if ((conn instanceof HttpsURLConnection) && factory != null) {
            HostnameVerifier newHostnameVerifier = new HostnameVerifier() {

                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };
            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
            httpsConn.setHostnameVerifier(newHostnameVerifier);
            httpsConn.setSSLSocketFactory(factory);
        }
        // Timeouts are float seconds converted to milliseconds: a request timeout of 2.5 gives
        // 2500 ms, while zero or a negative value falls back to defaultTimeout.
        if (request.getTimeout() > 0) {
            conn.setConnectTimeout((int) (request.getTimeout() * 1000));
        } else {
            conn.setConnectTimeout((int) (defaultTimeout * 1000));
        }
        // The read timeout starts equal to the connect timeout and is later reduced to whatever
        // remains of that budget after connecting.
        conn.setReadTimeout(conn.getConnectTimeout());
        // Redirects are followed by send instead, so its method rules and history apply to every
        // hop.
        conn.setInstanceFollowRedirects(false);
        try {
            try {
                // The method and headers have to be set before connect, as HttpURLConnection
                // rejects such changes once connected.
                conn.setRequestMethod(request.getMethod());
            } catch (ProtocolException e) {
                response.setError(new InvalidMethod(e));
                response.setElapsed(System.currentTimeMillis() - start);
                return response;
            }
            for (HttpHeader header : headers) {
                if (debugLevel > 0) {
                    System.out.println(String.format("sending http header: %s=%s", header.name, header.value));
                }
                conn.setRequestProperty(header.name, header.value);
            }
            if (request.getStream() != null) {
                conn.setDoOutput(true);
                // A ByteArrayInputStream reports its full remaining length through available(), so
                // the exact Content-Length can be fixed and the body streamed; other streams leave
                // HttpURLConnection to buffer the body before sending.
                if (request.getStream() instanceof ByteArrayInputStream) {
                    conn.setFixedLengthStreamingMode(((ByteArrayInputStream) request.getStream()).available());
                }
            }
            try {
                conn.connect();
            } catch (IOException e) {
                response.setError(new ConnectionError(e));
                response.setElapsed(System.currentTimeMillis() - start);
                return response;
            }
            // Time spent connecting is taken from the budget: with 5000 ms and 1200 ms elapsed,
            // the read timeout becomes 3800 ms.
            int remaining = conn.getConnectTimeout() - (int) (System.currentTimeMillis() - start);
            // Zero must be stopped here because HttpURLConnection treats a read timeout of 0 as no
            // timeout at all.
            if (remaining <= 0) {
                response.setError(new ConnectTimeout());
                response.setElapsed(System.currentTimeMillis() - start);
                return response;
            }
            conn.setReadTimeout(remaining);
            if (request.getStream() != null) {
                try {
                    OutputStream os = conn.getOutputStream();
                    int sent;
                    try {
                        // The request stream is closed after copying whether or not the copy
                        // succeeds, so this exchange consumes and releases the body stream.
                        sent = IoUtils.copyStream(request.getStream(), os);
                        os.flush();
                    } finally {
                        try {
                            request.getStream().close();
                        } catch (IOException e) {
                            // ignore request.stream
                        }
                        try {
                            os.close();
                        } catch (IOException e) {
                            // ignore error
                        }
                    }
                    if (debugLevel > 1) {
                        System.out.println(String.format(Locale.getDefault(), "sending body: %d", sent));
                    }
                } catch (IOException e) {
                    response.setError(new ConnectionError(e));
                    response.setElapsed(System.currentTimeMillis() - start);
                    return response;
                }
            }
            try {
                // getResponseCode waits for the status line, so a SocketTimeoutException here
                // means the remaining read budget ran out before the server answered.
                response.setStatusCode(conn.getResponseCode());
                response.setStatusText(conn.getResponseMessage());
                if (debugLevel > 0) {
                    System.out.println(String.format(Locale.getDefault(), "receive http response: %d, %s",
                            response.getStatusCode(), response.getStatusText()));
                }
            } catch (SocketTimeoutException e) {
                response.setError(new ConnectTimeout());
                response.setElapsed(System.currentTimeMillis() - start);
                return response;
            } catch (IOException e) {
                response.setError(new ConnectionError(e));
                response.setElapsed(System.currentTimeMillis() - start);
                return response;
            }
            // HttpURLConnection lists the status line under a null key, which the empty-key check
            // skips; empty values are dropped and each remaining value is added separately,
            // keeping repeated headers such as Set-Cookie.
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                if (IoUtils.isEmpty(entry.getKey())) {
                    continue;
                }
                for (String value : entry.getValue()) {
                    if (!IoUtils.isEmpty(value)) {
                        if (debugLevel > 0) {
                            System.out.println(String.format("receiving http header: %s=%s", entry.getKey(), value));
                        }
                        response.addHeader(entry.getKey(), value);
                    }
                }
            }
            // Cookies are stored before the body is read, so they are kept even if reading the
            // body fails afterwards.
            storeCookies(request, response, url);
            InputStream input = null;
            try {
                // For error statuses getInputStream throws an IOException and the body is taken
                // from getErrorStream instead; that may be null when there is no body, leaving the
                // response without one.
                input = conn.getInputStream();
            } catch (SocketTimeoutException e) {
                response.setError(new ConnectTimeout());
                response.setElapsed(System.currentTimeMillis() - start);
                return response;
            } catch (IOException e) {
                input = conn.getErrorStream();
            }
            if (input != null) {
                // In buffered mode the whole body is read into memory and the stream closed; in
                // stream mode the caller receives the open stream and has to close it.
                if (!request.isStreamResponse()) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try {
                        IoUtils.copyStream(input, bos);
                    } catch (SocketTimeoutException e) {
                        response.setError(new ConnectTimeout());
                        response.setElapsed(System.currentTimeMillis() - start);
                        return response;
                    } catch (IOException e) {
                        response.setError(new ConnectionError(e));
                        response.setElapsed(System.currentTimeMillis() - start);
                        return response;
                    } finally {
                        try {
                            input.close();
                        } catch (IOException e) {
                        }
                    }
                    response.setBody(bos.toByteArray());
                } else {
                    response.setStream(input);
                }
            }
            // Anything below 200 or from 400 up gets HttpError, so a 404 is marked while a 304 or
            // an unfollowed 302 is not; headers and body are kept either way.
            if (response.getStatusCode() < 200 || response.getStatusCode() >= 400) {
                response.setError(new HttpError(response.getStatusCode()));
            }
            response.setElapsed(System.currentTimeMillis() - start);
            return response;
        } finally {
            // A streamed response still reads from this connection, so it is disconnected only
            // when the body was fully buffered.
            if (!request.isStreamResponse()) {
                conn.disconnect();
            }
        }
    }

    /**
     * User-Agent precedence: a User-Agent header already on the request wins, then the request's
     * own user agent, then the session default.
     */
    private List<HttpHeader> makeHeaders(HttpRequest request, Url url) {
        HasHeaders headers = new HasHeaders();
        headers.setHeaders(request.getHeaders());
        if (!headers.hasHeader("User-Agent")) {
            if (IoUtils.isEmpty(request.getUserAgent())) {
                Lock readLock = lock.readLock();
                readLock.lock();
                try {
                    headers.prependHeader("User-Agent", defaultUserAgent);
                } finally {
                    readLock.unlock();
                }
            } else {
                headers.prependHeader("User-Agent", request.getUserAgent());
            }
        }
        return headers.getHeaders();
    }

    /**
     * Adds stored cookies for the URL as request headers unless the caller already set a Cookie
     * header; a URL that cannot become a URI, or a failed lookup, leaves the request without
     * stored cookies.
     */
    private void mergeCookies(HttpRequest request, Url url) {
        if (request.hasHeader("Cookie")) {
            return;
        }
        Map<String, List<String>> cookies;
        // CookieManager.get needs a request header map; an empty one is passed since only the
        // stored cookies matter here.
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        URI uri;
        try {
            uri = url.toURI();
        } catch (URISyntaxException e) {
            return;
        }
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            cookies = cookieManager.get(uri, headers);
        } catch (IOException e) {
            if (debugLevel > 0) {
                e.printStackTrace();
            }
            return;
        } finally {
            readLock.unlock();
        }
        if (!cookies.isEmpty()) {
            for (Map.Entry<String, List<String>> e : cookies.entrySet()) {
                // Each value becomes its own header entry under the key returned by the manager.
                for (String v : e.getValue()) {
                    request.addHeader(e.getKey(), v);
                }
            }
        }
    }

    /**
     * Each Set-Cookie value goes to the manager in its own one-entry header map, so a cookie that
     * fails to store loses only itself; the URI comes from the request's URL.
     */
    private void storeCookies(HttpRequest request, HttpResponse response, Url url) {
        List<String> cookies = response.multiHeader("Set-Cookie");
        if (cookies.isEmpty()) {
            return;
        }
        URI uri;
        try {
            uri = request.getUrl().toURI();
        } catch (URISyntaxException e) {
            return;
        }
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            for (String cookie : cookies) {
                Map<String, List<String>> headers = new HashMap<String, List<String>>();
                List<String> values = new ArrayList<String>(1);
                values.add(cookie);
                headers.put("Set-Cookie", values);
                try {
                    cookieManager.put(uri, headers);
                } catch (IOException e) {
                    if (debugLevel > 0) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    public void setCookiePolicy(CookiePolicy policy) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            cookieManager.setCookiePolicy(policy);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns the stored cookies matching the URI, or an empty list when the string is not a valid
     * URI.
     */
    public List<HttpCookie> cookies(String uri) {
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return cookieManager.getCookieStore().get(new URI(uri));
        } catch (URISyntaxException e) {
            return new ArrayList<HttpCookie>(0);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Name matching ignores case and the first match is returned; a null name, an invalid URI or
     * no match gives null.
     */
    public HttpCookie cookie(String uri, String name) {
        if (name == null) {
            return null;
        }
        List<HttpCookie> cookies;
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            cookies = cookieManager.getCookieStore().get(new URI(uri));
        } catch (URISyntaxException e) {
            return null;
        } finally {
            readLock.unlock();
        }
        for (HttpCookie cookie : cookies) {
            if (cookie.getName().equalsIgnoreCase(name)) {
                return cookie;
            }
        }
        return null;
    }

    /**
     * Replaces the first stored cookie with the same name, compared case-sensitively, then adds
     * the given one; a missing domain becomes the URI host and a missing path becomes /, so the
     * cookie covers the whole host. The given cookie object itself is modified, and false comes
     * back only for an invalid URI string.
     */
    public boolean updateCookie(String uri, HttpCookie cookie) {
        URI u;
        try {
            u = new URI(uri);
        } catch (URISyntaxException e) {
            return false;
        }
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            CookieStore cookieStore = cookieManager.getCookieStore();
            for (HttpCookie c : cookieStore.get(u)) {
                if (c.getName().equals(cookie.getName())) {
                    cookieStore.remove(u, c);
                    break;
                }
            }
            if (IoUtils.isEmpty(cookie.getDomain())) {
                cookie.setDomain(u.getHost());
            }
            if (IoUtils.isEmpty(cookie.getPath())) {
                cookie.setPath("/");
            }
            cookieStore.add(u, cookie);
        } finally {
            writeLock.unlock();
        }
        return true;
    }

    /**
     * Removes only the first cookie with exactly this name among those matching the URI; returns
     * true only when one was removed.
     */
    public boolean removeCookie(String uri, String name) {
        URI u;
        try {
            u = new URI(uri);
        } catch (URISyntaxException e) {
            return false;
        }
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            CookieStore cookieStore = cookieManager.getCookieStore();
            for (HttpCookie c : cookieStore.get(u)) {
                if (c.getName().equals(name)) {
                    cookieStore.remove(u, c);
                    return true;
                }
            }
            return false;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Wraps the bytes in a stream; parsing and installation failures come back as false from the
     * stream overload.
     */
    public boolean setCertificate(byte[] cert) {
        try {
            return setCertificate(new ByteArrayInputStream(cert));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opening the file can throw before any parsing starts; once open, the stream overload closes
     * it.
     */
    public boolean setCertificate(File cert) throws IOException {
        return setCertificate(new FileInputStream(cert));
    }

    /**
     * Builds a trust store holding this one X.509 certificate and installs a TLS socket factory
     * that trusts only it, so HTTPS servers whose chain does not lead to it will fail the
     * handshake. Every failing step returns false and leaves any earlier factory in place, and the
     * stream is closed in all cases.
     */
    public boolean setCertificate(InputStream cert) throws IOException {
        try {
            CertificateFactory cf;
            try {
                cf = CertificateFactory.getInstance("X.509");
            } catch (CertificateException e) {
                return false;
            }

            Certificate ca;
            try {
                ca = cf.generateCertificate(cert);
            } catch (CertificateException e) {
                return false;
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore;
            try {
                keyStore = KeyStore.getInstance(keyStoreType);
            } catch (KeyStoreException e) {
                return false;
            }
            try {
                // Loading with null creates an empty store, so the certificate added next is its
                // only entry.
                keyStore.load(null, null);
            } catch (NoSuchAlgorithmException e) {
                return false;
            } catch (CertificateException e) {
                return false;
            }
            try {
                keyStore.setCertificateEntry("server", ca);
            } catch (KeyStoreException e) {
                return false;
            }

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf;
            try {
                tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            } catch (NoSuchAlgorithmException e) {
                return false;
            }
            try {
                tmf.init(keyStore);
            } catch (KeyStoreException e) {
                return false;
            }

            // Create an SSLContext that uses our TrustManager
            SSLContext context;
            try {
                context = SSLContext.getInstance("TLS");
            } catch (NoSuchAlgorithmException e) {
                return false;
            }
            try {
                context.init(null, tmf.getTrustManagers(), null);
            } catch (KeyManagementException e) {
                return false;
            }

            // Only the final assignment needs the write lock; requests already past their settings
            // snapshot keep the previous factory.
            Lock writeLock = lock.writeLock();
            writeLock.lock();
            try {
                factory = context.getSocketFactory();
            } finally {
                writeLock.unlock();
            }

            return true;
        } finally {
            try {
                cert.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 304 is not listed, so a not-modified reply is returned rather than followed; 305 and 306 are
     * not followed either.
     */
    private static boolean isRedirect(int statusCode) {
        switch (statusCode) {
            case 300:
            case 301:
            case 302:
            case 303:
            case 307:
            case 308:
                return true;
            default:
                return false;
        }
    }
}
