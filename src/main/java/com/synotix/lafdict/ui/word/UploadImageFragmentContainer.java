/*
 * Defines what UploadImageFragment needs from its host activity: the services, the current word if
 * any, a way back to the word page, and a login flow whose Deferred yields the profile.
 */
package com.synotix.lafdict.ui.word;

import android.support.annotation.Nullable;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.models.Word;
import com.brilefen.utils.Deferred;

public interface UploadImageFragmentContainer {

    LafdictServices getLafdictServices();

    @Nullable
    Word getWord();

    /**
     * Returns an empty string, not null, when no word is set, so callers can test the result with
     * IoUtils.isEmpty.
     */
    default String getWordText() {
        Word word = getWord();
        if (word == null) {
            return "";
        }
        return word.getText();
    }

    void showWordPage();

    Deferred<Profile, LafdictException> showLogin();
}
