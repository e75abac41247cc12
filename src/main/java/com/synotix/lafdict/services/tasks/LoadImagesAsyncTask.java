/*
 * Loads the images for a word from "words/<encoded text>/images/" and turns the JSON "results"
 * array into Image objects tied to that word.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictInternalException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.services.models.Word;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class LoadImagesAsyncTask extends BaseAsyncTask<List<Image>> {

    public LoadImagesAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public List<Image> run(Word word) throws LafdictException {
        String url;
        try {
            // URLEncoder does form encoding, which writes a space as "+", and that is not a space
            // inside a path, so it is swapped for "%20". For example, "ice cream" becomes
            // "ice+cream" and then "ice%20cream".
            url = baseUrl + "words/" + URLEncoder.encode(word.getText(), "utf-8").replace("+", "%20") + "/images/";
        } catch (UnsupportedEncodingException e) {
            throw new LafdictInternalException(e);
        }
        Response response = session.get(url);
        checkResponse(response);
        try {
            JSONObject rootObj = response.json();
            JSONArray ja = rootObj.getJSONArray("results");
            // The word is passed along so each parsed Image is built with it.
            return Image.fromJson(lafdictServices, ja, word);
        } catch (JSONException e) {
            throw new LafdictNetworkException(e);
        }
    }
}
