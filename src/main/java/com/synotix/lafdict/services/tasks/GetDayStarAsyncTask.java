/*
 * Fetches the "day star" image for today's local date, unless that day is already recorded in the
 * database. On success it records the day with the image's uid, so later calls on the same day
 * return null without any request.
 */
package com.synotix.lafdict.services.tasks;

import android.support.annotation.Nullable;

import com.synotix.lafdict.services.LafdictDatabaseHelper;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.models.Image;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class GetDayStarAsyncTask extends BaseAsyncTask<Image> {

    public GetDayStarAsyncTask(LafdictServices lafdictServices) {
        super(lafdictServices);
    }

    @Nullable
    public Image run() throws LafdictException {
        // Locale.US keeps the digits ASCII in the "yyyy-MM-dd" key, so the local lookup and the
        // "day" query parameter use the same form.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dateFormat.setTimeZone(TimeZone.getDefault());
        String day = dateFormat.format(new Date());
        LafdictDatabaseHelper databaseHelper = lafdictServices.getDatabaseHelper();
        // A null return reaches the Deferred's callback as a success, not an error.
        if (databaseHelper.hasDayStar(day)) {
            // the day star of this day has already been recorded.
            return null;
        }
        Map<String, String> params = new TreeMap<>();
        params.put("day", day);
        String url = baseUrl + "images/day_star/";
        Response response = session.get(url, params);
        checkResponse(response);
        try {
            JSONObject jo = response.json();
            // A null image means the body could not be turned into an Image and is reported as a
            // network failure.
            Image image = Image.fromJson(lafdictServices, jo);
            if (image == null)
                throw new LafdictNetworkException();
            // Recorded only after a successful parse, so a failed fetch leaves the day unrecorded
            // and the next call tries again.
            databaseHelper.insertDayStar(day, image.getUid());
            return image;
        } catch (JSONException e) {
            throw new LafdictNetworkException(e);
        }
    }

}
