/*
 * Shrinks the image at the given path with BitmapUtils.compressBitmap using 500 by 500 bounds,
 * sends it with PUT as the multipart file field "avatar" to profile/avatar/ under the base URL,
 * and builds the returned Profile from the reply through extractLoginInformation. The response is
 * checked before the profile is read from it.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.brilefen.http.FormData;
import com.brilefen.http.Response;
import com.brilefen.utils.BitmapUtils;

import java.util.logging.Logger;

public class UploadAvatarAsyncTask extends BaseAsyncTask<Profile> implements LoginInformationProcessor {

    private static final Logger logger = Logger.getLogger(UploadAvatarAsyncTask.class.getName());

    public UploadAvatarAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    public Profile run(String filepath) throws LafdictException {
        final String url = baseUrl + "profile/avatar/";
        byte[] data = BitmapUtils.compressBitmap(filepath, 500, 500);
        FormData formData = new FormData();
        formData.addFile("avatar", "avatar.png", data);

        Response resp = session.put(url, formData);
        checkResponse(resp);
        return extractLoginInformation(lafdictServices, resp);
    }
}
