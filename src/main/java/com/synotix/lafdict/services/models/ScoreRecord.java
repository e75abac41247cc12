/*
 * Score record model parsed in bulk from a JSON array; each record keeps the services object
 * passed in.
 */
package com.synotix.lafdict.services.models;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.json.JsonScoreRecord;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ScoreRecord extends JsonScoreRecord {
    public static List<ScoreRecord> fromJson(LafdictServices lafdictServices, JSONArray json) throws JSONException {
        // Every element is parsed into a new record and kept only if it passes isValid; an empty
        // array yields an empty list, and the list's capacity is sized to the array length.
        List<ScoreRecord> scoreRecordList = new ArrayList<ScoreRecord>(json.length());
        for (int i = 0; i < json.length(); ++i) {
            JSONObject item = json.getJSONObject(i);
            ScoreRecord scoreRecord = new ScoreRecord(lafdictServices);
            scoreRecord.fromJson(item);
            if (scoreRecord.isValid()) {
                scoreRecordList.add(scoreRecord);
            }
        }
        return scoreRecordList;
    }

    private final LafdictServices lafdictServices;

    public ScoreRecord(LafdictServices lafdictServices) {
        this.lafdictServices = lafdictServices;
    }


}
