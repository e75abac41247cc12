/*
 * Contract for objects filled from a JSONObject, with isValid reporting whether the required
 * fields arrived.
 */
package com.synotix.lafdict.services.json;

import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

public interface JsonBean {
    void fromJson(JSONObject object) throws JSONException;

    boolean isValid();

}
