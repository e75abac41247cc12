/*
 * Gives a FeedFlowList consumer a fixed list of images and a starting index. loadMore returns
 * null, so no further images are loaded.
 */
package com.synotix.lafdict.ui.large;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.models.Image;
import com.brilefen.utils.Deferred;

import java.util.List;

public class WordImageList implements FeedFlowList {

    private final List<Image> images;
    private final int current;

    public WordImageList(List<Image> images, int position) {
        this.images = images;
        // A negative position is clamped to 0; a position past the end of the list is kept as
        // given.
        if (position < 0) {
            position = 0;
        }
        this.current = position;
    }

    @Override
    @NonNull
    public List<Image> initialData() {
        return images;
    }

    @Override
    public int getCurrent() {
        return current;
    }

    @Nullable
    @Override
    public Deferred<List<Image>, LafdictException> loadMore() {
        return null;
    }

}
