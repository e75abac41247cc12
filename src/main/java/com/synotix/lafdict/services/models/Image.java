/*
 * Image model that ties a parsed image to its Word, caches instances in the shared services and
 * adds network actions: starring, reporting, loading and posting comments, and downloading the
 * file and its thumbnail. Each action sends its request through lafdictServices.startThread, then
 * updates local state on success and emits changed, which the factories forward to the services'
 * imageChanged signal. Comments stay null until loaded, and that null marks the image as partial.
 * The download methods hold the pending Deferred, so concurrent callers share one request.
 */
package com.synotix.lafdict.services.models;

import android.content.Context;
import android.support.annotation.Nullable;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.json.JsonImage;
import com.brilefen.http.HttpResponse;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.AndroidSignal;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.Ignored;
import com.brilefen.utils.IoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Image extends JsonImage {
    /**
     * Builds images that all belong to the given word; entries for which the single-object
     * overload returns null are skipped.
     */
    public static List<Image> fromJson(LafdictServices lafdictServices, JSONArray json, Word word) throws JSONException {
        List<Image> images = new ArrayList<>(json.length());
        for (int i = 0; i < json.length(); ++i) {
            JSONObject item = json.getJSONObject(i);
            Image image = Image.fromJson(lafdictServices, item, word);
            if (image != null) {
                images.add(image);
            }
        }
        return images;
    }

    public static List<Image> fromJson(LafdictServices lafdictServices, JSONArray json) throws JSONException {
        List<Image> images = new ArrayList<>(json.length());
        for (int i = 0; i < json.length(); ++i) {
            JSONObject item = json.getJSONObject(i);
            Image image = Image.fromJson(lafdictServices, item);
            if (image != null) {
                images.add(image);
            }
        }
        return images;
    }

    @Nullable
    public static Image fromJson(LafdictServices lafdictServices, JSONObject json) throws JSONException {
        // A cached image with the same uid is refreshed in place and returned as is, so callers
        // share one instance per uid, and no validity check runs on this path.
        Image image = lafdictServices.getCachedImage(json.getString("uid"));
        if (image != null) {
            image.fromJson(json);
            return image;
        }

        // The word is looked up in the cache by its text and parsed from the nested object only
        // when absent; if that parse fails, the whole image is rejected.
        JSONObject wordJsonObject = json.getJSONObject("word");
        Word word = lafdictServices.getCachedWord(wordJsonObject.getString("text"));
        if (word == null) {
            word = Word.fromJson(lafdictServices, wordJsonObject);
            if (word == null) {
                return null;
            }
        }

        image = new Image(lafdictServices, word);
        image.fromJson(json);
        // An image that fails isValid is dropped before it is connected, attached to its word or
        // cached.
        if (!image.isValid()) {
            return null;
        }
        // The fromJson call above already emitted changed before this connection existed, so the
        // services hear only later changes.
        image.changed.connect(lafdictServices, (services, changedImage) -> services.imageChanged.emit(changedImage));
        // Only this overload registers the image on its word; the overload that takes an explicit
        // word does not call addImage.
        word.addImage(image);
        lafdictServices.cacheImage(image);
        return image;
    }

    @Nullable
    public static Image fromJson(LafdictServices lafdictServices, JSONObject json, Word word) throws JSONException {
        Image image = lafdictServices.getCachedImage(json.getString("uid"));
        if (image != null) {
            image.fromJson(json);
            return image;
        }
        image = new Image(lafdictServices, word);
        image.fromJson(json);
        if (!image.isValid()) {
            return null;
        }
        image.changed.connect(lafdictServices, (services, changedImage) -> services.imageChanged.emit(changedImage));
        lafdictServices.cacheImage(image);
        return image;
    }

    private final LafdictServices lafdictServices;

    private final Word word;

    @Nullable
    private Deferred<File, LafdictException> downloadLargeTask;

    @Nullable
    private Deferred<File, LafdictException> downloadThumbnailTask;

    /**
     * Emitted after every JSON refresh, star update and comment change; the static factories
     * forward it to services.imageChanged.
     */
    public final AndroidSignal<Image> changed = new AndroidSignal<>();

    /**
     * Null until comments are loaded or arrive in JSON; isPartial and getCommentNumber read that
     * null as not loaded.
     */
    private List<Comment> comments;

    public Image(LafdictServices lafdictServices, Word word) {
        this.lafdictServices = lafdictServices;
        this.word = word;
    }

    @Override
    public void fromJson(JSONObject jsonInput) throws JSONException {
        super.fromJson(jsonInput);
        // Existing comments are replaced only when the JSON carries a non-empty array; a missing
        // or empty array leaves the current list in place, null included.
        JSONArray comments = jsonInput.optJSONArray("comments");
        if (comments != null && !comments.isEmpty()) {
            this.comments = Comment.fromJson(this.lafdictServices, comments);
        }
        changed.emit(this);
    }

    public Word getWord() {
        return word;
    }

    public boolean isPartial() {
        return comments == null;
    }

    public Deferred<Ignored, LafdictException> toggleStar() {
        // The action is chosen from the local starByMe flag at call time: a starred image sends
        // DELETE, an unstarred one sends POST.
        StarAction action = isStarByMe() ? StarAction.Cancel : StarAction.Up;
        String uid = getUid();
        return lafdictServices.startThread((urlPrefix, session, helper) -> {
            String url = urlPrefix + "images/" + uid + "/star/";
            helper.checkResponse(action == StarAction.Up ?
                    session.post(url) :
                    session.delete(url));
            return new Ignored();
        }).done(this, image -> image.updateStars(action));
    }

    private void updateStars(StarAction starAction) {
        // Local counts change only after the server call succeeds: Up adds one, while Cancel
        // subtracts one but clamps at zero, so 0 ups stays 0.
        if (starAction == StarAction.Up) {
            setUps(getUps() + 1);
            setStarByMe(true);
        } else {
            setUps(Math.max(getUps() - 1, 0));
            setStarByMe(false);
        }
        changed.emit(this);
    }

    /**
     * The shown count follows ups, so a star toggle changes it.
     */
    public int getStars() {
        return getUps();
    }

    public Deferred<Ignored, LafdictException> inform() {
        String uid = getUid();
        // Reports the image with a POST and returns nothing on success; local state is left
        // unchanged.
        return lafdictServices.startThread((urlPrefix, session, helper) -> {
            helper.checkResponse(session.post(urlPrefix + "images/" + uid + "/inform/"));
            return new Ignored();
        });
    }

    public Deferred<List<Comment>, LafdictException> loadComments(boolean reload) {
        // Fetches from the server when a reload is forced or nothing is loaded yet; otherwise
        // returns an already-resolved Deferred that holds the current list.
        if (reload || comments == null) {
            String uid = getUid();
            return lafdictServices.startThread((urlPrefix, session, helper) -> {
                HttpResponse response = session.get(urlPrefix + "images/" + uid + "/comments/");
                helper.checkResponse(response);
                try {
                    JSONArray comments = response.json().getJSONArray("results");
                    return Comment.fromJson(lafdictServices, comments);
                } catch (JSONException e) {
                    throw new LafdictNetworkException(e);
                }
            }).done(this, Image::setComments);
        } else {
            Deferred<List<Comment>, LafdictException> deferred = new Deferred<>();
            deferred.callback(comments);
            return deferred;
        }
    }

    public Deferred<Comment, LafdictException> postComment(String content) {
        String uid = getUid();
        return lafdictServices.startThread((urlPrefix, session, helper) -> {
            // The comment text is sent as a single form parameter; the server's reply must parse
            // into a valid Comment, or the call fails with a network exception.
            Map<String, String> params = new TreeMap<>();
            params.put("content", content);
            HttpResponse response = session.post(urlPrefix + "images/" + uid + "/comments/", params);
            helper.checkResponse(response);
            try {
                JSONObject resultJson = response.json();
                Comment comment = new Comment(lafdictServices);
                comment.fromJson(resultJson);
                if (!comment.isValid()) {
                    throw new LafdictNetworkException();
                }
                return comment;
            } catch (JSONException e) {
                throw new LafdictNetworkException(e);
            }
        }).done(this, (image, c) -> image.addComment(c));
    }

    private void addComment(Comment comment) {
        // A new comment goes to the front of the loaded list; if comments were never loaded, it is
        // not stored and no change is emitted.
        if (comments != null) {
            comments.add(0, comment);
            changed.emit(this);
        }
    }

    public Deferred<File, LafdictException> downloadThumbnail(final Context context) {
        // Same sharing pattern as downloadLarge, but it fetches the thumbnail URL through the
        // services' large-file download.
        if (downloadThumbnailTask != null) {
            return downloadThumbnailTask;
        }
        Deferred<File, LafdictException> task = lafdictServices.downloadLarge(context, getFullThumbnail());
        downloadThumbnailTask = task;
        task.always(this, image -> image.downloadThumbnailTask = null);
        return task;
    }

    public Deferred<File, LafdictException> downloadLarge(final Context context) {
        if (downloadLargeTask != null) {
            return downloadLargeTask;
        }
        Deferred<File, LafdictException> task = lafdictServices.downloadLarge(context, getFullPath());
        downloadLargeTask = task;
        // Clearing on completion lets a retry after a failure start a new request.
        task.always(this, image -> image.downloadLargeTask = null);
        return task;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
        changed.emit(this);
    }

    public int getCommentNumber() {
        // Counts loaded comments only, so an unloaded image reports 0.
        if (comments == null) {
            return 0;
        }
        return comments.size();
    }

    public boolean isGif() {
        String path = getPath();
        // A path that IoUtils.isEmpty rejects returns false; otherwise the result depends only on
        // a .webm suffix.
        if (IoUtils.isEmpty(path)) {
            return false;
        }
        return path.endsWith(".webm");
    }

    public LafdictServices getLafdictServices() {
        return lafdictServices;
    }
}
