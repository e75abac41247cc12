/*
 * Loads the comments of one image from "images/<uid>/comments/" and turns the JSON "results" array
 * into Comment objects.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.models.Comment;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

import java.util.List;

public class LoadImageCommentAsyncTask extends BaseAsyncTask<List<Comment>> {

    public LoadImageCommentAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public List<Comment> run(String imageUid) throws LafdictException {
        // The uid is placed in the path as given, without encoding.
        String url = baseUrl + "images/" + imageUid + "/comments/";
        Response response = session.get(url);
        checkResponse(response);
        try {
            JSONObject rootObj = response.json();
            JSONArray ja = rootObj.getJSONArray("results");
            // Parsing is delegated to Comment.fromJson; a missing "results" array becomes a
            // network exception with the cause attached.
            return Comment.fromJson(lafdictServices, ja);
        } catch (JSONException e) {
            throw new LafdictNetworkException(e);
        }
    }
}
