/*
 * Fetches the current user's profile from "profile/" and builds a Profile through
 * extractLoginInformation from LoginInformationProcessor.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictDataManager;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.brilefen.http.Response;

public class LoadLoginInformationAsyncTask extends BaseAsyncTask<Profile> implements
        LoginInformationProcessor {

    public LoadLoginInformationAsyncTask(LafdictDataManager lafdictDataManager) {
        super(lafdictDataManager);
    }

    public Profile run() throws LafdictException {
        String url = baseUrl + "profile/";
        Response response = session.get(url);
        checkResponse(response);
        // checkResponse runs first, so a 401 here surfaces as an authentication exception rather
        // than a parse failure.
        return extractLoginInformation(lafdictServices, response);
    }

}
