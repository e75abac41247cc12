/*
 * Holds the signed-in user's profile fields, inherited from the JSON login model, and sends the
 * account requests that read or change them. Every request except the avatar download runs through
 * the manager's startThread, whose worker gets the base URL, HTTP client and a helper. The worker
 * builds a path under the base URL, sends it, has the helper check the response and parses the
 * body. Several results then chain a callback that either hands a fresh Profile to the manager via
 * setMyProfile or asks it to reload the profile.
 */
package com.synotix.lafdict.services;

import android.content.Context;
import android.support.annotation.Nullable;

import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.json.JsonLoginInformation;
import com.synotix.lafdict.services.models.Message;
import com.synotix.lafdict.services.models.ScoreRecord;
import com.brilefen.http.FormData;
import com.brilefen.http.HttpResponse;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.utils.BitmapUtils;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.Ignored;
import com.brilefen.utils.IoUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Profile extends JsonLoginInformation {
    private final LafdictProfileManager lafdictProfileManager;
    /**
     * Download already in flight, handed to later callers instead of starting a second one; null
     * when idle.
     */
    @Nullable
    private Deferred<File, LafdictException> loadAvatarImageTask;

    public Profile(LafdictProfileManager lafdictProfileManager) {
        this.lafdictProfileManager = lafdictProfileManager;
    }

    /**
     * Copies every field except username from the other instance into this object, so code holding
     * this reference sees the new values; the manager link and any in-flight avatar download stay
     * as they were.
     */
    void update(Profile profile) {
        setNickname(profile.getNickname());
        setAvatarUrl(profile.getAvatarUrl());
        setAsterism(profile.getAsterism());
        setBirthday(profile.getBirthday());
        setCoins(profile.getCoins());
        setScore(profile.getScore());
        setImages(profile.getImages());
        setFullAvatarUrl(profile.getFullAvatarUrl());
        setGender(profile.getGender());
        setSign(profile.getSign());
        setQq(profile.getQq());
        setDegrade(profile.getDegrade());
        setBirthday(profile.getBirthday());
        setUnreadMessages(profile.getUnreadMessages());
        setComments(profile.getComments());
        setFavourites(profile.getFavourites());
        setLastCheckInDay(profile.getLastCheckInDay());
    }

    /**
     * Returns the cached task if a download is already running, so repeated calls share one
     * request; otherwise passes the full avatar URL to the manager's downloadLarge and caches that
     * task until it ends, when the always callback clears it.
     */
    public Deferred<File, LafdictException> loadAvatarImage(Context context) {
        if (loadAvatarImageTask != null) {
            return loadAvatarImageTask;
        }
        // With no full avatar URL the caller gets a Deferred that has already failed with
        // LafdictNetworkException; it is not cached, so a later call made after the URL is set
        // will try again.
        if (IoUtils.isEmpty(getFullAvatarUrl())) {
            Deferred<File, LafdictException> ret = new Deferred<>();
            ret.errback(new LafdictNetworkException());
            return ret;
        }
        Deferred<File, LafdictException> task = lafdictProfileManager.downloadLarge(context, getFullAvatarUrl());
        loadAvatarImageTask = task;
        task.always(this, self -> self.loadAvatarImageTask = null);
        return task;
    }

    /**
     * Maps the one-letter gender code to a Chinese label: M male, F female, S third gender and U
     * undisclosed; null or any other code also gets the undisclosed label.
     */
    public String getGenderDisplay() {
        String gender = getGender();
        if ("M".equals(gender)) return "男性";
        else if ("F".equals(gender)) return "女性";
        else if ("U".equals(gender)) return "保密";
        else if ("S".equals(gender)) return "第三性";
        else return "保密";
    }

    public Deferred<Profile, LafdictException> changeGender(String gender) {
        FormData formData = new FormData();
        formData.addQuery("gender", gender);
        return updateProfile(formData);
    }

    public Deferred<Profile, LafdictException> changeBirthday(String birthday) {
        FormData formData = new FormData();
        formData.addQuery("birthday", birthday);
        return updateProfile(formData);
    }

    /**
     * PUTs the new nickname and yields the response's "message" text, or an empty string when that
     * key is absent; only an empty result makes the manager reload the profile. A body that is not
     * JSON becomes a LafdictNetworkException with the parse error as cause.
     */
    public Deferred<String, LafdictException> changeNickname(String nickname) {
        return lafdictProfileManager.startThread((baseUrl, http, helper) -> {
            String url = baseUrl + "profile/nickname/";
            FormData formData = new FormData();
            formData.addQuery("nickname", nickname);
            HttpResponse response = http.put(url, formData);
            helper.checkResponse(response);
            try {
                return response.json().optString("message", "");
            } catch (JSONException e) {
                throw new LafdictNetworkException(e);
            }
        }).done(lafdictProfileManager, (manager, result) -> {
            if (IoUtils.isEmpty(result)) {
                manager.reloadMyProfile();
            }
        });
    }

    /**
     * Compresses the image at imagePath with 500 by 500 limits on the worker thread and PUTs it as
     * a file part avatar.png under the avatar field, then parses the reply into a Profile that
     * becomes the manager's current one.
     */
    public Deferred<Profile, LafdictException> changeAvatar(String imagePath) {
        return lafdictProfileManager.startThread((baseUrl, http, helper) -> {
            String url = baseUrl + "profile/avatar/";
            byte[] avatarData = BitmapUtils.compressBitmap(imagePath, 500, 500);
            FormData formData = new FormData();
            formData.addFile("avatar", "avatar.png", avatarData);
            HttpResponse response = http.put(url, formData);
            helper.checkResponse(response);
            return helper.extractProfile(response);
        }).done(lafdictProfileManager, LafdictProfileManager::setMyProfile);
    }

    /**
     * Shared by changeGender and changeBirthday, each sending one form field as given: PATCHes it
     * to profile/, parses the reply as a full Profile and passes it to setMyProfile.
     */
    private Deferred<Profile, LafdictException> updateProfile(FormData formData) {
        return lafdictProfileManager.startThread((baseUrl, http, helper) -> {
            HttpResponse response = http.patch(baseUrl + "profile/", formData);
            helper.checkResponse(response);
            return helper.extractProfile(response);
        }).done(lafdictProfileManager, LafdictProfileManager::setMyProfile);
    }

    /**
     * POSTs a check-in, yields the server's message and then has the manager reload the profile;
     * getString makes that key required, so a missing key or a non-JSON body fails with
     * LafdictNetworkException.
     */
    public Deferred<String, LafdictException> checkIn() {
        return lafdictProfileManager.startThread((baseUrl, http, helper) -> {
            HttpResponse response = http.post(baseUrl + "checkin/");
            helper.checkResponse(response);
            try {
                return response.json().getString("message");
            } catch (JSONException e) {
                throw new LafdictNetworkException();
            }
        }).done(lafdictProfileManager, LafdictProfileManager::reloadMyProfile);
    }

    /**
     * Fetches one page of messages from the "results" array; a 404 is checked before checkResponse
     * and gives an empty list instead of an error. The cast requires the manager to be a
     * LafdictServices.
     */
    public Deferred<List<Message>, LafdictException> loadMessages(int page) {
        return lafdictProfileManager.startThread((baseUrl, http, helper) -> {
            String url = baseUrl + "messages/";
            Map<String, String> params = new HashMap<>(1);
            params.put("page", String.valueOf(page));
            HttpResponse response = http.get(url, params);
            if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return new ArrayList<>(0);
            }
            helper.checkResponse(response);
            try {
                JSONArray jMessages = response.json().getJSONArray("results");
                return Message.fromJson((LafdictServices) lafdictProfileManager, jMessages);
            } catch (JSONException e) {
                throw new LafdictNetworkException();
            }
        });
    }

    /**
     * POSTs read_all, and the done callback sets this object's unread count to 0 directly rather
     * than reloading the profile.
     */
    public Deferred<Ignored, LafdictException> markAllMessagesRead() {
        return lafdictProfileManager.startThread((baseUrl, http, helper) -> {
            HttpResponse response = http.post(baseUrl + "messages/read_all/");
            helper.checkResponse(response);
            return new Ignored();
        }).done(this, profile -> profile.setUnreadMessages(0));
    }

    /**
     * type 2 requests "coin" records and any other value, for example 1, requests "score"; 404
     * handling and the LafdictServices cast work as in loadMessages.
     */
    public Deferred<List<ScoreRecord>, LafdictException> loadScoreRecords(int type, int page) {
        return lafdictProfileManager.startThread((baseUrl, http, helper) -> {
            String url = baseUrl + "scores/";
            Map<String, String> params = new HashMap<>(2);
            params.put("type", type == 2 ? "coin" : "score");
            params.put("page", String.valueOf(page));
            HttpResponse response = http.get(url, params);
            if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return new ArrayList<>(0);
            }
            helper.checkResponse(response);
            try {
                JSONArray jScoreRecords = response.json().getJSONArray("results");
                return ScoreRecord.fromJson((LafdictServices) lafdictProfileManager, jScoreRecords);
            } catch (JSONException e) {
                throw new LafdictNetworkException();
            }
        });
    }

    /**
     * Calls logoutInternal before any network call, so it runs whatever the server does; the
     * logout POST's response is never checked, no Deferred is returned, and the sessionid cookie
     * for the base URL is removed when the request ends.
     */
    public void logout(Context context) {
        lafdictProfileManager.logoutInternal(context);
        lafdictProfileManager.startThread((baseUrl, http, helper) -> {
            http.post(baseUrl + "logout/");
            return new Ignored();
        }).always(lafdictProfileManager, manager -> {
            manager.getHttp().removeCookie(manager.getBaseUrl(), "sessionid");
        });
    }

    /**
     * Same sequence as logout but posts to suicide/ and runs checkResponse; the sessionid cookie
     * is still removed when the request ends, and the caller gets no Deferred to learn the
     * outcome.
     */
    public void suicide(Context context) {
        lafdictProfileManager.logoutInternal(context);
        lafdictProfileManager.startThread((baseUrl, http, helper) -> {
            HttpResponse response = http.post(baseUrl + "suicide/");
            helper.checkResponse(response);
            return new Ignored();
        }).always(lafdictProfileManager, manager -> manager.getHttp().removeCookie(
                manager.getBaseUrl(), "sessionid"));
    }
}
