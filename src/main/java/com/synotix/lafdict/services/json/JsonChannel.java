/*
 * fromJson fills a channel from JSON, where name and tag are both required keys and a missing one
 * throws JSONException. Setters also let callers build or edit a channel by hand.
 */
package com.synotix.lafdict.services.json;

import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.IoUtils;

public class JsonChannel implements JsonBean {
    private String name;
    /**
     * The channel code that words/?tag= and notifications use, e.g. "reward".
     */
    private String tag;

    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException {
        name = jsonObject.getString("name");
        tag = jsonObject.getString("tag");
    }

    @Override
    public boolean isValid() {
        // Both must be non-empty; a present but empty string passes fromJson yet fails here.
        return !IoUtils.isEmpty(name) && !IoUtils.isEmpty(tag);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

}
