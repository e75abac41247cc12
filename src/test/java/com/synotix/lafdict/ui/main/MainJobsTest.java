/*
 * Runs MainActivity's tabs, first-run agreement, daily pick, hot feed, notification marquee,
 * explorer channels, back key and load-more footers through Robolectric. Helpers read a dialog's
 * view only while it shows, read the resource a tab icon came from, wait for the hot list or
 * notifications to load, and step a list to its footer. Server replies and layout are polled for
 * with waitFor. Activities started by clicks are recorded on the shadow and built by hand when a
 * test follows them.
 */
package com.synotix.lafdict.ui.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.TestHost;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.RuntimeData;
import com.synotix.lafdict.services.models.Notification;
import com.synotix.lafdict.ui.common.WebPageActivity;
import com.synotix.lafdict.ui.word.WordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import q.rorbin.verticaltablayout.VerticalTabLayout;

import static com.synotix.lafdict.TestHost.rowTexts;
import static com.synotix.lafdict.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-5 and 7 from MainActivity's screens, and the rules of its back key and load-more footers. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    /**
     * Returns null both when the tag is absent and when its dialog is not showing, so waitFor can
     * poll it until the dialog appears.
     */
    private static View dialogView(MainActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null || !dialog.getDialog().isShowing() ? null : dialog.getView();
    }

    private static int iconOf(MainActivity activity, int id) {
        // The resource id the tab's current drawable was created from, used to tell the on and off
        // icons apart.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static RecyclerView hotList(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.lstHotImages);
        // More than one row must show a word before the list counts as loaded.
        waitFor(() -> rowTexts(list, R.id.lblText).size() > 1);
        return list;
    }

    private static void mounted(MainActivity activity) {
        // Non-empty notifications are the sign that the services finished their first load.
        waitFor(() -> !activity.getLafdictServices().getNotifications().isEmpty());
    }

    /** Scrolls to the footer: true when it says "no more", else taps "load more". */
    private static boolean footerSaysNoMore(RecyclerView list) {
        // The footer is always the adapter's last item.
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        // The result is discarded; the call is made so the list is laid out and the footer's view
        // holder exists.
        rowTexts(list, R.id.txtNoMore);
        View footer = list.findViewHolderForAdapterPosition(last).itemView;
        if (footer.findViewById(R.id.txtNoMore).getVisibility() == View.VISIBLE) {
            return true;
        }
        // Tapping "load more" and returning false makes waitFor keep polling until a page comes
        // back empty and the footer turns to "no more".
        footer.findViewById(R.id.txtLoadMore).performClick();
        return false;
    }

    @Test
    public void startShowsFourTabsHotPicturesAndTheAgreementOnce() throws Exception {
        // With true the first-run agreement dialog is shown.
        MainActivity activity = TestHost.startMain(true);
        ViewPager pager = activity.findViewById(R.id.pagerTabContent);
        // Tapping a tab's icon or its label both switch the pager, and only the chosen tab's icon
        // is the "on" one.
        assertEquals(4, pager.getAdapter().getCount());
        activity.findViewById(R.id.imgExplorerTab).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.ic_dictionary_on, iconOf(activity, R.id.imgExplorerTab));
        assertEquals(R.drawable.ic_discover_off, iconOf(activity, R.id.imgDiscoveryTab));
        activity.findViewById(R.id.lblSettingsTab).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(R.drawable.ic_personal_on, iconOf(activity, R.id.imgSettingsTab));
        assertEquals(R.drawable.ic_dictionary_off, iconOf(activity, R.id.imgExplorerTab));
        activity.findViewById(R.id.lblDiscoveryTab).performClick();
        // The discovery tab is page 0, and the hot pictures are on it.
        assertEquals(0, pager.getCurrentItem());

        List<String> words = rowTexts(hotList(activity), R.id.lblText);
        assertTrue(words.toString(), words.contains("fish"));

        View agreement = dialogView(activity, "sign_agreement");
        agreement.findViewById(R.id.btnSign).performClick();
        // A second MainActivity after signing shows the hot list but no agreement dialog.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        hotList(again);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("sign_agreement"));
    }

    @Test
    public void agreementLinksOpenTheirPagesExitLeavesAndSignLetsTheDailyPickFollow() throws Exception {
        MainActivity activity = TestHost.startMain(true);
        View agreement = dialogView(activity, "sign_agreement");
        agreement.findViewById(R.id.lblUserAgreement).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        // Both links open pages under RuntimeData.homepage, and the web page's title shows the URL
        // it loaded.
        assertEquals(RuntimeData.homepage + "agreement/", page.getStringExtra("url"));
        WebPageActivity web = Robolectric.buildActivity(WebPageActivity.class, page).setup().get();
        assertEquals(RuntimeData.homepage + "agreement/", ((TextView) web.findViewById(R.id.lblTitle)).getText().toString());
        agreement.findViewById(R.id.lblPrivacyPolicy).performClick();
        assertEquals(RuntimeData.homepage + "privacy/", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        agreement.findViewById(R.id.btnExit).performClick();
        // Exit finishes the activity, leaving first_run unchanged for the next start.
        assertTrue(activity.isFinishing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialogView(again, "sign_agreement").findViewById(R.id.btnSign).performClick();
        // Signing dismisses the agreement and lets the daily-pick dialog follow.
        waitFor(() -> dialogView(again, "share_day_star") != null);
        assertNull(dialogView(again, "sign_agreement"));
        assertFalse(again.getSharedPreferences("login", Context.MODE_PRIVATE).getBoolean("first_run", true));
    }

    @Test
    public void dailyPickShowsOnceADayInTheShareDialog() throws Exception {
        MainActivity activity = TestHost.startMain(false);
        waitFor(() -> dialogView(activity, "share_day_star") != null);
        View pick = dialogView(activity, "share_day_star");
        String title = ((TextView) pick.findViewById(R.id.lblWordText)).getText().toString();
        assertTrue(title, title.startsWith("每日精选: "));
        String description = ((TextView) pick.findViewById(R.id.lblDescription)).getText().toString();
        // The title's prefix is six characters, so substring(6) is the word: "每日精选: fish" gives
        // "fish", which the description must contain.
        assertTrue(description, description.contains(title.substring(6)));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The pick of the day is recorded, so the service's own answer, queued after the screen's, is nothing.
        assertNull(TestHost.await(again.getLafdictServices().getDayStar()));
        // Runs the screen's own queued work; no share dialog may appear on the second start of the
        // day.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("share_day_star"));
    }

    @Test
    public void hotFeedLoadsTheNextPageAndPullToRefreshStartsOver() throws Exception {
        MainActivity activity = TestHost.startMain(false);
        RecyclerView list = hotList(activity);
        HotImageAdaptor feed = activity.getHotImageAdaptor();
        int firstPage = feed.getItemCount();

        // firstPage is the footer's position, one past the last picture.
        list.scrollToPosition(firstPage);
        // Laid out with the footer in view, the list's scroll listener asks for the next page.
        rowTexts(list, R.id.lblText);
        waitFor(() -> feed.getItemCount() > firstPage);
        // The next page continues the score order downward, so its first picture scores below the
        // first page's last.
        assertTrue(feed.getImageAt(firstPage).getScore() < feed.getImageAt(firstPage - 1).getScore());

        // A row bound to one picture, then another, shows the second when the first's download ends last.
        int last = feed.getItemCount() - 1;
        HotImageAdaptor.HotImageViewHolder row = feed.onCreateViewHolder(list, 0);
        List<Runnable> held = new ArrayList<>();
        // Captures the AsyncTask runnables instead of running them, so the two downloads can be
        // finished in a chosen order.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        feed.onBindViewHolder(row, last);
        feed.onBindViewHolder(row, last - 1);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Each bind started one download.
        assertEquals(2, held.size());
        // The later bind's download runs first and the earlier one runs last, which is the order
        // that could leave the older picture in the row.
        held.get(1).run();
        held.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        File thumbnail = TestHost.await(feed.getImageAt(last - 1).downloadThumbnail(activity));
        // The image view's private mUri field must hold the second picture's thumbnail file.
        assertEquals(Uri.fromFile(thumbnail), ReflectionHelpers.getField(row.itemView.findViewById(R.id.imgThumbnail), "mUri"));

        // A pull to refresh starts at the top of the list.
        list.scrollToPosition(0);
        rowTexts(list, R.id.lblText);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refreshLayout);
        // A pull leaves the spinner turning and calls the layout's listener when its animation ends.
        refresh.setRefreshing(true);
        // The refresh listener is private, so it is read by reflection and called the way the
        // layout would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The refresh reloads from the start, so the count falls back to one page and the spinner
        // stops.
        waitFor(() -> feed.getItemCount() == firstPage && !refresh.isRefreshing());
    }

    @Test
    public void notificationMarqueeGoesToItsChannelOrOpensItsLink() throws Exception {
        MainActivity activity = TestHost.startMain(false);
        ViewGroup marquee = activity.findViewById(R.id.mvNotification);
        // Waits until the marquee holds more than one notification view.
        waitFor(() -> marquee.getChildCount() > 1);
        VerticalTabLayout channels = activity.findViewById(R.id.tabChannels);
        RecyclerView words = activity.findViewById(R.id.lstWords);
        // Selecting another channel first makes the jump to channel 0 visible.
        channels.getTabAt(3).performClick();
        waitFor(() -> rowTexts(words, R.id.txtWord).contains("volcano"));

        // The first notification switches to the explorer tab (page 1), selects channel 0, and
        // replaces that channel's words.
        marquee.getChildAt(0).performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pagerTabContent)).getCurrentItem());
        assertEquals(0, channels.getSelectedTabPosition());
        waitFor(() -> rowTexts(words, R.id.txtWord).contains("apple"));
        assertFalse(rowTexts(words, R.id.txtWord).contains("volcano"));

        marquee.getChildAt(1).performClick();
        // The second notification starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        LafdictServices services = activity.getLafdictServices();
        Notification link = new Notification();
        link.setText("Homepage");
        // An empty channel with a URL makes the notification open the link instead.
        link.setChannel("");
        link.setUrl(RuntimeData.homepage);
        services.getNotifications().add(link);
        // Emitting the changed list makes the marquee rebuild, so the new notification is its last
        // child.
        services.notificationsChanged.emit(services.getNotifications());
        marquee.getChildAt(marquee.getChildCount() - 1).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(RuntimeData.homepage), browser.getData());
    }

    @Test
    public void explorerChannelsListTheirWordsAndARowOpensItsWord() throws Exception {
        MainActivity activity = TestHost.startMain(false);
        activity.findViewById(R.id.imgExplorerTab).performClick();
        mounted(activity);
        RecyclerView words = activity.findViewById(R.id.lstWords);
        // Channel 0 lists its words; tab 2 then replaces them with that channel's words.
        waitFor(() -> rowTexts(words, R.id.txtWord).containsAll(Arrays.asList("apple", "cat", "giraffe")));
        ((VerticalTabLayout) activity.findViewById(R.id.tabChannels)).getTabAt(2).performClick();
        waitFor(() -> rowTexts(words, R.id.txtWord).containsAll(Arrays.asList("fish", "smile", "umbrella")));
        assertFalse(rowTexts(words, R.id.txtWord).contains("apple"));
        // A divider is painted above each row but the first, the last one shown too.
        Bitmap drawn = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        words.draw(new Canvas(drawn));
        View lastRow = words.getChildAt(words.getChildCount() - 1);
        // The pixel one row above the last row's top has the divider colour, so even the last row
        // shown gets its divider.
        assertEquals(Color.parseColor("#F2F2F2"), drawn.getPixel(10, lastRow.getTop() - 1));

        int row = rowTexts(words, R.id.txtWord).indexOf("umbrella");
        words.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent word = shadowOf(activity).getNextStartedActivity();
        assertEquals(WordActivity.class.getName(), word.getComponent().getClassName());
        // The row's intent names WordActivity and carries the tapped word as "word_text".
        assertEquals("umbrella", word.getStringExtra("word_text"));
    }

    @Test
    public void backReturnsToTheFirstTabThenExitsOnTheSecondPress() throws Exception {
        MainActivity activity = TestHost.startMain(false);
        ViewPager pager = activity.findViewById(R.id.pagerTabContent);
        activity.findViewById(R.id.imgExamTab).performClick();
        // Back from any other tab first returns to tab 0. The next press only shows the "press
        // back again" toast, and a third press finishes.
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadMoreFootersSayNoMoreOnceAPageComesBackEmpty() throws Exception {
        MainActivity activity = TestHost.startMain(false);
        RecyclerView hot = hotList(activity);
        // Keeps loading hot pages until one comes back empty.
        waitFor(() -> footerSaysNoMore(hot));
        // By then the feed holds more than 20 pictures.
        assertTrue(activity.getHotImageAdaptor().getItemCount() > 20);

        activity.findViewById(R.id.imgExplorerTab).performClick();
        mounted(activity);
        RecyclerView words = activity.findViewById(R.id.lstWords);
        waitFor(() -> rowTexts(words, R.id.txtWord).contains("apple"));
        // The word list's footer follows the same rule, and the words loaded earlier stay in the
        // list.
        waitFor(() -> footerSaysNoMore(words));
        assertTrue(rowTexts(words, R.id.txtWord).contains("apple"));
    }
}
