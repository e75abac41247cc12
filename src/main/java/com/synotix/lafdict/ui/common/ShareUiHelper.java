/*
 * Connects the four share targets of a share layout, each shown as an icon and a label, to one
 * click listener that sends a SharableContent out. setupControls looks up the eight views in the
 * given root and gives them all the same listener. On a tap, the listener maps the view id to a
 * target and reads the content at that moment. shareToWechat and shareToMoments pass the thumbnail
 * bitmap to the object from getWxUtils, shareToQQ passes the image URL to the object from
 * getQqUtils, and shareToWeibo opens the platform share chooser with the URL as plain text.
 */
package com.synotix.lafdict.ui.common;

import android.support.v4.app.ShareCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synotix.lafdict.LafdictApplication;
import com.synotix.lafdict.R;
import com.synotix.lafdict.utils.LafdictActivity;

import java.lang.ref.WeakReference;

public enum ShareUiHelper {
    ;

    public static final String LOGO_URL = "https://d.dictapp.example/logo.png";

    /**
     * Static, with weak references to the activity and the root view so the views holding it do
     * not keep them alive; the content is held strongly because the fragment keeps changing it
     * after setup.
     */
    private static class MyOnClickListener implements View.OnClickListener{
        private final WeakReference<View> rootWeakReference;
        private final WeakReference<LafdictActivity> lafdictActivityWeakReference;
        private final SharableContent sharableContent;

        private MyOnClickListener(LafdictActivity activity, View root, SharableContent sharableContent) {
            this.lafdictActivityWeakReference = new WeakReference<>(activity);
            this.rootWeakReference = new WeakReference<>(root);
            this.sharableContent = sharableContent;
        }

        @Override
        public void onClick(View v) {
            // A cleared root means the layout is gone, so the tap is dropped.
            if(rootWeakReference.get() == null){
                return;
            }
            int id = v.getId();
            // Icon and label ids map in pairs to the same target; any other id is ignored.
            switch (id){
                case R.id.lblWechat:
                case R.id.imgWechat:
                    shareToWechat();
                    break;
                case R.id.lblMoments:
                case R.id.imgMoments:
                    shareToMoments();
                    break;
                case R.id.lblQQ:
                case R.id.imgQQ:
                    shareToQQ();
                    break;
                case R.id.lblWeibo:
                case R.id.imgWeibo:
                    shareToWeibo();
                    break;
            }
        }

        private void shareToWechat() {
            if(lafdictActivityWeakReference.get() == null){
                return;
            }
            LafdictApplication application = (LafdictApplication) lafdictActivityWeakReference.get().getApplication();
            // The last argument is the content's transparent flag, which ShareImageDialogFragment
            // sets to false.
            application.getWxUtils().shareToChat(sharableContent.getUrl(), sharableContent.getText(), sharableContent.getDescription(), sharableContent.getThumbnail(), sharableContent.isTransparent());
        }

        private void shareToMoments() {
            if(lafdictActivityWeakReference.get() == null){
                return;
            }
            LafdictApplication application = (LafdictApplication) lafdictActivityWeakReference.get().getApplication();
            application.getWxUtils().shareToMoments(sharableContent.getUrl(), sharableContent.getText(), sharableContent.getDescription(), sharableContent.getThumbnail(), sharableContent.isTransparent());
        }

        private void shareToQQ() {
            LafdictActivity activity = lafdictActivityWeakReference.get();
            if(activity == null){
                return;
            }
            LafdictApplication application = (LafdictApplication) lafdictActivityWeakReference.get().getApplication();
            // Unlike the two calls above, this one takes the activity and a remote image URL
            // instead of the thumbnail bitmap.
            application.getQqUtils().shareToChat(activity, sharableContent.getUrl(), sharableContent.getText(), sharableContent.getDescription(), sharableContent.getImageUrl());
        }

        private void shareToWeibo() {
            if(lafdictActivityWeakReference.get() == null){
                return;
            }
            // Uses the platform share chooser: the content text becomes the chooser title, the URL
            // the shared text, and the description the subject.
            ShareCompat.IntentBuilder.from(lafdictActivityWeakReference.get())
                    .setType("text/plain")
                    .setChooserTitle(sharableContent.getText())
                    .setText(sharableContent.getUrl())
                    .setSubject(sharableContent.getDescription())
                    .startChooser();
        }
    }


    /**
     * All eight ids must exist in root; a missing one makes findViewById return null, and its
     * setOnClickListener call then throws.
     */
    public static void setupControls(LafdictActivity activity, View root, SharableContent shareContent){
        ImageView imgWechat = root.findViewById(R.id.imgWechat);
        ImageView imgMoments = root.findViewById(R.id.imgMoments);
        ImageView imgQQ = root.findViewById(R.id.imgQQ);
        ImageView imgWeibo = root.findViewById(R.id.imgWeibo);
        TextView lblWechat = root.findViewById(R.id.lblWechat);
        TextView lblMoments = root.findViewById(R.id.lblMoments);
        TextView lblQQ = root.findViewById(R.id.lblQQ);
        TextView lblWeibo = root.findViewById(R.id.lblWeibo);
        MyOnClickListener onClickListener = new MyOnClickListener(activity, root, shareContent);
        imgWechat.setOnClickListener(onClickListener);
        imgMoments.setOnClickListener(onClickListener);
        imgQQ.setOnClickListener(onClickListener);
        imgWeibo.setOnClickListener(onClickListener);
        lblWechat.setOnClickListener(onClickListener);
        lblMoments.setOnClickListener(onClickListener);
        lblQQ.setOnClickListener(onClickListener);
        lblWeibo.setOnClickListener(onClickListener);
    }

}
