/*
 * Sends the given form data as a PATCH to profile/, checks the response, and parses the returned
 * body into a validated Profile through LoginInformationProcessor. A bad body raises
 * LafdictNetworkException.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.brilefen.http.FormData;
import com.brilefen.http.Response;

public class UpdateProfileAsyncTask extends BaseAsyncTask<Profile> implements LoginInformationProcessor {

    public UpdateProfileAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public Profile run(FormData data) throws LafdictException {
        String url = this.baseUrl + "profile/";

        Response resp = this.session.patch(url, data);
        checkResponse(resp);
        return extractLoginInformation(this.lafdictServices, resp);
    }

}
