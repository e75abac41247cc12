/*
 * Feeds a word page's list with a paraphrase row at position 0, then either a single notice row
 * inviting an upload or one card per image, with each image at adapter position minus one. Its
 * image list is a private copy filled from the word, from the service's wordChanged signal or
 * through setImages, and withNotice follows whether that copy is empty unless it is set directly.
 * Taps on card parts become signals (large view, star, menu, profile, comment, upload) that a
 * fragment connects to, so the adapter itself never opens screens. Each bound card shows a
 * random-coloured placeholder sized to the image's aspect ratio until its thumbnail file arrives.
 */
package com.synotix.lafdict.ui.word;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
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
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.services.models.Word;
import com.brilefen.utils.BitmapUtils;
import com.brilefen.utils.Ignored;
import com.brilefen.utils.Signal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WordImageAdapter extends RecyclerView.Adapter<WordImageAdapter.WordImageViewHolder> {
    /**
     * Position 0 is always the paraphrase, position 1 is the notice only while withNotice is set,
     * and every other row is an image card.
     */
    private static final int IMAGE_VIEW_TYPE = 0;
    private static final int PARAPHRASE_VIEW_TYPE = 1;
    private static final int NOTICE_VIEW_TYPE = 2;
    private Word word;

    /**
     * Signals raised by taps on rows. The adapter only emits them and listeners connect from
     * outside. profileRequired carries the uploader name rather than the image, and showUpload
     * carries an Ignored value.
     */
    public final Signal<Image> comment = new Signal<>();
    public final Signal<Image> showLarge = new Signal<>();
    public final Signal<Image> stared = new Signal<>();
    public final Signal<Image> showMenu = new Signal<>();
    public final Signal<String> profileRequired = new Signal<>();
    public final Signal<Ignored> showUpload = new Signal<>();
    /**
     * Private copy of the word's images. getImages returns this same list, so changes made through
     * it bypass the adapter's notifications.
     */
    private final List<Image> images = new ArrayList<>(0);

    /**
     * True when the notice row should appear in place of image cards.
     */
    private boolean withNotice = true;

    public WordImageAdapter(Word word) {
        setWordInternal(word);
        // Both connections pass the adapter back as the first lambda argument instead of capturing
        // it. An image change redraws one card. A word change reloads images only if it is the
        // same Word instance, compared by identity, and its image list is not null.
        word.getLafdictServices().imageChanged.connect(this, (wordImageAdapter, image) ->
                wordImageAdapter.updateImage(image));
        word.getLafdictServices().wordChanged.connect(this, (wordImageAdapter, changedWord) -> {
            if (changedWord == wordImageAdapter.word) {
                if (changedWord.getImages() != null) {
                    wordImageAdapter.setImages(changedWord.getImages());
                }
            }
        });
    }

    /**
     * Looks up only the views its type needs: the paraphrase label for the first row, nothing for
     * the notice row, and the card widgets otherwise. Fields a type does not use stay null.
     */
    public static class WordImageViewHolder extends RecyclerView.ViewHolder {
        private final int viewType;
        private TextView lblParaphrase;
        private ImageView imgStars;
        private ImageView imgThumbnail;
        private TextView lblStars;
        private TextView lblDescription;
        private TextView lblInformation;
        private ProgressBar progressLoading;
        private ImageView imgPlayMask;
        private ImageView imgComment;
        private TextView lblComments;

        public WordImageViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;
            if (viewType == PARAPHRASE_VIEW_TYPE) {
                this.lblParaphrase = view.findViewById(R.id.lblParaphrase);
            } else if (viewType != NOTICE_VIEW_TYPE) {
                this.imgStars = view.findViewById(R.id.imgStars);
                this.imgThumbnail = view.findViewById(R.id.imgThumbnail);
                this.lblStars = view.findViewById(R.id.lblStars);
                this.lblDescription = view.findViewById(R.id.lblDescription);
                this.lblInformation = view.findViewById(R.id.lblInformation);
                this.progressLoading = view.findViewById(R.id.progressLoading);
                this.imgPlayMask = view.findViewById(R.id.imgPlayMask);
                this.imgComment = view.findViewById(R.id.imgComment);
                this.lblComments = view.findViewById(R.id.lblComments);
            }
        }
    }

    public boolean isWithNotice() {
        return withNotice;
    }

    public void setWithNotice(boolean withNotice) {
        // Only a real change triggers a full refresh, since the flag decides what occupies
        // position 1.
        if (this.withNotice != withNotice) {
            this.withNotice = withNotice;
            notifyDataSetChanged();
        }
    }

    private void updateImage(Image image) {
        // Image index i sits at adapter position i + 1 because the paraphrase takes position 0.
        // For example, the third image (index 2) is redrawn at position 3. An image not found in
        // the list by equals is ignored.
        int index = images.indexOf(image);
        if (index >= 0) {
            notifyItemChanged(index + 1);
        }
    }

    /**
     * Does not notify, so it can run from the constructor. A word without an image list is shown
     * with an empty list and the notice.
     */
    private void setWordInternal(Word word) {
        this.word = word;
        if (word.getImages() != null) {
            this.images.clear();
            this.images.addAll(word.getImages());
            withNotice = this.images.isEmpty();
        } else {
            this.images.clear();
            withNotice = true;
        }
    }

    public void setWord(Word word) {
        setWordInternal(word);
        notifyDataSetChanged();
    }

    public Word getWord() {
        return word;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        // Copies the given list into the adapter's own list and recomputes withNotice. An empty
        // list therefore shows the paraphrase plus the notice.
        this.images.clear();
        this.images.addAll(images);
        withNotice = images.isEmpty();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return PARAPHRASE_VIEW_TYPE;
        } else if (position == 1 && withNotice) {
            return NOTICE_VIEW_TYPE;
        } else {
            return IMAGE_VIEW_TYPE;
        }
    }

    @NonNull
    @Override
    public WordImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Each view type has its own layout, matching the holder fields looked up in
        // WordImageViewHolder.
        if (viewType == PARAPHRASE_VIEW_TYPE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_word_paraphase, parent, false);
        } else if (viewType == NOTICE_VIEW_TYPE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_word_notice, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_word_image, parent, false);
        }
        return new WordImageViewHolder(view, viewType);
    }

    /**
     * One instance per bound card serves both taps and long presses for all of its views. It keeps
     * the adapter weakly and the image strongly.
     */
    private static class EmitSignalListener implements View.OnClickListener, View.OnLongClickListener {
        private final WeakReference<WordImageAdapter> self;
        private final Image image;

        private EmitSignalListener(WordImageAdapter wordImageAdapter, Image image) {
            this.self = new WeakReference<>(wordImageAdapter);
            this.image = image;
        }

        @Override
        public void onClick(View view) {
            if (self.get() == null) {
                return;
            }
            // The thumbnail and play mask open the large view, the star icon and count toggle the
            // star, and the description opens the menu. The information line asks for the
            // uploader's profile by name, and both comment views open comments.
            switch (view.getId()) {
                case R.id.imgThumbnail:
                case R.id.imgPlayMask:
                    self.get().showLarge.emit(image);
                    break;
                case R.id.imgStars:
                case R.id.lblStars:
                    self.get().stared.emit(image);
                    break;
                case R.id.lblDescription:
                    self.get().showMenu.emit(image);
                    break;
                case R.id.lblInformation:
                    self.get().profileRequired.emit(image.getUploaderName());
                    break;
                case R.id.imgComment:
                case R.id.lblComments:
                    self.get().comment.emit(image);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (self.get() == null) {
                return false;
            }
            // Any long press on a card part opens the menu and consumes the event. Other ids
            // return false, so the system handles them.
            switch (view.getId()) {
                case R.id.imgThumbnail:
                case R.id.imgPlayMask:
                case R.id.imgStars:
                case R.id.lblStars:
                case R.id.lblDescription:
                case R.id.lblInformation:
                case R.id.imgComment:
                case R.id.lblComments:
                    self.get().showMenu.emit(image);
                    return true;
            }
            return false;
        }
    }

    /**
     * Set on the notice row, so a tap anywhere on it asks for the upload page.
     */
    private static class EmitShowUploadListener implements View.OnClickListener {
        private final WeakReference<WordImageAdapter> self;

        private EmitShowUploadListener(WordImageAdapter wordImageAdapter) {
            this.self = new WeakReference<>(wordImageAdapter);
        }

        @Override
        public void onClick(View view) {
            if (self.get() == null) {
                return;
            }
            self.get().showUpload.emit(new Ignored());
        }

    }

    @Override
    public void onBindViewHolder(@NonNull WordImageViewHolder holder, int position) {
        // Row 0 shows the paraphrase, or a fixed loading text while no word is set.
        if (position == 0) {
            if (word != null) {
                holder.lblParaphrase.setText(word.getParaphrase());
            } else {
                holder.lblParaphrase.setText("正在加载中。。。");
            }
        } else if (position == 1 && withNotice) {
            // A fresh listener is attached on every bind of the notice row.
            holder.itemView.setOnClickListener(new EmitShowUploadListener(this));
        } else {
            // position - 1 maps the row back to the image index, mirroring updateImage.
            Image image = images.get(position - 1);
            if (image == null) {
                return;
            }
            holder.lblStars.setText(String.valueOf(image.getStars()));
            holder.lblDescription.setText(image.getDescription());
            holder.lblComments.setText(String.valueOf(image.getCommentNumber()));
            // Creation time is shown relative to now, after the uploader nickname in bold, and the
            // two are combined as HTML.
            CharSequence created = DateUtils.getRelativeTimeSpanString(image.getCreated().getTime());
            String informationString = "<b>" + image.getUploaderNickname() + "</b>, " + created.toString();
            holder.lblInformation.setText(Html.fromHtml(informationString));

            // Listeners are replaced on every bind because a recycled holder may have shown
            // another image before.
            EmitSignalListener listener = new EmitSignalListener(this, image);
            holder.imgThumbnail.setOnClickListener(listener);
            holder.imgStars.setOnClickListener(listener);
            holder.lblInformation.setOnClickListener(listener);
            holder.lblStars.setOnClickListener(listener);
            holder.lblDescription.setOnClickListener(listener);
            holder.imgPlayMask.setOnClickListener(listener);
            holder.imgComment.setOnClickListener(listener);
            holder.lblComments.setOnClickListener(listener);

            holder.imgThumbnail.setOnLongClickListener(listener);
            holder.imgStars.setOnLongClickListener(listener);
            holder.lblInformation.setOnLongClickListener(listener);
            holder.lblStars.setOnLongClickListener(listener);
            holder.lblDescription.setOnLongClickListener(listener);
            holder.imgPlayMask.setOnLongClickListener(listener);
            holder.imgComment.setOnLongClickListener(listener);
            holder.lblComments.setOnLongClickListener(listener);

            // The placeholder keeps the image's aspect ratio at a width of 100. An 800×600 image
            // gives 600 × (100 / 800) = 75, so the bitmap is 100×75.
            float h = image.getHeight() * (100.f / image.getWidth());
            Context context = holder.imgThumbnail.getContext();
            Bitmap b = BitmapUtils.createRandomColorBitmap(context, 100, (int) h);
            holder.imgThumbnail.setImageBitmap(b);
            // The spinner shows until the thumbnail arrives. The play mask is hidden at once for
            // non-GIFs, while for GIFs it is only shown after the download.
            holder.progressLoading.setVisibility(View.VISIBLE);
            boolean isGif = image.isGif();
            if (!isGif) {
                holder.imgPlayMask.setVisibility(View.GONE);
            }
            // The callback is tied to the holder and receives it as viewHolder, updating that
            // holder when the file is ready.
            image.downloadThumbnail(context).done(holder,
                    ((viewHolder, file) -> {
                        viewHolder.imgThumbnail.setImageURI(Uri.fromFile(file));
                        viewHolder.progressLoading.setVisibility(View.GONE);
                        viewHolder.imgPlayMask.setVisibility(isGif ? View.VISIBLE : View.GONE);
                    }));
        }
    }

    @Override
    public int getItemCount() {
        // One paraphrase row plus either the notice (empty list with withNotice set) or one row
        // per image. No images gives 2 or 1, and three images give 4.
        if (images.isEmpty()) {
            return withNotice ? 2 : 1;
        } else {
            return images.size() + 1;
        }
    }
}
