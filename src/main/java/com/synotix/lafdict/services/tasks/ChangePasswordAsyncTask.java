/*
 * Changes the user's password: it sends the old and new passwords as a JSON body in a PUT to
 * "profile/password/" under the base URL, checks the response and returns its boolean "success"
 * field.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictInternalException;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

public class ChangePasswordAsyncTask extends BaseAsyncTask<Boolean> {

	public ChangePasswordAsyncTask(LafdictServices lafdictServices) {
		super(lafdictServices);
	}

	public Boolean run(String oldPassword, String newPassword) throws LafdictException {
		String url = baseUrl + "profile/password/";
		JSONObject jsonData = new JSONObject();
		try {
			jsonData.put("old_password", oldPassword);
			jsonData.put("new_password", newPassword);
		} catch (JSONException e) {
			// A failure while building the request body is reported as an internal error, not as a
			// network error.
			throw new LafdictInternalException(e);
		}
		Response resp = session.put(url, jsonData);
		checkResponse(resp);
		try {
			// A "success" field that is missing or not a boolean also ends up as an internal
			// error.
			return resp.json().getBoolean("success");
		} catch (JSONException e) {
			throw new LafdictInternalException(e);
		}
	}
}
