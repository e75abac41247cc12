/*
 * Represents a dictionary word parsed from server JSON and keeps one shared instance per word text
 * through the services cache, so every screen holding that word sees the same object. The static
 * fromJson either refreshes a cached instance or builds, validates and caches a new one, wiring
 * its changed signal to the services-wide wordChanged signal. Network actions (image upload and
 * listing, favourite toggling, sound lookup) run through lafdictServices.startThread and write
 * their results back into this object when they complete, emitting changed after each update.
 * Images and comments stay null until loaded, which is what isPartial and isCompleted test.
 */
package com.synotix.lafdict.services.models;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.synotix.lafdict.services.LafdictProfileManager;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictInternalException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.json.JsonWord;
import com.brilefen.http.FormData;
import com.brilefen.http.HttpResponse;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.AndroidSignal;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.Ignored;
import com.brilefen.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Word extends JsonWord {

    /**
     * Fires with this word after each state change; for words created by the static fromJson it is
     * relayed to lafdictServices.wordChanged.
     */
    private final AndroidSignal<Word> changed = new AndroidSignal<>();
    private final LafdictServices lafdictServices;
    /**
     * Non-null only while an image request is in flight; the always handler in loadImages resets
     * it, so a later call can start a new request.
     */
    @Nullable
    private Deferred<List<Image>, LafdictException> loadImagesTask;

    private Deferred<List<Comment>, LafdictException> loadCommentsTask;
    /**
     * Null means not yet loaded, as distinct from an empty list; fromJson sets it only when the
     * JSON carries a non-empty array.
     */
    private List<Image> images;
    private List<Comment> comments;

    public Word(LafdictServices lafdictServices) {
        this.lafdictServices = lafdictServices;
    }

    /**
     * Entries for which the single-object fromJson returns null are dropped, so the result may be
     * shorter than the array: an array of 3 words with one invalid gives a list of 2.
     */
    public static List<Word> fromJson(LafdictServices lafdictServices, JSONArray wordJsonArray) throws JSONException {
        List<Word> words = new ArrayList<>(wordJsonArray.length());
        for (int i = 0 ; i < wordJsonArray.length() ; i += 1) {
            Word word = fromJson(lafdictServices, wordJsonArray.getJSONObject(i));
            if (word != null) {
                words.add(word);
            }
        }
        return words;
    }

    @Nullable
    public static Word fromJson(LafdictServices lafdictServices, JSONObject wordJson) throws JSONException {
        // Looks the word up by its text field, which must be present or getString throws; on a hit
        // the cached object is updated in place, so existing holders of it see the new data.
        Word word = lafdictServices.getCachedWord(wordJson.getString("text"));
        if (word != null) {
            word.fromJson(wordJson);
            return word;
        }
        word = new Word(lafdictServices);
        word.fromJson(wordJson);
        // Only valid words are cached and connected; the changed connection is made once here, at
        // creation, and not again on the cached path above.
        if (word.isValid()) {
            lafdictServices.cacheWord(word);
            word.changed.connect(lafdictServices, (services, changedWord) -> services.wordChanged.emit(changedWord));
            return word;
        }
        return null;
    }

    @Override
    public void fromJson(JSONObject wordJson) throws JSONException {
        super.fromJson(wordJson);
        JSONArray imagesArray = wordJson.optJSONArray("images");
        // A missing or empty array leaves the current list untouched, so a JSON update without
        // images or comments does not wipe what is already loaded.
        if (imagesArray != null && !imagesArray.isEmpty()) {
            this.images = Image.fromJson(this.lafdictServices, imagesArray, this);
        }
        JSONArray commentsArray = wordJson.optJSONArray("comments");
        if (commentsArray != null && !commentsArray.isEmpty()) {
            this.comments = Comment.fromJson(this.lafdictServices, commentsArray);
        }
        this.changed.emit(this);
    }

    public boolean isPartial() {
        return this.comments == null || this.images == null;
    }

    public boolean isCompleted() {
        return this.comments != null && this.images != null;
    }

    public Deferred<Image, LafdictException> uploadImage(File file, String description) {
        Word word = this;
        // The worker builds the URL, posts and parses the reply; on success the user's profile is
        // reloaded first, then addImage prepends the new image, which does nothing if images were
        // never loaded.
        return lafdictServices.startThread((baseUrl, session, helper) -> {
            String url;
            try {
                // URLEncoder uses form encoding, turning spaces into '+'; replacing them with %20
                // gives a path segment, so "ice cream" becomes words/ice%20cream/images/, while a
                // literal '+' in the text was already encoded as %2B and is unaffected.
                url = baseUrl + "words/" + URLEncoder.encode(word.getText(), "utf-8").replace("+", "%20") + "/images/";
            } catch (UnsupportedEncodingException e) {
                throw new LafdictInternalException(e);
            }
            FormData data = new FormData();
            try {
                data.addFile("file", "upload.dat", IoUtils.readFile(file));
            } catch (IOException e) {
                throw new LafdictInternalException("无法读取上传文件。");
            }
            data.addQuery("description", description);
            // Sends the file bytes as a multipart part named file with a fixed filename, together
            // with the description.
            HttpResponse response = session.post(url, data);
            helper.checkResponse(response);
            try {
                JSONObject imageJson = response.json();
                Image image = Image.fromJson(word.lafdictServices, imageJson, word);
                // A reply that parses but yields no Image is handled the same way as a malformed
                // reply.
                if (image == null) {
                    throw new LafdictNetworkException();
                }
                return image;
            } catch (JSONException e) {
                throw new LafdictNetworkException();
            }
        }).done(lafdictServices, LafdictProfileManager::reloadMyProfile)
          .done(this, Word::addImage);
    }

    public Deferred<Ignored, LafdictException> toggleFavourite() {
        // The target state and text are read on the calling thread before the request starts; the
        // local favourite flag and changed signal are updated only after the server accepts, so a
        // failed request leaves the word as it was.
        boolean favourite = !isFavourite();
        String text = getText();
        return lafdictServices.startThread((baseUrl, session, helper) -> {
            HttpResponse response;
            // Adding posts the text as JSON to the collection; removing sends DELETE to the word's
            // own path, encoded with Uri.encode.
            if (favourite) {
                String url = baseUrl + "newwords/";
                JSONObject requestJson = new JSONObject();
                try {
                    requestJson.put("text", text);
                } catch (JSONException e) {
                    throw new LafdictInternalException();
                }
                response = session.post(url, requestJson);
            } else {
                String url = baseUrl + "newwords/" + Uri.encode(text) + "/";
                response = session.delete(url);
            }
            helper.checkResponse(response);
            return new Ignored();
        }).done(this, word -> {
            word.setFavourite(favourite);
            word.changed.emit(word);
        });
    }

    public Deferred<List<Image>, LafdictException> loadImages(boolean reload) {
        // An in-flight request is shared with every caller, even one passing reload as true.
        if (loadImagesTask != null) {
            return loadImagesTask;
        }
        // Without reload, an already loaded list comes back through an immediately completed
        // Deferred; with reload, or when nothing is loaded, the server's results array replaces
        // the list through setImages.
        if (reload || images == null) {
            Word word = this;
            loadImagesTask = lafdictServices.startThread((baseUrl, session, helper) -> {
                String url;
                try {
                    url = baseUrl + "words/" + URLEncoder.encode(word.getText(), "utf-8").replace("+", "%20") + "/images/";
                } catch (UnsupportedEncodingException e) {
                    throw new LafdictInternalException(e);
                }
                HttpResponse response = session.get(url);
                helper.checkResponse(response);
                try {
                    JSONArray imageJsonArray = response.json().getJSONArray("results");
                    return Image.fromJson(word.lafdictServices, imageJsonArray, word);
                } catch (JSONException e) {
                    throw new LafdictNetworkException(e);
                }
            }).done(this, Word::setImages);
            // Registered after done, so the cached task is cleared whether the request succeeds or
            // fails.
            loadImagesTask.always(this, word1 -> word1.loadImagesTask = null);
            return loadImagesTask;
        } else {
            Deferred<List<Image>, LafdictException> result = new Deferred<>();
            result.callback(images);
            return result;
        }
    }

    public int getImageNumber() {
        // An unloaded list counts as 0.
        return images == null? 0 : images.size();
    }

    public int getCommentNumber() {
        return comments == null? 0 : comments.size();
    }

    public String getShortParaphrase() {
        // An empty or missing paraphrase yields fixed placeholder text; otherwise newlines become
        // spaces so it fits on one line, e.g. "a\nb" becomes "a b".
        if (IoUtils.isEmpty(getParaphrase())) {
            return "没有解释。";
        }
        return getParaphrase().replace('\n', ' ');
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
        this.changed.emit(this);
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
        this.changed.emit(this);
    }

    public LafdictServices getLafdictServices() {
        return lafdictServices;
    }

    /**
     * The newest image goes to the front; skipped while images is null, so an unloaded list is not
     * replaced by one holding a single image.
     */
    protected void addImage(Image image) {
        if (images != null) {
            images.add(0, image);
            this.changed.emit(this);
        }
    }

    public Deferred<File, LafdictException> loadSound(Context context) {
        // With a known sound URL the file is downloaded directly; otherwise the URL has to be
        // fetched from the server first.
        if (IoUtils.isEmpty(getSound())) {
            Deferred<File, LafdictException> result = new Deferred<>();
            // No sound url yet: ask the server for it, then download the file into result.
            String text = getText();
            Word word = this;
            lafdictServices.startThread((baseUrl, session, helper) -> {
                String url;
                try {
                    url = baseUrl + "words/" + URLEncoder.encode(text, "utf-8").replace("+", "%20") + "/sound/";
                } catch (UnsupportedEncodingException e) {
                    throw new LafdictInternalException(e);
                }
                HttpResponse response = session.get(url);
                helper.checkResponse(response);
                try {
                    return response.json().getString("url");
                } catch (JSONException e) {
                    throw new LafdictNetworkException("server returns invalid value.");
                }
            }).done(context, (context1, soundUrl) -> word.lafdictServices.downloadLarge(context1, soundUrl).chain(result))
              .fail(result, Deferred::errback);
            return result;
        } else {
            return lafdictServices.downloadLarge(context, getSound());
        }
    }

    public Deferred<File, LafdictException> play(Context context) {
        // Returns the same Deferred as loadSound, so callers still receive the file; playback is
        // attached as an extra success callback.
        Deferred<File, LafdictException> result = loadSound(context);
        result.done(context, (context1, file) -> playSound(context1, file));
        return result;
    }

    private static void playSound(Context context, File file) {
        MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.fromFile(file));
        // MediaPlayer.create returns null when the file cannot be prepared, in which case the
        // sound is skipped silently.
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Releasing on completion frees the player, since no reference to it is kept.
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.setLooping(false);
        mediaPlayer.start();
    }


}
