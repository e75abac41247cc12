/*
 * Parses a dictionary user record from JSON into plain fields with getters and setters, and parses
 * arrays of them into lists. Most keys are read with getString or getInt, so a missing or mistyped
 * key throws JSONException; isValid then filters out records whose username or nickname is empty.
 */
package com.synotix.lafdict.services.json;

import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.IoUtils;

import java.util.ArrayList;
import java.util.List;

public class JsonDictUser implements JsonBean {
    private String username;
    private String nickname;
    private int score;
    private int coins;
    private int images;
    private String asterism;
    private String avatarUrl;
    private String fullAvatarUrl;
    private String gender;
    private String sign;
    private String qq;
    private String degrade;
    private String birthday;

    /**
     * Builds one JsonDictUser per array element and keeps only those passing isValid, so an empty
     * name silently drops a record; a JSONException from any element, such as a missing score,
     * aborts the whole list instead of skipping that entry. An empty array gives an empty list.
     */
    public static List<JsonDictUser> fromJson(JSONArray array) throws JSONException {
        List<JsonDictUser> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); ++i) {
            JsonDictUser jDictUser = new JsonDictUser();
            jDictUser.fromJson(array.getJSONObject(i));
            if (jDictUser.isValid()) {
                list.add(jDictUser);
            }
        }
        return list;
    }

    /**
     * Required keys are username, nickname, score, coins, images, avatar_url, full_avatar_url,
     * gender, sign, qq and degrade; reading stops at the first one missing, leaving later fields
     * unchanged. Only asterism and birthday are optional, and org.json's optString gives an empty
     * string for either when absent.
     */
    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException {
        username = jsonObject.getString("username");
        nickname = jsonObject.getString("nickname");
        score = jsonObject.getInt("score");
        coins = jsonObject.getInt("coins");
        images = jsonObject.getInt("images");
        asterism = jsonObject.optString("asterism");
        avatarUrl = jsonObject.getString("avatar_url");
        fullAvatarUrl = jsonObject.getString("full_avatar_url");
        gender = jsonObject.getString("gender");
        sign = jsonObject.getString("sign");
        qq = jsonObject.getString("qq");
        degrade = jsonObject.getString("degrade");
        birthday = jsonObject.optString("birthday", "");
    }

    /**
     * True only when IoUtils.isEmpty reports neither username nor nickname empty; no other field
     * is checked, so a zero score or an empty avatar URL still counts as valid.
     */
    @Override
    public boolean isValid() {
        return !IoUtils.isEmpty(username) && !IoUtils.isEmpty(nickname);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public int getImages() {
        return images;
    }

    public void setImages(int images) {
        this.images = images;
    }

    public String getAsterism() {
        return asterism;
    }

    public void setAsterism(String asterism) {
        this.asterism = asterism;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getFullAvatarUrl() {
        return fullAvatarUrl;
    }

    public void setFullAvatarUrl(String fullAvatarUrl) {
        this.fullAvatarUrl = fullAvatarUrl;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getDegrade() {
        return degrade;
    }

    public void setDegrade(String degrade) {
        this.degrade = degrade;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

}
