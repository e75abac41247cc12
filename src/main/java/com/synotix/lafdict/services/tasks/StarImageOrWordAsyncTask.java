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
		Response r;
		String url = baseUrl + "images/" + text + "/star/";
		// Up posts a star; any other action deletes it.
		if(starAction == StarAction.Up) {
			r = session.post(url);
		} else {
			r = session.delete(url);
		}
		checkResponse(r);
		try {
			return r.json().getBoolean("success");
		} catch (JSONException e) {
			throw new LafdictNetworkException();
		}
	}
}
