/*
 * An activity that shows a single large image and receives its Image through the application's
 * sendData/receiveData, with only a token string carried in the Intent. The two static show
 * overloads either forward an existing Image or build one from loose fields. Touch events feed a
 * gesture detector: an upward fling shows a toast, a downward or rightward fling closes the
 * screen, and a leftward fling opens the word's page. A double tap emits stared for images that
 * have a uid. Handled flings closer together than 200 ms are ignored.
 */
package com.synotix.lafdict.ui.large;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.ActionBar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.synotix.lafdict.LafdictApplication;
import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.services.models.Word;
import com.synotix.lafdict.ui.word.WordActivity;
import com.synotix.lafdict.utils.LafdictActivity;
import com.brilefen.utils.IoUtils;
import com.brilefen.utils.Signal;

import java.lang.ref.WeakReference;
import java.util.Date;

public class SimpleLargeImageActivity extends LafdictActivity {
    /**
     * Emitted from starImage on a double tap.
     */
    Signal<Image> stared = new Signal<>();
    private Image image;
    private GestureDetectorCompat gestureDetector;
    private static final String IMAGE_ARG = "image";
    private static final String DO_SHOW_WORD_ARG = "do_show_word";

    public static void show(Activity activity, Image image, boolean doShowWord) {
        LafdictApplication app = (LafdictApplication) activity.getApplication();
        // The Image itself stays with the application; only the returned token travels in the
        // Intent.
        String token = app.sendData(image);
        Intent intent = new Intent(activity, SimpleLargeImageActivity.class);
        intent.putExtra(IMAGE_ARG, token);
        intent.putExtra(DO_SHOW_WORD_ARG, doShowWord);
        activity.startActivity(intent);
    }

    /**
     * The Image built here has no uid set, so starImage ignores double taps, and the word jump is
     * always disabled.
     */
    public static void show(Activity activity, Word word, String fullPath, String description, String uploaderNickname, int width, int height) {
        LafdictApplication app = (LafdictApplication) activity.getApplication();
        LafdictServices services = app.getLafdictServices();
        Image image = new Image(services, word);
        image.setCreated(new Date());
        image.setDescription(description);
        image.setFullPath(fullPath);
        image.setWidth(width);
        image.setHeight(height);
        image.setUploaderNickname(uploaderNickname);
        String token = app.sendData(image);
        Intent intent = new Intent(activity, SimpleLargeImageActivity.class);
        intent.putExtra(IMAGE_ARG, token);
        intent.putExtra(DO_SHOW_WORD_ARG, false);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_large_image);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        ImageView btnBack = findViewById(R.id.btnBack);
        // The back button's listener reaches the activity through a weak reference.
        WeakReference<SimpleLargeImageActivity> self = new WeakReference<>(this);
        btnBack.setOnClickListener(v -> {
            if (self.get() == null) {
                return;
            }
            self.get().finish();
        });
        Intent intent = getIntent();
        // These early returns leave image null and the gesture detector unset.
        if (intent == null) {
            return;
        }
        String imageToken = intent.getStringExtra(IMAGE_ARG);
        if (IoUtils.isEmpty(imageToken)) {
            return;
        }
        LafdictApplication app = (LafdictApplication) getApplication();
        // Retrieves the object stored under the token by sendData.
        image = (Image) app.receiveData(imageToken);
        MyOnGestureListener myOnGestureListener = new MyOnGestureListener(this);
        gestureDetector = new GestureDetectorCompat(this, myOnGestureListener);
        gestureDetector.setOnDoubleTapListener(myOnGestureListener);
    }

    public Image getImage() {
        return image;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.gestureDetector.onTouchEvent(event);
    }

    private static class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        private final WeakReference<SimpleLargeImageActivity> self;
        /**
         * Starts at construction time, so flings in the listener's first 200 ms are ignored too.
         */
        private long lastActiveTime = System.currentTimeMillis();

        private MyOnGestureListener(SimpleLargeImageActivity self) {
            this.self = new WeakReference<>(self);
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent start, MotionEvent end, float vX, float vY) {
            long now = System.currentTimeMillis();
            // Cooldown: a fling less than 200 ms after the last handled one is rejected.
            if (now - lastActiveTime < 200) {
                return false;
            }
            if (self.get() == null) {
                return false;
            }
            if (start == null || end == null) {
                return false;
            }
            // Distances are in pixels and velocities in pixels per second. Vertical checks run
            // first, so a diagonal fling that passes both is treated as vertical. E.g. start (100,
            // 400), end (20, 300) and vY of -500 counts as an upward fling even though X moved 80.
            final int Y_DIST_THRESHOLD = 60;
            final float Y_VELOCITY_THRESHOLD = 300;
            final float velocityYAbs = Math.abs(vY);
            final int X_DIST_THRESHOLD = 60;
            final float X_VELOCITY_THRESHOLD = 75;
            final float velocityXAbs = Math.abs(vX);
            final float startX = start.getX();
            final float endX = end.getX();
            final float startY = start.getY();
            final float endY = end.getY();
            if (startY - endY > Y_DIST_THRESHOLD && velocityYAbs > Y_VELOCITY_THRESHOLD) {
                // 大图模式下上滑，提示如何开启连续浏览
                lastActiveTime = now;
                self.get().showNotice();
                return true;
            } else if (endY - startY > Y_DIST_THRESHOLD && velocityYAbs > Y_VELOCITY_THRESHOLD) {
                // 大图模式下下滑，立即关闭
                lastActiveTime = now;
                self.get().finish();
                return true;
            } else if (startX - endX > X_DIST_THRESHOLD && velocityXAbs > X_VELOCITY_THRESHOLD) {
                lastActiveTime = now;
                self.get().showWord();
                return true;
            } else if (endX - startX > X_DIST_THRESHOLD && velocityXAbs > X_VELOCITY_THRESHOLD) {
                // 大图模式下侧滑，立即返回原来的界面
                lastActiveTime = now;
                self.get().finish();
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (self.get() == null) {
                return false;
            }
            self.get().starImage();
            return true;
        }

    }

    /**
     * A missing intent or a missing extra counts as allowed; the activity finishes after launching
     * WordActivity.
     */
    void showWord() {
        Intent intent = getIntent();
        boolean shouldBeShown = intent == null || intent.getBooleanExtra(DO_SHOW_WORD_ARG, true);
        if (!shouldBeShown) {
            return;
        }
        if (image == null || image.getWord() == null || IoUtils.isEmpty(image.getWord().getText())) {
            return;
        }
        WordActivity.show(this, image.getWord().getText());
        finish();
    }

    /**
     * Images without a uid are never starred.
     */
    private void starImage() {
        if (image == null || IoUtils.isEmpty(image.getUid())) {
            return;
        }
        stared.emit(image);
    }

    /**
     * Shown for an upward fling.
     */
    private void showNotice() {
        Toast.makeText(this, "连续浏览图片降低学习效率。如需启用，可以在“设置”页面内开启。", Toast.LENGTH_SHORT).show();
    }
}
