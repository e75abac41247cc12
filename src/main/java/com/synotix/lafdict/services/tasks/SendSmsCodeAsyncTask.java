/*
 * Requests an SMS code for a telephone number by posting it as form data to sms_code/. A non-OK
 * status fails at once. Otherwise the "success" flag in the JSON body decides the result, and when
 * it is false the "message" is raised to the caller.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictProfileManager;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.exceptions.LafdictRemoteException;
import com.brilefen.http.FormData;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.Ignored;
import com.brilefen.utils.IoUtils;

public class SendSmsCodeAsyncTask extends BaseAsyncTask<Ignored> {

    public SendSmsCodeAsyncTask(LafdictProfileManager profileManager) {
        super(profileManager);
    }

    public Ignored run(String telephone) throws LafdictNetworkException, LafdictRemoteException {
        String url = this.baseUrl + "sms_code/";
        FormData data = new FormData();
        data.addQuery("telephone", telephone);

        Response resp = this.session.post(url, data);
        if (!resp.isOk()) {
            throw new LafdictNetworkException();
        }

        try {
            JSONObject result = resp.json();
            if (result.getBoolean("success"))
                return new Ignored();
            String message = result.getString("message");
            // An empty message leaves no text to show, so it falls back to the generic
            // LafdictNetworkException. A missing "success" or "message" key throws JSONException
            // and ends up as that same exception.
            if (IoUtils.isEmpty(message)) {
                throw new LafdictNetworkException();
            } else {
                throw new LafdictRemoteException(message);
            }
        } catch (JSONException e) {
            throw new LafdictNetworkException();
        }
    }

}
