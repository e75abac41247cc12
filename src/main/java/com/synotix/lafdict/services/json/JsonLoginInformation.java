/*
 * Adds the signed-in account's comment, favourite and unread-message counts and last check-in day
 * to the user JSON model; Profile builds on it and copies these fields in update.
 */
package com.synotix.lafdict.services.json;

import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

public class JsonLoginInformation extends JsonDictUser {
    private int comments;
    private int favourites;
    private String lastCheckInDay;
    private int unreadMessages;

    /**
     * Runs the parent parse first, so a missing user key throws before these are read; comments,
     * favourites, last_checkin_day and unread_messages are all required, and a missing one throws
     * JSONException, leaving it and later fields unchanged.
     */
    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException {
        super.fromJson(jsonObject);
        comments = jsonObject.getInt("comments");
        favourites = jsonObject.getInt("favourites");
        lastCheckInDay = jsonObject.getString("last_checkin_day");
        unreadMessages = jsonObject.getInt("unread_messages");
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public int getFavourites() {
        return favourites;
    }

    public void setFavourites(int favourites) {
        this.favourites = favourites;
    }

    public String getLastCheckInDay() {
        return lastCheckInDay;
    }

    public void setLastCheckInDay(String lastCheckInDay) {
        this.lastCheckInDay = lastCheckInDay;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

}
