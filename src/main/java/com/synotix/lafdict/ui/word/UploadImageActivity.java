/*
 * Hosts the image-upload layout with no word attached, serving as the
 * UploadImageFragmentContainer. Asking for the word page closes it, returning to whoever called
 * show.
 */
package com.synotix.lafdict.ui.word;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.models.Word;
import com.synotix.lafdict.utils.LafdictActivity;

public class UploadImageActivity extends LafdictActivity implements UploadImageFragmentContainer {

    public static void show(Activity sender) {
        // The intent has no extras, so nothing about a word is passed in.
        Intent intent = new Intent(sender, UploadImageActivity.class);
        sender.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_image);
    }

    @Override
    public void showWordPage() {
        finish();
    }

    @Override
    public Word getWord() {
        return null;
    }

}
