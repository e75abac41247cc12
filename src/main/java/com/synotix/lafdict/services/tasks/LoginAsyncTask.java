/*
 * Logs in by posting username and password as form data to login/ and, on success, builds the
 * Profile from the response through LoginInformationProcessor. Status and redirect history decide
 * the outcome. A 200 reached through a redirect is success, a 200 without one or a 401 raises
 * LafdictAuthenticationException, and any other status raises LafdictNetworkException.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictProfileManager;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.exceptions.LafdictAuthenticationException;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.brilefen.http.FormData;
import com.brilefen.http.Response;

import java.net.HttpURLConnection;

public class LoginAsyncTask extends BaseAsyncTask<Profile> implements LoginInformationProcessor {

    public LoginAsyncTask(LafdictProfileManager profileManager) {
        super(profileManager);
    }

    public Profile run(String username, String password) throws LafdictException {
        String url = this.baseUrl + "login/";
        FormData data = new FormData();
        data.addQuery("username", username);
        data.addQuery("password", password);

        Response resp = this.session.post(url, data);
        if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
            // 200 without a redirect means the login was rejected.
            if (resp.getHistory().isEmpty())
                throw new LafdictAuthenticationException();
            // This runs only when the response history records at least one redirect.
            return extractLoginInformation(this.lafdictServices, resp);
        } else if (resp.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new LafdictAuthenticationException();
        } else {
            throw new LafdictNetworkException();
        }
    }

}
