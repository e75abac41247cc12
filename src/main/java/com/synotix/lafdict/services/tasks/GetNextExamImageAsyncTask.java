/*
 * Fetches a random image from "images/random/" and pairs it with the "chosen_words" list from the
 * same JSON object, returning both as an ExamImage.
 */
package com.synotix.lafdict.services.tasks;

import com.synotix.lafdict.services.LafdictDataManager;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.models.ExamImage;
import com.synotix.lafdict.services.models.Image;
import com.brilefen.http.Response;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GetNextExamImageAsyncTask extends BaseAsyncTask<ExamImage> {

    public GetNextExamImageAsyncTask(LafdictDataManager lafdictDataManager) {
        super(lafdictDataManager);
    }

    public ExamImage run() throws LafdictException {
        String url = baseUrl + "images/random/";
        Response response = session.get(url);
        checkResponse(response);
        try {
            JSONObject jo = response.json();
            // The image and its word list are read from the same root object, so both must be
            // present in one reply.
            Image image = Image.fromJson(lafdictServices, jo);
            if (image == null)
                throw new LafdictNetworkException();
            // 4 is only the initial capacity; the list grows to however many words the array
            // holds.
            List<String> chosenWords = new ArrayList<>(4);
            // A missing "chosen_words" array or a non-string entry throws JSONException, which
            // becomes a network exception with the cause attached.
            JSONArray ja = jo.getJSONArray("chosen_words");
            for (int i = 0; i < ja.length(); ++i) {
                chosenWords.add(ja.getString(i));
            }
            ExamImage examImage = new ExamImage();
            examImage.setImage(image);
            examImage.setChosenWords(chosenWords);
            return examImage;
        } catch (JSONException e) {
            throw new LafdictNetworkException(e);
        }
    }

}
