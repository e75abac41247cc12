/*
 * Requests "images/hot/" with a "lowest_score" query parameter and turns the JSON "results" array
 * into a list of Image objects.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.models.Image;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class LoadHotImagesAsyncTask extends BaseAsyncTask<List<Image>> {

    private static final Logger logger = Logger.getLogger(LoadHotImagesAsyncTask.class.getName());

    public LoadHotImagesAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    /**
     * Declared with Integer, so an int passed to execute is boxed and its class matches; an int
     * parameter would not be found.
     */
    public List<Image> run(Integer lowestScore) throws LafdictException {
        String url = baseUrl + "images/hot/";
        Map<String, String> data = new HashMap<>();
        // For example, a score of 10 is sent as the query parameter lowest_score=10.
        data.put("lowest_score", String.valueOf(lowestScore));
        Response response = session.get(url, data);
        checkResponse(response);
        try {
            JSONObject resultObj = response.json();
            JSONArray ja = resultObj.getJSONArray("results");
            return Image.fromJson(lafdictServices, ja);
        } catch (JSONException e) {
            // the response is not in the expected format, just report it.
            logger.info("LoadHotImagesAsyncTask got invalid hot images.");
            throw new LafdictNetworkException();
        }
    }
}
