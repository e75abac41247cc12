/*
 * Supplies the ranked list of hot images to a RecyclerView and turns taps on each row into
 * signals. Pages come from LafdictServices.loadMoreHotImages. The first page uses
 * Integer.MAX_VALUE as the bound, and each later page is bounded by the lowest score already
 * listed. Only one request is pending at a time, tracked in loadingTask. Each arriving batch is
 * sorted by descending score, filtered by uid against the list and appended, and paging stops once
 * a page adds nothing. Rows are rebound when the service reports an image changed, and thumbnails
 * load asynchronously with a view tag guarding recycled rows.
 */
package com.synotix.lafdict.ui.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.models.Image;
import com.brilefen.utils.BitmapUtils;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.IoUtils;
import com.brilefen.utils.Signal;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class HotImageAdaptor extends RecyclerView.Adapter<HotImageAdaptor.HotImageViewHolder> {

    /**
     * These six signals are the adaptor's outputs: EmitSignalListener turns row clicks into
     * emissions on them, and other code connects to them. profileRequired carries the uploader
     * name, while the rest carry the row's Image.
     */
    public final Signal<String> profileRequired = new Signal<>();
    public final Signal<Image> comment = new Signal<>();
    public final Signal<Image> navigated = new Signal<>();
    public final Signal<Image> stared = new Signal<>();
    public final Signal<Image> showLarge = new Signal<>();
    public final Signal<Image> showMenu = new Signal<>();

    /**
     * Holds the rows in display order. Each page batch is sorted by score on arrival and appended,
     * and an image whose uid is already present is skipped.
     */
    private final List<Image> images;
    private final LafdictServices lafdictServices;

    /**
     * Non-null only while a page request is pending. Both loaders return it instead of starting a
     * second request, and the always callback clears it on success or failure.
     */
    @Nullable private Deferred<List<Image>, LafdictException> loadingTask;
    /**
     * Turns false once a page brings nothing new, and back to true only on a refreshing first-page
     * load. While it is false, loadNextPage makes no request.
     */
    private boolean canLoadMore;

    /**
     * Subscribes to imageChanged so that edits to a listed image redraw its row, then starts the
     * first page at once, so the list fills without a caller asking.
     */
    public HotImageAdaptor(LafdictServices lafdictServices) {
        this.images = new ArrayList<>(100);
        this.canLoadMore = true;
        this.lafdictServices = lafdictServices;
        this.lafdictServices.imageChanged.connect(this, (self, image) -> self.updateImage(image));
        loadFirstPage(false);
    }

    /**
     * Requests the top of the ranking with Integer.MAX_VALUE as the score bound, the same value
     * findHotImagesMinScore gives for an empty list. If a load of either kind is pending, that
     * deferred is returned and refresh has no effect.
     */
    public Deferred<List<Image>, LafdictException> loadFirstPage(boolean refresh) {
        if (loadingTask != null) {
            return loadingTask;
        }
        Deferred<List<Image>, LafdictException> deferred = lafdictServices.loadMoreHotImages(Integer.MAX_VALUE);
        loadingTask = deferred;
        if (refresh) {
            // drop the current list before the fresh first page is added
            deferred.done(this, (self, images) -> {
                self.images.clear();
                self.canLoadMore = true;
                self.notifyDataSetChanged();
            });
        }
        deferred.done(this, (self, images) -> {
            self.addImages(images);
        });
        // Runs whether the request succeeds or fails, so a failed load does not block later ones.
        deferred.always(this, self -> {
            self.loadingTask = null;
        });
        return deferred;
    }

    /**
     * Asks for the page after the lowest score now listed. Example: with scores 90, 75 and 60
     * listed, the request carries 60.
     */
    public Deferred<List<Image>, LafdictException> loadNextPage() {
        if (loadingTask != null) {
            return loadingTask;
        }
        if (!canLoadMore) {
            // No request is made here; the caller gets a deferred that is handed an empty list at
            // once, so its done handlers still run.
            Deferred<List<Image>, LafdictException> deferred = new Deferred<>();
            deferred.callback(new ArrayList<>(0));
            return deferred;
        }
        Deferred<List<Image>, LafdictException> deferred = lafdictServices.loadMoreHotImages(findHotImagesMinScore());
        loadingTask = deferred;
        deferred.done(this, (self, images) -> {
            int oldSize = self.images.size();
            self.addImages(images);
            // A next page of repeats only (ties at the lowest score) ends paging too.
            if (self.images.size() == oldSize) {
                self.canLoadMore = false;
            }
        });
        deferred.always(this, self -> {
            self.loadingTask = null;
        });
        return deferred;
    }

    /**
     * Example: a batch with scores 3, 9, 5 becomes 9, 5, 3 and goes after the existing rows; rows
     * already listed are not reordered against the new ones. An empty batch only ends paging.
     */
    private void addImages(List<Image> newImages) {
        if (newImages.isEmpty()) {
            canLoadMore = false;
            return;
        }

        // Sorts the given list in place, highest score first, because the comparator compares
        // image1 to image0.
        Collections.sort(newImages, (image0, image1) -> Integer.compare(image1.getScore(), image0.getScore()));

        if (images.isEmpty()) {
            images.addAll(newImages);
            // When the list is empty, the batch is taken whole without the uid check and the whole
            // data set is reported changed.
            notifyDataSetChanged();
        } else {
            int oldSize = images.size();
            // Each new image is checked by uid against every listed one, including ones just added
            // from this batch, so repeats inside the batch are caught too; n rows and m new images
            // cost up to n times m comparisons.
            for (Image newImage : newImages) {
                boolean alreadyListed = false;
                for (Image image : images) {
                    if (IoUtils.equals(image.getUid(), newImage.getUid())) {
                        alreadyListed = true;
                        break;
                    }
                }

                if (!alreadyListed) {
                    images.add(newImage);
                }
            }
            // Reports only the appended tail; when every image was a repeat, the count is zero.
            notifyItemRangeInserted(oldSize, images.size() - oldSize);
        }
    }

    /**
     * Returns Integer.MAX_VALUE for an empty list, which makes the next request the same as a
     * first page.
     */
    private int findHotImagesMinScore() {
        int minScore = Integer.MAX_VALUE;
        for (Image image : images) {
            if (image.getScore() < minScore) {
                minScore = image.getScore();
            }
        }
        return minScore;
    }

    @Nullable
    public Image getImageAt(int index) {
        if (index < 0 || index >= images.size()) {
            return null;
        }
        return images.get(index);
    }

    /**
     * Matching follows Image.equals.
     */
    public int indexFor(Image image) {
        return images.indexOf(image);
    }

    /**
     * Returns the backing list itself, so changes made through it reach the adaptor without any
     * notify call.
     */
    public List<Image> getImages() {
        return images;
    }

    /**
     * Called through imageChanged. An image not in the list is ignored; a listed one has just its
     * row rebound.
     */
    private void updateImage(Image image) {
        int index = images.indexOf(image);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    /**
     * One instance per bound row serves as both click and long-click listener for all its views,
     * switching on the view id. The adaptor is held through a WeakReference, so views that keep
     * the listener do not keep the adaptor reachable.
     */
    private static class EmitSignalListener implements View.OnLongClickListener, View.OnClickListener {

        private final WeakReference<HotImageAdaptor> selfWeakReference;
        private final int position;

        private EmitSignalListener(HotImageAdaptor self, int position) {
            this.selfWeakReference = new WeakReference<>(self);
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            HotImageAdaptor self = selfWeakReference.get();
            if (self == null) {
                return;
            }
            // The position is fixed at bind time, and the image is looked up when the click
            // happens. An index past the current end returns null and the click is ignored.
            Image image = self.getImageAt(position);
            if (image == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.imgThumbnail:
                case R.id.imgPlayMask:
                    self.showLarge.emit(image);
                    break;
                case R.id.lblText:
                case R.id.lblParaphrase:
                    self.navigated.emit(image);
                    break;
                case R.id.lblInformation:
                    // Sends the uploader name, not the nickname shown in the row.
                    self.profileRequired.emit(image.getUploaderName());
                    break;
                case R.id.lblStars:
                case R.id.imgStars:
                    self.stared.emit(image);
                    break;
                case R.id.lblComments:
                case R.id.imgComment:
                    self.comment.emit(image);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            HotImageAdaptor self = selfWeakReference.get();
            if (self == null) {
                return false;
            }
            Image image = self.getImageAt(position);
            if (image == null) {
                return false;
            }
            // The nine views that get this listener open the menu and consume the long press; any
            // other id returns false so normal handling continues.
            switch (v.getId()) {
                case R.id.imgThumbnail:
                case R.id.imgComment:
                case R.id.lblComments:
                case R.id.imgStars:
                case R.id.lblStars:
                case R.id.imgPlayMask:
                case R.id.lblParaphrase:
                case R.id.lblText:
                case R.id.lblInformation:
                    self.showMenu.emit(image);
                    return true;
            }
            return false;
        }
    }

    @Override
    @NonNull
    public HotImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_hotimage, parent, false);
        return new HotImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HotImageViewHolder holder, int position) {
        if (position < 0 || position >= images.size()) {
            return;
        }
        Image image = images.get(position);
        // Html.fromHtml treats raw newlines as spaces, so they are turned into br tags to keep the
        // paraphrase's line breaks.
        String paraphrase = image.getWord().getParaphrase().replace("\n", "<br/>");
        holder.lblText.setText(image.getWord().getText());
        holder.lblParaphrase.setText(Html.fromHtml(paraphrase));
        holder.lblStars.setText(String.valueOf(image.getStars()));
        holder.lblComments.setText(String.valueOf(image.getCommentNumber()));
        // The minimum resolution of an hour keeps the span from being given in minutes or seconds.
        String dateString = DateUtils.getRelativeTimeSpanString(image.getCreated().getTime(),
                new Date().getTime(), DateUtils.HOUR_IN_MILLIS).toString();
        // The nickname is made bold with HTML and followed by the relative time.
        String uploaderLink = "<b>" + image.getUploaderNickname() + "</b>, " + dateString;
        holder.lblInformation.setText(Html.fromHtml(uploaderLink));

        EmitSignalListener clickListener = new EmitSignalListener(this, position);
        holder.imgThumbnail.setOnClickListener(clickListener);
        holder.lblText.setOnClickListener(clickListener);
        holder.lblParaphrase.setOnClickListener(clickListener);
        holder.lblInformation.setOnClickListener(clickListener);
        holder.lblStars.setOnClickListener(clickListener);
        holder.imgStars.setOnClickListener(clickListener);
        holder.imgPlayMask.setOnClickListener(clickListener);
        holder.imgComment.setOnClickListener(clickListener);
        holder.lblComments.setOnClickListener(clickListener);

        holder.lblText.setOnLongClickListener(clickListener);
        holder.imgThumbnail.setOnLongClickListener(clickListener);
        holder.lblParaphrase.setOnLongClickListener(clickListener);
        holder.lblInformation.setOnLongClickListener(clickListener);
        holder.lblStars.setOnLongClickListener(clickListener);
        holder.imgStars.setOnLongClickListener(clickListener);
        holder.imgPlayMask.setOnLongClickListener(clickListener);
        holder.imgComment.setOnLongClickListener(clickListener);
        holder.lblComments.setOnLongClickListener(clickListener);

        Context context = holder.imgThumbnail.getContext();
        // The placeholder is 100 pixels wide and keeps the image's aspect ratio: a 400 by 300
        // image gives a height of 300 * 0.25 = 75.
        Bitmap bitmap = BitmapUtils.createRandomColorBitmap(context, 100, (int)(image.getHeight() * (100f / image.getWidth())));
        holder.imgThumbnail.setImageBitmap(bitmap);
        holder.progressLoading.setVisibility(View.VISIBLE);
        boolean isGif = image.isGif();
        if (!isGif) {
            holder.imgPlayMask.setVisibility(View.GONE);
        }

        // isGif is captured here, so the callback uses the value from this bind. The tag tells
        // whether the holder still shows this image when the download ends.
        holder.imgThumbnail.setTag(image);
        image.downloadThumbnail(context).done(holder, (self, file) -> {
            // The tag is compared by identity, so only the exact Image object bound last counts.
            if (self.imgThumbnail.getTag() == image) {
                self.setThumbnail(file, isGif);
            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Looks up the row's views once per inflated layout so that binding can reuse them.
     */
    public static class HotImageViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imgThumbnail;
        private final TextView lblText;
        private final TextView lblParaphrase;
        private final TextView lblStars;
        private final TextView lblInformation;
        private final ImageView imgStars;
        private final ImageView imgComment;
        private final TextView lblComments;
        private final ProgressBar progressLoading;
        private final ImageView imgPlayMask;

        private HotImageViewHolder(View itemView) {
            super(itemView);
            imgThumbnail = itemView.findViewById(R.id.imgThumbnail);
            lblText = itemView.findViewById(R.id.lblText);
            lblParaphrase = itemView.findViewById(R.id.lblParaphrase);
            lblStars = itemView.findViewById(R.id.lblStars);
            lblInformation = itemView.findViewById(R.id.lblInformation);
            imgStars = itemView.findViewById(R.id.imgStars);
            imgComment = itemView.findViewById(R.id.imgComment);
            lblComments = itemView.findViewById(R.id.lblComments);
            progressLoading = itemView.findViewById(R.id.progressLoading);
            imgPlayMask = itemView.findViewById(R.id.imgPlayMask);
        }

        /**
         * Shows the downloaded file and hides the spinner. For GIFs it also reveals the play mask,
         * which onBindViewHolder hides only for other images.
         */
        private void setThumbnail(File file, boolean isGif) {
            imgThumbnail.setImageURI(Uri.fromFile(file));
            progressLoading.setVisibility(View.GONE);
            if (isGif) {
                imgPlayMask.setVisibility(View.VISIBLE);
            }
        }
    }

}
