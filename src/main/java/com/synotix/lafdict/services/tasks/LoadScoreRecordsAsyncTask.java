/*
 * Fetches one page of score records from scores/ and parses the "results" array of the JSON body
 * into ScoreRecord objects. A 404 is read as running past the last page and yields an empty list.
 * Other responses go through checkResponse, and bad JSON becomes LafdictNetworkException.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.models.ScoreRecord;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadScoreRecordsAsyncTask extends BaseAsyncTask<List<ScoreRecord>> {

    public LoadScoreRecordsAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public List<ScoreRecord> run(Integer type, Integer page) throws LafdictException {
        String url = this.baseUrl + "scores/";

        Map<String, String> queries = new HashMap<>(2);
        // type picks the record kind: 2 maps to "coin" and every other value, such as 1, maps to
        // "score". A null type throws NullPointerException here because == unboxes it.
        queries.put("type", type == 2 ? "coin" : "score");
        queries.put("page", String.valueOf(page));

        final Response resp = this.session.get(url, queries);
        // not found means no more records, just return nothing.
        if (resp.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND)
            return new ArrayList<>(0);
        // This check comes after the 404 test, so the end of the pages never reaches it.
        checkResponse(resp);
        try {
            JSONObject result = resp.json();
            JSONArray jsonScores = result.getJSONArray("results");
            return ScoreRecord.fromJson(this.lafdictServices, jsonScores);
        } catch (JSONException e) {
            throw new LafdictNetworkException();
        }
    }

}
