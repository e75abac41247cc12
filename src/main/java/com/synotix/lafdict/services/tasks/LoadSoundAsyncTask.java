/*
 * Asks the server for a sound for a piece of text and returns the "url" string from the JSON
 * reply. The text becomes one path segment under words/, and the GET response goes through
 * checkResponse before parsing.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictDataManager;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictInternalException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoadSoundAsyncTask extends BaseAsyncTask<String> {

    public LoadSoundAsyncTask(LafdictDataManager lafdictDataManager) {
        super(lafdictDataManager);
    }

    public String run(String textToRead) throws LafdictException {
        String url;
        try {
            // URLEncoder uses form encoding, which turns spaces into "+". Replacing them gives
            // path encoding, so "good day" becomes words/good%20day/sound/. A literal "+" in the
            // text is already encoded as %2B, so the replace leaves it alone.
            url = this.baseUrl + "words/" + URLEncoder.encode(textToRead, "utf-8").replace("+", "%20") + "/sound/";
        } catch (UnsupportedEncodingException e) {
            throw new LafdictInternalException(e);
        }
        Response resp = this.session.get(url);
        checkResponse(resp);
        try {
            JSONObject jsonSound = resp.json();
            return jsonSound.getString("url");
        } catch (JSONException e) {
            throw new LafdictNetworkException("server returns invalid value.");
        }
    }

}
