/*
 * Reads one comment from JSON: its text, poster nickname and avatar URL, ISO-8601 creation time,
 * and up and down counts. Every key is required, so fromJson throws JSONException on the first
 * missing one, with the fields before it already set. There are no setters, so the bean stays as
 * parsed.
 */
package com.synotix.lafdict.services.json;

import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.IoUtils;

import java.util.Date;

public class JsonComment implements JsonBean {
    private String content;
    private String posterNickname;
    private String posterAvatarUrl;
    private Date created;
    private int ups;
    private int downs;

    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException {
        content = jsonObject.getString("content");
        posterNickname = jsonObject.getString("poster_nickname");
        posterAvatarUrl = jsonObject.getString("poster_avatar_url");
        created = JsonDates.getDate(jsonObject, "created");
        ups = jsonObject.getInt("ups");
        downs = jsonObject.getInt("downs");
    }

    @Override
    public boolean isValid() {
        // Only content is checked; an empty nickname or avatar URL still counts as valid.
        return !IoUtils.isEmpty(content);
    }

    public String getContent() {
        return content;
    }

    public String getPosterNickname() {
        return posterNickname;
    }

    public String getPosterAvatarUrl() {
        return posterAvatarUrl;
    }

    public Date getCreated() {
        return created;
    }

    public int getUps() {
        return ups;
    }

    public int getDowns() {
        return downs;
    }

}
