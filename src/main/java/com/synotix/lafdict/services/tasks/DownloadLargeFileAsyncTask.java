/*
 * Streams the body at a given URL into a new temporary file under the given cache directory and
 * returns that file. The file suffix comes from the URL's extension, or from the response content
 * type when the URL has none.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictInternalException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.brilefen.http.Request;
import com.brilefen.http.Response;
import com.brilefen.utils.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

public class DownloadLargeFileAsyncTask extends BaseAsyncTask<File> {

    public DownloadLargeFileAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public File run(String url, File cacheDir) throws LafdictException {
        Request request = new Request();
        try {
            request.setUrl(url);
        } catch (MalformedURLException e) {
            throw new LafdictNetworkException();
        }
        // Streaming keeps the body as an open stream instead of reading it into memory, so it is
        // closed in the finally block below.
        request.setStreamResponse(true);
        Response response = session.send(request);
        checkResponse(response);
        String extensionName = IoUtils.getExtensionName(url);
        String suffix;
        // For example, "a/b.png" gives ".png", while a URL without an extension falls back to the
        // content type.
        if (IoUtils.isEmpty(extensionName)) {
            suffix = IoUtils.determineSuffix(response.getContentType());
        } else {
            suffix = "." + extensionName;
        }
        FileOutputStream out = null;
        File file = null;
        try {
            // createTempFile adds its own unique part after the "large-<millis>" prefix, so two
            // downloads in the same millisecond do not collide.
            file = File.createTempFile("large-" + System.currentTimeMillis(), suffix, cacheDir);
            out = new FileOutputStream(file);
            IoUtils.copyStream(response.getStream(), out);

        } catch (FileNotFoundException e) {
            throw new LafdictInternalException("can not open cache file.");
        } catch (IOException e) {
            throw new LafdictInternalException("can not write cache file.");
        } finally {
            // Close failures are ignored so they cannot mask the result or an earlier exception;
            // both the file and the response stream are closed on every path.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {

                }
            }
            try {
                response.getStream().close();
            } catch (IOException e) {

            }
        }
        return file;
    }
}
