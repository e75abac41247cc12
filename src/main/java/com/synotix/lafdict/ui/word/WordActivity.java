/*
 * Shows one word in a two-page ViewPager, with the word page first and the image upload page
 * second, and acts as the upload page's container. onCreate takes the word from the services cache
 * when it is present. Otherwise it shows a placeholder word until loadWord completes, then swaps
 * in the loaded word and refreshes the header. The WordImageAdapter holds the current word for
 * both pages, and getWord reads it from there. Back on the upload page returns to the word page,
 * and speak keeps at most one sound download running.
 */
package com.synotix.lafdict.ui.word;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.models.UserBehaviorType;
import com.synotix.lafdict.services.models.Word;
import com.synotix.lafdict.utils.LafdictActivity;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.IoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WordActivity extends LafdictActivity implements UploadImageFragmentContainer {
    /**
     * Intent extra key for the word text; the same key labels the word in the ViewWord behaviour
     * report.
     */
    private static final String WORD_TEXT_ARG = "word_text";
    private WordImageAdapter wordImageAdapter;
    @Nullable
    private Deferred<File, LafdictException> downloadSoundTask;
    private boolean supportTTS;

    public static void show(Activity activity, String wordText) {
        Intent intent = new Intent(activity, WordActivity.class);
        intent.putExtra(WORD_TEXT_ARG, wordText);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word);
        Bundle extras = getIntent().getExtras();
        // Without extras the method stops after setting the layout, so no word adapter or pager
        // adapter is created and no view is reported.
        if (extras == null) {
            return;
        }

        String wordText = extras.getString(WORD_TEXT_ARG);
        LafdictServices lafdictServices = getLafdictServices();

        Word cachedWord = lafdictServices.getCachedWord(wordText);
        if (cachedWord != null) {
            wordImageAdapter = new WordImageAdapter(cachedWord);
            // A cached word may lack its images. Null images trigger a load with the progress bar
            // shown, and the always callback hides the bar whether the load succeeds or fails.
            if (cachedWord.getImages() == null) {
                wordImageAdapter.setWithNotice(false);
                showLoading();
                cachedWord.loadImages(false).always(this, WordActivity::hideLoading);
            }
        } else {
            // Placeholder with empty lists so the pages can render at once. Its text "loading" is
            // also what getWord and getWordText report until the load finishes.
            Word word = new Word(lafdictServices);
            word.setFavourite(false);
            word.setImages(new ArrayList<>(0));
            word.setComments(new ArrayList<>(0));
            word.setText("loading");
            word.setParaphrase("正在加载中。。。");
            // The first callback swaps the loaded word into the adapter, and the second refreshes
            // the header.
            lafdictServices.loadWord(wordText, true)
                    .done(this, (activity, loadedWord) -> activity.wordImageAdapter
                            .setWord(loadedWord))
                    .done(this, WordActivity::showWordHeader);
            wordImageAdapter = new WordImageAdapter(word);
        }

        ViewPager pagerWord = findViewById(R.id.pagerWord);
        WordPagerAdapter wordPagerAdapter = new WordPagerAdapter(getSupportFragmentManager());
        pagerWord.setAdapter(wordPagerAdapter);
        pagerWord.setCurrentItem(0);

        HashMap<String, String> info = new HashMap<>(1);
        // String.valueOf turns a missing text into the string "null" rather than putting null into
        // the map.
        info.put(WORD_TEXT_ARG, String.valueOf(wordText));
        lafdictServices.sendUserBehavior(this, UserBehaviorType.ViewWord, info);
    }

    /**
     * The word page's title and favourite icon were set from the placeholder; the loaded word
     * replaces them once the page is there.
     */
    private void showWordHeader(Word word) {
        TextView lblTitle = findViewById(R.id.lblTitle);
        ImageView btnFavourite = findViewById(R.id.btnFavourite);
        // lblTitle is looked up on the current layout and may be absent. Only the title is
        // null-checked, so the favourite button is expected whenever the title exists.
        if (lblTitle != null) {
            lblTitle.setText(word.getText());
            btnFavourite.setImageResource(word.isFavourite() ? R.drawable.ic_favourite_on : R.drawable.ic_favourite_off);
        }
    }

    public WordImageAdapter getWordImageAdapter() {
        return wordImageAdapter;
    }

    /**
     * Two fixed pages: position 0 builds WordFragment and any other position builds
     * UploadImageFragment. showWordPage and showUploadingImagePage switch between them by index.
     */
    private static class WordPagerAdapter extends FragmentPagerAdapter {
        private WordPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new WordFragment();
            } else {
                return new UploadImageFragment();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public void showWordPage() {
        ViewPager pagerWord = findViewById(R.id.pagerWord);
        pagerWord.setCurrentItem(0);
    }

    public void showUploadingImagePage() {
        ViewPager pagerWord = findViewById(R.id.pagerWord);
        pagerWord.setCurrentItem(1);
    }

    @Override
    public void onBackPressed() {
        ViewPager pagerWord = findViewById(R.id.pagerWord);
        if (pagerWord.getCurrentItem() == 1) {
            pagerWord.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    public void speak() {
        Word word = wordImageAdapter.getWord();
        // With no word, an empty text or no sound reference there is nothing to play.
        if (word == null || IoUtils.isEmpty(word.getText()) || IoUtils.isEmpty(word.getSound())) {
            return;
        }
        // While a download is pending, further taps are ignored. The always callback clears the
        // field so the next tap can start again, and a failure shows a toast asking the user to
        // check the network.
        if (downloadSoundTask == null) {
            downloadSoundTask = word.play(this);
            downloadSoundTask.fail(this, (activity, e) -> Toast.makeText(activity, "不能下载声音文件。请检查网络并稍后重试。", Toast.LENGTH_SHORT).show());
            downloadSoundTask.always(this, activity -> activity.downloadSoundTask = null);
        }
    }

    public void showLoading() {
        ProgressBar progressLoadingWord = findViewById(R.id.progressLoadingWord);
        progressLoadingWord.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        ProgressBar progressLoadingWord = findViewById(R.id.progressLoadingWord);
        progressLoadingWord.setVisibility(View.GONE);
    }

    @Override
    public Word getWord() {
        return wordImageAdapter.getWord();
    }
}
