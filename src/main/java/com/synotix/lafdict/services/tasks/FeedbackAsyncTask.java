/*
 * Sends user feedback as a JSON body with "content", "mail" and "qq" to "feedback/" and returns
 * the server's "message".
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictProfileManager;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictInternalException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

import java.util.logging.Logger;

public class FeedbackAsyncTask extends BaseAsyncTask<String> {

    private static final Logger logger = Logger.getLogger(FeedbackAsyncTask.class.getName());

    public FeedbackAsyncTask(LafdictProfileManager lafdictProfileManager) {
        super(lafdictProfileManager);
    }

    /**
     * All three arguments must be non-null Strings, since the reflective lookup reads each
     * argument's class.
     */
    public String run(String content, String mail, String qq) throws LafdictException {
        String url = baseUrl + "feedback/";
        JSONObject requestObj = new JSONObject();
        try {
            requestObj.put("content", content);
            requestObj.put("mail", mail);
            requestObj.put("qq", qq);
        } catch (JSONException e) {
            // Building the request is a local step, so a failure here is reported as internal
            // rather than network.
            throw new LafdictInternalException();
        }
        // The JSON object is posted as the request body; checkResponse then maps 400 replies to
        // the server's message.
        Response response = session.post(url, requestObj);
        checkResponse(response);
        try {
            return response.json().getString("message");
        } catch (JSONException e) {
            // A reply without a "message" string becomes a network exception.
            throw new LafdictNetworkException();
        }
    }
}
