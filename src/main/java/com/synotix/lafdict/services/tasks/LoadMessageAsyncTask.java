/*
 * Fetches one page of messages from "messages/" and turns the JSON "results" array into Message
 * objects. A 404 reply gives an empty list instead of an error.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.models.Message;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadMessageAsyncTask extends BaseAsyncTask<List<Message>> {

    public LoadMessageAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    /**
     * Declared with Integer so a boxed page number matches the reflective lookup; it is sent as
     * the "page" query parameter.
     */
    public List<Message> run(Integer page) throws LafdictException {
        String url = baseUrl + "messages/";
        Map<String, String> query = new HashMap<>(1);
        query.put("page", String.valueOf(page));
        Response response = session.get(url, query);
        // Tested before checkResponse, which would otherwise turn the 404 into a network
        // exception; the caller can treat an empty list as no messages on that page.
        if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            return new ArrayList<>(0);
        }
        checkResponse(response);
        try {
            JSONArray ja = response.json().getJSONArray("results");
            return Message.fromJson(lafdictServices, ja);
        } catch (JSONException e) {
            // A missing "results" array becomes a network exception without a cause.
            throw new LafdictNetworkException();
        }
    }
}
