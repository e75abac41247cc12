/*
 * Static helpers that carry out the image actions offered by ImageActionDialog, either through
 * ImageActionDialogListener or when called directly. Actions that wait on a result return a
 * Deferred, and failed guards come back as a Deferred already failed through errback rather than
 * as a thrown exception, so callers attach handlers the same way in every case. A null activity
 * fails with LafdictInternalException. Starring, informing and favouriting also need a logged-in
 * user, and otherwise show a toast and fail with LafdictAuthenticationException. Sharing and
 * commenting open UI and return nothing.
 */
package com.synotix.lafdict.ui.common;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictAuthenticationException;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictInternalException;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.services.models.Word;
import com.synotix.lafdict.utils.LafdictActivity;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.Ignored;
import com.brilefen.utils.IoUtils;

import java.lang.ref.WeakReference;

/**
 * An enum with no constants cannot be instantiated, so it serves only as a holder for the static
 * methods.
 */
public enum ImageUiHelper {
    ;

    /**
     * Links the dialog to these helpers for one image; the activity is held weakly so a pending
     * dialog does not keep a finished activity alive.
     */
    public static class ImageActionDialogListener implements ImageActionDialog.ActionListener{

        private final Image image;
        private final WeakReference<LafdictActivity> activityWeakReference;

        public ImageActionDialogListener(LafdictActivity activity, Image image){
            this.activityWeakReference = new WeakReference<>(activity);
            this.image = image;
        }

        @Override
        public void onAction(ImageAction imageAction) {
            LafdictActivity activity = activityWeakReference.get();
            if(activity == null){
                return;
            }
            LafdictServices lafdictServices = activityWeakReference.get().getLafdictServices();
            Deferred<Ignored, LafdictException> deferred = null;
            // Only ToggleStar, Inform and SpeakWord produce a Deferred; Share and Comment open UI
            // directly, leave deferred null and get no failure toast here.
            if(imageAction == ImageAction.ToggleStar){
                deferred = toggleStar(activity, image);
            } else if(imageAction == ImageAction.Inform){
                deferred = informImage(activity, image);
            } else if(imageAction == ImageAction.Share){
                shareImage(activity, image);
            } else if(imageAction == ImageAction.Comment) {
                commentImage(activity, image);
            } else if(imageAction == ImageAction.SpeakWord) {
                deferred = speakWord(activity, image);
            }
            if(deferred != null){
                // A single failure toast is attached to whichever action returned a Deferred.
                deferred.fail(activity, (act, exception) -> Toast.makeText(act, "操作不成功。请检查网络并稍微重试。", Toast.LENGTH_SHORT).show());
            }
        }
    }

    /**
     * Both public overloads call the private toggleStar, passing either an Image or a uid and null
     * for the other.
     */
    public static Deferred<Ignored, LafdictException> toggleStar(@Nullable LafdictActivity activity, Image image){
        return ImageUiHelper.toggleStar(activity, image, null);
    }

    public static Deferred<Ignored, LafdictException> toggleStar(@Nullable LafdictActivity activity, String imageUid) {
        return ImageUiHelper.toggleStar(activity, null, imageUid);
    }

    /**
     * Order matters: the activity is checked first because the services come from it, then login,
     * then the image is resolved. An Image passed in is used as is; otherwise a null or empty uid,
     * or a uid for which getCachedImage returns null, fails with LafdictInternalException.
     */
    private static Deferred<Ignored, LafdictException> toggleStar(@Nullable LafdictActivity activity, @Nullable Image image, @Nullable String uid){
        if(activity == null){
            Deferred<Ignored, LafdictException> deferred = new Deferred<>();
            deferred.errback(new LafdictInternalException());
            return deferred;
        }
        LafdictServices lafdictServices = activity.getLafdictServices();
        if(!lafdictServices.isLogin()){
            Toast.makeText(activity,
                    "还没有登录。请转到个人中心注册/登录后再次操作。",
                    Toast.LENGTH_SHORT).show();
            Deferred<Ignored, LafdictException> deferred = new Deferred<>();
            deferred.errback(new LafdictAuthenticationException());
            return deferred;
        }
        if(image == null){
            if(IoUtils.isEmpty(uid)){
                image = null;
            } else {
                image = lafdictServices.getCachedImage(uid);
            }
        }
        if(image == null){
            Deferred<Ignored, LafdictException> deferred = new Deferred<>();
            deferred.errback(new LafdictInternalException());
            return deferred;
        }
        return image.toggleStar();
    }

    public static Deferred<Ignored, LafdictException> informImage(@Nullable LafdictActivity activity, Image image){
        if(activity == null){
            Deferred<Ignored, LafdictException> deferred = new Deferred<>();
            deferred.errback(new LafdictInternalException());
            return deferred;
        }
        LafdictServices lafdictServices = activity.getLafdictServices();
        if(!lafdictServices.isLogin()){
            Toast.makeText(activity,
                    "还没有登录。请转到个人中心注册/登录后再次操作。",
                    Toast.LENGTH_SHORT).show();
            Deferred<Ignored, LafdictException> deferred = new Deferred<>();
            deferred.errback(new LafdictAuthenticationException());
            return deferred;
        }
        // image must be non-null here; the thanks toast is attached only to success, and the same
        // Deferred is returned so callers can add their own handlers.
        Deferred<Ignored, LafdictException> deferred = image.inform();
        deferred.done(activity, a -> {
            Toast.makeText(a, "感谢你的举报，我们将尽快核实。", Toast.LENGTH_SHORT).show();
        });
        return deferred;
    }

    /**
     * Resolves the uid through the image cache; a null activity or a null cache result does
     * nothing.
     */
    public static void shareImage(@Nullable LafdictActivity activity, String imageUid){
        if(activity == null){
            return;
        }
        LafdictServices lafdictServices = activity.getLafdictServices();
        Image image = lafdictServices.getCachedImage(imageUid);
        if(image == null){
            return;
        }
        shareImage(activity, image);
    }

    /**
     * The dialog keeps only the image uid and the title in its arguments and looks the image up in
     * the cache again when its view is built.
     */
    public static void shareImage(@Nullable LafdictActivity activity, Image image){
        if(activity == null){
            return;
        }
        ShareImageDialogFragment shareImageDialogFragment = new ShareImageDialogFragment();
        shareImageDialogFragment.setTitle("分享图片: " + image.getWord().getText());
        shareImageDialogFragment.setImage(image);
        shareImageDialogFragment.show(activity.getSupportFragmentManager(), "share_image");
    }

    public static void commentImage(@Nullable Activity activity, Image image){
        if(activity == null){
            return;
        }
        CommentsActivity.show(activity, image);
    }

    /**
     * Fails with LafdictInternalException when there is no activity, no word, or a word with empty
     * text.
     */
    public static Deferred<Ignored, LafdictException> speakWord(@Nullable Activity activity, Image image){
        if(activity == null){
            Deferred<Ignored, LafdictException> deferred = new Deferred<>();
            deferred.errback(new LafdictInternalException());
            return deferred;
        }
        Word word = image.getWord();
        if(word == null || IoUtils.isEmpty(word.getText())){
            Deferred<Ignored, LafdictException> deferred = new Deferred<>();
            deferred.errback(new LafdictInternalException());
            return deferred;
        }

        // A new Deferred is returned instead of the one from word.play, so its success value
        // becomes Ignored; success and failure of the playback are forwarded to it, and a
        // download-failure toast is attached to the playback result as well.
        Deferred<Ignored, LafdictException> deferred = new Deferred<>();
        word.play(activity)
                .fail(activity, (act, exception) -> Toast.makeText(act, "不能下载声音文件。请检查网络并稍后重试。", Toast.LENGTH_SHORT).show())
                .done(deferred, wrapper -> wrapper.callback(new Ignored()))
                .fail(deferred, Deferred::errback)
        ;

        return deferred;
    }

    /**
     * Same guards as informImage, plus a check that the image has a uid and its word has text; the
     * toggle runs on the word, not on the image.
     */
    public static Deferred<Ignored, LafdictException> toggleFavourite(@Nullable LafdictActivity activity, Image image){
        if (activity == null) {
            Deferred<Ignored, LafdictException> deferred = new Deferred<>();
            deferred.errback(new LafdictInternalException());
            return deferred;
        }
        LafdictServices lafdictServices = activity.getLafdictServices();
        if (!lafdictServices.isLogin()) {
            Toast.makeText(activity,
                    "还没有登录。请转到个人中心注册/登录后再次操作。",
                    Toast.LENGTH_SHORT).show();
            Deferred<Ignored, LafdictException> deferred = new Deferred<>();
            deferred.errback(new LafdictAuthenticationException());
            return deferred;
        }
        Word word = image.getWord();
        if(IoUtils.isEmpty(image.getUid()) || word == null || IoUtils.isEmpty(word.getText())){
            Deferred<Ignored, LafdictException> deferred = new Deferred<>();
            deferred.errback(new LafdictInternalException());
            return deferred;
        }
        // Unlike informImage, this method attaches its own failure toast before returning.
        return word.toggleFavourite().fail(activity, act -> Toast.makeText(act, "操作不成功。请检查网络并稍微重试。", Toast.LENGTH_SHORT).show());
    }
}
