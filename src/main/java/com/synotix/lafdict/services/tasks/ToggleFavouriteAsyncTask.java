/*
 * Adds a text to or removes it from newwords/, chosen by up. True posts a JSON body holding the
 * text, and false sends DELETE to newwords/<text>/. Both paths share one checkResponse and return
 * an Ignored marker.
 */
package com.synotix.lafdict.services.tasks;

import android.net.Uri;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictInternalException;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.Ignored;

public class ToggleFavouriteAsyncTask extends BaseAsyncTask<Ignored> {

    public ToggleFavouriteAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public Ignored run(String text, Boolean up) throws LafdictException {
        Response resp;
        // up is unboxed here, so a null Boolean throws NullPointerException.
        if (up) {
            String url = this.baseUrl + "newwords/";
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("text", text);
            } catch (JSONException e) {
                throw new LafdictInternalException();
            }
            resp = this.session.post(url, jsonData);
        } else {
            // Uri.encode escapes the text for a path segment, so "ice cream" becomes
            // newwords/ice%20cream/.
            String url = this.baseUrl + "newwords/" + Uri.encode(text) + "/";
            resp = this.session.delete(url);
        }
        checkResponse(resp);
        return new Ignored();
    }

}
