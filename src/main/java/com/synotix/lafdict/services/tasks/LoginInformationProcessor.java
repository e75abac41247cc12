/*
 * Shared default step for tasks whose response body describes the user: it fills a new Profile
 * from the JSON and rejects it unless isValid passes. JSON errors are wrapped with their cause,
 * while an invalid profile gets the message "invalid json."; both are LafdictNetworkException.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONException;

public interface LoginInformationProcessor {

    public default Profile extractLoginInformation(LafdictServices lafdictServices, Response resp) throws LafdictNetworkException {
        final Profile profile = new Profile(lafdictServices);
        try {
            profile.fromJson(resp.json());
        } catch (JSONException e) {
            throw new LafdictNetworkException(e);
        }
        if (!profile.isValid()) {
            throw new LafdictNetworkException("invalid json.");
        }
        return profile;
    }

}
