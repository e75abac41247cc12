/*
 * Dialog fragment that previews an image (its word, short paraphrase, description and thumbnail)
 * and connects share buttons through ShareUiHelper. Callers set the title and image uid with
 * setTitle and setImage before showing. onCreateView then loads the image from the service cache
 * by uid and fills one SharableContent, which the share buttons read when tapped. If the
 * arguments, the activity or the cached image are missing, the layout is returned unfilled and the
 * buttons are never connected.
 */
package com.synotix.lafdict.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.utils.LafdictActivity;
import com.brilefen.utils.BitmapUtils;
import com.brilefen.utils.IoUtils;

import java.io.File;

public class ShareImageDialogFragment extends DialogFragment {

    public static final String TITLE_ARG = "title";
    public static final String IMAGE_UID_ARG = "image_uid";

    /**
     * The click listener built in setupControls holds this same object and reads it at tap time,
     * so a thumbnail replaced after the download is what later shares use.
     */
    private final SharableContent sharableContent = new SharableContent();

    /**
     * Merges into any existing arguments so setTitle and setImage can be called in either order;
     * only the uid is stored, not the Image object.
     */
    public void setImage(Image image) {
        Bundle args = getArguments();
        if(args == null){
            args = new Bundle();
        }
        String imageUid = image.getUid();
        args.putString(IMAGE_UID_ARG, imageUid);
        this.setArguments(args);
    }

    public void setTitle(String title) {
        Bundle args = getArguments();
        if(args == null){
            args = new Bundle();
        }
        args.putString(TITLE_ARG, title);
        this.setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_image, container, false);
        Bundle args = getArguments();
        if(args == null){
            return view;
        }
        String imageUid = args.getString(IMAGE_UID_ARG);
        String title = args.getString(TITLE_ARG);
        if(IoUtils.isEmpty(imageUid) || IoUtils.isEmpty(title)){
            return view;
        }

        // The cast has no check, so the fragment has to be hosted by a LafdictActivity.
        LafdictActivity activity = (LafdictActivity) getActivity();
        if(activity == null){
            return view;
        }
        LafdictServices lafdictServices = activity.getLafdictServices();
        Image image = lafdictServices.getCachedImage(imageUid);
        if(image == null){
            return view;
        }

        // 配置其他内容。
        TextView lblWordText = view.findViewById(R.id.lblWordText);
        TextView lblWordShortParaphrase = view.findViewById(R.id.lblWordShortParaphrase);
        ImageView imgThumbnail = view.findViewById(R.id.imgThumbnail);
        TextView lblDescription = view.findViewById(R.id.lblDescription);

        lblWordText.setText(title);
        lblWordShortParaphrase.setText(image.getWord().getShortParaphrase());
        lblDescription.setText(image.getDescription());
        Context context = imgThumbnail.getContext();
        // The placeholder height keeps the image's aspect ratio at a fixed width of 100: a 400 by
        // 300 image gives a ratio of 0.25 and a height of 75.
        int imgThumbnailWidth = 100;
        float ratio = (float)imgThumbnailWidth/(float)image.getWidth();
        int imgThumbnailHeight = (int)((float)image.getHeight()*ratio);
        // A random-colour placeholder fills the slot, and is the shared thumbnail, until the
        // downloaded thumbnail replaces it.
        sharableContent.setThumbnail(BitmapUtils.createRandomColorBitmap(context, imgThumbnailWidth, imgThumbnailHeight));
        imgThumbnail.setImageBitmap(sharableContent.getThumbnail());
        // Two success handlers: the first swaps the shared thumbnail for a bitmap decoded from the
        // file, the second shows the file in the view; each lambda receives the object passed to
        // done.
        image.downloadThumbnail(context)
                .done(this, (shf, file) -> shf.setImageFile(file))
                .done(imgThumbnail, (img, file) -> {
                    img.setImageURI(Uri.fromFile(file));
                });
        // The link is built from the image uid; a user parameter with the URL-encoded username is
        // added only when the profile exists and is valid.
        String shareUrl = "https://share.dictapp.example/images/" + imageUid + "/";
        Profile profile = lafdictServices.getMyProfile();
        if(profile != null && profile.isValid()){
            shareUrl += "?user=" + Uri.encode(profile.getUsername());
        }
        sharableContent.setUrl(shareUrl);
        sharableContent.setText(image.getWord().getText());
        sharableContent.setDescription(image.getWord().getShortParaphrase());
        sharableContent.setTransparent(false);
        sharableContent.setImageUrl(image.getFullThumbnail());

        ShareUiHelper.setupControls(activity, view, sharableContent);

        return view;
    }

    /**
     * Decodes the downloaded file with the 256 by 256 bounds passed to readBitmap and stores it
     * for later shares; the on-screen image is updated separately.
     */
    private void setImageFile(File f){
        sharableContent.setThumbnail(BitmapUtils.readBitmap(f.getAbsolutePath(), 256, 256));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The no-title feature must be requested before content is added to the dialog, so it is
        // requested here, right after the base dialog is built.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if(window != null){
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }
}
