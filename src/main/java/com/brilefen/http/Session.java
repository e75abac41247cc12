/*
 * Sends HTTP requests through HttpURLConnection and keeps one cookie jar, a default user agent, a
 * default timeout, an optional proxy switcher and an optional pinned certificate for all of them.
 * The public verb helpers build a Request and pass it through send(String, Request) to
 * send(Request), which follows redirects by calling internalSend once per hop. internalSend copies
 * the lock-guarded settings under a read lock, adds stored cookies, builds the header list, opens
 * and configures the connection, writes the body, then reads status, headers and body and stores
 * any new cookies. A single read-write lock guards the user agent, debug level, TLS factory,
 * pinned certificate, proxy switcher and cookie manager; defaultTimeout is used without it. Most
 * failures are recorded as an error object on the returned Response instead of being thrown.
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
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Client state shared by every request made through one instance, so cookies set by one response
 * are sent with later requests to matching URLs.
 */
public class Session {

    /**
     * Read lock for copying settings and reading cookies, write lock for changing settings,
     * storing cookies or replacing the TLS setup.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Used only when the request has neither a User-Agent header nor its own user agent value.
     */
    private String defaultUserAgent = "Mozilla/5.0 (X11; Linux x86_64; rv:52.0) Gecko/20100101 Firefox/52.0";

    /**
     * Above 0, prints sent and received headers, the response status and cookie exceptions; above
     * 1, also prints the number of body bytes written.
     */
    private int debugLevel = 0;
    /**
     * In seconds; internalSend multiplies it by 1000 for the connect timeout when the request's
     * own timeout is not positive, so 5 becomes 5000 ms.
     */
    private float defaultTimeout = 5;
    /**
     * Stays null until setCertificate succeeds; while null, HTTPS connections keep the platform
     * default socket factory and hostname verifier.
     */
    private SSLSocketFactory factory;
    /**
     * Set together with factory; lets the custom hostname check pass when the server's first
     * certificate equals this one.
     */
    private Certificate pinnedCertificate;

    /**
     * A null store makes CookieManager use its default in-memory store; ACCEPT_ORIGINAL_SERVER
     * rejects cookies whose domain does not match the responding host.
     */
    private final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);

    /**
     * Optional; when null, or when it returns null for a URL, the connection is opened without a
     * proxy.
     */
    private ProxySwitcher proxySwitcher;

    public void setDebugLevel(int debugLevel) {
        final Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            this.debugLevel = debugLevel;
        } finally {
            lock.unlock();
        }
    }

    public String getDefaultUserAgent() {
        final Lock lock = this.lock.readLock();
        lock.lock();
        try {
            return defaultUserAgent;
        } finally {
            lock.unlock();
        }
    }

    public void setDefaultUserAgent(String defaultUserAgent) {
        final Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            this.defaultUserAgent = defaultUserAgent;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Unlike the other settings, read and written without taking the lock.
     */
    public float getDefaultTimeout() {
        return defaultTimeout;
    }

    public void setDefaultTimeout(float defaultTimeout) {
        this.defaultTimeout = defaultTimeout;
    }

    /**
     * Returns the shared manager itself; callers that use it afterwards do so outside the lock.
     */
    public CookieManager getCookieManager() {
        final Lock lock = this.lock.readLock();
        lock.lock();
        try {
            return cookieManager;
        } finally {
            lock.unlock();
        }
    }

    public void setProxySwitcher(ProxySwitcher proxySwitcher) {
        final Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            this.proxySwitcher = proxySwitcher;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Every verb helper below builds a fresh Request with only a method and optional payload or
     * headers, then goes through send, so redirects, cookies and defaults apply the same way.
     */
    public Response get(String url) {
        Request request = new Request();
        request.setMethod("GET");
        return send(url, request);
    }

    /**
     * A null query leaves the request's own query untouched, so no parameters are merged into the
     * URL.
     */
    public Response get(String url, Map<String, String> query) {
        Request request = new Request();
        request.setMethod("GET");
        if (query != null) {
            request.setQuery(query);
        }
        return send(url, request);
    }

    /**
     * Headers are added before the query, and the user agent and cookies are filled in later by
     * internalSend only when these headers do not already supply them.
     */
    public Response get(String url, Map<String, String> query, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("GET");
        request.addHeaders(headers);
        if (query != null) {
            request.setQuery(query);
        }
        return send(url, request);
    }

    public Response post(String url) {
        Request request = new Request();
        request.setMethod("POST");
        return send(url, request);
    }

    /**
     * The byte array is passed through as given, unlike the other helpers which skip a null
     * payload.
     */
    public Response post(String url, byte[] body) {
        Request request = new Request();
        request.setMethod("POST");
        request.setBody(body);
        return send(url, request);
    }

    /**
     * A null JSON object sends a POST with no body.
     */
    public Response post(String url, JSONObject json) {
        Request request = new Request();
        request.setMethod("POST");
        if (json != null) {
            request.setJson(json);
        }
        return send(url, request);
    }

    public Response post(String url, JSONObject json, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("POST");
        request.addHeaders(headers);
        if (json != null) {
            request.setJson(json);
        }
        return send(url, request);
    }

    /**
     * A null form leaves the request without a body.
     */
    public Response post(String url, FormData formData) {
        Request request = new Request();
        request.setMethod("POST");
        if (formData != null) {
            request.setFormData(formData);
        }
        return send(url, request);
    }

    public Response post(String url, FormData formData, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("POST");
        request.addHeaders(headers);
        if (formData != null) {
            request.setFormData(formData);
        }
        return send(url, request);
    }

    /**
     * The map is sent as form parameters; request headers go through postHeaders because this
     * signature is already taken.
     */
    public Response post(String url, Map<String, String> params) {
        Request request = new Request();
        request.setMethod("POST");
        if (params != null) {
            request.setForm(params);
        }
        return send(url, request);
    }

    /**
     * Named separately because post(String, Map<String, String>) already means form parameters.
     */
    public Response postHeaders(String url, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("POST");
        request.addHeaders(headers);
        return send(url, request);
    }

    /**
     * The DELETE helpers mirror the POST ones: JSON, multipart form, form map and headers-only
     * variants.
     */
    public Response delete(String url) {
        Request request = new Request();
        request.setMethod("DELETE");
        return send(url, request);
    }

    public Response delete(String url, JSONObject json) {
        Request request = new Request();
        request.setMethod("DELETE");
        if (json != null) {
            request.setJson(json);
        }
        return send(url, request);
    }

    public Response delete(String url, JSONObject json, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("DELETE");
        request.addHeaders(headers);
        if (json != null) {
            request.setJson(json);
        }
        return send(url, request);
    }

    public Response delete(String url, FormData formData) {
        Request request = new Request();
        request.setMethod("DELETE");
        if (formData != null) {
            request.setFormData(formData);
        }
        return send(url, request);
    }

    public Response delete(String url, FormData formData, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("DELETE");
        request.addHeaders(headers);
        if (formData != null) {
            request.setFormData(formData);
        }
        return send(url, request);
    }

    /**
     * Form parameters on DELETE are encoded the same way as for POST.
     */
    public Response delete(String url, Map<String, String> params) {
        Request request = new Request();
        request.setMethod("DELETE");
        if (params != null) {
            request.setForm(params);
        }
        return send(url, request);
    }

    /**
     * Separate name for the same reason as postHeaders: the plain Map overload means form
     * parameters.
     */
    public Response deleteHeaders(String url, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("DELETE");
        request.addHeaders(headers);
        return send(url, request);
    }

    /**
     * The PATCH helpers mirror the POST ones.
     */
    public Response patch(String url) {
        Request request = new Request();
        request.setMethod("PATCH");
        return send(url, request);
    }

    public Response patch(String url, JSONObject json) {
        Request request = new Request();
        request.setMethod("PATCH");
        if (json != null) {
            request.setJson(json);
        }
        return send(url, request);
    }

    public Response patch(String url, JSONObject json, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("PATCH");
        request.addHeaders(headers);
        if (json != null) {
            request.setJson(json);
        }
        return send(url, request);
    }

    public Response patch(String url, FormData formData) {
        Request request = new Request();
        request.setMethod("PATCH");
        if (formData != null) {
            request.setFormData(formData);
        }
        return send(url, request);
    }

    public Response patch(String url, FormData formData, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("PATCH");
        request.addHeaders(headers);
        if (formData != null) {
            request.setFormData(formData);
        }
        return send(url, request);
    }

    public Response patch(String url, Map<String, String> params) {
        Request request = new Request();
        request.setMethod("PATCH");
        if (params != null) {
            request.setForm(params);
        }
        return send(url, request);
    }

    /**
     * Separate name because patch(String, Map) already means form parameters.
     */
    public Response patchHeaders(String url, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("PATCH");
        request.addHeaders(headers);
        return send(url, request);
    }

    /**
     * The PUT helpers mirror the POST ones.
     */
    public Response put(String url) {
        Request request = new Request();
        request.setMethod("PUT");
        return send(url, request);
    }

    public Response put(String url, JSONObject json) {
        Request request = new Request();
        request.setMethod("PUT");
        if (json != null) {
            request.setJson(json);
        }
        return send(url, request);
    }

    public Response put(String url, JSONObject json, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("PUT");
        request.addHeaders(headers);
        if (json != null) {
            request.setJson(json);
        }
        return send(url, request);
    }

    public Response put(String url, FormData formData) {
        Request request = new Request();
        request.setMethod("PUT");
        if (formData != null) {
            request.setFormData(formData);
        }
        return send(url, request);
    }

    public Response put(String url, FormData formData, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("PUT");
        request.addHeaders(headers);
        if (formData != null) {
            request.setFormData(formData);
        }
        return send(url, request);
    }

    public Response put(String url, Map<String, String> params) {
        Request request = new Request();
        request.setMethod("PUT");
        if (params != null) {
            request.setForm(params);
        }
        return send(url, request);
    }

    /**
     * Separate name because put(String, Map) already means form parameters.
     */
    public Response putHeaders(String url, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("PUT");
        request.addHeaders(headers);
        return send(url, request);
    }


    /**
     * A URL string that fails to parse never reaches the network: the caller gets a Response
     * carrying the request and an InvalidURL error.
     */
    private Response send(String url, Request request) {
        try {
            request.setUrl(url);
        } catch (MalformedURLException e) {
            Response response = new Response();
            response.setRequest(request);
            response.setError(new InvalidURL());
            return response;
        }
        return send(request);
    }

    /**
     * The first response is always fetched; redirects are followed only while the limit is
     * positive, and a response with no redirect still gets an empty history list.
     */
    public Response send(Request request) {
        Response response = internalSend(request);
        List<Response> history = new ArrayList<>();
        // With a limit of 0 or less the first response is returned as is, even when it is a
        // redirect, and its history is never set.
        if (request.getMaxRedirects() <= 0) {
            return response;
        }
        int redirectCount = 0;
        Url url = request.getUrl();
        while (isRedirect(response.getStatusCode())) {
            // The check runs before each hop and uses a strict comparison, so a limit of 3 allows
            // four follow-up requests; a fifth redirect status ends with TooManyRedirects on the
            // last response, and that response gets no history.
            if (redirectCount > request.getMaxRedirects()) {
                response.setError(new TooManyRedirects());
                return response;
            }
            // Each hop carries only a method and a URL: headers, body, query and timeout of the
            // original request are not copied, though stored cookies are added again by
            // internalSend.
            Request redirectRequest = new Request();
            if (response.getStatusCode() == 307 || response.getStatusCode() == 308) {
                // 307 and 308 keep the original method, other redirects switch to GET.
                redirectRequest.setMethod(request.getMethod());
            } else {
                redirectRequest.setMethod("GET");
            }
            // a relative Location is resolved against the url of the previous hop.
            url = resolveUrl(url, response.header("Location"));
            // A null URL means the Location header could not be parsed; the redirect response is
            // returned with InvalidURL.
            if (url == null) {
                response.setError(new InvalidURL());
                return response;
            }
            redirectRequest.setUrl(url);
            Response redirectResponse = internalSend(redirectRequest);
            // Earlier responses are kept oldest first, and the final response's history excludes
            // itself.
            history.add(response);
            response = redirectResponse;
            redirectCount += 1;
        }
        response.setHistory(history);
        return response;
    }

    /**
     * Performs exactly one HTTP exchange without following redirects; elapsed time is measured
     * from startedAt and recorded on every return path.
     */
    private Response internalSend(Request request) {
        long startedAt = System.currentTimeMillis();
        final Lock readLock = lock.readLock();
        ProxySwitcher proxySwitcher;
        SSLSocketFactory factory;
        final Certificate pinnedCertificate;
        int debugLevel;
        // Settings are copied once so a concurrent change cannot alter this exchange halfway, and
        // the verifier class needs pinnedCertificate as a final local.
        readLock.lock();
        try {
            proxySwitcher = this.proxySwitcher;
            factory = this.factory;
            pinnedCertificate = this.pinnedCertificate;
            debugLevel = this.debugLevel;
        } finally {
            readLock.unlock();
        }
        Response response = new Response();
        response.setRequest(request);
        Url url = request.getUrl();
        // Only http and https are accepted, case-insensitively; any other scheme returns
        // InvalidScheme before any connection is opened.
        if (!("http".equalsIgnoreCase(url.getProtocol()) || "https".equalsIgnoreCase(url.getProtocol()))) {
            response.setError(new InvalidScheme());
            response.setElapsed(System.currentTimeMillis() - startedAt);
            return response;
        }
        // The response URL is recorded before the query parameters are merged.
        response.setUrl(request.getUrl());
        if (!request.getQuery().isEmpty()) {
            try {
                url.mergeQuery(request.getQuery());
            } catch (MalformedURLException e) {
                response.setError(new InvalidScheme());
                response.setElapsed(System.currentTimeMillis() - startedAt);
                return response;
            }
        }
        // Cookies must be merged into the request before makeHeaders copies its headers, or the
        // Cookie header would not be sent.
        mergeCookies(request, url);
        List<HttpHeader> headers = makeHeaders(request, url);
        Proxy proxy = null;
        if (proxySwitcher != null) {
            // The proxy is chosen per URL, so each redirect hop can use a different one.
            proxy = proxySwitcher.selectHttpProxy(url);
        }
        HttpURLConnection connection;
        try {
            if (proxy != null) {
                connection = (HttpURLConnection) url.openConnection(proxy);
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
        } catch (IOException e) {
            response.setError(new ConnectionError(e));
            response.setElapsed(System.currentTimeMillis() - startedAt);
            return response;
        }
        // Custom verification is installed only after setCertificate has succeeded, and only for
        // HTTPS connections.
        if (connection instanceof HttpsURLConnection && factory != null) {
            // the host name is checked, unless the server presents the pinned certificate itself.
            HostnameVerifier verifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    // The platform verifier is tried first; only when it rejects the host name is
                    // the pinned certificate compared with the server's leaf certificate.
                    HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                    if (defaultVerifier.verify(hostname, sslSession)) {
                        return true;
                    }
                    try {
                        Certificate[] peerCertificates = sslSession.getPeerCertificates();
                        // Matching needs a pinned certificate, at least one peer certificate, and
                        // equality with the first one, which is the server's own certificate.
                        return pinnedCertificate != null && peerCertificates != null
                                && peerCertificates.length > 0 && pinnedCertificate.equals(peerCertificates[0]);
                    } catch (SSLPeerUnverifiedException e) {
                        return false;
                    }
                }
            };
            HttpsURLConnection conn = (HttpsURLConnection) connection;
            conn.setHostnameVerifier(verifier);
            conn.setSSLSocketFactory(factory);
        }
        // The request timeout wins when positive; for example 2.5 seconds becomes a 2500 ms
        // connect timeout.
        if (request.getTimeout() > 0) {
            connection.setConnectTimeout((int) (request.getTimeout() * 1000));
        } else {
            connection.setConnectTimeout((int) (defaultTimeout * 1000));
        }
        // Automatic redirects are turned off so send can count hops, choose the method per status
        // and build the history.
        connection.setInstanceFollowRedirects(false);
        try {
            try {
                // A method name that HttpURLConnection refuses ends this exchange with
                // InvalidMethod.
                connection.setRequestMethod(request.getMethod());
            } catch (ProtocolException e) {
                response.setError(new InvalidMethod(e));
                response.setElapsed(System.currentTimeMillis() - startedAt);
                return response;
            }
            // Headers are applied in list order, so the prepended User-Agent is set first;
            // setRequestProperty replaces any earlier value for the same name.
            for (HttpHeader header : headers) {
                if (debugLevel > 0) {
                    System.out.println(String.format("sending http header: %s=%s", header.name, header.value));
                }
                connection.setRequestProperty(header.name, header.value);
            }

            if (request.getStream() != null) {
                connection.setDoOutput(true);
                // now, if we known the length of body, we can send it with Content-Length header.
                // otherwise, we may have to use Transfer-Encoding: chunked.
                if (request.getStream() instanceof ByteArrayInputStream) {
                    // For an in-memory stream, available() gives the remaining byte count, which
                    // becomes a fixed Content-Length.
                    connection.setFixedLengthStreamingMode(((ByteArrayInputStream) request.getStream()).available());
                }
            }

            try {
                // Connecting before writing the body lets the time spent connecting be taken out
                // of the overall budget below.
                connection.connect();
            } catch (IOException e) {
                response.setError(new ConnectionError(e));
                response.setElapsed(System.currentTimeMillis() - startedAt);
                return response;
            }

            // The connect timeout acts as a total budget: with 5000 ms and a connect that took
            // 1200 ms, each later read gets 3800 ms; a used-up budget ends with ConnectTimeout.
            int deltaTime = connection.getConnectTimeout() - (int) (System.currentTimeMillis() - startedAt);
            if (deltaTime <= 0) {
                response.setError(new ConnectTimeout());
                response.setElapsed(System.currentTimeMillis() - startedAt);
                return response;
            }

            connection.setReadTimeout(deltaTime);

            // The body stream and the connection's output stream are both closed whatever happens,
            // and errors while closing are ignored.
            if (request.getStream() != null) {
                try {
                    OutputStream out = connection.getOutputStream();
                    try {
                        int bytesWritten = IoUtils.copyStream(request.getStream(), out);
                        out.flush();
                        if (debugLevel > 1) {
                            System.out.println(String.format(Locale.getDefault(), "sending body: %d", bytesWritten));
                        }
                    } finally {
                        //noinspection EmptyCatchBlock,TryFinallyCanBeTryWithResources
                        try {
                            request.getStream().close();
                        } catch (IOException e) {
                        }
                        //noinspection EmptyCatchBlock
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                } catch (IOException e) {
                    response.setError(new ConnectionError(e));
                    response.setElapsed(System.currentTimeMillis() - startedAt);
                    return response;
                }
            }
            try {
                // Reading the status code waits for the server, so a read timeout here is reported
                // as ConnectTimeout rather than ConnectionError.
                response.setStatusCode(connection.getResponseCode());
                response.setStatusText(connection.getResponseMessage());
                if (debugLevel > 0) {
                    System.out.println(String.format(Locale.getDefault(), "receive http response: %d, %s",
                            response.getStatusCode(), response.getStatusText()));
                }
            } catch (SocketTimeoutException e) {
                response.setError(new ConnectTimeout());
                response.setElapsed(System.currentTimeMillis() - startedAt);
                return response;
            } catch (IOException e) {
                response.setError(new ConnectionError(e));
                response.setElapsed(System.currentTimeMillis() - startedAt);
                return response;
            }
            // HttpURLConnection lists the status line under a null key; empty names and empty
            // values are both skipped, so only real headers reach the response.
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (IoUtils.isEmpty(entry.getKey())) {
                    continue;
                }
                for (String v : entry.getValue()) {
                    if (IoUtils.isEmpty(v)) {
                        continue;
                    }
                    if (debugLevel > 0) {
                        System.out.println(String.format("receiving http header: %s=%s", entry.getKey(), v));
                    }
                    response.addHeader(entry.getKey(), v);
                }
            }
            // Runs after the response headers are copied, because storeCookies reads Set-Cookie
            // values from the response.
            storeCookies(request, response, url);
            InputStream body;
            try {
                body = connection.getInputStream();
            } catch (SocketTimeoutException e) {
                response.setError(new ConnectTimeout());
                response.setElapsed(System.currentTimeMillis() - startedAt);
                return response;
            } catch (IOException e) {
                // if the server returns an error status, getInputStream will throw IOException and you have to call getErrorStream
                // to retrieve it.
                body = connection.getErrorStream();
            }
            if (body != null) {
                // In streaming mode the open body stream is handed to the caller, who must close
                // it, and the connection is not disconnected below.
                if (request.isStreamResponse()) {
                    response.setStream(body);
                } else {
                    // Otherwise the whole body is read into memory and the stream is closed even
                    // when reading fails.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try {
                        IoUtils.copyStream(body, out);
                    } catch (SocketTimeoutException e) {
                        response.setError(new ConnectTimeout());
                        response.setElapsed(System.currentTimeMillis() - startedAt);
                        return response;
                    } catch (IOException e) {
                        response.setError(new ConnectionError(e));
                        response.setElapsed(System.currentTimeMillis() - startedAt);
                        return response;
                    } finally {
                        //noinspection EmptyCatchBlock
                        try {
                            body.close();
                        } catch (IOException e) {
                        }
                    }
                    response.setBody(out.toByteArray());
                }
            }
            // Any status outside 200 to 399 is marked with HttpError, but the status, headers and
            // body are still kept on the response.
            if (response.getStatusCode() < 200 || response.getStatusCode() >= 400) {
                response.setError(new HttpError(response.getStatusCode()));
            }
            response.setElapsed(System.currentTimeMillis() - startedAt);
            return response;
        } finally {
            // Disconnecting a streamed response would cut off the body the caller has not read
            // yet.
            if (!request.isStreamResponse()) {
                connection.disconnect();
            }
        }
    }

    /**
     * User-Agent precedence: an explicit header in the request, then the request's own user agent,
     * then the session default; it is prepended so it is sent first.
     */
    private List<HttpHeader> makeHeaders(Request request, Url url) {
        HasHeaders headers = new HasHeaders();
        headers.setHeaders(request.getHeaders());
        if (!headers.hasHeader("User-Agent")) {
            if (IoUtils.isEmpty(request.getUserAgent())) {
                final Lock lock = this.lock.readLock();
                lock.lock();
                try {
                    headers.prependHeader("User-Agent", defaultUserAgent);
                } finally {
                    lock.unlock();
                }
            } else {
                headers.prependHeader("User-Agent", request.getUserAgent());
            }
        }
        return headers.getHeaders();
    }

    /**
     * Adds stored cookies for the URL to the request as headers, unless the request already
     * carries a Cookie header.
     */
    private void mergeCookies(Request request, Url url) {
        if (request.hasHeader("Cookie")) {
            // the user didn't want us to set a Cookie header.
            return;
        }
        // CookieManager.get needs a request-header map; an empty one is enough here.
        Map<String, List<String>> requestHeaders = new HashMap<>();
        URI uri;
        try {
            // A URL that cannot become a URI is sent without stored cookies.
            uri = url.toURI();
        } catch (URISyntaxException e) {
            return;
        }
        final Lock lock = this.lock.readLock();
        lock.lock();
        final Map<String, List<String>> cookieHeaders;
        try {
            // The manager returns the matching cookies already formatted as header values; a
            // lookup failure means the request goes out without them.
            cookieHeaders = cookieManager.get(uri, requestHeaders);
        } catch (IOException e) {
            if (debugLevel > 0) {
                e.printStackTrace();
            }
            return;
        } finally {
            lock.unlock();
        }
        if (cookieHeaders.isEmpty()) {
            return;
        }
        // Each returned value becomes its own header entry; an empty result or an empty value list
        // adds nothing.
        for (Map.Entry<String, List<String>> entry : cookieHeaders.entrySet()) {
            for (String v : entry.getValue()) {
                request.addHeader(entry.getKey(), v);
            }
        }
    }

    /**
     * Records each Set-Cookie value from the response against the request URL under the write
     * lock.
     */
    private void storeCookies(Request request, Response response, Url url) {
        List<String> setCookieHeaders = response.multiHeader("Set-Cookie");
        if (setCookieHeaders.isEmpty()) {
            return;
        }
        final URI uri;
        try {
            uri = request.getUrl().toURI();
        } catch (URISyntaxException e) {
            return;
        }
        final Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            // Each value is passed to the manager alone, so one it fails to store only loses that
            // cookie, printed at debug level.
            for (String cookieStr : setCookieHeaders) {
                Map<String, List<String>> responseHeaders = new HashMap<>();
                List<String> values = new ArrayList<>(1);
                values.add(cookieStr);
                responseHeaders.put("Set-Cookie", values);
                try {
                    cookieManager.put(uri, responseHeaders);
                } catch (IOException e) {
                    if (debugLevel > 0) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void setCookiePolicy(CookiePolicy policy) {
        final Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            cookieManager.setCookiePolicy(policy);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the cookies the store holds for the URL; an unparsable URL yields an empty list.
     */
    public List<HttpCookie> cookies(String url) {
        final Lock lock = this.lock.readLock();
        lock.lock();
        try {
            return cookieManager.getCookieStore().get(new URI(url));
        } catch (URISyntaxException e) {
            return new ArrayList<>(0);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the first stored cookie for the URL whose name matches ignoring case, or null when
     * none matches, the name is null or the URL cannot be parsed.
     */
    public HttpCookie cookie(String url, String name) {
        if (name == null) {
            return null;
        }
        final Lock lock = this.lock.readLock();
        lock.lock();
        final List<HttpCookie> cookies;
        try {
            cookies = cookieManager.getCookieStore().get(new URI(url));
        } catch (URISyntaxException e) {
            return null;
        } finally {
            lock.unlock();
        }
        // The list is walked after the lock is released.
        for (HttpCookie cookie : cookies) {
            if (cookie.getName().equalsIgnoreCase(name)) {
                return cookie;
            }
        }
        return null;
    }

    /**
     * Replaces the first stored cookie for the URL with the same name, compared case-sensitively,
     * then adds the given one; returns false only when the URL cannot be parsed.
     */
    public boolean updateCookie(String url, HttpCookie cookie) {
        final URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return false;
        }
        final Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            CookieStore cookieStore = cookieManager.getCookieStore();
            for (HttpCookie oldCookie : cookieStore.get(uri)) {
                if (oldCookie.getName().equals(cookie.getName())) {
                    cookieStore.remove(uri, oldCookie);
                    break;
                }
            }
            // The given cookie object is changed in place: an empty domain becomes the URL's host
            // and an empty path becomes "/", so for a URL on host h.example the cookie applies to
            // h.example and every path.
            if (IoUtils.isEmpty(cookie.getDomain())) {
                cookie.setDomain(uri.getHost());
            }
            if (IoUtils.isEmpty(cookie.getPath())) {
                cookie.setPath("/");
            }
            cookieStore.add(uri, cookie);
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the first stored cookie for the URL with exactly this name; true only when one was
     * found and removed.
     */
    public boolean removeCookie(String url, String name) {
        final URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return false;
        }
        final Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            CookieStore cookieStore = cookieManager.getCookieStore();
            for (HttpCookie oldCookie : cookieStore.get(uri)) {
                if (oldCookie.getName().equals(name)) {
                    cookieStore.remove(uri, oldCookie);
                    return true;
                }
            }
        } finally {
            lock.unlock();
        }
        return false;
    }

    /**
     * A byte array stream cannot fail to open, so the IOException from the stream overload becomes
     * a false result.
     */
    public boolean setCertificate(byte[] pem) {
        try {
            return setCertificate(new ByteArrayInputStream(pem));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The file is opened here, so a missing file throws before any parsing, and the stream
     * overload closes it afterwards.
     */
    public boolean setCertificate(File pem) throws IOException {
        return setCertificate(new FileInputStream(pem));
    }

    /**
     * Builds a TLS setup that trusts only chains anchored in this one certificate, not the
     * platform's default authorities; any failure returns false and leaves the previous setup in
     * place.
     */
    public boolean setCertificate(InputStream pem) throws IOException {
        try {
            final CertificateFactory cf;
            try {
                cf = CertificateFactory.getInstance("X.509");
            } catch (CertificateException e) {
                return false;
            }
            final Certificate bundledCert;
            try {
                // Reads one X.509 certificate, PEM or DER, from the start of the stream.
                bundledCert = cf.generateCertificate(pem);
            } catch (CertificateException e) {
                return false;
            }

            String keyStoreType = KeyStore.getDefaultType();
            final KeyStore keyStore;
            try {
                keyStore = KeyStore.getInstance(keyStoreType);
            } catch (KeyStoreException e) {
                return false;
            }

            try {
                // A key store must be loaded before entries can be added; null arguments create an
                // empty one.
                keyStore.load(null, null);
            } catch (NoSuchAlgorithmException e) {
                return false;
            } catch (CertificateException e) {
                return false;
            }
            try {
                // The alias only needs to be unique within this single-entry store.
                keyStore.setCertificateEntry("server", bundledCert);
            } catch (KeyStoreException e) {
                return false;
            }

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            final TrustManagerFactory tmf;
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

            final SSLContext sslContext;
            try {
                sslContext = SSLContext.getInstance("TLS");
            } catch (NoSuchAlgorithmException e) {
                return false;
            }
            try {
                // No key managers means no client certificate is offered; a null random source
                // makes the platform choose one.
                sslContext.init(null, tmf.getTrustManagers(), null);
            } catch (KeyManagementException e) {
                return false;
            }
            final Lock lock = this.lock.writeLock();
            lock.lock();
            try {
                // Factory and pinned certificate change together under the write lock, so
                // internalSend never copies one without the other.
                factory = sslContext.getSocketFactory();
                pinnedCertificate = bundledCert;
            } finally {
                lock.unlock();
            }
            return true;
        } finally {
            //noinspection EmptyCatchBlock
            try {
                // The stream is closed on every path, including the early false returns.
                pem.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * A missing or empty Location yields the previous hop's URL again, so the next request repeats
     * it; a Location that cannot be parsed yields null.
     */
    private static Url resolveUrl(Url requestUrl, String responseLocation) {
        if (IoUtils.isEmpty(responseLocation)) {
            return requestUrl;
        }
        try {
            return new Url(requestUrl, responseLocation);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Only these six codes are followed; 304 and other 3xx codes end the redirect loop and are
     * returned as they are.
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
        }
        return false;
    }
}
