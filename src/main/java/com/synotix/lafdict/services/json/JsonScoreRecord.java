/*
 * Reads one score record from JSON: points, reason text, type and ISO-8601 creation time, all
 * required keys. getHumanReadableReason returns the reason as parsed, and getTypeStr turns the
 * type into a display label.
 */
package com.synotix.lafdict.services.json;

import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.IoUtils;

import java.util.Date;

public class JsonScoreRecord implements JsonBean {
    private int points;
    private String reason;
    /**
     * "coin" or "score", as Profile.loadScoreRecords asks for them.
     */
    private String type;
    private Date created;

    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException {
        points = jsonObject.getInt("points");
        reason = jsonObject.getString("reason");
        type = jsonObject.getString("type");
        created = JsonDates.getDate(jsonObject, "created");
    }

    @Override
    public boolean isValid() {
        // Only reason is checked; zero points still make a valid record.
        return !IoUtils.isEmpty(reason);
    }

    public String getHumanReadableReason() {
        return reason;
    }

    public int getPoints() {
        return points;
    }

    /**
     * Every type other than "coin" reads as score, as in Profile.loadScoreRecords.
     */
    public String getTypeStr() {
        // equals is called on the literal, so a null type also gives the score label.
        return "coin".equals(type) ? "金币" : "积分";
    }

    public Date getCreated() {
        return created;
    }

}
