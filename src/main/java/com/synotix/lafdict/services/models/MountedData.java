/*
 * fromJson fills everything in one pass. Notifications come from Notification.fromJson with the
 * services object given at construction; then the newest version code, hot words as plain strings,
 * and channels parsed one object at a time with invalid ones dropped. All four keys are required
 * and read in that order, so a missing one throws JSONException with earlier fields already
 * filled. The lists start empty, so the getters return lists even before parsing.
 */
package com.synotix.lafdict.services.models;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.json.JsonBean;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The GET mount/ reply: notifications, the newest version code, hot words and channels.
 */
public class MountedData implements JsonBean {
    private final LafdictServices lafdictServices;
    /**
     * fromJson replaces this list but appends to hotWords and channels, so a second fromJson on
     * one instance would add those entries again.
     */
    private List<Notification> notifications = new ArrayList<>(0);
    private int newestVersionCode;
    private final List<String> hotWords = new ArrayList<>();
    private final List<Channel> channels = new ArrayList<>();

    public MountedData(LafdictServices lafdictServices) {
        this.lafdictServices = lafdictServices;
    }

    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException {
        notifications = Notification.fromJson(lafdictServices, jsonObject.getJSONArray("notifications"));
        newestVersionCode = jsonObject.getInt("newest_version_code");
        JSONArray jHotWords = jsonObject.getJSONArray("hot_words");
        for (int i = 0; i < jHotWords.length(); ++i) {
            hotWords.add(jHotWords.getString(i));
        }
        JSONArray jChannels = jsonObject.getJSONArray("channels");
        for (int i = 0; i < jChannels.length(); ++i) {
            Channel channel = new Channel();
            channel.fromJson(jChannels.getJSONObject(i));
            // Whatever Channel.isValid rejects is skipped, e.g. three entries with one invalid
            // give two channels.
            if (channel.isValid()) {
                channels.add(channel);
            }
        }
    }

    /**
     * Empty hot words or channels would leave the search page or the explorer bare, so such data
     * is refused and the defaults stay.
     */
    @Override
    public boolean isValid() {
        // Notifications and the version code play no part, so an empty notification list is fine.
        return !hotWords.isEmpty() && !channels.isEmpty();
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public int getNewestVersionCode() {
        return newestVersionCode;
    }

    public List<String> getHotWords() {
        return hotWords;
    }

    public List<Channel> getChannels() {
        return channels;
    }
}
