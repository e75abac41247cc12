/*
 * Posts a comment's content to images/<imageId>/comments/ and returns the Comment the server sends
 * back. The response goes through checkResponse, then the JSON body fills a new Comment that must
 * pass isValid.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictDataManager;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.models.Comment;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

public class PostCommentAsyncTask extends BaseAsyncTask<Comment> {

    public PostCommentAsyncTask(LafdictDataManager lafdictDataManager) {
        super(lafdictDataManager);
    }

    public Comment run(String imageId, String content) throws LafdictException {
        Map<String, String> data = new TreeMap<>();
        data.put("content", content);

        String url = this.baseUrl + "images/" + imageId + "/comments/";
        Response resp = this.session.post(url, data);
        checkResponse(resp);

        try {
            JSONObject result = resp.json();
            Comment comment = new Comment(this.lafdictServices);
            comment.fromJson(result);
            if (!comment.isValid()) {
                // This LafdictNetworkException is not a JSONException, so the catch below lets it
                // pass straight to the caller; only parse errors are wrapped with their cause.
                throw new LafdictNetworkException();
            }
            return comment;
        } catch (JSONException e) {
            throw new LafdictNetworkException(e);
        }
    }

}
