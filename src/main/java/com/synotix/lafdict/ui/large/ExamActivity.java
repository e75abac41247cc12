/*
 * Runs a picture quiz: an image or looping webm video for a word is shown with four word choices,
 * one of which is replaced at random by the real word, and the answer view reveals the word, its
 * paraphrase, a thumbnail and a description. Entries come from the service into the cachedImages
 * queue; loadNext fetches one, addImage queues it and starts its downloads, and keeps fetching
 * while fewer than five are queued. showNext takes the front entry, and currentImageUid marks
 * which question is on screen so that downloads finishing after the user has moved on are dropped.
 * Deferred callbacks receive the activity as their first argument.
 */
package com.synotix.lafdict.ui.large;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.models.ExamImage;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.utils.LafdictActivity;
import com.brilefen.utils.BitmapUtils;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.IoUtils;
import com.brilefen.utils.Size;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ExamActivity extends LafdictActivity {

    /**
     * Entries fetched but not yet shown, in arrival order; showNext removes from the front and
     * addImage appends.
     */
    private final List<ExamImage> cachedImages = new ArrayList<>();
    /**
     * Null until the first question is shown; showSmall and showLarge compare the uid they were
     * started with against this value.
     */
    private String currentImageUid;

    /**
     * Only prepares views and starts prefetching; the first question is shown from onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam);

        ImageView btnBack = findViewById(R.id.btnBack);
        Button btnNext = findViewById(R.id.btnNext);
        Button btnShowAnswer = findViewById(R.id.btnShowAnswer);
        RadioButton[] choices = new RadioButton[]{
                findViewById(R.id.choice1),
                findViewById(R.id.choice2),
                findViewById(R.id.choice3),
                findViewById(R.id.choice4),
        };
        MyOnClickListener listener = new MyOnClickListener(this);
        btnBack.setOnClickListener(listener);
        btnNext.setOnClickListener(listener);
        btnShowAnswer.setOnClickListener(listener);
        for (RadioButton choice: choices) {
            choice.setOnClickListener(listener);
        }

        ImageView imgLarge = findViewById(R.id.imgLarge);
        VideoView vvLarge = findViewById(R.id.vvLarge);

        final TextView lblWordText = findViewById(R.id.lblWordText);
        final TextView lblParaphrase = findViewById(R.id.lblParaphrase);
        final ImageView imgThumbnail = findViewById(R.id.imgThumbnail);
        final TextView lblDescription = findViewById(R.id.lblDescription);

        lblWordText.setVisibility(View.GONE);
        lblParaphrase.setVisibility(View.GONE);
        imgThumbnail.setVisibility(View.GONE);
        lblDescription.setVisibility(View.GONE);
        imgLarge.setVisibility(View.INVISIBLE);
        vvLarge.setVisibility(View.GONE);
        // Looping is set when each video is prepared, so every webm question repeats until the
        // view is hidden.
        vvLarge.setOnPreparedListener((mediaPlayer) -> mediaPlayer.setLooping(true));

        // Prefetch starts here; if the queue is still empty when onStart calls showNext, that call
        // issues its own request, so two can be in flight.
        loadNext();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A question still on screen stays when the screen comes back.
        if (currentImageUid == null) {
            showNext();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        VideoView vvLarge = findViewById(R.id.vvLarge);
        // The video view is visible only after showLarge picked a webm file, so playback restarts
        // only for video questions.
        if (vvLarge.getVisibility() == View.VISIBLE) {
            vvLarge.start();
        }
    }

    /**
     * With an empty queue it shows the spinner, fetches one entry and re-enters on success; on
     * failure reportError runs, and the spinner is hidden in both cases.
     */
    private void showNext() {
        if (cachedImages.isEmpty()) {
            showLoading();
            Deferred<ExamImage, LafdictException> deferred = loadNext();
            // loadNext attached addImage to this deferred before this callback was attached, so
            // the entry is expected to be in the queue when showNext runs again.
            deferred.done(ExamActivity.this, (self) -> {
                self.showNext();
            }).always(ExamActivity.this, (self) -> {
                self.hideLoading();
            });
            return;
        }
        // Removing index 0 keeps entries in the order they arrived.
        ExamImage examImage = cachedImages.remove(0);
        // Four chosen words are needed to fill the four buttons; a shorter entry is dropped and
        // the next one is shown.
        if (examImage.getChosenWords().size() < 4) {
            // Each call removes one entry, so the recursion ends at the latest when the queue is
            // empty, which leads into the fetch branch.
            showNext();
            return;
        }
        Image image = examImage.getImage();
        currentImageUid = image.getUid();
        // Refills the queue for the entry just taken.
        loadNext();

        RadioButton[] choices = new RadioButton[]{
                findViewById(R.id.choice1),
                findViewById(R.id.choice2),
                findViewById(R.id.choice3),
                findViewById(R.id.choice4),
        };
        // All four buttons first get chosen words and are unchecked, then one random index is
        // overwritten with the real word; nextInt(4) returning 2 puts the word on choice3.
        for (int i = 0; i < 4; ++i) {
            choices[i].setText(examImage.getChosenWords().get(i));
            choices[i].setChecked(false);
        }
        int trueChoice = new Random().nextInt(4);
        String text = examImage.getImage().getWord().getText();
        choices[trueChoice].setText(text);

        ImageView imgLarge = findViewById(R.id.imgLarge);
        VideoView vvLarge = findViewById(R.id.vvLarge);

        final TextView lblWordText = findViewById(R.id.lblWordText);
        final TextView lblParaphrase = findViewById(R.id.lblParaphrase);
        final ImageView imgThumbnail = findViewById(R.id.imgThumbnail);
        final TextView lblDescription = findViewById(R.id.lblDescription);

        // Resets to the question state; imgLarge is INVISIBLE rather than GONE, so it keeps its
        // laid-out height, which getVideoMaxSize reads.
        lblWordText.setVisibility(View.GONE);
        lblParaphrase.setVisibility(View.GONE);
        imgThumbnail.setVisibility(View.GONE);
        lblDescription.setVisibility(View.GONE);
        imgLarge.setVisibility(View.INVISIBLE);
        vvLarge.setVisibility(View.GONE);

        lblWordText.setText(text);
        // Html.fromHtml treats raw newlines as plain whitespace, so they become <br/> to keep the
        // paraphrase's line breaks.
        lblParaphrase.setText(Html.fromHtml(image.getWord().getParaphrase().replace("\n", "<br/>")));
        lblDescription.setText(image.getDescription());

        // Only when the entry gives both dimensions is the video view resized to the picture's
        // proportions within getVideoMaxSize; otherwise it keeps its layout size.
        if (image.getWidth() > 0 && image.getHeight() > 0) {
            Size size = new Size(image.getWidth(), image.getHeight());
            size.scaleTo(getVideoMaxSize());
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) vvLarge.getLayoutParams();
            params.width = size.getWidth();
            params.height = size.getHeight();
            vvLarge.setLayoutParams(params);
        }

        showLoading();
        // The uid is captured because the user may press Next before the downloads finish.
        String uid = currentImageUid;
        image.downloadThumbnail(ExamActivity.this).done(this, (self, result) -> {
            self.showSmall(uid, result);
        });
        // Only the large download's completion hides the spinner; the thumbnail one does not touch
        // it.
        image.downloadLarge(ExamActivity.this).done(this, (self, result) -> {
            self.showLarge(uid, result);
        }).always(this, (self) -> {
            self.hideLoading();
        });
    }

    private void showSmall(String uid, File image) {
        // Drops a thumbnail for a question no longer on screen; the thumbnail stays hidden until
        // showAnswer makes it visible.
        if (!IoUtils.equals(uid, currentImageUid)) {
            return;
        }
        ImageView imgThumbnail = findViewById(R.id.imgThumbnail);
        imgThumbnail.setImageURI(Uri.fromFile(image));
    }

    private void showLarge(String uid, File image) {
        if (!IoUtils.equals(uid, currentImageUid)) {
            return;
        }
        VideoView vvLarge = findViewById(R.id.vvLarge);
        ImageView imgLarge = findViewById(R.id.imgLarge);
        // The file name picks the view: a .webm file plays in the VideoView, anything else is
        // decoded as a bitmap with 2048 by 2048 passed as bounds.
        if (image.getName().endsWith(".webm")) {
            vvLarge.setVideoPath(image.getAbsolutePath());
            vvLarge.setVisibility(View.VISIBLE);
            vvLarge.start();
        } else {
            Bitmap bitmap = BitmapUtils.readBitmap(image.getAbsolutePath(), 2048, 2048);
            imgLarge.setImageBitmap(bitmap);
            imgLarge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bounds are the full screen width and the current height of imgLarge; a 1080-pixel-wide
     * screen with imgLarge laid out 900 pixels tall gives Size(1080, 900).
     */
    private Size getVideoMaxSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        ImageView imgLarge = findViewById(R.id.imgLarge);
        return new Size(width, imgLarge.getHeight());
    }

    /**
     * Swaps the question media for the answer views and hides the spinner even if the large
     * download is still pending.
     */
    private void showAnswer() {
        ImageView imgLarge = findViewById(R.id.imgLarge);
        VideoView vvLarge = findViewById(R.id.vvLarge);

        final TextView lblWordText = findViewById(R.id.lblWordText);
        final TextView lblParaphrase = findViewById(R.id.lblParaphrase);
        final ImageView imgThumbnail = findViewById(R.id.imgThumbnail);
        final TextView lblDescription = findViewById(R.id.lblDescription);

        lblWordText.setVisibility(View.VISIBLE);
        lblParaphrase.setVisibility(View.VISIBLE);
        imgThumbnail.setVisibility(View.VISIBLE);
        lblDescription.setVisibility(View.VISIBLE);
        imgLarge.setVisibility(View.INVISIBLE);
        vvLarge.setVisibility(View.GONE);
        hideLoading();
    }

    /**
     * Unchecks every button but the tapped one so only one stays checked, then reveals the answer.
     */
    private void makeChoice(int choice) {
        RadioButton[] choices = new RadioButton[]{
                findViewById(R.id.choice1),
                findViewById(R.id.choice2),
                findViewById(R.id.choice3),
                findViewById(R.id.choice4),
        };
        for (int i = 0; i < choices.length; ++i) {
            if (i == choice) {
                continue;
            }
            choices[i].setChecked(false);
        }
        showAnswer();
    }

    /**
     * Fetches one entry; success queues it and failure reports an error, and the deferred is
     * returned so showNext can attach more callbacks.
     */
    private Deferred<ExamImage, LafdictException> loadNext() {
        Deferred<ExamImage, LafdictException> deferred = getLafdictServices().getNextExamImage();
        deferred.done(this, (self, result) -> {
            self.addImage(result);
        });
        deferred.fail(this, (self) -> {
            self.reportError();
        });
        return deferred;
    }

    /**
     * Both downloads start as soon as the entry arrives, and their results are not used here. With
     * four queued after this add, another is fetched; at five the chain stops.
     */
    private void addImage(ExamImage examImage) {
        examImage.getImage().downloadLarge(this);
        examImage.getImage().downloadThumbnail(this);
        cachedImages.add(examImage);
        if (cachedImages.size() < 5) {
            loadNext();
        }
    }

    private void reportError() {
        // The error toast appears only when nothing is queued; while entries remain a failed fetch
        // is silent.
        if (cachedImages.isEmpty()) {
            Toast.makeText(ExamActivity.this, "不能获取图片。请检查网络连接是否正常。", Toast.LENGTH_SHORT).show();
        }
    }

    private void showLoading() {
        ProgressBar progress = findViewById(R.id.progressLoading);
        progress.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        ProgressBar progress = findViewById(R.id.progressLoading);
        progress.setVisibility(View.GONE);
    }

    /**
     * Holds the activity weakly and does nothing once it has been collected; each view id maps to
     * one action, with choice1 to choice4 passed to makeChoice as 0 to 3.
     */
    private static class MyOnClickListener implements View.OnClickListener {

        private final WeakReference<ExamActivity> self;

        private MyOnClickListener(ExamActivity self) {
            this.self = new WeakReference<>(self);
        }

        @Override
        public void onClick(View view) {
            if (self.get() == null) {
                return ;
            }
            switch (view.getId()) {
                case R.id.btnBack: {
                    self.get().finish();
                    break;
                }
                case R.id.btnNext: {
                    self.get().showNext();
                    break;
                }
                case R.id.btnShowAnswer: {
                    self.get().showAnswer();
                    break;
                }
                case R.id.choice1: {
                    self.get().makeChoice(0);
                    break;
                }
                case R.id.choice2: {
                    self.get().makeChoice(1);
                    break;
                }
                case R.id.choice3: {
                    self.get().makeChoice(2);
                    break;
                }
                case R.id.choice4: {
                    self.get().makeChoice(3);
                    break;
                }
            }
        }
    }
}
