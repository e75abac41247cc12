/*
 * Message model parsed in bulk from a JSON array; each instance holds the shared services object
 * it was created with.
 */
package com.synotix.lafdict.services.models;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.json.JsonMessage;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Message extends JsonMessage {
    public static List<Message> fromJson(LafdictServices lafdictServices, JSONArray json) throws JSONException {
        // A null services object, a null array or an empty array all yield an empty list;
        // otherwise each element is parsed and only entries that pass isValid are kept, so 3
        // elements with one invalid give a list of 2.
        if (lafdictServices == null || json == null || json.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<Message> messageList = new ArrayList<Message>(json.length());
        for (int i = 0; i < json.length(); ++i) {
            JSONObject item = json.getJSONObject(i);
            Message message = new Message(lafdictServices);
            message.fromJson(item);
            if (message.isValid()) {
                messageList.add(message);
            }
        }
        return messageList;
    }

    private final LafdictServices lafdictServices;

    public Message(LafdictServices lafdictServices) {
        this.lafdictServices = lafdictServices;
    }


}
