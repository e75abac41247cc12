/*
 * Reads one message from JSON: numeric id, text, ISO-8601 creation time and read flag. All four
 * are required keys, so any missing one makes fromJson throw JSONException. There are no setters,
 * so the bean stays as parsed.
 */
package com.synotix.lafdict.services.json;

import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.IoUtils;

import java.util.Date;

public class JsonMessage implements JsonBean {
    private int id;
    private String content;
    private Date created;
    private boolean read;

    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getInt("id");
        content = jsonObject.getString("content");
        created = JsonDates.getDate(jsonObject, "created");
        read = jsonObject.getBoolean("read");
    }

    @Override
    public boolean isValid() {
        // Validity depends on content alone; id, time and read state are not checked.
        return !IoUtils.isEmpty(content);
    }

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public Date getCreated() {
        return created;
    }

    public boolean isRead() {
        return read;
    }

}
