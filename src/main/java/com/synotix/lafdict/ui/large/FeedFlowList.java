/*
 * Describes an image feed for the viewer: the images to show first, the index to start at, and a
 * way to load more, which may return null.
 */
package com.synotix.lafdict.ui.large;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.models.Image;
import com.brilefen.utils.Deferred;

import java.util.List;

public interface FeedFlowList {
    @NonNull
    List<Image> initialData();

    @Nullable
    Deferred<List<Image>, LafdictException> loadMore();

    int getCurrent();
};
