/*
 * Posts a telephone number and SMS code as form data to register/. A 200 reached through a
 * redirect carries the profile, which is parsed via LoginInformationProcessor. A 200 without a
 * redirect carries a server "message" that becomes LafdictRemoteException, and any other status
 * becomes LafdictNetworkException.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictProfileManager;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.exceptions.LafdictRemoteException;
import com.brilefen.http.FormData;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

import java.net.HttpURLConnection;

public class RegisterAsyncTask extends BaseAsyncTask<Profile> implements LoginInformationProcessor {

    public RegisterAsyncTask(LafdictProfileManager profileManager) {
        super(profileManager);
    }

    public Profile run(String telephone, String smsCode) throws LafdictException {
        String url = this.baseUrl + "register/";
        FormData data = new FormData();
        data.addQuery("telephone", telephone);
        data.addQuery("sms_code", smsCode);

        Response resp = this.session.post(url, data);
        if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
            if (!resp.getHistory().isEmpty())
                return extractLoginInformation(this.lafdictServices, resp);
            // no redirect: the server reports the failure in "message".
            try {
                JSONObject result = resp.json();
                // LafdictRemoteException is not a JSONException, so it escapes the catch; only a
                // body without a readable "message" turns into LafdictNetworkException.
                throw new LafdictRemoteException(result.getString("message"));
            } catch (JSONException e) {
                throw new LafdictNetworkException(e);
            }
        } else {
            throw new LafdictNetworkException();
        }
    }

}
