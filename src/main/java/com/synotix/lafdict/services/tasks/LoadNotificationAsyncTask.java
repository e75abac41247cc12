/*
 * Loads the notification list from notifications/ with a GET. After checkResponse, the body is
 * read as a JSON object whose "results" array is handed to Notification.fromJson to build the
 * list. Any JSONException is logged and rethrown as LafdictNetworkException, so callers see a
 * single failure type for bad data. This includes a body that is not an object or has no "results"
 * key.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.models.Notification;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

import java.util.List;
import java.util.logging.Logger;

public class LoadNotificationAsyncTask extends BaseAsyncTask<List<Notification>> {

    private static Logger logger = Logger.getLogger(LoadNotificationAsyncTask.class.getName());

    public LoadNotificationAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public List<Notification> run() throws LafdictException {
        String url = this.baseUrl + "notifications/";
        Response resp = this.session.get(url);
        checkResponse(resp);

        try {
            JSONObject result = resp.json();
            JSONArray jsonNotifications = result.getJSONArray("results");
            return Notification.fromJson(this.lafdictServices, jsonNotifications);
        } catch (JSONException e) {
            logger.info("LoadNotificationAsyncTask got invalid notifications.");
            throw new LafdictNetworkException();
        }
    }

}
