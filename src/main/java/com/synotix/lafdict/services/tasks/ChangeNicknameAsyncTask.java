/*
 * Sets the user's nickname by sending a form-encoded PUT to "profile/nickname/" and returns the
 * server's message.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.brilefen.http.FormData;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

public class ChangeNicknameAsyncTask extends BaseAsyncTask<String> {

    public ChangeNicknameAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public String run(String nickname) throws LafdictException {
        String url = baseUrl + "profile/nickname/";
        FormData form = new FormData();
        form.addQuery("nickname", nickname);
        // HTTP failures are turned into exceptions by checkResponse before the body is read.
        Response response = session.put(url, form);
        checkResponse(response);
        try {
            JSONObject resultObj = response.json();
            // Only the key's presence matters; its boolean value is ignored.
            resultObj.getBoolean("success"); // throws if the response has no "success" field.
            // An absent "message" yields an empty string rather than an error.
            return resultObj.optString("message", "");
        } catch (JSONException e) {
            // A body that is not JSON or lacks "success" is reported as a network failure with the
            // parse error as cause.
            throw new LafdictNetworkException(e);
        }
    }
}
