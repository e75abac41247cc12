/*
 * Posts an empty check-in request to "checkin/" and returns the "message" string from the JSON
 * reply.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONException;

import java.util.logging.Logger;

public class CheckInAsyncTask extends BaseAsyncTask<String> {

    private static final Logger logger = Logger.getLogger(CheckInAsyncTask.class.getName());

    public CheckInAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    /**
     * Takes no parameters, so the task must be executed with no arguments for the reflective
     * lookup to find it.
     */
    public String run() throws LafdictException {
        String url = baseUrl + "checkin/";
        Response response = session.post(url);
        checkResponse(response);
        try {
            return response.json().getString("message");
        } catch (JSONException e) {
            // A non-JSON body or a missing "message" becomes a network exception.
            throw new LafdictNetworkException();
        }
    }
}
