/*
 * Stars or unstars the images of an entry: StarAction.Up sends a POST to "images/<text>/star/" and
 * any other action sends a DELETE to the same URL. After the response is checked, its boolean
 * "success" field is returned.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.StarAction;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONException;

public class StarImageOrWordAsyncTask extends BaseAsyncTask<Boolean> {

	public StarImageOrWordAsyncTask(LafdictServices lafdictServices) {
		super(lafdictServices);
	}

	public Boolean run(String text, StarAction starAction) throws LafdictException {
		Response resp;
		String url = baseUrl + "images/" + text + "/star/";
		// Every value other than Up, not just an explicit "down", removes the star.
		if(starAction == StarAction.Up) {
			resp = session.post(url);
		} else {
			resp = session.delete(url);
		}
		checkResponse(resp);
		try {
			return resp.json().getBoolean("success");
		} catch (JSONException e) {
			// A body that cannot be parsed is reported as a network failure, and the JSON cause is
			// dropped.
			throw new LafdictNetworkException();
		}
	}
}
