/*
 * Exercises the personal tab of MainActivity against a local HTTP server on the loopback address:
 * daily check-in, messages, score and coin records, feedback, the about pages and the settings
 * screen. Each test first runs personalTab or TestHost.startMain, which sets the main field that
 * next, bobStarsAlicesPicture and the tests read. Robolectric does not start the screens the tab
 * opens, so next takes the intent the tab sent and builds that activity by hand. Paged lists are
 * read by tapping their footer through loadAll and then collecting row texts with rows.
 */
package com.synotix.lafdict.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.brilefen.http.HttpSession;
import com.synotix.lafdict.R;
import com.synotix.lafdict.StandInServer;
import com.synotix.lafdict.TestHost;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.RuntimeData;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.ui.account.AccountActivity;
import com.synotix.lafdict.ui.common.WebPageActivity;
import com.synotix.lafdict.ui.main.MainActivity;
import com.synotix.lafdict.ui.main.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 23-28 from the personal tab (SettingsFragment) of MainActivity, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalJobsTest {
    /**
     * Base API address of the local server, used in job24 to send a logout from a second session.
     */
    private static final String STAND_IN = "http://127.0.0.1:" + StandInServer.PORT + "/api/v1/";
    /**
     * Set at the start of each test, before any helper that logs in or opens a screen; the helpers
     * read it instead of taking a parameter.
     */
    private MainActivity main;

    /** Starts the app and shows the personal tab. */
    private View personalTab() throws Exception {
        main = TestHost.startMain(false);
        // The tab's fragment may attach after the click returns, so its view is polled for rather
        // than read at once.
        main.findViewById(R.id.imgSettingsTab).performClick();
        TestHost.waitFor(() -> TestHost.fragment(main, SettingsFragment.class) != null
                && TestHost.fragment(main, SettingsFragment.class).getView() != null);
        return TestHost.fragment(main, SettingsFragment.class).getView();
    }

    /** Runs the activity that from started, which must be of the given class. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // The queued intent is consumed, so calling next twice after one tap fails on a null
        // intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views and fragments
        // exist on return.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The texts of the given view in every row, after a layout pass. */
    private static List<String> rows(RecyclerView list, int id) {
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            // Rows without this view, such as the paging footer, are skipped rather than failing.
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static RecyclerView layout(RecyclerView list) {
        list.measure(0, 0);
        // A zero spec measures as UNSPECIFIED, and the very tall layout makes every row a child.
        list.layout(0, 0, 1080, 100000);
        return list;
    }

    /** Taps the load-more footer, as a user does, until it shows that there is no more. */
    private static void loadAll(RecyclerView list) {
        TestHost.waitFor(() -> {
            // The footer is taken as the last laid-out child, which holds only because the layout
            // is tall enough to include every row.
            View footer = layout(list).getChildAt(list.getChildCount() - 1);
            if (footer.findViewById(R.id.txtNoMore).getVisibility() == View.VISIBLE) {
                return true;
            }
            // Returning false after the tap makes waitFor call this block again, so each round
            // asks for one more page until the no-more text shows.
            footer.findViewById(R.id.txtLoadMore).performClick();
            return false;
        });
    }

    /** bob stars one of alice's pictures at least n times (each new star sends her a message). */
    private void bobStarsAlicesPicture(int n) throws Exception {
        TestHost.login(main, "bob", "bob123");
        TestHost.waitFor(() -> main.getHotImageAdaptor().getItemCount() > 0);
        // The first hot picture uploaded by the "alice" account is used; get() throws if none is
        // among the loaded hot images.
        Image image = main.getHotImageAdaptor().getImages().stream()
                .filter(i -> "alice".equals(i.getUploaderName())).findFirst().get();
        // toggleStar alternates, so 2n+2 toggles end in the starting state and include n+1 stars
        // whichever state the picture began in; for n = 11 that is 24 calls with 12 stars.
        for (int k = 0; k < 2 * n + 2; k++) {
            TestHost.await(image.toggleStar());
        }
    }

    @Test
    public void job23_checkInAfterLoginUpdatesScoreAndButton() throws Exception {
        View tab = personalTab();
        Button btnDayCheckIn = tab.findViewById(R.id.btnDayCheckIn);
        // Tapping while logged out opens the account screen instead of checking in.
        btnDayCheckIn.performClick();
        next(main, AccountActivity.class);
        // Registering there completes the pending check-in, since the button text then changes
        // without a second tap.
        TestHost.registerNewUser(main);
        TestHost.waitFor(() -> "完成签到".contentEquals(btnDayCheckIn.getText()));
        assertEquals("签到成功！", ShadowToast.getTextOfLatestToast());
        // The background is compared by the resource id that Robolectric's drawable shadow
        // records.
        assertEquals(R.drawable.checkin_button_background_off, shadowOf(btnDayCheckIn.getBackground()).getCreatedFromResId());
        TextView txtScore = tab.findViewById(R.id.txtScore);
        TestHost.waitFor(() -> "15".contentEquals(txtScore.getText()));
        // A second tap after a successful check-in only shows a toast.
        btnDayCheckIn.performClick();
        assertEquals("已经签到了！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job24_messagesListedPageByPageAndAllMarkedRead() throws Exception {
        View tab = personalTab();
        // The stars come from a second account so that the messages arrive for the uploader, who
        // logs in next.
        bobStarsAlicesPicture(11);
        TestHost.login(main, "alice", "alice123");
        tab.findViewById(R.id.lblMessages).performClick();
        MessagesActivity messages = next(main, MessagesActivity.class);
        RecyclerView lstMessages = messages.findViewById(R.id.lstMessages);
        loadAll(lstMessages);
        List<String> texts = rows(lstMessages, R.id.lblContent);
        assertTrue(texts.size() > 10);
        // Requiring eleven matching rows ties the message count to the bobStarsAlicesPicture(11)
        // call above.
        assertTrue(texts.stream().filter(t -> t.startsWith("鲍勃 赞了你的图片")).count() >= 11);
        // Her session ends on the server, as when she logs out on another phone: not a remote
        // message, so the screen's own text is shown.
        HttpSession phone = new HttpSession();
        // The app's saved sessionid cookie is copied into a separate HttpSession, so this logout
        // ends the same server session the app is using.
        phone.updateCookie(STAND_IN, new HttpCookie("sessionid", main.getSharedPreferences("login", 0).getString("sessionid", "")));
        phone.post(STAND_IN + "logout/");
        messages.findViewById(R.id.btnReadAll).performClick();
        // The app's session is now rejected, so mark-all-read fails and the screen shows its own
        // error text.
        TestHost.waitFor(() -> "操作失败。请检查网络后重试。".equals(ShadowToast.getTextOfLatestToast()));
        TestHost.login(main, "alice", "alice123");
        messages.findViewById(R.id.btnReadAll).performClick();
        TestHost.waitFor(() -> "已全部标记为已读".equals(ShadowToast.getTextOfLatestToast()));
        // A fresh login reads the profile from the server, proving the unread count was cleared
        // there and not only on screen.
        assertEquals(0, TestHost.login(main, "alice", "alice123").getUnreadMessages());
    }

    @Test
    public void job24_draggingTheFrontPageBadgeAwayMarksAllRead() throws Exception {
        main = TestHost.startMain(false);
        bobStarsAlicesPicture(1);
        TestHost.login(main, "alice", "alice123");
        ViewGroup box = (ViewGroup) main.findViewById(R.id.imgUnreadMessages).getParent();
        // The badge is the second child of the unread icon's container.
        TextView badge = (TextView) box.getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertNotEquals("0", badge.getText().toString());
        long t = SystemClock.uptimeMillis();
        // A press at (0, 0) and a release at (400, 400) 100 ms later make the drag that pulls the
        // badge away.
        badge.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        badge.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400, 400, 0));
        // The local profile is polled first; the login after it checks the server's count.
        TestHost.waitFor(() -> main.getLafdictServices().getMyProfile().getUnreadMessages() == 0);
        assertEquals(0, TestHost.login(main, "alice", "alice123").getUnreadMessages());
    }

    @Test
    public void job25_scoreAndCoinRecordsFromPersonalTab() throws Exception {
        View tab = personalTab();
        // A newly registered user who checks in once has exactly the records listed below.
        TestHost.await(TestHost.registerNewUser(main).checkIn());
        tab.findViewById(R.id.lblScoreRecords).performClick();
        ScoreRecordsActivity scores = next(main, ScoreRecordsActivity.class);
        RecyclerView lstScoreRecords = scores.findViewById(R.id.lstScoreRecords);
        loadAll(lstScoreRecords);
        assertEquals("积分记录", ((TextView) scores.findViewById(R.id.lblHeadline)).getText().toString());
        // List.of equality also checks the row order and that no other record was loaded.
        assertEquals(List.of("签到获得5个积分", "注册获得10个积分"), rows(lstScoreRecords, R.id.lblReason));
        tab.findViewById(R.id.lblCoinRecords).performClick();
        // Coin records reuse ScoreRecordsActivity and its list id, and only the headline tells the
        // two apart.
        ScoreRecordsActivity coins = next(main, ScoreRecordsActivity.class);
        RecyclerView lstCoinRecords = coins.findViewById(R.id.lstScoreRecords);
        loadAll(lstCoinRecords);
        assertEquals("金币记录", ((TextView) coins.findViewById(R.id.lblHeadline)).getText().toString());
        assertEquals(List.of("签到获得1个金币"), rows(lstCoinRecords, R.id.lblReason));
    }

    @Test
    public void job26_feedbackAfterLoginIsSent() throws Exception {
        View tab = personalTab();
        tab.findViewById(R.id.lblFeedBack).performClick();
        // Feedback needs a login, so the account screen opens; after logging in, the tab goes
        // straight on to AboutActivity without a second tap.
        next(main, AccountActivity.class);
        TestHost.login(main, "carol", "carol123");
        AboutActivity about = next(main, AboutActivity.class);
        assertEquals("意见反馈", ((TextView) about.findViewById(R.id.lblHeadline)).getText().toString());
        TestHost.waitFor(() -> TestHost.fragment(about, FeedbackFragment.class) != null);
        View page = TestHost.fragment(about, FeedbackFragment.class).getView();
        // Sending with an empty content box shows a message in lblMessage instead of sending.
        page.findViewById(R.id.btnSend).performClick();
        TextView lblMessage = page.findViewById(R.id.lblMessage);
        TestHost.waitFor(() -> "反馈内容不能为空。".contentEquals(lblMessage.getText()));
        ((EditText) page.findViewById(R.id.txtContent)).setText("Please add more words.");
        ((EditText) page.findViewById(R.id.txtMail)).setText("carol@mail.example");
        // With content filled in, the feedback goes to the server and lblMessage changes again
        // once the answer arrives, so it is polled.
        page.findViewById(R.id.btnSend).performClick();
        TestHost.waitFor(() -> "感谢您的反馈！".contentEquals(lblMessage.getText()));
    }

    @Test
    public void job27_aboutPageAndItsAgreementPages() throws Exception {
        View tab = personalTab();
        tab.findViewById(R.id.lblAbout).performClick();
        AboutActivity about = next(main, AboutActivity.class);
        assertEquals("关于", ((TextView) about.findViewById(R.id.lblHeadline)).getText().toString());
        TestHost.waitFor(() -> TestHost.fragment(about, AboutFragment.class) != null);
        View page = TestHost.fragment(about, AboutFragment.class).getView();
        // The app name label is compared with RuntimeData rather than with a fixed string.
        assertEquals(RuntimeData.applicationName, ((TextView) page.findViewById(R.id.lblAppName)).getText().toString());
        page.findViewById(R.id.lblUserAgreement).performClick();
        WebPageActivity agreement = next(about, WebPageActivity.class);
        // The web page screen's title shows the address it was opened with, built from
        // RuntimeData.homepage.
        assertEquals(RuntimeData.homepage + "agreement/", ((TextView) agreement.findViewById(R.id.lblTitle)).getText().toString());
        page.findViewById(R.id.lblPrivacyPolicy).performClick();
        WebPageActivity privacy = next(about, WebPageActivity.class);
        assertEquals(RuntimeData.homepage + "privacy/", ((TextView) privacy.findViewById(R.id.lblTitle)).getText().toString());
    }

    @Test
    public void job28_continuousSwitchAndClearCache() throws Exception {
        View tab = personalTab();
        LafdictServices services = main.getLafdictServices();
        TestHost.waitFor(() -> main.getHotImageAdaptor().getItemCount() > 0);
        Image image = main.getHotImageAdaptor().getImageAt(0);
        // Downloading one thumbnail puts a file in the cache and a row in the cache table, so
        // clearing has something to remove.
        File thumbnail = TestHost.await(image.downloadThumbnail(main));
        TestHost.waitFor(() -> !services.getDatabaseHelper().loadCache().isEmpty());
        tab.findViewById(R.id.lblSettings).performClick();
        SettingsActivity settings = next(main, SettingsActivity.class);
        Switch continuous = settings.findViewById(R.id.switchContinuousLargeImages);
        // The switch starts off because Robolectric gives each test empty shared preferences.
        assertFalse(continuous.isChecked());
        continuous.performClick();
        // The tap writes the "continuous" key at once, before the screen closes.
        assertTrue(main.getSharedPreferences("preference", 0).getBoolean("continuous", false));
        TextView lblClearCache = settings.findViewById(R.id.lblClearCache);
        assertNotEquals("缓存文件: 0 B", lblClearCache.getText().toString());
        settings.findViewById(R.id.btnClearCache).performClick();
        // The size label changes on the tap itself, and the file and the cached-file lookup are
        // gone by the next lines, while the cache table is emptied in the background and so is
        // polled.
        assertEquals("缓存文件: 0 B", lblClearCache.getText().toString());
        assertFalse(thumbnail.exists());
        assertNull(services.getCachedFile(image.getFullThumbnail()));
        TestHost.waitFor(() -> services.getDatabaseHelper().loadCache().isEmpty());
        tab.findViewById(R.id.lblSettings).performClick();
        // A new settings screen reads the saved preference, so its switch shows checked.
        assertTrue(((Switch) next(main, SettingsActivity.class).findViewById(R.id.switchContinuousLargeImages)).isChecked());
    }

    @Test
    public void pagingFooter_emptyFirstPageShowsNoMore() throws Exception {
        View tab = personalTab();
        // A new account has no coin records yet.
        TestHost.registerNewUser(main);
        tab.findViewById(R.id.imgCoinRecords).performClick();
        RecyclerView list = next(main, ScoreRecordsActivity.class).findViewById(R.id.lstScoreRecords);
        loadAll(list);
        // The only adapter item left is the footer, which loadAll has already seen showing the
        // no-more text.
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
