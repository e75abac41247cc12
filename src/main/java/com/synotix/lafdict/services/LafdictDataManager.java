/*
 * Adds network and disk access on top of the in-memory CacheManager. Background work goes through
 * startThread, which runs a Task2 on a BaseAsyncTask and returns its Deferred. downloadLarge
 * resolves a file in this order: a local absolute path, then the in-memory file cache, then a
 * download into a temp file in the context cache directory. A downloaded file is recorded in the
 * database and then in memory. setHttpProxyPort sends only the API host through a loopback proxy,
 * and Helper turns HTTP error statuses into LafdictException subtypes.
 */
package com.synotix.lafdict.services;

import android.content.Context;

import com.synotix.lafdict.services.exceptions.LafdictAuthenticationException;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictInternalException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.exceptions.LafdictRemoteException;
import com.brilefen.http.HttpRequest;
import com.brilefen.http.HttpResponse;
import com.brilefen.http.HttpSession;
import com.brilefen.http.ProxySwitcher;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.utils.BaseAsyncTask;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.Ignored;
import com.brilefen.utils.IoUtils;
import com.brilefen.utils.Url;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;

public class LafdictDataManager extends CacheManager {

    private String baseUrl;
    private final HttpSession http;
    private Helper helper;

    /**
     * Not assigned in this class; tasks get whatever value it holds when they run.
     */
    LafdictDatabaseHelper databaseHelper;

    public LafdictDataManager() {
        http = new HttpSession();
        // Default API root; setBaseUrl replaces it, and tasks read the value current when they
        // run.
        baseUrl = "http://api.wordbook.example/api/v1/";
        helper = new Helper(this);
    }

    String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    HttpSession getHttp() {
        return http;
    }

    public LafdictDatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public void setHttpProxyPort(int port) {
        // Each call replaces the session's switcher with a new one for the given port.
        http.setProxySwitcher(new MyProxySwitcher(port));
    }

    /**
     * One unit of background work, given the manager's base URL, session, database helper and
     * Helper when it runs on the worker thread.
     */
    interface Task2<T> {
        T run(String baseUrl, HttpSession session, LafdictDatabaseHelper databaseHelper, Helper helper) throws LafdictException;
    }

    public void clearCache(Context context) {
        // The cache directory and the in-memory maps are cleared on the calling thread; the
        // database rows are deleted later in the background, and that Deferred is dropped.
        IoUtils.deleteDirectory(context.getCacheDir());
        clearCache();
        startThread((baseUrl, http, databaseHelper, helper) ->{
            databaseHelper.clearCache();
            return new Ignored();
        });
    }

    public Deferred<File, LafdictException> downloadLarge(Context context, String url) {
        // Already failed with LafdictInternalException; returned for an empty URL, a null context,
        // or an absolute path that does not exist.
        Deferred<File, LafdictException> noneDf = new Deferred<>();
        noneDf.errback(new LafdictInternalException());
        if (IoUtils.isEmpty(url) || context == null) {
            return noneDf;
        }
        Deferred<File, LafdictException> df;
        // A leading "/" means a local path, returned as is without touching any cache.
        if (url.startsWith("/")) {
            File file = new File(url);
            df = new Deferred<>();
            if (file.exists()) {
                df.callback(file);
                return df;
            } else {
                return noneDf;
            }
        }
        File file = getCachedFile(url);
        // A cached file is used only if it can still be read; otherwise it is downloaded again.
        if (file != null && file.canRead()) {
            df = new Deferred<>();
            df.callback(file);
            return df;
        }
        return _downloadLarge(context, url);
    }

    private Deferred<File, LafdictException> _downloadLarge(Context context, String url) {
        File cacheDir = context.getCacheDir();
        return startThread((baseUrl, http, databaseHelper, helper) -> {
            HttpRequest request = new HttpRequest();
            try {
                request.setUrl(url);
            } catch (MalformedURLException e) {
                throw new LafdictNetworkException();
            }
            request.setStreamResponse(true);
            HttpResponse response = this.http.send(request);
            helper.checkResponse(response);
            // The extension comes from the URL with a dot added (".../a.png" gives ".png"), or
            // from the response content type when the URL has none.
            String ext = IoUtils.getExtensionName(url);
            if (IoUtils.isEmpty(ext)) {
                ext = IoUtils.determineSuffix(response.getContentType());
            } else {
                ext = "." + ext;
            }
            File file = null;
            try {
                // createTempFile adds its own unique part after the timestamp prefix, so names do
                // not collide.
                file = File.createTempFile("large-" + System.currentTimeMillis(), ext, cacheDir);
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    IoUtils.copyStream(response.getStream(), fileOutputStream);
                }
            } catch (FileNotFoundException e) {
                throw new LafdictInternalException("can not open cache file.");
            } catch (IOException e) {
                throw new LafdictInternalException("can not write cache file.");
            } finally {
                try {
                    // Closed in finally so the response stream is released even when the copy
                    // fails.
                    response.getStream().close();
                } catch (IOException ignored) {
                }
            }
            // Recorded in the database inside the task; the done callback puts it in the memory
            // cache only after the task succeeds.
            databaseHelper.insertCacheItem(url, file);
            return file;
        }).done(this, (manager, result) -> manager.cacheFile(url, result));
    }

    private <T> Deferred<T, LafdictException> startThread(Task2<T> task) {
        // The lambda reads the fields when the task runs on the worker thread, not when
        // startThread is called.
        BaseAsyncTask<T, LafdictException> asyncTask = new BaseAsyncTask<>(() -> task.run(baseUrl, http, databaseHelper, helper));
        asyncTask.execute();
        return asyncTask.df;
    }

    private static class MyProxySwitcher implements ProxySwitcher {

        private final Proxy httpProxy;

        private MyProxySwitcher(int httpProxyPort) {
            // Points at a proxy on the loopback address at the given port.
            httpProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", httpProxyPort));
        }

        @Override
        public Proxy selectHttpProxy(Url url) {
            // The host match ignores case; every other host gets null.
            if ("api.wordbook.example".equalsIgnoreCase(url.getHost())) {
                return httpProxy;
            } else {
                return null;
            }
        }
    }

    public static class Helper {

        private final LafdictDataManager manager;

        Helper(LafdictDataManager manager) {
            this.manager = manager;
        }

        public void checkResponse(HttpResponse response) throws LafdictException {
            // 401 gives an authentication error. 400 gives a remote error with the server's
            // "message" when the body is JSON with a non-empty message, otherwise a network error.
            // Any other non-OK status gives a network error with the response error.
            if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new LafdictAuthenticationException();
            }
            if (response.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                try {
                    String errorMessage = response.json().getString("message");
                    if (!IoUtils.isEmpty(errorMessage)) {
                        // Thrown inside the try, but only JSONException is caught, so this
                        // propagates and skips the network exception below.
                        throw new LafdictRemoteException(errorMessage);
                    }
                } catch (JSONException ignored) {
                }
                throw new LafdictNetworkException();
            }
            if (!response.isOk()) {
                throw new LafdictNetworkException(response.getError());
            }
        }

        LafdictDatabaseHelper getDatabaseHelper() {
            return manager.getDatabaseHelper();
        }

        String getBaseUrl() {
            return manager.getBaseUrl();
        }

        HttpSession getSession() {
            return manager.getHttp();
        }
    }
}
