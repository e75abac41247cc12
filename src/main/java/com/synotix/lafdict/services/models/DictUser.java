/*
 * User profile model parsed from JSON arrays that turns gender codes into display labels and
 * downloads the full-size avatar through the shared services. Avatar loading keeps the pending
 * download in a field, so repeated calls reuse one request until it finishes.
 */
package com.synotix.lafdict.services.models;

import android.content.Context;
import android.support.annotation.Nullable;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.json.JsonDictUser;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.Deferred;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DictUser extends JsonDictUser {
    public static List<DictUser> fromJson(LafdictServices lafdictServices, JSONArray json) throws JSONException {
        // A null services object or an empty array returns an empty list at once; otherwise
        // invalid entries are dropped, as in the other model parsers.
        if (lafdictServices == null || json.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<DictUser> dictUserList = new ArrayList<DictUser>(json.length());
        for (int i = 0; i < json.length(); ++i) {
            JSONObject item = json.getJSONObject(i);
            DictUser dictUser = new DictUser(lafdictServices);
            dictUser.fromJson(item);
            if (dictUser.isValid()) {
                dictUserList.add(dictUser);
            }
        }
        return dictUserList;
    }

    @Nullable
    private Deferred<File, LafdictException> loadAvatarImageTask;

    private final LafdictServices lafdictServices;


    public DictUser(LafdictServices lafdictServices) {
        this.lafdictServices = lafdictServices;
    }

    /**
     * M, F, U and S each map to a fixed Chinese label; any other value, null included, gets the
     * same label as U.
     */
    public String getGenderDisplay() {
        String gender = getGender();
        if ("M".equals(gender)) {
            return "男性";
        } else if ("F".equals(gender)) {
            return "女性";
        } else if ("U".equals(gender)) {
            return "未知";
        } else if ("S".equals(gender)) {
            return "第三性";
        }
        return "未知";
    }

    public Deferred<File, LafdictException> loadAvatarImage(final Context context) {
        // While a download is pending, every caller gets the same Deferred, so the avatar is
        // fetched once.
        if (loadAvatarImageTask != null) {
            return loadAvatarImageTask;
        }
        Deferred<File, LafdictException> task = lafdictServices.downloadLarge(context, getFullAvatarUrl());
        loadAvatarImageTask = task;
        // Clearing the field on completion, after success or failure, lets a later call start a
        // fresh download.
        task.always(this, user -> user.loadAvatarImageTask = null);
        return task;
    }

}
