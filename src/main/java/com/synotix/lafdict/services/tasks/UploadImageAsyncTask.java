/*
 * Uploads a file as a picture for a word by POSTing a multipart form with the file and a
 * description field to words/<word>/images/ under the base URL. The reply is parsed as JSON into
 * an Image tied to that word.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictInternalException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.services.models.Word;
import com.brilefen.http.FormData;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Logger;

public class UploadImageAsyncTask extends BaseAsyncTask<Image> {

    private static final Logger logger = Logger.getLogger(UploadImageAsyncTask.class.getName());

    public UploadImageAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public Image run(Word word, File file, String description) throws LafdictException {
        String url;
        try {
            // URLEncoder is meant for form data and turns a space into "+", so the replace makes
            // it %20 for a path segment; "ice cream" becomes "ice+cream" and then "ice%20cream". A
            // literal "+" in the word was already encoded as %2B, so the replace leaves it alone.
            url = baseUrl + "words/" + URLEncoder.encode(word.getText(), "utf-8").replace("+", "%20") + "/images/";
        } catch (UnsupportedEncodingException e) {
            throw new LafdictInternalException(e);
        }
        FormData formData = new FormData();
        try {
            formData.addFile("file", "upload.dat", IoUtils.readFile(file));
        } catch (IOException e) {
            throw new LafdictInternalException("无法读取上传文件。");
        }
        formData.addQuery("description", description);
        Response resp = session.post(url, formData);
        checkResponse(resp);
        try {
            JSONObject data = resp.json();
            Image image = Image.fromJson(lafdictServices, data, word);
            // A null Image and unparsable JSON both become LafdictNetworkException, so callers see
            // one error type for any reply they cannot use.
            if (image == null) {
                throw new LafdictNetworkException();
            }
            return image;
        } catch (JSONException e) {
            throw new LafdictNetworkException();
        }
    }
}
