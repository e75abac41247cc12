/*
 * Share dialog for the word shown by its host WordActivity. onCreateView takes the word and
 * services from the activity, shows the word's images without notice, and builds a SharableContent
 * with a share link, text, short paraphrase, launcher-icon thumbnail and logo image for
 * ShareUiHelper to wire to the dialog's controls. onCreateDialog removes the dialog's title bar.
 */
package com.synotix.lafdict.ui.word;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.models.Word;
import com.synotix.lafdict.ui.common.SharableContent;
import com.synotix.lafdict.ui.common.ShareUiHelper;

public class ShareWordDialogFragment extends DialogFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_word, container, false);

        // The host must be a WordActivity or this cast throws; a detached fragment gets the bare
        // inflated layout with nothing wired.
        WordActivity activity = (WordActivity)getActivity();
        if (activity == null) {
            return view;
        }

        RecyclerView lstImages = view.findViewById(R.id.lstImages);
        Word word = activity.getWord();
        LafdictServices lafdictServices = activity.getLafdictServices();

        // With no word, neither the image list nor the share controls are set up.
        if (word != null) {
            WordImageAdapter adapter = new WordImageAdapter(word);
            adapter.setWithNotice(false);
            WordFragment.setupImageList(lstImages, adapter);

            // Spaces in the word become '+', so "ice cream" ends the path in "ice+cream/".
            String url = "https://share.dictionary.example/words/" + word.getText().replace(" ", "+") + "/";
            Profile me = lafdictServices.getMyProfile();
            // The user query parameter is added only for a non-null profile that reports itself
            // valid.
            if (me != null && me.isValid()) {
                url += "?user=" + me.getUsername();
            }

            SharableContent content = new SharableContent();
            content.setUrl(url);
            content.setText(word.getText());
            content.setDescription(word.getShortParaphrase());
            content.setThumbnail(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            content.setTransparent(true);
            content.setImageUrl("https://static.dictionary.example/logo.png");

            ShareUiHelper.setupControls(activity, view, content);
        }
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // requestFeature works only before content is added, which holds here because the
            // fragment's view is attached after onCreateDialog returns.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Nullable
    private Word getWord() {
        WordActivity activity = (WordActivity)getActivity();
        if (activity == null) return null;
        return activity.getWord();
    }
}
