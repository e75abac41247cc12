/*
 * Posts to logout/ and returns an Ignored marker without looking at the response, so no
 * server-side failure reaches the caller.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.brilefen.utils.Ignored;

public class LogoutAsyncTask extends BaseAsyncTask<Ignored> {

    public LogoutAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public Ignored logout() {
        String url = this.baseUrl + "logout/";
        this.session.post(url);
        return new Ignored();
    }

}
