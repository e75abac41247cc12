package com.synotix.lafdict.services.json;

import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.ISO8601;

import java.text.ParseException;
import java.util.Date;

/**
 * Reads the ISO-8601 "created" times of the beans; an unparsable time fails like a missing key.
 */
final class JsonDates {

    static Date getDate(JSONObject jsonObject, String key) throws JSONException {
        try {
            return ISO8601.fromString(jsonObject.getString(key));
        } catch (ParseException e) {
            throw new JSONException(e);
        }
    }
}
