/*
 * Parses a dictionary word entry from JSON: text, comma-separated tags, a paraphrase, a favourite
 * flag and a sound string, valid only when text and paraphrase are non-empty.
 */
package com.synotix.lafdict.services.json;

import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.IoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JsonWord implements JsonBean {
    private String text;
    /**
     * Starts as an empty mutable list; fromJson replaces it with a fixed-size one.
     */
    private List<String> tags = new ArrayList<>();
    private String paraphrase;
    private boolean favourite;
    private String sound;

    @Override
    public void fromJson(JSONObject infoObject) throws JSONException {
        text = infoObject.getString("text");
        String jTags = infoObject.getString("tags");
        // Splitting "noun,verb" gives [noun, verb], while an empty string gives one empty tag
        // rather than an empty list; Arrays.asList is fixed-size, so adding or removing tags
        // throws UnsupportedOperationException.
        tags = Arrays.asList(jTags.split(","));
        paraphrase = infoObject.getString("paraphrase");
        // favourite and sound are optional, defaulting to false and an empty string.
        favourite = infoObject.optBoolean("favourite");
        sound = infoObject.optString("sound");
    }

    @Override
    public boolean isValid() {
        return !IoUtils.isEmpty(text) && !IoUtils.isEmpty(paraphrase);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getParaphrase() {
        return paraphrase;
    }

    public void setParaphrase(String paraphrase) {
        this.paraphrase = paraphrase;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

}
