/*
 * Reports an image by uid with an empty POST to "images/<uid>/inform/"; only the status code is
 * checked.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.brilefen.http.Response;
import com.brilefen.utils.Ignored;

public class InformImageAsyncTask extends BaseAsyncTask<Ignored> {

    public InformImageAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public Ignored run(String imageUid) throws LafdictException {
        // The uid goes into the path without URL-encoding.
        String url = baseUrl + "images/" + imageUid + "/inform/";
        Response response = session.post(url);
        checkResponse(response);
        // The reply body is never read; success depends only on checkResponse not throwing.
        return new Ignored();
    }
}
