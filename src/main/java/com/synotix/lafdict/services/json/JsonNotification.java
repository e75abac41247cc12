/*
 * Reads one notification from JSON: id, text, channel tag and url. All four keys are required,
 * even when channel or url holds an empty string. Setters let a notification also be built by
 * hand.
 */
package com.synotix.lafdict.services.json;

import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.IoUtils;

public class JsonNotification implements JsonBean {
    private int id;
    private String text;
    /**
     * A channel tag; when empty, a click opens url instead.
     */
    private String channel;
    private String url;

    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getInt("id");
        text = jsonObject.getString("text");
        // A notification that relies on url must still carry the channel key, possibly empty.
        channel = jsonObject.getString("channel");
        url = jsonObject.getString("url");
    }

    @Override
    public boolean isValid() {
        // Only text is checked, so channel and url may both be empty.
        return !IoUtils.isEmpty(text);
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
