/*
 * Searches words/ for one page of Word results, filtered by optional query text and tag. Only
 * parameters that are present are sent. A 404 yields an empty list, while any other non-OK status
 * or malformed JSON yields LafdictNetworkException. Otherwise the "results" array of the body is
 * parsed into Words.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.models.Word;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.IoUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class QueryWordAsyncTask extends BaseAsyncTask<List<Word>> {

    private static Logger logger = Logger.getLogger(QueryWordAsyncTask.class.getName());

    public QueryWordAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public List<Word> run(String query, String tag, Integer page) throws LafdictNetworkException {
        String url = this.baseUrl + "words/";
        Map<String, String> queries = new HashMap<>(3);
        // Filters that IoUtils.isEmpty reports as empty are left out. For example, with query
        // "cat", tag "" and page 2, only q and page are sent.
        if (!IoUtils.isEmpty(query)) {
            queries.put("q", query);
        }
        if (!IoUtils.isEmpty(tag)) {
            queries.put("tag", tag);
        }
        if (page != null) {
            queries.put("page", String.valueOf(page));
        }

        Response resp = this.session.get(url, queries);
        // 404 means there's no more data.
        if (resp.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            return new ArrayList<>(0);
        }
        // The status is judged with isOk here instead of checkResponse, so every non-OK failure
        // maps to the single declared LafdictNetworkException.
        if (!resp.isOk()) {
            throw new LafdictNetworkException();
        }

        try {
            JSONObject result = resp.json();
            JSONArray words = result.getJSONArray("results");
            return Word.fromJson(this.lafdictServices, words);
        } catch (JSONException e) {
            throw new LafdictNetworkException();
        }
    }

}
