/*
 * Runs the word page as a user does. It covers the paraphrase and picture grid, the view report
 * sent to the server, and the favourite button with and without a login. It also covers the
 * large-picture screens, comments, the speak button, and sharing through the WeChat SDK and the QQ
 * share intent. Every test starts from a fresh MainActivity, and openWord builds WordActivity with
 * its background tasks held until after the first layout, so the page shows before any answer
 * arrives. Later tests hold tasks again through ShadowPausedAsyncTask.overrideExecutor to force an
 * order, such as a late download or a page removed mid-request. recordWechat swaps the SDK object
 * inside WxUtils for a proxy that records each request and can report a chosen SDK level.
 */
package com.synotix.lafdict.ui.word;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilefen.utils.IoUtils;
import com.synotix.lafdict.LafdictApplication;
import com.synotix.lafdict.R;
import com.synotix.lafdict.TestHost;
import com.synotix.lafdict.services.models.Comment;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.ui.account.AccountActivity;
import com.synotix.lafdict.ui.account.LoginFragment;
import com.synotix.lafdict.ui.common.CommentListAdaptor;
import com.synotix.lafdict.ui.common.CommentsActivity;
import com.synotix.lafdict.ui.large.LargeImageActivity;
import com.synotix.lafdict.ui.large.SimpleLargeImageActivity;
import com.synotix.lafdict.ui.main.MainActivity;
import com.synotix.lafdict.utils.WxUtils;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 9, 13, 14 and 16 from the word page, as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class WordJobsTest {
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // Each test gets its own MainActivity, set before any helper reads main.
        main = TestHost.startMain(false);
    }

    /**
     * Opens the word page and waits until its grid shows the paraphrase and more than one loaded
     * picture. As on a device, the page lays out before the server's answers arrive.
     */
    private WordActivity openWord(String text) {
        // show starts WordActivity from main; the intent is collected below.
        WordActivity.show(main, text);
        List<Runnable> held = new ArrayList<>();
        // Tasks the page starts while being created are captured instead of run, so setup finishes
        // and lays out before any data.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        WordActivity activity = Robolectric.buildActivity(WordActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held tasks then go to the real thread pool, where they run as if the answers arrived
        // late.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        RecyclerView grid = activity.findViewById(R.id.lstImages);
        TestHost.waitFor(() -> {
            grid.measure(0, 0);
            grid.layout(0, 0, 1080, 1920);
            // The last adapter position is the lowest row, and its progress view being gone means
            // that picture has loaded.
            RecyclerView.ViewHolder last = grid.findViewHolderForAdapterPosition(grid.getAdapter().getItemCount() - 1);
            // More than two items means the paraphrase row plus at least two pictures.
            return grid.getAdapter().getItemCount() > 2 && last != null
                    && last.itemView.findViewById(R.id.progressLoading).getVisibility() == View.GONE;
        });
        return activity;
    }

    private static View row(WordActivity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.lstImages);
        // The row must already be laid out, or findViewHolderForAdapterPosition returns null.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static <T extends Fragment> T fragment(FragmentManager manager, String tag) {
        // Dialog and sheet fragments are added asynchronously, so the tag is polled before the
        // cast.
        TestHost.waitFor(() -> manager.findFragmentByTag(tag) != null);
        return (T) manager.findFragmentByTag(tag);
    }

    /** Runs the screen the activity started last, which must be of this class. */
    private static <T extends Activity> T started(Activity activity, Class<T> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A missing intent compares null with the class name, so the failure reports that no
        // screen started instead of throwing.
        assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static WordFragment wordFragment(WordActivity activity) {
        // The word page is taken as the first fragment of the activity's manager.
        return (WordFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void job8_wordPageShowsParaphraseAndPicturesAndSendsTheView() throws Exception {
        // recordRequests returns a buffer that collects the requests the services send.
        StringBuffer sent = TestHost.recordRequests(main.getLafdictServices());
        WordActivity activity = openWord("volcano");
        assertEquals("volcano", ((TextView) activity.findViewById(R.id.lblTitle)).getText().toString());
        assertEquals("n. 火山", ((TextView) row(activity, 0).findViewById(R.id.lblParaphrase)).getText().toString());
        RecyclerView grid = activity.findViewById(R.id.lstImages);
        // Row i shows image i - 1 because row 0 is the paraphrase.
        for (int i = 1; i < grid.getAdapter().getItemCount(); i++) {
            Image image = activity.getWordImageAdapter().getImages().get(i - 1);
            assertEquals(image.getDescription(), ((TextView) row(activity, i).findViewById(R.id.lblDescription)).getText().toString());
            ImageView thumbnail = row(activity, i).findViewById(R.id.imgThumbnail);
            // Each drawn thumbnail is one third the picture's width, so a 900-pixel-wide picture
            // must draw 300 wide.
            assertEquals(image.getWidth() / 3, thumbnail.getDrawable().getIntrinsicWidth());
        }
        // The view report is sent in the background, so its body is awaited before the method and
        // address are checked.
        TestHost.waitFor(() -> sent.toString().contains("\"word_text\":\"volcano\""));
        assertTrue(sent.toString().contains("POST http://api.wordbook.example/api/v1/behavior/"));
    }

    @Test
    public void job9_favouriteButtonAddsAndRemovesTheWord() throws Exception {
        TestHost.login(main, "carol", "carol123");
        WordActivity activity = openWord("ice cream");
        ImageView btnFavourite = activity.findViewById(R.id.btnFavourite);
        // The starting state comes from the server and may be either value, so the loop goes to
        // its opposite and back.
        boolean before = activity.getWord().isFavourite();
        assertEquals(before ? R.drawable.ic_favourite_on : R.drawable.ic_favourite_off,
                shadowOf(btnFavourite.getDrawable()).getCreatedFromResId());
        // The two rounds end where the word began.
        for (boolean expected : new boolean[]{!before, before}) {
            btnFavourite.performClick();
            TestHost.waitFor(() -> activity.getWord().isFavourite() == expected);
            assertEquals(expected ? "成功加入生词本。" : "取消了加入生词。", ShadowToast.getTextOfLatestToast());
            assertEquals(expected ? R.drawable.ic_favourite_on : R.drawable.ic_favourite_off,
                    shadowOf(btnFavourite.getDrawable()).getCreatedFromResId());
        }

        // The page is gone before the answer arrives: the word still changes.
        List<Runnable> held = new ArrayList<>();
        // The favourite request is held so the page can be removed before its answer arrives.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        btnFavourite.performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        WordFragment page = wordFragment(activity);
        activity.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        // Running it after removal must still update the word object, though its fragment no
        // longer has a view.
        held.forEach(Runnable::run);
        TestHost.waitFor(() -> activity.getWord().isFavourite() != before);
    }

    @Test
    public void favouriteWhileLoggedOutOpensLoginAndTogglesAfterIt() {
        WordActivity activity = openWord("stick");
        boolean before = activity.getWord().isFavourite();
        activity.findViewById(R.id.btnFavourite).performClick();
        AccountActivity account = started(activity, AccountActivity.class);
        View login = null;
        for (Fragment f : account.getSupportFragmentManager().getFragments()) {
            // The last LoginFragment among the account screen's fragments is used; the screen must
            // have one, or the setText below throws.
            login = f instanceof LoginFragment ? f.getView() : login;
        }
        ((EditText) login.findViewById(R.id.txtUsername)).setText("carol");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("carol123");
        login.findViewById(R.id.btnLogin).performClick();
        // After a successful login the account screen finishes, and the favourite tap that opened
        // it is carried out.
        TestHost.waitFor(account::isFinishing);
        TestHost.waitFor(() -> activity.getWord().isFavourite() != before);
        // The toast matches the direction of the change from the starting state.
        assertEquals(before ? "取消了加入生词。" : "成功加入生词本。", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnFavourite).performClick();
        TestHost.waitFor(() -> activity.getWord().isFavourite() == before);
    }

    @Test
    public void continuousSettingChoosesTheLargePictureScreen() {
        WordActivity activity = openWord("fish");
        SharedPreferences preference = activity.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // commit, unlike apply, has written the value before the tap reads it.
        preference.edit().putBoolean("continuous", false).commit();
        // Row 2 is the second picture; with the setting off, a tap opens the simple large-picture
        // screen.
        row(activity, 2).findViewById(R.id.imgThumbnail).performClick();
        started(activity, SimpleLargeImageActivity.class);
        preference.edit().putBoolean("continuous", true).commit();
        row(activity, 2).findViewById(R.id.imgThumbnail).performClick();
        // With the setting on, the continuous screen opens on the tapped picture, which is adapter
        // position 1 among the pictures.
        RecyclerView pages = started(activity, LargeImageActivity.class).findViewById(R.id.lstLargeImages);
        Image image = activity.getWordImageAdapter().getImages().get(1);
        TestHost.waitFor(() -> {
            pages.measure(0, 0);
            pages.layout(0, 0, 1080, 1920);
            RecyclerView.ViewHolder page = pages.findViewHolderForAdapterPosition(1);
            return page != null && page.itemView.findViewById(R.id.progressLoading).getVisibility() == View.GONE;
        });
        // The first laid-out child being position 1 shows the screen scrolled to the tapped
        // picture rather than the first one.
        View page = pages.getLayoutManager().getChildAt(0);
        assertEquals(1, pages.getChildAdapterPosition(page));
        assertEquals(image.getDescription(), ((TextView) page.findViewById(R.id.lblDescription)).getText().toString());
        // The large drawable keeps the picture's full height.
        assertEquals(image.getHeight(), ((ImageView) page.findViewById(R.id.imgLarge)).getDrawable().getIntrinsicHeight());
    }

    @Test
    public void job13_commentIconListsCommentsAndPostsOne() throws Exception {
        TestHost.login(main, "carol", "carol123");
        WordActivity activity = openWord("panda");
        row(activity, 1).findViewById(R.id.imgComment).performClick();
        CommentsActivity comments = started(activity, CommentsActivity.class);
        RecyclerView list = comments.findViewById(R.id.lstComments);
        TestHost.waitFor(() -> comments.findViewById(R.id.progressLoading).getVisibility() == View.GONE);
        int before = list.getAdapter().getItemCount();
        comments.findViewById(R.id.btnShowCommentBox).performClick();
        DialogFragment box = fragment(comments.getSupportFragmentManager(), "post_comment");
        // Posting an empty comment leaves the button enabled and adds nothing.
        box.getView().findViewById(R.id.btnPostComment).performClick();
        assertTrue(box.getView().findViewById(R.id.btnPostComment).isEnabled());
        assertEquals(before, list.getAdapter().getItemCount());
        ((EditText) box.getView().findViewById(R.id.txtContent)).setText("A panda eats bamboo.");
        box.getView().findViewById(R.id.btnPostComment).performClick();
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == before + 1);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertTrue(list.getChildCount() > 1);
        // The new comment appears as the first row.
        assertEquals("A panda eats bamboo.", ((TextView) list.getChildAt(0).findViewById(R.id.lblContent)).getText().toString());

        // A row bound to another poster's comment, then to carol's, keeps carol's avatar when the other download ends last.
        CommentListAdaptor adaptor = (CommentListAdaptor) list.getAdapter();
        List<Comment> shown = adaptor.getComments();
        // The search starts at index 1 and stops at the first comment whose avatar address differs
        // from the new comment's, so the list must hold such a comment.
        int other = 1;
        while (shown.get(other).getPosterAvatarUrl().equals(shown.get(0).getPosterAvatarUrl())) {
            other++;
        }
        // Clearing the cache makes both avatar binds start a download instead of reusing a file.
        IoUtils.deleteDirectory(comments.getCacheDir());
        CommentListAdaptor.CommentViewHolder avatarRow = adaptor.onCreateViewHolder(list, 0);
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // Binding the same holder twice, the other poster first, queues one download per bind.
        adaptor.onBindViewHolder(avatarRow, other);
        adaptor.onBindViewHolder(avatarRow, 0);
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(2, held.size());
        // The second download, for the new comment, runs first, so the one for the earlier binding
        // ends last.
        held.get(1).run();
        held.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        File avatar = TestHost.await(shown.get(0).downloadPosterAvatar(comments));
        // The image view's private mUri must point to the new comment's avatar file, showing that
        // the later download for the earlier binding did not overwrite it.
        assertEquals(Uri.fromFile(avatar), ReflectionHelpers.getField(avatarRow.itemView.findViewById(R.id.imgAvatar), "mUri"));
    }

    @Test
    public void job14_speakButtonDownloadsAndPlaysTheSound() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each shadowed player reports a 500 ms duration for any source, and the create listener
        // keeps every shadow in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        WordActivity activity = openWord("smile");
        activity.findViewById(R.id.btnSpeak).performClick();
        TestHost.waitFor(() -> !players.isEmpty());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The sound is downloaded into the cache as a single .wav file.
        File[] sounds = activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".wav"));
        assertEquals(1, sounds.length);
        // The player's data source must be that cached file.
        assertEquals(DataSource.toDataSource(activity, Uri.fromFile(sounds[0])), players.get(0).getDataSource());

        // With no media info for any source, a second tap still creates a player, and idling the
        // main looper runs the work it posted before the test ends.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        activity.findViewById(R.id.btnSpeak).performClick();
        TestHost.waitFor(() -> players.size() == 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what WxUtils hands the real WeChat SDK; a positive supported[0] answers as a WeChat of that API. */
    private List<BaseReq> recordWechat(int[] supported) throws Exception {
        // api is private, so it is read and replaced through reflection.
        WxUtils wx = ((LafdictApplication) main.getApplication()).getWxUtils();
        Field field = WxUtils.class.getDeclaredField("api");
        field.setAccessible(true);
        IWXAPI real = (IWXAPI) field.get(wx);
        List<BaseReq> sent = new ArrayList<>();
        // The proxy records each sendReq and still forwards it, and every other call, to the real
        // object.
        field.set(wx, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (p, method, args) -> {
            if (method.getName().equals("sendReq")) {
                sent.add((BaseReq) args[0]);
            } else if (method.getName().equals("getWXAppSupportAPI") && supported[0] > 0) {
                return supported[0];
            }
            return method.invoke(real, args);
        }));
        return sent;
    }

    @Test
    public void job16_shareWordToWechatChatAndQq() throws Exception {
        // A zero level leaves the SDK-level answer to the real object.
        List<BaseReq> wechat = recordWechat(new int[1]);
        WordActivity activity = openWord("gorilla");
        activity.findViewById(R.id.btnShare).performClick();
        // The share sheet is a child fragment of the word page, tagged share_word.
        View sheet = fragment(wordFragment(activity).getChildFragmentManager(), "share_word").getView();
        sheet.findViewById(R.id.imgWechat).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) wechat.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("gorilla", req.message.title);
        assertEquals("https://share.dictionary.example/words/gorilla/", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // checkArgs is the SDK's own check that the request is complete.
        assertTrue(req.checkArgs());
        sheet.findViewById(R.id.lblQQ).performClick();
        // QQ sharing starts an activity for a result, carrying the word page's address and title
        // as extras.
        Intent qq = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Tencent.ACTION_SHARE_TO_QQ, qq.getAction());
        assertEquals("https://share.dictionary.example/words/gorilla/", qq.getStringExtra("targetUrl"));
        assertEquals("gorilla", qq.getStringExtra("title"));
    }

    @Test
    public void job16_sharePictureToMomentsAndTheShareSheet() throws Exception {
        int[] supported = new int[1];
        List<BaseReq> wechat = recordWechat(supported);
        WordActivity activity = openWord("fish");
        Image image = activity.getWordImageAdapter().getImages().get(0);
        // The system frees the cache, and the sheet opens before the thumbnail downloads again:
        // the chat gets the placeholder.
        IoUtils.deleteDirectory(main.getCacheDir());
        List<Runnable> held = new ArrayList<>();
        // The thumbnail download started from the menu is held, so the chat share runs without the
        // file.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        row(activity, 1).findViewById(R.id.imgThumbnail).performLongClick();
        DialogFragment menu = fragment(wordFragment(activity).getChildFragmentManager(), "image_action");
        ((AlertDialog) menu.getDialog()).getListView().performItemClick(null, 2, 2);
        View sheet = fragment(activity.getSupportFragmentManager(), "share_image").getView();
        sheet.findViewById(R.id.imgWechat).performClick();
        // The chat request is still complete without the thumbnail and is taken off the list.
        assertTrue(((SendMessageToWX.Req) wechat.remove(0)).checkArgs());
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held tasks now run, and awaiting a fresh download makes sure the file is back before
        // Moments is tried.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        TestHost.await(image.downloadThumbnail(main));
        sheet.findViewById(R.id.imgMoments).performClick();
        // With the real SDK answering the level query, the Moments tap sends nothing.
        assertTrue(wechat.isEmpty());
        // Reporting the timeline level lets the same tap send a Moments request.
        supported[0] = Build.TIMELINE_SUPPORTED_SDK_INT;
        sheet.findViewById(R.id.imgMoments).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) wechat.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        // The shared page address includes the picture's uid.
        String url = "https://share.dictapp.example/images/" + image.getUid() + "/";
        assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.checkArgs());
        assertEquals("fish", req.message.title);
        byte[] thumb = req.message.thumbData;
        // The thumbnail bytes decode to a bitmap one third the picture's width, the same size the
        // grid draws.
        assertEquals(image.getWidth() / 3, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
        sheet.findViewById(R.id.imgWeibo).performClick();
        // The imgWeibo target opens the system chooser, whose inner intent carries the page
        // address as its text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(url, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
