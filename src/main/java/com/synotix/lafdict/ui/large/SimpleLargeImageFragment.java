/*
 * Shows one image at large size with its description, uploader nickname, star count and linked
 * word, and sends taps on its buttons and labels to the share, star, favourite, speak and
 * show-word actions. onCreateView inflates the layout and attaches one shared click listener.
 * onStart fills the views from the Image held by the host SimpleLargeImageActivity, starts the
 * download of the large file and subscribes to the activity's stared signal; onStop cancels that
 * subscription. When the download finishes, .webm files play in a looping VideoView and other
 * files are shown in an ImageView. Async callbacks are bound to the fragment, and each handler
 * checks getView() again before touching views.
 */
package com.synotix.lafdict.ui.large;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.synotix.lafdict.LafdictApplication;
import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.services.models.Word;
import com.synotix.lafdict.ui.common.ImageUiHelper;
import com.synotix.lafdict.utils.LafdictActivity;
import com.brilefen.utils.BitmapUtils;
import com.brilefen.utils.IoUtils;
import com.brilefen.utils.Size;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.lang.ref.WeakReference;

public class SimpleLargeImageFragment extends Fragment {

    /**
     * Id returned by activity.stared.connect. Zero means not subscribed: onStart connects only
     * while it is zero, and onStop sets it back to zero after disconnecting.
     */
    private int staredConnection;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_large_image, container, false);

        CircleImageView btnShare = view.findViewById(R.id.btnShare);
        CircleImageView btnStar = view.findViewById(R.id.btnStar);
        CircleImageView btnAddFavourite = view.findViewById(R.id.btnAddFavourite);
        CircleImageView btnSpeakWord = view.findViewById(R.id.btnSpeakWord);
        TextView lblStars = view.findViewById(R.id.lblStars);
        TextView lblShare = view.findViewById(R.id.lblShare);
        TextView lblSpeakWord = view.findViewById(R.id.lblSpeakWord);
        TextView lblDescription = view.findViewById(R.id.lblDescription);
        TextView txtNickname = view.findViewById(R.id.txtNickname);
        TextView lblWordText = view.findViewById(R.id.lblWordText);
        TextView lblShortParaphrase = view.findViewById(R.id.lblShortParaphrase);

        // A single listener instance serves every tappable view and dispatches on the view id, so
        // any new clickable view also needs a case in MyOnClickListener.onClick.
        View.OnClickListener listener = new MyOnClickListener(this);
        btnShare.setOnClickListener(listener);
        btnStar.setOnClickListener(listener);
        btnAddFavourite.setOnClickListener(listener);
        btnSpeakWord.setOnClickListener(listener);
        lblStars.setOnClickListener(listener);
        lblShare.setOnClickListener(listener);
        lblSpeakWord.setOnClickListener(listener);
        lblWordText.setOnClickListener(listener);
        lblShortParaphrase.setOnClickListener(listener);
        lblDescription.setOnClickListener(listener);
        txtNickname.setOnClickListener(listener);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = getView();
        // The views are looked up again here rather than kept in fields, so the method stops early
        // if the view has not been created.
        if (view == null) {
            return;
        }

        CircleImageView btnShare = view.findViewById(R.id.btnShare);
        CircleImageView btnStar = view.findViewById(R.id.btnStar);
        CircleImageView btnAddFavourite = view.findViewById(R.id.btnAddFavourite);
        CircleImageView btnSpeakWord = view.findViewById(R.id.btnSpeakWord);
        TextView lblStars = view.findViewById(R.id.lblStars);
        TextView lblShare = view.findViewById(R.id.lblShare);
        TextView lblSpeakWord = view.findViewById(R.id.lblSpeakWord);
        TextView lblDescription = view.findViewById(R.id.lblDescription);
        TextView txtNickname = view.findViewById(R.id.txtNickname);
        TextView lblWordText = view.findViewById(R.id.lblWordText);
        TextView lblShortParaphrase = view.findViewById(R.id.lblShortParaphrase);

        Image image = getImage();
        // With no host activity or no image, nothing is filled in and no download starts.
        if (image == null) {
            return;
        }
        // An image without a uid has its share, star, favourite and speak controls and their
        // labels hidden; only images with a uid get the star icon set from isStarByMe.
        if (IoUtils.isEmpty(image.getUid())) {
            // 图片没有uid时隐藏互动按钮
            btnShare.setVisibility(View.GONE);
            btnStar.setVisibility(View.GONE);
            btnAddFavourite.setVisibility(View.GONE);
            btnSpeakWord.setVisibility(View.GONE);
            lblShare.setVisibility(View.GONE);
            lblStars.setVisibility(View.GONE);
            lblSpeakWord.setVisibility(View.GONE);
        } else if (image.isStarByMe()) {
            btnStar.setImageResource(R.drawable.ic_up_on);
        } else {
            btnStar.setImageResource(R.drawable.ic_up_off);
        }

        // The download starts before the text fields are filled, but its callbacks run later and
        // look up the views again through getView.
        downloadLarge(image);

        lblDescription.setText(image.getDescription());
        if (IoUtils.isEmpty(image.getUploaderNickname())) {
            txtNickname.setVisibility(View.GONE);
        } else {
            // The nickname is shown with an "@" prefix; an empty nickname hides the field instead.
            txtNickname.setText("@" + image.getUploaderNickname());
        }
        lblStars.setText(String.valueOf(image.getStars()));


        // The word text, short paraphrase and favourite icon all come from the linked Word;
        // without one, only the two word labels are hidden.
        if (image.getWord() != null) {
            String text = image.getWord().getText();
            String paraphrases = image.getWord().getShortParaphrase();
            lblWordText.setText(text);
            lblShortParaphrase.setText(paraphrases);
            if (image.getWord().isFavourite()) {
                btnAddFavourite.setImageResource(R.drawable.ic_favourite_on);
            } else {
                btnAddFavourite.setImageResource(R.drawable.ic_favourite_off);
            }
        } else {
            // 没有关联单词时隐藏单词信息
            lblWordText.setVisibility(View.GONE);
            lblShortParaphrase.setVisibility(View.GONE);
        }

        // The VideoView is sized from the image's own dimensions, scaled by Size.scaleTo against
        // the screen size from getSize. If either dimension is zero or negative, the view keeps
        // its layout size.
        if (image.getWidth() > 0 && image.getHeight() > 0) {
            Size size = new Size(image.getWidth(), image.getHeight());
            size.scaleTo(getSize());

            VideoView vvLarge = view.findViewById(R.id.vvLarge);
            // Looping is switched on when the player is prepared, so a video replays until the
            // view stops it.
            vvLarge.setOnPreparedListener(mp -> mp.setLooping(true));

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) vvLarge.getLayoutParams();
            layoutParams.width = size.getWidth();
            layoutParams.height = size.getHeight();
            vvLarge.setLayoutParams(layoutParams);
        }

        // The zero check keeps a repeated onStart from subscribing twice. The handler receives
        // this fragment back as an argument and calls toggleStar.
        if (staredConnection == 0) {
            SimpleLargeImageActivity activity = (SimpleLargeImageActivity) getActivity();
            if (activity != null) {
                staredConnection = activity.stared.connect(this, (fragment) -> fragment.toggleStar());
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            VideoView vvLarge = view.findViewById(R.id.vvLarge);
            // Playback resumes only if showLargeFile has already given the VideoView a path and
            // made it visible. For still images, or before the download ends, nothing starts.
            if (vvLarge.getVisibility() == View.VISIBLE) {
                vvLarge.start();
            }
        }
    }

    @Override
    public void onStop() {
        // The fragment disconnects from the stared signal before super.onStop, and the id is
        // cleared only after a successful disconnect through the activity.
        if (staredConnection != 0) {
            SimpleLargeImageActivity activity = (SimpleLargeImageActivity) getActivity();
            if (activity != null) {
                activity.stared.disconnect(staredConnection);
                staredConnection = 0;
            }
        }
        super.onStop();
    }

    @Nullable
    private Image getImage() {
        // The cast assumes the host is a SimpleLargeImageActivity. A detached fragment gets null
        // here, and every caller checks for it.
        SimpleLargeImageActivity activity = (SimpleLargeImageActivity) getActivity();
        if (activity == null) {
            return null;
        }
        return activity.getImage();
    }

    @Nullable
    private LafdictServices getLafdictServices() {
        SimpleLargeImageActivity activity = (SimpleLargeImageActivity) getActivity();
        if (activity == null) {
            return null;
        }
        // The services object comes from the LafdictApplication reached through the host activity.
        LafdictApplication application = (LafdictApplication) activity.getApplication();
        return application.getLafdictServices();
    }

    /**
     * Returns the full display width and height in pixels, used as the bounding size when scaling
     * the video view.
     */
    private Size getSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        return new Size(width, height);
    }

    private void downloadLarge(Image image) {
        LafdictServices lafdict = getLafdictServices();
        Context context = getContext();
        // Without services or a context, the method returns before the spinner is shown, so no
        // loading state is left on screen.
        if (lafdict == null || context == null) {
            return;
        }
        // The spinner is shown before the request starts. The always callback hides it after both
        // success and failure, while done shows the file and fail shows the error text.
        showLoading();
        // Each callback is bound to this fragment and gets it back as an argument.
        image.downloadLarge(context)
                .done(this, (fragment, file) -> fragment.showLargeFile(file))
                .fail(this, fragment -> fragment.reportError())
                .always(this, fragment -> fragment.hideLoading());
    }

    private void showLoading() {
        View view = getView();
        if (view != null) {
            ProgressBar progressLoading = view.findViewById(R.id.progressLoading);
            progressLoading.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        View view = getView();
        if (view != null) {
            ProgressBar progressLoading = view.findViewById(R.id.progressLoading);
            progressLoading.setVisibility(View.GONE);
        }
    }

    private void reportError() {
        View view = getView();
        if (view != null) {
            TextView txtMessage = view.findViewById(R.id.txtMessage);
            // The message view is hidden until a download fails; here it gets a fixed message and
            // is made visible.
            txtMessage.setText("不能加载大图。可能是网络故障，请重试。");
            txtMessage.setVisibility(View.VISIBLE);
        }
    }

    private void showLargeFile(File file) {
        View view = getView();
        if (view == null) {
            return;
        }
        VideoView vvLarge = view.findViewById(R.id.vvLarge);
        ImageView imgLarge = view.findViewById(R.id.imgLarge);
        // The file extension decides how the file is shown. A .webm file is played in the
        // VideoView and started at once; any other file is decoded with BitmapUtils.readBitmap,
        // passing 2048 and 2048 as its limits, and shown in the ImageView.
        if (file.getName().endsWith(".webm")) {
            vvLarge.setVideoPath(file.getAbsolutePath());
            vvLarge.setVisibility(View.VISIBLE);
            vvLarge.start();
        } else {
            imgLarge.setImageBitmap(BitmapUtils.readBitmap(file.getAbsolutePath(), 2048, 2048));
            imgLarge.setVisibility(View.VISIBLE);
        }
    }

    private void share() {
        Image image = getImage();
        // Sharing needs both an image and a linked word; otherwise the tap does nothing.
        if (image == null || image.getWord() == null) {
            return;
        }
        ImageUiHelper.shareImage((LafdictActivity) getActivity(), image);
    }

    private void toggleStar() {
        Image image = getImage();
        if (image == null) {
            return;
        }
        // ImageUiHelper performs the toggle. When it is done, updateStars reads the count and flag
        // from the Image again, so the label shows whatever state the helper left on that object.
        ImageUiHelper.toggleStar((LafdictActivity) getActivity(), image)
                .done(this, fragment -> fragment.updateStars());
    }

    private void updateStars() {
        View view = getView();
        Image image = getImage();
        if (view == null || image == null) {
            return;
        }
        // Only the star count label and the star icon are updated; the other views keep the values
        // set in onStart.
        CircleImageView btnStar = view.findViewById(R.id.btnStar);
        TextView lblStars = view.findViewById(R.id.lblStars);
        lblStars.setText(String.valueOf(image.getStars()));
        if (image.isStarByMe()) {
            btnStar.setImageResource(R.drawable.ic_up_on);
        } else {
            btnStar.setImageResource(R.drawable.ic_up_off);
        }
    }

    private void showWord() {
        // Showing the word is left to the host activity, which all four text labels trigger.
        SimpleLargeImageActivity activity = (SimpleLargeImageActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.showWord();
    }

    private void speakWord() {
        SimpleLargeImageActivity activity = (SimpleLargeImageActivity) getActivity();
        if (activity == null) {
            return;
        }
        Word word = activity.getImage().getWord();
        // Nothing plays when there is no linked word or its text is empty. The fail callback is
        // bound to the activity and shows a short toast.
        if (word == null || IoUtils.isEmpty(word.getText())) {
            return;
        }
        word.play(activity)
                .fail(activity, target -> Toast.makeText(target, "不能下载声音文件。请检查网络并稍后重试。", Toast.LENGTH_SHORT).show());
    }

    private void favourite() {
        SimpleLargeImageActivity activity = (SimpleLargeImageActivity) getActivity();
        if (activity == null) {
            return;
        }
        // When the toggle is done, updateFavourite reads the word's favourite flag again and
        // redraws the icon.
        ImageUiHelper.toggleFavourite(activity, activity.getImage())
                        .done(this, fragment -> fragment.updateFavourite());
    }

    private void updateFavourite() {
        View view = getView();
        Image image = getImage();
        // Without a linked word the favourite icon is left as it is.
        if (view == null || image == null || image.getWord() == null) {
            return;
        }
        CircleImageView btnAddFavourite = view.findViewById(R.id.btnAddFavourite);
        if (image.getWord().isFavourite()) {
            btnAddFavourite.setImageResource(R.drawable.ic_favourite_on);
        } else {
            btnAddFavourite.setImageResource(R.drawable.ic_favourite_off);
        }
    }

    /**
     * Holds the fragment through a WeakReference, and onClick does nothing once that reference has
     * been cleared.
     */
    private static class MyOnClickListener implements View.OnClickListener {
        private final WeakReference<SimpleLargeImageFragment> self;

        private MyOnClickListener(SimpleLargeImageFragment self) {
            this.self = new WeakReference<>(self);
        }

        @Override
        public void onClick(View v) {
            if (self.get() == null) {
                return;
            }
            // Share and star each have a button and a label. The description, short paraphrase,
            // word text and nickname all open the word. Speak has a button and a label, while
            // favourite has only its button. Any other id is ignored.
            switch (v.getId()) {
                case R.id.btnShare:
                case R.id.lblShare:
                    self.get().share();
                    break;
                case R.id.btnStar:
                case R.id.lblStars:
                    self.get().toggleStar();
                    break;
                case R.id.lblDescription:
                case R.id.lblShortParaphrase:
                case R.id.lblWordText:
                case R.id.txtNickname:
                    self.get().showWord();
                    break;
                case R.id.btnSpeakWord:
                case R.id.lblSpeakWord:
                    self.get().speakWord();
                    break;
                case R.id.btnAddFavourite:
                    self.get().favourite();
                    break;
            }
        }
    }
}
