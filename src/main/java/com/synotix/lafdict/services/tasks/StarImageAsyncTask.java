/*
 * Adds or removes a star on an image at images/<imageId>/star/ and returns an Ignored marker after
 * checkResponse.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.models.StarAction;
import com.brilefen.http.Response;
import com.brilefen.utils.Ignored;

public class StarImageAsyncTask extends BaseAsyncTask<Ignored> {

    public StarImageAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public Ignored run(String imageId, StarAction action) throws LafdictException {
        String url = this.baseUrl + "images/" + imageId + "/star/";

        // StarAction.Up sends POST, while any other action, including null, sends DELETE to the
        // same URL.
        Response resp = action == StarAction.Up ? this.session.post(url) : this.session.delete(url);

        checkResponse(resp);
        return new Ignored();
    }

}
