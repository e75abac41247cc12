/*
 * Supplies the large-image viewer with the hot images already held by a HotImageAdaptor, starting
 * at a given image and paging more in through that adaptor.
 */
package com.synotix.lafdict.ui.large;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.ui.main.HotImageAdaptor;
import com.brilefen.utils.Deferred;

import java.util.List;

public class HotImageList implements FeedFlowList {
    private final HotImageAdaptor adaptor;
    private final int current;

    @Nullable
    private Deferred<List<Image>, LafdictException> loadMoreTask;

    public HotImageList(HotImageAdaptor adaptor, Image initial) {
        this.adaptor = adaptor;
        // Any negative index from indexFor, such as -1, becomes 0, so the viewer opens at the top.
        this.current = Math.max(0, adaptor.indexFor(initial));
    }

    @NonNull
    @Override
    public List<Image> initialData() {
        return adaptor.getImages();
    }

    @Nullable
    @Override
    public Deferred<List<Image>, LafdictException> loadMore() {
        // While a page load is still pending, repeat calls get the same task instead of starting
        // another one; the always callback clears it so the next call can fetch the following
        // page.
        if (loadMoreTask != null) {
            return loadMoreTask;
        }
        Deferred<List<Image>, LafdictException> task = adaptor.loadNextPage();
        this.loadMoreTask = task;
        task.always(this, HotImageList::onLoadMoreDone);
        return task;
    }

    private void onLoadMoreDone() {
        loadMoreTask = null;
    }

    @Override
    public int getCurrent() {
        return current;
    }

}
