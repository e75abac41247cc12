/*
 * Runs a picture quiz: each question shows a large image or looping video and four word choices,
 * with the answer panel hidden until the user picks a choice or asks for the answer. Questions
 * come from a queue that loadNext and addImage fill in the background. Each arrival below five
 * queued items starts one more request. showNext takes the front item, fills the choices, puts the
 * correct word on a random button and starts the thumbnail and large downloads. currentImageUid
 * marks the question on screen, so downloads that finish after the user has moved on are dropped.
 * All clicks go through one static listener that holds the fragment weakly.
 */
package com.synotix.lafdict.ui.main;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictInternalException;
import com.synotix.lafdict.services.models.ExamImage;
import com.synotix.lafdict.services.models.Image;
import com.brilefen.utils.BitmapUtils;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.IoUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ExamFragment extends Fragment {

    /**
     * Prefetched questions in arrival order: addImage appends and showNext removes from index 0,
     * so questions are shown first in, first out.
     */
    private final List<ExamImage> cachedImages = new ArrayList<>();

    /**
     * Uid of the image now on screen, or null when this view has no question yet. showSmall and
     * showLarge compare it with the uid captured when their download started.
     */
    private String currentImageUid;

    public ExamFragment() {

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_exam, container, false);
        // Cleared for every new view so that onStart shows a fresh question instead of keeping one
        // from a destroyed view.
        currentImageUid = null;
        Button btnNext = v.findViewById(R.id.btnNext);
        Button btnShowAnswer = v.findViewById(R.id.btnShowAnswer);
        RadioButton[] choices = {
                v.findViewById(R.id.choice1),
                v.findViewById(R.id.choice2),
                v.findViewById(R.id.choice3),
                v.findViewById(R.id.choice4),
        };

        // One listener serves all six controls and tells them apart by view id.
        MyOnClickListener myOnClickListener = new MyOnClickListener(this);
        btnNext.setOnClickListener(myOnClickListener);
        btnShowAnswer.setOnClickListener(myOnClickListener);
        for (RadioButton choice : choices) {
            choice.setOnClickListener(myOnClickListener);
        }

        ImageView imgLarge = v.findViewById(R.id.imgLarge);
        VideoView vvLarge = v.findViewById(R.id.vvLarge);

        TextView lblWordText = v.findViewById(R.id.lblWordText);
        TextView lblParaphrase = v.findViewById(R.id.lblParaphrase);
        ImageView imgThumbnail = v.findViewById(R.id.imgThumbnail);
        TextView lblDescription = v.findViewById(R.id.lblDescription);

        lblWordText.setVisibility(View.GONE);
        lblParaphrase.setVisibility(View.GONE);
        imgThumbnail.setVisibility(View.GONE);
        lblDescription.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps imgLarge in the layout, so its height stays measurable
        // for getVideoMaxSize.
        imgLarge.setVisibility(View.INVISIBLE);
        vvLarge.setVisibility(View.GONE);
        // Video clips repeat until another question replaces them.
        vvLarge.setOnPreparedListener(mp -> mp.setLooping(true));

        // Starts filling the queue as soon as the view exists, so a question may already be cached
        // when onStart calls showNext.
        loadNext();

        return v;
    }


    @Override
    public void onStart() {
        super.onStart();
        // A question still on screen stays when the tab comes back; a new view shows a new one.
        if (currentImageUid == null) {
            // On a new view this may find the queue empty, in which case showNext waits for the
            // first load.
            showNext();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        View v = this.getView();
        if (v == null) {
            return;
        }
        VideoView vvLarge = v.findViewById(R.id.vvLarge);
        // A video that was on screen when the fragment paused is restarted when it resumes.
        if (vvLarge.getVisibility() == View.VISIBLE) {
            vvLarge.start();
        }
    }

    private void showNext() {
        // With nothing queued, this fetches one item and then calls showNext again. loadNext has
        // already registered addImage on that same result before this done callback. On failure
        // only the spinner is hidden, and reportError shows the toast.
        if (cachedImages.isEmpty()) {
            showLoading();
            loadNext().done(this, ExamFragment::showNext).always(this, ExamFragment::hideLoading);
            return;
        }
        ExamImage examImage = cachedImages.remove(0);
        // Items with fewer than four chosen words cannot fill the four buttons, so they are
        // discarded and the next one is tried. For example, an item with three words is skipped.
        if (examImage.getChosenWords().size() < 4) {
            showNext();
            return;
        }

        Image image = examImage.getImage();
        currentImageUid = image.getUid();
        // Each question shown asks for one more item to refill the queue.
        loadNext();
        View v = this.getView();
        if (v == null) {
            return;
        }

        RadioButton[] choices = {
                v.findViewById(R.id.choice1),
                v.findViewById(R.id.choice2),
                v.findViewById(R.id.choice3),
                v.findViewById(R.id.choice4),
        };
        for (int i = 0; i < choices.length; i++) {
            choices[i].setText(examImage.getChosenWords().get(i));
            choices[i].setChecked(false);
        }
        // The index picks which button gets the correct word, which overwrites that chosen word.
        // For example, with 2, choice3 shows the word and the other buttons keep chosen words 0, 1
        // and 3.
        int rightAnswer = new Random().nextInt(4);
        String text = examImage.getImage().getWord().getText();
        choices[rightAnswer].setText(text);

        ImageView imgLarge = v.findViewById(R.id.imgLarge);
        VideoView vvLarge = v.findViewById(R.id.vvLarge);

        TextView lblWordText = v.findViewById(R.id.lblWordText);
        TextView lblParaphrase = v.findViewById(R.id.lblParaphrase);
        ImageView imgThumbnail = v.findViewById(R.id.imgThumbnail);
        TextView lblDescription = v.findViewById(R.id.lblDescription);

        // Hides the answer panel left over from the previous question.
        lblWordText.setVisibility(View.GONE);
        lblParaphrase.setVisibility(View.GONE);
        imgThumbnail.setVisibility(View.GONE);
        lblDescription.setVisibility(View.GONE);
        imgLarge.setVisibility(View.INVISIBLE);
        vvLarge.setVisibility(View.GONE);

        lblWordText.setText(text);
        // Newlines become <br/> because Html.fromHtml treats plain newlines as ordinary
        // whitespace.
        lblParaphrase.setText(Html.fromHtml(image.getWord().getParaphrase().replace("\n", "<br/>")));
        lblDescription.setText(image.getDescription());

        // Only a known size resizes the video view; otherwise it keeps its previous layout size.
        if (image.getWidth() > 0 && image.getHeight() > 0) {
            com.brilefen.utils.Size videoSize = new com.brilefen.utils.Size(image.getWidth(), image.getHeight());
            videoSize.scaleTo(getVideoMaxSize());

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) vvLarge.getLayoutParams();
            layoutParams.width = videoSize.getWidth();
            layoutParams.height = videoSize.getHeight();
            vvLarge.setLayoutParams(layoutParams);
        }

        showLoading();
        // The local copy is captured by the callbacks, so each callback compares the uid at
        // request time with the field at delivery time.
        String currentImageUid = this.currentImageUid;
        image.downloadThumbnail(getContext()).done(this, (t, f) -> t.showSmall(currentImageUid, f));
        // The spinner is tied only to the large download; the thumbnail can still arrive after it
        // is hidden.
        image.downloadLarge(getContext()).done(this, (t, f) -> t.showLarge(currentImageUid, f))
                .always(this, ExamFragment::hideLoading);
    }

    private void showSmall(String expectedCurrentImageUid, File file) {
        // Ignores a download that belongs to a question no longer on screen.
        if (!IoUtils.equals(expectedCurrentImageUid, currentImageUid)) {
            return;
        }
        View v = this.getView();
        if (v == null) {
            return;
        }
        ImageView imgThumbnail = v.findViewById(R.id.imgThumbnail);
        imgThumbnail.setImageURI(Uri.fromFile(file));
    }

    private void showLarge(String expectedCurrentImageUid, File file) {
        if (!IoUtils.equals(expectedCurrentImageUid, currentImageUid)) {
            return;
        }
        View v = this.getView();
        if (v == null) {
            return;
        }
        VideoView vvLarge = v.findViewById(R.id.vvLarge);
        ImageView imgLarge = v.findViewById(R.id.imgLarge);
        // A .webm file plays in the video view. Any other file is decoded as a bitmap, with 2048
        // passed as both size limits to BitmapUtils.readBitmap.
        if (file.getName().endsWith(".webm")) {
            vvLarge.setVideoPath(file.getAbsolutePath());
            vvLarge.setVisibility(View.VISIBLE);
            vvLarge.start();
        } else {
            imgLarge.setImageBitmap(BitmapUtils.readBitmap(file.getAbsolutePath(), 2048, 2048));
            imgLarge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The bound is the screen width and imgLarge's current height. Before the view exists, the
     * full screen height is used.
     */
    private com.brilefen.utils.Size getVideoMaxSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        View v = getView();
        if (v == null) {
            return new com.brilefen.utils.Size(width, height);
        }
        ImageView imgLarge = v.findViewById(R.id.imgLarge);
        return new com.brilefen.utils.Size(width, imgLarge.getHeight());
    }

    /**
     * Reveals the word, paraphrase, thumbnail and description and hides the large media in their
     * place. The spinner is hidden too, because a download may still be pending.
     */
    private void showAnswer() {
        View v = this.getView();
        if (v == null) {
            return;
        }
        ImageView imgLarge = v.findViewById(R.id.imgLarge);
        VideoView vvLarge = v.findViewById(R.id.vvLarge);

        TextView lblWordText = v.findViewById(R.id.lblWordText);
        TextView lblParaphrase = v.findViewById(R.id.lblParaphrase);
        ImageView imgThumbnail = v.findViewById(R.id.imgThumbnail);
        TextView lblDescription = v.findViewById(R.id.lblDescription);

        lblWordText.setVisibility(View.VISIBLE);
        lblParaphrase.setVisibility(View.VISIBLE);
        imgThumbnail.setVisibility(View.VISIBLE);
        lblDescription.setVisibility(View.VISIBLE);
        imgLarge.setVisibility(View.INVISIBLE);
        vvLarge.setVisibility(View.GONE);
        hideLoading();
    }

    /**
     * Leaves only the clicked button checked, then reveals the answer whichever button was picked.
     */
    private void makeChoice(int choice) {
        View v = this.getView();
        if (v == null) {
            return;
        }

        RadioButton[] choices = {
                v.findViewById(R.id.choice1),
                v.findViewById(R.id.choice2),
                v.findViewById(R.id.choice3),
                v.findViewById(R.id.choice4),
        };

        for (int j = 0; j < choices.length; ++j) {
            if (j == choice) {
                continue;
            }
            choices[j].setChecked(false);
        }
        showAnswer();
    }


    /**
     * Without services, this returns a result already failed with LafdictInternalException instead
     * of null. In that case reportError is not attached.
     */
    private Deferred<ExamImage, LafdictException> loadNext() {
        LafdictServices lafdictServices = getLafdictServices();
        if (lafdictServices == null) {
            Deferred<ExamImage, LafdictException> result = new Deferred<>();
            result.errback(new LafdictInternalException());
            return result;
        }
        Deferred<ExamImage, LafdictException> result = lafdictServices.getNextExamImage();
        result.done(this, ExamFragment::addImage);
        result.fail(this, ExamFragment::reportError);
        return result;
    }


    /**
     * Null when the fragment is detached from its activity.
     */
    @Nullable
    private LafdictServices getLafdictServices() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return null;
        }
        return activity.getLafdictServices();
    }

    /**
     * Without a context the item is dropped. Both downloads start here so the media can be fetched
     * before the question is shown; their results are not used here.
     */
    private void addImage(ExamImage examImage) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        examImage.getImage().downloadLarge(context);
        examImage.getImage().downloadThumbnail(context);

        cachedImages.add(examImage);
        // Chains requests one at a time. For example, the fourth arrival makes the size four and
        // starts a fifth request, and the fifth arrival stops the chain.
        if (cachedImages.size() < 5) {
            loadNext();
        }
    }

    private void reportError() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // A failed fetch is only reported when nothing is queued, since then the user has no
        // question to move on to.
        if (cachedImages.isEmpty()) {
            Toast.makeText(context, "不能获取图片。请检查网络连接是否正常。", Toast.LENGTH_SHORT).show();
        }
    }

    private void showLoading() {
        View v = this.getView();
        if (v == null) {
            return;
        }
        ProgressBar progressLoading = v.findViewById(R.id.progressLoading);
        progressLoading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        View v = this.getView();
        if (v == null) {
            return;
        }
        ProgressBar progressLoading = v.findViewById(R.id.progressLoading);
        progressLoading.setVisibility(View.GONE);
    }

    /**
     * Holds the fragment through a WeakReference, so the views' listener does not keep it
     * reachable.
     */
    private static class MyOnClickListener implements View.OnClickListener {

        private final WeakReference<ExamFragment> self;

        private MyOnClickListener(ExamFragment self) {
            this.self = new WeakReference<>(self);
        }

        @Override
        public void onClick(View v) {
            if (self.get() == null) {
                return;
            }
            // choice1 to choice4 map to indexes 0 to 3, the same order as the choices arrays.
            switch (v.getId()) {
                case R.id.btnNext:
                    self.get().showNext();
                    break;
                case R.id.btnShowAnswer:
                    self.get().showAnswer();
                    break;
                case R.id.choice1:
                    self.get().makeChoice(0);
                    break;
                case R.id.choice2:
                    self.get().makeChoice(1);
                    break;
                case R.id.choice3:
                    self.get().makeChoice(2);
                    break;
                case R.id.choice4:
                    self.get().makeChoice(3);
                    break;
            }
        }
    }
}
