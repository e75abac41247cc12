/*
 * Loads a single word entry by its text from words/<text>/ and returns it as a Word. The text is
 * path-encoded, the GET response goes through checkResponse, and Word.fromJson parses the JSON
 * body. Malformed JSON and a null result from fromJson are logged with different messages, but
 * both reach the caller as LafdictNetworkException.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictInternalException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.models.Word;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Logger;

public class LoadWordAsyncTask extends BaseAsyncTask<Word> {

    private static final Logger logger = Logger.getLogger(LoadWordAsyncTask.class.getName());

    public LoadWordAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public Word run(String text) throws LafdictException {
        String url;
        try {
            // This uses the same encoding as the sound lookup: each "+" from URLEncoder becomes
            // %20, so "a b" ends up as words/a%20b/.
            url = this.baseUrl + "words/" + URLEncoder.encode(text, "utf-8").replace("+", "%20") + "/";
        } catch (UnsupportedEncodingException e) {
            throw new LafdictInternalException(e);
        }

        final Response resp = this.session.get(url);
        checkResponse(resp);

        Word word;
        try {
            word = Word.fromJson(this.lafdictServices, resp.json());
        } catch (JSONException e) {
            logger.info("LoadWordAsyncTask got invalid word json.");
            throw new LafdictNetworkException();
        }
        if (word == null) {
            logger.info("LoadWordAsyncTask got invalid word data.");
            throw new LafdictNetworkException();
        }
        return word;
    }

}
