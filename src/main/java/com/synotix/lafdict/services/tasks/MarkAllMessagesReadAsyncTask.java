/*
 * Sends an empty POST to messages/read_all/ and returns an Ignored marker once the response has
 * passed checkResponse. Nothing from the body is read, and any exception from checkResponse
 * propagates to the caller.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.brilefen.http.Response;
import com.brilefen.utils.Ignored;

import java.util.logging.Logger;

public class MarkAllMessagesReadAsyncTask extends BaseAsyncTask<Ignored> {

    private static final Logger logger = Logger.getLogger(MarkAllMessagesReadAsyncTask.class.getName());

    public MarkAllMessagesReadAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public Ignored run() throws LafdictException {
        String url = this.baseUrl + "messages/read_all/";
        Response resp = this.session.post(url);
        checkResponse(resp);
        return new Ignored();
    }

}
