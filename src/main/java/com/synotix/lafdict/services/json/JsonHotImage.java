/*
 * Extends the image JSON model with a nested word object that is parsed and checked along with the
 * inherited image fields; the static helper turns an array into a list of such entries.
 */
package com.synotix.lafdict.services.json;

import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class JsonHotImage extends JsonImage {
    private JsonWord word;

    public static List<JsonHotImage> fromJson(JSONArray array) throws JSONException {
        List<JsonHotImage> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); ++i) {
            JsonHotImage jHotImage = new JsonHotImage();
            jHotImage.fromJson(array.getJSONObject(i));
            if (jHotImage.isValid()) {
                list.add(jHotImage);
            }
        }
        return list;
    }

    /**
     * Parent fields are read first, then the required "word" object; an invalid word throws
     * JSONException, so the static fromJson aborts the whole array instead of filtering that entry
     * out as isValid would.
     */
    @Override
    public void fromJson(JSONObject jHotImage) throws JSONException {
        super.fromJson(jHotImage);
        JSONObject jWord = jHotImage.getJSONObject("word");
        word = new JsonWord();
        word.fromJson(jWord);
        if (!word.isValid()) {
            throw new JSONException("invalid word");
        }
    }

    @Override
    public boolean isValid() {
        return super.isValid() && word.isValid();
    }

    public JsonWord getWord() {
        return word;
    }

    public void setWord(JsonWord word) {
        this.word = word;
    }

}
