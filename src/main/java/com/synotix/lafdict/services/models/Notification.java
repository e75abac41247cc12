/*
 * Notification model with a bulk parser that turns a JSON array into notifications, each built
 * without the services object.
 */
package com.synotix.lafdict.services.models;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.json.JsonNotification;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Notification extends JsonNotification {
    public static List<Notification> fromJson(LafdictServices lafdictServices, JSONArray json) throws JSONException {
        // A null or empty array yields an empty list; every other element is parsed into a fresh
        // Notification and dropped if it fails isValid.
        if (json == null || json.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<Notification> notificationList = new ArrayList<Notification>(json.length());
        for (int i = 0; i < json.length(); ++i) {
            JSONObject item = json.getJSONObject(i);
            Notification notification = new Notification();
            notification.fromJson(item);
            if (notification.isValid()) {
                notificationList.add(notification);
            }
        }
        return notificationList;
    }
}
