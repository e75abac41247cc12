/*
 * Reads one image entry from JSON: identifiers and paths, width and height, description, ISO-8601
 * creation time, uploader names, score, up count and a star flag. fromJson reads the keys in
 * order, and all but star_by_me are required, so a missing key throws JSONException with earlier
 * fields already assigned. After parsing, setters allow editing the full path, size, description,
 * time, uploader nickname, up count and star flag. The uid, path, thumbnail, uploader name and
 * score keep their parsed values.
 */
package com.synotix.lafdict.services.json;

import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.IoUtils;

import java.util.Date;

public class JsonImage implements JsonBean {
    private String uid;
    private String path;
    private String fullPath;
    private String fullThumbnail;
    private int width;
    private int height;
    private String description;
    private Date created;
    private String uploaderName;
    private String uploaderNickname;
    private int score;
    private int ups;
    private boolean starByMe;

    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException {
        uid = jsonObject.getString("uid");
        path = jsonObject.getString("path");
        fullPath = jsonObject.getString("full_path");
        fullThumbnail = jsonObject.getString("full_thumbnail");
        width = jsonObject.getInt("width");
        height = jsonObject.getInt("height");
        description = jsonObject.getString("description");
        created = JsonDates.getDate(jsonObject, "created");
        uploaderName = jsonObject.getString("uploader_name");
        uploaderNickname = jsonObject.getString("uploader_nickname");
        score = jsonObject.getInt("score");
        ups = jsonObject.getInt("ups");
        // Per user, like JsonWord's favourite: absent means not starred.
        starByMe = jsonObject.optBoolean("star_by_me");
    }

    @Override
    public boolean isValid() {
        // An image needs an id and a full path; path, thumbnail and description may be empty.
        return !IoUtils.isEmpty(uid) && !IoUtils.isEmpty(fullPath);
    }

    public String getUid() {
        return uid;
    }

    public String getPath() {
        return path;
    }

    public String getFullPath() {
        return fullPath;
    }

    /**
     * Setting an empty full path makes isValid false.
     */
    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getFullThumbnail() {
        return fullThumbnail;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public String getUploaderNickname() {
        return uploaderNickname;
    }

    public void setUploaderNickname(String uploaderNickname) {
        this.uploaderNickname = uploaderNickname;
    }

    public int getScore() {
        return score;
    }

    public int getUps() {
        return ups;
    }

    /**
     * Stores the count alone; neither score nor the star flag changes with it.
     */
    public void setUps(int ups) {
        this.ups = ups;
    }

    public boolean isStarByMe() {
        return starByMe;
    }

    public void setStarByMe(boolean starByMe) {
        this.starByMe = starByMe;
    }

}
