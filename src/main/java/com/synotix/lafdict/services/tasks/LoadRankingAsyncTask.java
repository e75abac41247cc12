/*
 * Requests a user ranking from ranking/, chosen by a type query parameter, and parses it into
 * DictUser objects. Unlike the paged lists in this package, the body is read as a bare JSON array
 * rather than an object with "results".
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.models.DictUser;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class LoadRankingAsyncTask extends BaseAsyncTask<List<DictUser>> {

    private static Logger logger = Logger.getLogger(LoadRankingAsyncTask.class.getName());

    public LoadRankingAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public List<DictUser> run(String type) throws LafdictException {
        String url = this.baseUrl + "ranking/";
        Map<String, String> queries = new HashMap<>(1);
        // The map holds just this one entry, which matches the size hint of 1; type is sent as
        // given, with no checks.
        queries.put("type", type);

        Response resp = this.session.get(url, queries);
        checkResponse(resp);

        try {
            JSONArray jsonArray = resp.jsonArray();
            return DictUser.fromJson(this.lafdictServices, jsonArray);
        } catch (JSONException e) {
            // Bad JSON is logged only at fine level before it becomes a LafdictNetworkException.
            logger.fine("LoadRankingAsyncTask got invalid json.");
            throw new LafdictNetworkException();
        }
    }

}
