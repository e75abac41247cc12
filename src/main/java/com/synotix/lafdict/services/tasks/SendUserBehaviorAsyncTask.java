/*
 * Reports a user behavior event by posting a JSON object to behavior/ and returns an Ignored
 * marker once checkResponse passes. The body carries the machine UUID, the username, the behavior
 * code, the extra data as a nested object, and a fixed version_code.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictProfileManager;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictInternalException;
import com.synotix.lafdict.services.models.UserBehaviorType;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.Ignored;

import java.util.HashMap;

public class SendUserBehaviorAsyncTask extends BaseAsyncTask<Ignored> {

    public SendUserBehaviorAsyncTask(LafdictProfileManager lafdictProfileManager) {
        super(lafdictProfileManager);
    }

    public Ignored run(String machineUuid, String username, UserBehaviorType behaviorType, HashMap<String, String> extraData) throws LafdictException {
        String url = this.baseUrl + "behavior/";
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("machine_uuid", machineUuid);
            jsonData.put("username", username);
            // The version_code sent is always the literal 7, whatever the caller passes.
            jsonData.put("version_code", 7);
            jsonData.put("behavior", behaviorType.getCode());
            jsonData.put("extra_data", new JSONObject(extraData));
        } catch (JSONException e) {
            throw new LafdictInternalException(e);
        }

        Response resp = this.session.post(url, jsonData);
        checkResponse(resp);
        return new Ignored();
    }

}
