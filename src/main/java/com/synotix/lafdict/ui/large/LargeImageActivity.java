/*
 * Shows a vertical, page-snapping list of full-screen images, with share, star, favourite, speak
 * and an optional word action. Each static show method wraps the images in a FeedFlowList and
 * stores it with the application's sendData. Only the returned key and a show-word flag go into
 * the intent, and onCreate takes the list back with receiveData to build the adaptor. The
 * adaptor's signals are wired to private handlers, which act on the Image and then refresh the
 * visible holder from the image cache. A scroll listener does page-change work when a swipe
 * settles on a new page, and onResume restarts that page's video.
 */
package com.synotix.lafdict.ui.large;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.synotix.lafdict.LafdictApplication;
import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.services.models.Word;
import com.synotix.lafdict.ui.common.ImageUiHelper;
import com.synotix.lafdict.ui.large.LargeImageVerticalAdaptor.HotImageViewHolder;
import com.synotix.lafdict.ui.word.WordActivity;
import com.synotix.lafdict.utils.LafdictActivity;
import com.brilefen.utils.Signal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import static com.brilefen.utils.IoUtils.isEmpty;

public class LargeImageActivity extends LafdictActivity {
    private static final String LIST_ARG = "list";
    private static final String DO_SHOW_WORD_ARG = "do_show_word";
    private int changedConnection;

    /**
     * Reads the "continuous" flag from the private "preference" store; it is false when never set.
     */
    public static boolean browseContinuously(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        return preferences.getBoolean("continuous", false);
    }

    /**
     * Opens the viewer on a hot-image feed with show-word on, so the word action gets wired.
     */
    public static void show(Activity activity, HotImageList hotImageList) {
        LafdictApplication application = (LafdictApplication) activity.getApplication();
        final String listKey = application.sendData(hotImageList);

        final Intent intent = new Intent(activity, LargeImageActivity.class);
        intent.putExtra(LIST_ARG, listKey);
        intent.putExtra(DO_SHOW_WORD_ARG, true);
        activity.startActivity(intent);
    }

    /**
     * Opens the viewer on a fixed list; indexOf gives the first equal image's position, or -1 if
     * it is not in the list, and that value is passed on as the start.
     */
    public static void show(Activity activity, List<Image> images, Image image) {
        LafdictApplication application = (LafdictApplication) activity.getApplication();
        final String listKey = application.sendData(new WordImageList(images, images.indexOf(image)));

        final Intent intent = new Intent(activity, LargeImageActivity.class);
        intent.putExtra(LIST_ARG, listKey);
        intent.putExtra(DO_SHOW_WORD_ARG, false);
        activity.startActivity(intent);
    }

    /**
     * Builds a single Image from loose fields and opens it alone at index 0, with the word action
     * off.
     */
    public static void show(Activity activity, Word word, String fullPath, String description, String userNickName, int width, int height) {
        LafdictApplication application = (LafdictApplication) activity.getApplication();
        LafdictServices lafdict = application.getLafdictServices();
        Image image = new Image(lafdict, word);
        image.setFullPath(fullPath);
        image.setDescription(description);
        image.setUploaderNickname(userNickName);
        image.setWidth(width);
        image.setHeight(height);
        List<Image> images = new ArrayList<Image>(1);
        images.add(image);
        final String listKey = application.sendData(new WordImageList(images, 0));

        final Intent intent = new Intent(activity, LargeImageActivity.class);
        intent.putExtra(LIST_ARG, listKey);
        intent.putExtra(DO_SHOW_WORD_ARG, false);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_large_image);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.hide();
        }

        ImageView btnBack = findViewById(R.id.btnBack);
        // The listener holds the activity only weakly and finishes it just if it is still
        // reachable.
        WeakReference<LargeImageActivity> self = new WeakReference<>(this);
        btnBack.setOnClickListener(v -> {
            if (self.get() != null) {
                self.get().finish();
            }
        });

        LafdictApplication application = (LafdictApplication) getApplication();
        Intent intent = getIntent();
        // Without an intent or a stored list the screen stays empty except for the back button,
        // which is already wired.
        if (intent == null) {
            return;
        }
        FeedFlowList feedFlowList = (FeedFlowList) application.receiveData(intent.getStringExtra(LIST_ARG));
        if (feedFlowList == null) {
            return;
        }
        // A missing flag counts as true, so the word action is wired unless a caller turns it off.
        boolean hasWord = intent.getBooleanExtra(DO_SHOW_WORD_ARG, true);
        LargeImageVerticalAdaptor adaptor = new LargeImageVerticalAdaptor(feedFlowList);
        adaptor.shared.connect(this, LargeImageActivity::share);
        adaptor.stared.connect(this, LargeImageActivity::toggleStar);
        adaptor.favourite.connect(this, LargeImageActivity::addFavourite);
        adaptor.speakWord.connect(this, LargeImageActivity::speakWord);
        // The cast picks the one-argument showWord overload for the method reference; when the
        // flag is false no handler is connected to worded.
        if (hasWord) {
            adaptor.worded.connect(this, (Signal.HandlerWithSelf<Image, LargeImageActivity>) LargeImageActivity::showWord);
        }
        RecyclerView recyclerView = findViewById(R.id.lstLargeImages);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adaptor);
        // PagerSnapHelper makes each fling settle on a single item, which the scroll listener and
        // getCurrentViewHolder rely on.
        PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
        pagerSnapHelper.attachToRecyclerView(recyclerView);
        // 不要缓存视图，否则可能会混入!
        recyclerView.setItemViewCacheSize(0);
        // The start position is not passed to the scroll listener, so the first settle after a
        // scroll still runs its page-change steps, even on this same page.
        recyclerView.scrollToPosition(feedFlowList.getCurrent());
        recyclerView.addOnScrollListener(new MyOnScrollListener(this, pagerSnapHelper, linearLayoutManager));
    }

    /**
     * Runs page-change work once per settled page. The helper and layout manager are held weakly,
     * and the listener does nothing once either is gone; the activity argument is not kept.
     */
    private static class MyOnScrollListener extends RecyclerView.OnScrollListener {
        private final WeakReference<PagerSnapHelper> pagerSnapHelper;
        private final WeakReference<LinearLayoutManager> layoutManager;
        /**
         * Last page handled; it starts as NO_POSITION so the first settle on a real position
         * always differs.
         */
        private int currentPosition = RecyclerView.NO_POSITION;

        private MyOnScrollListener(LargeImageActivity activity, PagerSnapHelper pagerSnapHelper, LinearLayoutManager layoutManager) {
            this.pagerSnapHelper = new WeakReference<>(pagerSnapHelper);
            this.layoutManager = new WeakReference<>(layoutManager);
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            if (this.pagerSnapHelper.get() == null || this.layoutManager.get() == null) {
                return;
            }
            // Only a settled scroll counts; dragging and settling states are passed to the base
            // class.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                View snapView = pagerSnapHelper.get().findSnapView(layoutManager.get());
                if (snapView == null) {
                    return;
                }
                final int position = recyclerView.getChildAdapterPosition(snapView);
                // Example: if page 3 was handled and a swipe springs back to 3, position equals
                // currentPosition, so nothing is muted, loaded or restarted.
                if (currentPosition == position) {
                    return;
                }
                final RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(snapView);
                LargeImageVerticalAdaptor adaptor = (LargeImageVerticalAdaptor) recyclerView.getAdapter();
                if (adaptor != null) {
                    // The adaptor gets the new position through muteAll and may fetch more from
                    // it, and then the new page's video is started.
                    adaptor.muteAll.emit(position);
                    adaptor.tryToLoadMore(position);
                }
                if (viewHolder instanceof HotImageViewHolder) {
                    HotImageViewHolder hotImageVideoHolder = (HotImageViewHolder) viewHolder;
                    hotImageVideoHolder.startVideo();
                }
                // This is recorded only after the work runs, so an early return leaves the old
                // page as current.
                this.currentPosition = position;
            } else {
                super.onScrollStateChanged(recyclerView, newState);
            }
        }
    }

    @Override
    protected void onResume() {
        // Restarts the visible page's video when the screen comes back, since resuming is not a
        // scroll and the listener does not run.
        super.onResume();
        HotImageViewHolder holder = getCurrentViewHolder();
        if (holder != null) {
            holder.startVideo();
        }
    }

    /**
     * Shares only images that have both a uid and a word.
     */
    private void share(Image hotImage) {
        if (isEmpty(hotImage.getUid())) {
            return;
        }
        if (hotImage.getWord() == null) {
            return;
        }
        ImageUiHelper.shareImage(this, hotImage);
    }

    /**
     * Toggles the star for an image with a uid; once the returned task is done, updateStars
     * refreshes whichever holder is on screen then.
     */
    private void toggleStar(Image image) {
        if (isEmpty(image.getUid())) {
            return;
        }
        ImageUiHelper.toggleStar(this, image)
                .done(this, LargeImageActivity::updateStars);
    }

    /**
     * Speaks the image's word, ignoring images without a uid.
     */
    private void speakWord(Image image) {
        if (isEmpty(image.getUid())) {
            return;
        }
        ImageUiHelper.speakWord(this, image);
    }

    /**
     * Same flow as toggleStar, but for the favourite state, followed by updateFavourite.
     */
    private void addFavourite(Image image) {
        if (isEmpty(image.getUid())) {
            return;
        }
        ImageUiHelper.toggleFavourite(this, image)
                .done(this, LargeImageActivity::updateFavourite);
    }

    /**
     * Opens the word screen for the image's word text, skipping images with no word or empty text.
     */
    private void showWord(Image hotImage) {
        if (hotImage.getWord() == null) {
            return;
        }
        String wordText = hotImage.getWord().getText();
        if (!isEmpty(wordText)) {
            WordActivity.show(this, wordText);
        }

    }
    private void showWord() {
        HotImageViewHolder holder = getCurrentViewHolder();
        if (holder == null) {
            return;
        }
        if (isEmpty(holder.imageUid)) {
            return;
        }
        Image hotImage = getLafdictServices().getCachedImage(holder.imageUid);
        if (hotImage == null || hotImage.getWord() == null) {
            return;
        }
        WordActivity.show(this, hotImage.getWord().getText());
    }

    /**
     * Refreshes the favourite view of the visible holder from its cached image's word; a missing
     * holder, uid, cached image or word ends it quietly.
     */
    private void updateFavourite() {
        HotImageViewHolder holder = getCurrentViewHolder();
        if (holder == null) {
            return;
        }
        if (isEmpty(holder.imageUid)) {
            return;
        }
        Image hotImage = getLafdictServices().getCachedImage(holder.imageUid);
        if (hotImage == null || hotImage.getWord() == null) {
            return;
        }
        holder.updateFavourite(hotImage.getWord());
    }

    /**
     * Like updateFavourite, but it needs only the cached image, not its word.
     */
    private void updateStars() {
        HotImageViewHolder holder = getCurrentViewHolder();
        if (holder == null) {
            return;
        }
        if (isEmpty(holder.imageUid)) {
            return;
        }
        Image hotImage = getLafdictServices().getCachedImage(holder.imageUid);
        if (hotImage == null) {
            return;
        }
        holder.updateStars(hotImage);
    }

    /**
     * Returns the holder at the first visible position, which is the page filling the screen once
     * a snap has settled. It is null when no layout manager is set or no holder is bound at that
     * position.
     */
    @Nullable
    private HotImageViewHolder getCurrentViewHolder() {
        RecyclerView recyclerView = findViewById(R.id.lstLargeImages);
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (linearLayoutManager == null) {
            return null;
        }
        LargeImageVerticalAdaptor adaptor = (LargeImageVerticalAdaptor) recyclerView.getAdapter();
        return (HotImageViewHolder) recyclerView.findViewHolderForAdapterPosition(linearLayoutManager.findFirstVisibleItemPosition());
    }
}
