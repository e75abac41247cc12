/*
 * Runs the front page's picture jobs as a user would. Each test gets a fresh, logged-out
 * MainActivity from start(). Helpers lay out the hot list until the wanted row has a view holder,
 * then either tap its thumbnail and build the recorded SimpleLargeImageActivity, or long-press it
 * and pick an item from the front page's action menu. Server replies and image loads are polled
 * for with TestHost.waitFor.
 */
package com.synotix.lafdict.ui.large;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.TestHost;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.ui.main.FrontPageFragment;
import com.synotix.lafdict.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10, 11 and 12 on the front page's pictures, as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class PictureJobsTest {
    /**
     * Replaced before every test by start(), so no state carries over between tests.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception {
        main = TestHost.startMain(false);
    }

    /** The front page's hot picture at this row, laid out. */
    private View hotRow(int position) {
        RecyclerView list = main.findViewById(R.id.lstHotImages);
        // Nothing lays the list out under the test runner, so each poll measures it and lays it
        // out at 1080 by 1920 before asking for the row's holder. The holder appears once data has
        // arrived and the row fits.
        TestHost.waitFor(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the hot picture's thumbnail and runs the single large-picture screen it opens, once the picture shows. */
    private SimpleLargeImageActivity openLarge(int position) {
        hotRow(position).findViewById(R.id.imgThumbnail).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SimpleLargeImageActivity.class.getName(), intent.getComponent().getClassName());
        SimpleLargeImageActivity large = Robolectric.buildActivity(SimpleLargeImageActivity.class, intent).setup().get();
        // Waits for the loading indicator to be GONE, so callers see the finished picture, not the
        // spinner.
        TestHost.waitFor(() -> large.findViewById(R.id.progressLoading).getVisibility() == View.GONE);
        return large;
    }

    @Test
    public void job10_thumbnailOpensTheLargePicture() {
        SimpleLargeImageActivity large = openLarge(1);
        Image image = large.getImage();
        ImageView imgLarge = large.findViewById(R.id.imgLarge);
        assertEquals(View.VISIBLE, imgLarge.getVisibility());
        // The shown drawable's intrinsic size must equal the image's stated width and height.
        assertEquals(image.getWidth(), imgLarge.getDrawable().getIntrinsicWidth());
        assertEquals(image.getHeight(), imgLarge.getDrawable().getIntrinsicHeight());
        assertEquals(image.getWord().getText(), ((TextView) large.findViewById(R.id.lblWordText)).getText().toString());
        assertEquals(image.getDescription(), ((TextView) large.findViewById(R.id.lblDescription)).getText().toString());

        // As after a restart: the intent's token no longer gives the picture, and a swipe to its word does nothing.
        SimpleLargeImageActivity restored = Robolectric.buildActivity(SimpleLargeImageActivity.class, large.getIntent()).setup().get();
        restored.showWord();
        assertNull(shadowOf(restored).getNextStartedActivity());
    }

    @Test
    public void videoPlaysInTheVideoView() throws Exception {
        File webm = new File(main.getCacheDir(), "preview.webm");
        // Writes a few bytes just so a file exists at a .webm path. The screen is handed that path
        // as the picture.
        Files.write(webm.toPath(), new byte[]{0x1a, 0x45, (byte) 0xdf, (byte) 0xa3});
        // Waits for the hot list so image 0 exists and supplies a real word.
        TestHost.waitFor(() -> main.getHotImageAdaptor().getItemCount() > 0);
        Image image = main.getHotImageAdaptor().getImages().get(0);
        SimpleLargeImageActivity.show(main, image.getWord(), webm.getPath(), "A video.", "carol", 320, 240);
        SimpleLargeImageActivity large = Robolectric.buildActivity(SimpleLargeImageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        VideoView vvLarge = large.findViewById(R.id.vvLarge);
        assertEquals(View.VISIBLE, vvLarge.getVisibility());
        assertNull(((ImageView) large.findViewById(R.id.imgLarge)).getDrawable());
        // The video view is given the file's absolute path and is started, while the image view
        // stays empty.
        assertEquals(webm.getAbsolutePath(), shadowOf(vvLarge).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(vvLarge).getCurrentVideoState());
    }

    @Test
    public void job11_starButtonStarsAndUnstarsAndTheCountFollows() throws Exception {
        TestHost.login(main, "carol", "carol123");
        SimpleLargeImageActivity large = openLarge(2);
        TextView lblStars = large.findViewById(R.id.lblStars);
        // The count before the click decides the expected result: unstarred with 5 stars becomes
        // starred with 6; starred with 5 becomes unstarred with 4.
        int before = Integer.parseInt(lblStars.getText().toString());
        boolean starred = large.getImage().isStarByMe();
        large.findViewById(R.id.btnStar).performClick();
        TestHost.waitFor(() -> large.getImage().isStarByMe() != starred);
        assertEquals(before + (starred ? -1 : 1), Integer.parseInt(lblStars.getText().toString()));
        // The star button's icon follows the new state, on when starred and off when not.
        assertEquals(starred ? R.drawable.ic_up_off : R.drawable.ic_up_on,
                shadowOf(((ImageView) large.findViewById(R.id.btnStar)).getDrawable()).getCreatedFromResId());
        // A second click undoes the first, and the count returns to its starting value.
        large.findViewById(R.id.btnStar).performClick();
        TestHost.waitFor(() -> large.getImage().isStarByMe() == starred);
        assertEquals(before, Integer.parseInt(lblStars.getText().toString()));
    }

    private void chooseFromMenu(int row, int item) {
        hotRow(row).findViewById(R.id.imgThumbnail).performLongClick();
        // Keeps the last FrontPageFragment found among the activity's fragments; the action menu
        // lives in that fragment's child manager.
        Fragment front = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            front = f instanceof FrontPageFragment ? f : front;
        }
        // Copied into a variable that is not reassigned so the lambda below can capture it.
        Fragment page = front;
        TestHost.waitFor(() -> page.getChildFragmentManager().findFragmentByTag("image_action") != null);
        DialogFragment menu = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("image_action");
        ((AlertDialog) menu.getDialog()).getListView().performItemClick(null, item, item);
    }

    @Test
    public void job12_reportFromTheMenuNeedsLoginThenThanks() throws Exception {
        // Item 1 of the action menu is the report action. Logged out, it only shows the toast
        // asking the user to log in.
        chooseFromMenu(3, 1);
        assertTrue(ShadowToast.showedToast("还没有登录。请转到个人中心注册/登录后再次操作。"));
        TestHost.login(main, "carol", "carol123");
        chooseFromMenu(3, 1);
        // Once logged in, the same menu item sends the report, and the thanks toast arrives after
        // the server's reply.
        TestHost.waitFor(() -> "感谢你的举报，我们将尽快核实。".equals(ShadowToast.getTextOfLatestToast()));
    }
}
