/*
 * Fetches the mount/ resource and turns it into a MountedData model. The GET response goes to
 * checkResponse, then its JSON body fills a fresh MountedData, which must pass isValid before it
 * is returned. A parse failure and a failed validation each log a different message but both
 * surface as LafdictNetworkException.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.models.MountedData;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONException;

import java.util.logging.Logger;

public class LoadMountedDataAsyncTask extends BaseAsyncTask<MountedData> {

    private static final Logger logger = Logger.getLogger(LoadMountedDataAsyncTask.class.getName());

    public LoadMountedDataAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public MountedData run() throws LafdictException {
        String url = this.baseUrl + "mount/";
        Response resp = this.session.get(url);
        checkResponse(resp);
        MountedData mountedData = new MountedData(this.lafdictServices);
        try {
            // fromJson fills this MountedData in place and its return value is not used, so the
            // isValid test below is the only check on what was filled.
            mountedData.fromJson(resp.json());
        } catch (JSONException e) {
            logger.info("can not load mounted data.");
            throw new LafdictNetworkException();
        }
        if (!mountedData.isValid()) {
            logger.info("got invalid mounted data.");
            throw new LafdictNetworkException();
        }
        return mountedData;
    }

}
