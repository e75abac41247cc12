/*
 * Uploads a picture for a word in two ways. From the word page, the upload button turns
 * WordActivity's pager to the upload page; from the front page, UploadImageActivity first asks
 * SelectWordActivity for the word. Both paths use UploadImageFragment, which checks that a picture
 * is chosen and, on the second path, that the description contains the word before sending. The
 * picture comes from TestHost.pickPicture, and each description carries System.nanoTime so that
 * has can tell this run's upload from pictures left by earlier runs.
 */
package com.synotix.lafdict.ui.word;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.TestHost;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.ui.main.MainActivity;
import com.synotix.lafdict.ui.search.SelectWordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15: uploading a picture for a word, from the word page and from the front page.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {
    private static String text(Fragment fragment, int id) {
        // Reads the text of a TextView inside the fragment's root view, which must already be
        // created.
        return text(fragment.getView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean has(List<Image> images, String description) {
        // Matches the exact description string, so a unique description identifies one upload.
        return images.stream().anyMatch(i -> description.equals(i.getDescription()));
    }

    @Test
    public void uploadFromTheWordPageAfterPickingAPicture() throws Exception {
        MainActivity main = TestHost.startMain(false);
        TestHost.login(main, "alice", "alice123");
        main.showWord("apple");
        WordActivity wordActivity = Robolectric.buildActivity(WordActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The word loads in the background, so its text is polled before the page is used.
        TestHost.waitFor(() -> "apple".equals(wordActivity.getWord().getText()));
        TestHost.fragment(wordActivity, WordFragment.class).getView().findViewById(R.id.btnUpload).performClick();
        ViewPager pagerWord = wordActivity.findViewById(R.id.pagerWord);
        // Page 1 of pagerWord holds the upload fragment and page 0 the word page.
        assertEquals(1, pagerWord.getCurrentItem());

        UploadImageFragment upload = TestHost.fragment(wordActivity, UploadImageFragment.class);
        String description = "A green apple " + System.nanoTime();
        ((EditText) upload.getView().findViewById(R.id.txtDescription)).setText(description);
        upload.getView().findViewById(R.id.btnUpload).performClick();
        // Uploading with no picture chosen only shows a message and sends nothing.
        assertEquals("请选择图片。", text(upload, R.id.lblMessage));

        upload.getView().findViewById(R.id.btnSelectImage).performClick();
        TestHost.pickPicture(wordActivity, 64, 48);
        // After a 64 by 48 picture is picked, the fragment reports the size it read from the
        // picture.
        assertEquals("图片检查通过。填写描述后即上传。", text(upload, R.id.lblMessage));
        assertEquals("图片尺寸: 64x48", text(upload, R.id.lblImageSize));
        upload.getView().findViewById(R.id.btnUpload).performClick();
        TestHost.waitFor(() -> "上传成功。".equals(ShadowToast.getTextOfLatestToast()));
        // A successful upload turns the pager back to the word page.
        assertEquals(0, pagerWord.getCurrentItem());
        RecyclerView lstImages = TestHost.fragment(wordActivity, WordFragment.class).getView().findViewById(R.id.lstImages);
        lstImages.measure(0, 0);
        // A 1080 by 1920 layout binds the first rows, so position 1 has a holder.
        lstImages.layout(0, 0, 1080, 1920);
        // Position 0 is the word's paraphrase row, so the new picture is expected as the first
        // image, at position 1.
        assertEquals(description, text(lstImages.findViewHolderForAdapterPosition(1).itemView, R.id.lblDescription));
        // loadImages(true) asks the server again, confirming the upload was stored and not only
        // added to the screen.
        assertTrue(has(TestHost.await(wordActivity.getWord().loadImages(true)), description));
    }

    @Test
    public void uploadFromTheFrontPageChoosingTheWord() throws Exception {
        MainActivity main = TestHost.startMain(false);
        TestHost.login(main, "alice", "alice123");
        main.findViewById(R.id.imgUpload).performClick();
        UploadImageActivity uploadActivity = Robolectric.buildActivity(UploadImageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        UploadImageFragment upload = TestHost.fragment(uploadActivity, UploadImageFragment.class);

        upload.getView().findViewById(R.id.txtWordText).performClick();
        Intent selectIntent = shadowOf(uploadActivity).getNextStartedActivity();
        SelectWordActivity select = Robolectric.buildActivity(SelectWordActivity.class, selectIntent).setup().get();
        ((EditText) select.findViewById(R.id.txtQueryWord)).setText("banan");
        RecyclerView results = select.findViewById(R.id.lstQueryResult);
        // The prefix matches a single word, so that one row is the word to pick.
        TestHost.waitFor(() -> results.getAdapter().getItemCount() == 1);
        results.measure(0, 0);
        results.layout(0, 0, 1080, 1920);
        results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lblWordText).performClick();
        ShadowActivity selected = shadowOf(select);
        // Choosing a word finishes SelectWordActivity with a result instead of opening the word.
        assertTrue(select.isFinishing());
        // Robolectric does not return the result by itself, so it is handed to the upload screen
        // through its shadow.
        shadowOf(uploadActivity).receiveResult(selectIntent, selected.getResultCode(), selected.getResultIntent());
        TestHost.waitFor(() -> text(upload, R.id.txtWordText).equals("banana"));

        upload.getView().findViewById(R.id.btnSelectImage).performClick();
        TestHost.pickPicture(uploadActivity, 80, 60);
        EditText txtDescription = upload.getView().findViewById(R.id.txtDescription);
        txtDescription.setText("A yellow fruit");
        upload.getView().findViewById(R.id.btnUpload).performClick();
        // A description that lacks the chosen word is rejected before upload, and the message
        // names the word.
        assertEquals("描述图片时，请包含当前单词:banana", text(upload, R.id.lblMessage));

        String description = "A ripe banana " + System.nanoTime();
        txtDescription.setText(description);
        upload.getView().findViewById(R.id.btnUpload).performClick();
        // On success the upload screen closes itself, and the toast is read after that.
        TestHost.waitFor(uploadActivity::isFinishing);
        assertEquals("上传成功。", ShadowToast.getTextOfLatestToast());
        // The word is loaded from the server and its images are fetched fresh to find the new
        // description.
        List<Image> images = TestHost.await(TestHost.await(main.getLafdictServices().loadWord("banana", false)).loadImages(true));
        assertTrue(has(images, description));
    }
}
