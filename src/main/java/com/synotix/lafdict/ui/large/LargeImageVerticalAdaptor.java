/*
 * A RecyclerView adapter that shows one full-height page per Image, with a looping video or a
 * decoded bitmap, and re-emits taps on each page's controls as Signals carrying that Image. The
 * list starts from feedFlowList.initialData() and grows through tryToLoadMore. That method asks
 * feedFlowList.loadMore() when few items remain, and addImages appends only the images not already
 * in the list. Each bind connects the holder to muteAll, so a video stops when its page drifts
 * away from the emitted position. Each bind also starts an asynchronous large-file download whose
 * result is applied only if the holder still shows the same uid.
 */
package com.synotix.lafdict.ui.large;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.services.models.Word;
import com.brilefen.utils.BitmapUtils;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.IoUtils;
import com.brilefen.utils.Signal;
import com.brilefen.utils.Size;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LargeImageVerticalAdaptor extends RecyclerView.Adapter<LargeImageVerticalAdaptor.HotImageViewHolder> {
    /**
     * Backing list; indexOf here relies on Image equality, both for skipping duplicates in
     * addImages and for finding a position in updateImage.
     */
    private final List<Image> images = new ArrayList<>();
    private final FeedFlowList feedFlowList;
    /**
     * Public signals that carry the bound Image when one of its controls is tapped;
     * MyOnClickListener decides which views feed which signal.
     */
    public Signal<Image> stared = new Signal<>();
    public Signal<Image> shared = new Signal<>();
    public Signal<Image> worded = new Signal<>();
    public Signal<Image> speakWord = new Signal<>();
    public Signal<Image> favourite = new Signal<>();
    /**
     * Carries a current position; every holder bound so far stops its video when its adapter
     * position lies outside that position plus or minus one. E.g. emitting 5 leaves holders at 4,
     * 5 and 6 playing and stops 3 and 7.
     */
    Signal<Integer> muteAll = new Signal<>();

    @Nullable
    private Deferred<List<Image>, LafdictException> loadMoreTask;

    public LargeImageVerticalAdaptor(FeedFlowList feedFlowList) {
        this.feedFlowList = feedFlowList;
        images.addAll(feedFlowList.initialData());
    }

    @NonNull
    @Override
    public HotImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.fragment_large_image, parent, false);
        return new HotImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HotImageViewHolder holder, int position) {
        // Forces every item to the list's full height so one page fills the viewport.
        holder.itemView.getLayoutParams().height = RecyclerView.LayoutParams.MATCH_PARENT;
        Image image = images.get(position);
        // One listener per bind captures this position's Image; it holds the adapter only weakly.
        MyOnClickListener myOnClickListener = new MyOnClickListener(this, image);
        holder.btnShare.setOnClickListener(myOnClickListener);
        holder.btnStar.setOnClickListener(myOnClickListener);
        holder.btnAddFavourite.setOnClickListener(myOnClickListener);
        holder.btnSpeakWord.setOnClickListener(myOnClickListener);
        holder.lblStars.setOnClickListener(myOnClickListener);
        holder.lblShare.setOnClickListener(myOnClickListener);
        holder.lblSpeakWord.setOnClickListener(myOnClickListener);
        holder.lblWordText.setOnClickListener(myOnClickListener);
        holder.lblShortParaphrase.setOnClickListener(myOnClickListener);
        holder.lblDescription.setOnClickListener(myOnClickListener);
        holder.vvLarge.setOnPreparedListener(mp -> mp.setLooping(true));
        showImage(holder, images.get(position));
    }

    @Override
    public int getItemCount() {
        return images.size();
    }


    private void showImage(HotImageViewHolder holder, Image image) {
        // Recorded before the download starts so the callbacks below can tell whether the holder
        // has since been bound to another image.
        holder.imageUid = image.getUid();
        // 离当前位置超过一屏的视频停止播放
        muteAll.connect(holder, (listeningHolder, currentPosition) -> {
            if (listeningHolder.getAdapterPosition() < currentPosition - 1 || listeningHolder.getAdapterPosition() > currentPosition + 1) {
                holder.vvLarge.stopPlayback();
            }
        });
        downloadLarge(holder, image);
        // Without a uid the share, star, favourite and speak controls are hidden instead of being
        // given a state.
        if (IoUtils.isEmpty(image.getUid())) {
            holder.btnShare.setVisibility(View.GONE);
            holder.btnStar.setVisibility(View.GONE);
            holder.btnAddFavourite.setVisibility(View.GONE);
            holder.btnSpeakWord.setVisibility(View.GONE);
            holder.lblShare.setVisibility(View.GONE);
            holder.lblStars.setVisibility(View.GONE);
            holder.lblSpeakWord.setVisibility(View.GONE);
        } else {
            if (image.isStarByMe()) {
                holder.btnStar.setImageResource(R.drawable.ic_up_on);
            } else {
                holder.btnStar.setImageResource(R.drawable.ic_up_off);
            }
        }
        holder.lblDescription.setText(image.getDescription());
        String nickname = image.getUploaderNickname();
        if (IoUtils.isEmpty(nickname)) {
            holder.txtNickname.setVisibility(View.GONE);
        } else {
            holder.txtNickname.setText("@" + nickname);
        }
        holder.lblStars.setText(String.valueOf(image.getStars()));
        // Empty defaults keep the word row hidden when the image has no Word.
        String wordText = "";
        String shortParaphrase = "";
        if (image.getWord() != null) {
            wordText = image.getWord().getText();
            shortParaphrase = image.getWord().getShortParaphrase();
            if (image.getWord().isFavourite()) {
                holder.btnAddFavourite.setImageResource(R.drawable.ic_favourite_on);
            } else {
                holder.btnAddFavourite.setImageResource(R.drawable.ic_favourite_off);
            }

        }
        // The word row appears only when both the text and the short paraphrase are non-empty.
        if (IoUtils.isEmpty(wordText) || IoUtils.isEmpty(shortParaphrase)) {
            holder.lblWordText.setVisibility(View.GONE);
            holder.lblShortParaphrase.setVisibility(View.GONE);
        } else {
            holder.lblWordText.setText(wordText);
            holder.lblShortParaphrase.setText(shortParaphrase);
        }
        // Unknown dimensions leave the video view's layout params as they already were.
        if (image.getWidth() <= 0 || image.getHeight() <= 0) {
            return;
        }
        Size size = new Size(image.getWidth(), image.getHeight());
        // The target is the display's pixel size from getSize, not the item view's measured size.
        size.scaleTo(getSize(holder.itemView));
        // Only the video view is resized here; the image view keeps its layout size.
        ConstraintLayout.LayoutParams layoutParams =(ConstraintLayout.LayoutParams) holder.vvLarge.getLayoutParams();
        layoutParams.width = size.getWidth();
        layoutParams.height = size.getHeight();
        holder.vvLarge.setLayoutParams(layoutParams);
    }

    /**
     * Appends only items not already present and notifies just the appended range. E.g. with 20
     * images and 5 loaded, 2 of them already present, 3 are added at positions 20 to 22 and
     * notifyItemRangeInserted(20, 3) is sent.
     */
    private void addImages(List<Image> items) {
        if (items.isEmpty()) {
            return;
        }
        List<Image> newItems = new ArrayList<>(items.size());
        for (Image image : items) {
            int position = this.images.indexOf(image);
            if (position >= 0) {  // 已经存在
                continue;
            }
            newItems.add(image);
        }
        int oldSize = this.images.size();
        this.images.addAll(newItems);
        notifyItemRangeInserted(oldSize, newItems.size());
    }

    /**
     * Rebinds the page showing an equal Image; an image not in the list is ignored.
     */
    private void updateImage(Image image) {
        int position = this.images.indexOf(image);
        if (position < 0) {
            return;
        }
        notifyItemChanged(position);
    }


    private void downloadLarge(HotImageViewHolder holder, Image image) {
        LafdictServices services = image.getLafdictServices();
        Context context = holder.itemView.getContext();
        // Returns before the spinner is shown, so a missing service or context leaves the page
        // without loading state.
        if (services == null || context == null) {
            return;
        }
        final String uid = image.getUid();
        holder.showLoading();
        Deferred<File, LafdictException> deferred = image.downloadLarge(context);
        // 下载完成时 holder 可能已被复用于别的图片
        deferred.done(this, (self, file) -> {
            if (IoUtils.equals(holder.imageUid, uid)) {
                self.showLargeFile(holder, file);
            }
        });
        deferred.fail(this, self -> {
            if (IoUtils.equals(holder.imageUid, uid)) {
                self.reportError(holder);
            }
        });
        // The spinner is hidden after both success and failure.
        deferred.always(holder, HotImageViewHolder::hideLoading);
    }

    /**
     * Hides both media views so only the error text remains on the page.
     */
    private void reportError(HotImageViewHolder holder) {
        holder.txtMessage.setVisibility(View.VISIBLE);
        holder.vvLarge.setVisibility(View.GONE);
        holder.imgLarge.setVisibility(View.GONE);
        holder.txtMessage.setText("不能加载大图。可能是网络故障，请重试。");
        holder.txtMessage.setVisibility(View.VISIBLE);
    }

    private void showLargeFile(HotImageViewHolder holder, File file) {
        // The file name decides the view: a .webm file plays in the video view, and any other file
        // is decoded with BitmapUtils.readBitmap, passed 2048 by 2048.
        if (file.getName().endsWith(".webm")) {
            holder.txtMessage.setVisibility(View.GONE);
            holder.imgLarge.setVisibility(View.GONE);
            holder.vvLarge.setVisibility(View.VISIBLE);
            holder.vvLarge.setVideoPath(file.getAbsolutePath());
            holder.vvLarge.start();
        } else {
            holder.txtMessage.setVisibility(View.GONE);
            holder.vvLarge.setVisibility(View.GONE);
            holder.imgLarge.setVisibility(View.VISIBLE);
            holder.imgLarge.setImageBitmap(BitmapUtils.readBitmap(file.getAbsolutePath(), 2048, 2048));
        }
    }

    /**
     * Caches every view of one page plus the uid of the image it is currently showing.
     */
    static public class HotImageViewHolder extends RecyclerView.ViewHolder {
        private final CircleImageView btnShare;
        private final CircleImageView btnStar;
        private final CircleImageView btnSpeakWord;
        private final CircleImageView btnAddFavourite;
        private final TextView lblStars;
        private final TextView lblShare;
        private final TextView lblSpeakWord;
        private final TextView lblDescription;
        private final TextView txtNickname;
        private final TextView lblWordText;
        private final TextView lblShortParaphrase;
        private final VideoView vvLarge;
        private final TextView txtMessage;
        private final ImageView imgLarge;
        private final ProgressBar progressLoading;

        /**
         * Compared against the requested uid in downloadLarge's callbacks to drop results meant
         * for an earlier binding.
         */
        public String imageUid;

        public HotImageViewHolder(@NonNull View itemView) {
            super(itemView);
            btnShare = itemView.findViewById(R.id.btnShare);
            btnStar = itemView.findViewById(R.id.btnStar);
            btnSpeakWord = itemView.findViewById(R.id.btnSpeakWord);
            btnAddFavourite = itemView.findViewById(R.id.btnAddFavourite);
            lblStars = itemView.findViewById(R.id.lblStars);
            lblShare = itemView.findViewById(R.id.lblShare);
            lblSpeakWord = itemView.findViewById(R.id.lblSpeakWord);
            lblDescription = itemView.findViewById(R.id.lblDescription);
            txtNickname = itemView.findViewById(R.id.txtNickname);
            lblWordText = itemView.findViewById(R.id.lblWordText);
            lblShortParaphrase = itemView.findViewById(R.id.lblShortParaphrase);
            vvLarge = itemView.findViewById(R.id.vvLarge);
            txtMessage = itemView.findViewById(R.id.txtMessage);
            imgLarge = itemView.findViewById(R.id.imgLarge);
            progressLoading = itemView.findViewById(R.id.progressLoading);
        }

        /**
         * Does nothing while the download spinner is visible or the video is already playing, so
         * repeated calls never restart playback.
         */
        public void startVideo() {
            if (progressLoading.getVisibility() == View.VISIBLE) {
                return;
            }
            if (vvLarge.isPlaying()) {
                return;
            }
            vvLarge.start();
        }

        public void stopVideo() {
            vvLarge.stopPlayback();
        }

        private void showLoading() {
            progressLoading.setVisibility(View.VISIBLE);
        }

        private void hideLoading() {
            progressLoading.setVisibility(View.GONE);
        }

        /**
         * Applies the same star count and icon rule that showImage uses at bind time.
         */
        public void updateStars(Image image) {
            lblStars.setText(String.valueOf(image.getStars()));
            if (image.isStarByMe()) {
                btnStar.setImageResource(R.drawable.ic_up_on);
            } else {
                btnStar.setImageResource(R.drawable.ic_up_off);
            }
        }

        public void updateFavourite(Word word) {
            if (word.isFavourite()) {
                btnAddFavourite.setImageResource(R.drawable.ic_favourite_on);
            } else {
                btnAddFavourite.setImageResource(R.drawable.ic_favourite_off);
            }
        }
    }

    /**
     * Routes clicks by view id to the matching adapter signal. The weak reference means a listener
     * does not keep the adapter alive, and a click after collection does nothing. Ids not listed
     * in the switch emit nothing.
     */
    private static class MyOnClickListener implements View.OnClickListener {
        private final WeakReference<LargeImageVerticalAdaptor> self;
        private final Image image;

        private MyOnClickListener(LargeImageVerticalAdaptor self, Image image) {
            this.self = new WeakReference<>(self);
            this.image = image;
        }

        @Override
        public void onClick(View v) {
            if (self.get() == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.btnStar:
                case R.id.lblStars:
                    self.get().stared.emit(image);
                    break;
                case R.id.btnShare:
                case R.id.lblShare:
                    self.get().shared.emit(image);
                    break;
                case R.id.btnSpeakWord:
                case R.id.lblSpeakWord:
                    self.get().speakWord.emit(image);
                    break;
                case R.id.btnAddFavourite:
                    self.get().favourite.emit(image);
                    break;
                case R.id.lblWordText:
                case R.id.lblShortParaphrase:
                case R.id.lblDescription:
                    self.get().worded.emit(image);
                    break;
            }
        }
    }


    /**
     * Returns the whole display's size in pixels, whatever the view's own bounds are.
     */
    private Size getSize(View view) {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        return new Size(width, height);
    }


    /**
     * Loads more only when fewer than 10 items remain from position onward. E.g. with 30 images,
     * position 20 leaves 10 and returns, while position 21 leaves 9 and requests more. A null task
     * leaves the guard clear, so a later call can try again.
     */
    public void tryToLoadMore(int position) {
        if (this.images.size() - position >= 10) {
            return;
        }
        if (this.loadMoreTask != null) {
            return;
        }
        this.loadMoreTask = feedFlowList.loadMore();
        if (this.loadMoreTask == null) {
            return;
        }
        this.loadMoreTask.done(this, (self, items) -> {
            self.addImages(items);
        });
        // Clears the guard after success or failure, so the next scroll near the end can request
        // again.
        this.loadMoreTask.always(this, self -> {
            self.loadMoreTask = null;
        });
    }

    /**
     * Each position gets its own view type, so RecyclerView only ever reuses a holder for the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
