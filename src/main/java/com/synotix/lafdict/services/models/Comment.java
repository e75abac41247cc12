/*
 * Comment model built from JSON arrays that keeps the services object so it can fetch the poster's
 * avatar, and computes a net star count from up and down votes.
 */
package com.synotix.lafdict.services.models;

import android.content.Context;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.json.JsonComment;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.Deferred;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Comment extends JsonComment {
    /**
     * Parses each array element into a new Comment and keeps only those that pass isValid, so the
     * result can be shorter than the array; an empty array gives an empty list.
     */
    public static List<Comment> fromJson(LafdictServices lafdictServices, JSONArray json) throws JSONException {
        List<Comment> comments = new ArrayList<Comment>(json.length());
        for (int i = 0; i < json.length(); ++i) {
            JSONObject item = json.getJSONObject(i);
            Comment comment = new Comment(lafdictServices);
            comment.fromJson(item);
            if (comment.isValid()) {
                comments.add(comment);
            }
        }
        return comments;
    }

    private final LafdictServices lafdictServices;

    public Comment(LafdictServices lafdictServices) {
        this.lafdictServices = lafdictServices;
    }


    /**
     * Net score, ups minus downs: 5 ups and 7 downs give -2, so the value can be negative.
     */
    public int getStars() {
        return getUps() - getDowns();
    }

    public Deferred<File, LafdictException> downloadPosterAvatar(final Context context) {
        return lafdictServices.downloadLarge(context, getPosterAvatarUrl());
    }

}
