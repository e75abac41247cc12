/*
 * Sends an empty POST to the suicide/ endpoint and returns an Ignored marker once the response has
 * passed checkResponse; no body is read.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.brilefen.http.Response;
import com.brilefen.utils.Ignored;

public class SuicideAsyncTask extends BaseAsyncTask<Ignored> {

    public SuicideAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public Ignored run() throws LafdictException {
        String url = this.baseUrl + "suicide/";
        Response resp = this.session.post(url);
        checkResponse(resp);
        return new Ignored();
    }

}
