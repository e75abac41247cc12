/*
 * Drives the search screen opened from the front page's header box, checking prefix results, hot
 * words and the stored history. Typing into the query box starts a background lookup whose results
 * fill lstQueryResult. Opening a word records it in the history, which a fresh SearchActivity
 * built from the same intent reads back from storage. One lookup is held back to show that a late
 * answer for an older query does not replace the newer list. The test ends by clearing the history
 * and checking that storage is empty as well.
 */
package com.synotix.lafdict.ui.search;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.TestHost;
import com.synotix.lafdict.ui.main.MainActivity;
import com.synotix.lafdict.ui.word.WordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.synotix.lafdict.TestHost.rowTexts;
import static com.synotix.lafdict.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: searching from the front page's search box, with hot words and the search history. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /**
     * rowTexts collects the word text of each row in the given list.
     */
    private static List<String> words(SearchActivity search, int list) {
        return rowTexts(search.findViewById(list), R.id.lblWordText);
    }

    private static void open(SearchActivity search, String word) {
        RecyclerView results = search.findViewById(R.id.lstQueryResult);
        // The word must already be a laid-out row, since indexOf gives -1 otherwise and the
        // view-holder lookup then yields null.
        int row = words(search, R.id.lstQueryResult).indexOf(word);
        results.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.lblWordText).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next screen that was opened.
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(WordActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(word, intent.getStringExtra("word_text"));
    }

    @Test
    public void searchListsWordsFromTypingHotWordsAndHistoryWhichIsKeptAndCleared() throws Exception {
        MainActivity main = TestHost.startMain(false);
        main.findViewById(R.id.txtHeaderQuery).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        EditText query = search.findViewById(R.id.txtQueryWord);

        query.setText("s");
        waitFor(() -> words(search, R.id.lstQueryResult).containsAll(Arrays.asList("smile", "split", "stick")));
        assertTrue(words(search, R.id.lstQueryResult).stream().allMatch(w -> w.startsWith("s")));
        open(search, "smile");
        // The lookup started by typing "s" again is captured here instead of run, so it can finish
        // after the "sm" lookup.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        query.setText("s");
        ShadowPausedAsyncTask.overrideExecutor(null);
        query.setText("sm");
        waitFor(() -> words(search, R.id.lstQueryResult).equals(Collections.singletonList("smile")));
        // Running the stale "s" task only now, then draining the main looper, delivers its answer
        // last; the list must still show the single "sm" match.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("smile"), words(search, R.id.lstQueryResult));
        // A prefix that matches no word empties the list rather than keeping the old rows.
        query.setText("sxq");
        waitFor(() -> words(search, R.id.lstQueryResult).isEmpty());

        ViewGroup hotWords = search.findViewById(R.id.lstHotWords);
        // The hot-word strip has six entries, and tapping one copies it into the query box, which
        // starts the same lookup as typing.
        assertEquals(6, hotWords.getChildCount());
        assertEquals("panda", ((TextView) hotWords.getChildAt(1)).getText().toString());
        hotWords.getChildAt(1).performClick();
        assertEquals("panda", query.getText().toString());
        waitFor(() -> words(search, R.id.lstQueryResult).equals(Collections.singletonList("panda")));
        open(search, "panda");
        // The most recently opened word comes first in the history list.
        assertEquals(Arrays.asList("panda", "smile"), words(search, R.id.lstHistory));

        // A new screen from the same intent reads the history asynchronously, so only the size is
        // awaited and the order is not checked.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        waitFor(() -> words(again, R.id.lstHistory).size() == 2);
        assertTrue(words(again, R.id.lstHistory).containsAll(Arrays.asList("panda", "smile")));
        RecyclerView history = again.findViewById(R.id.lstHistory);
        int row = words(again, R.id.lstHistory).indexOf("smile");
        // Tapping a history row runs a query for that word.
        history.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.lblWordText).performClick();
        waitFor(() -> words(again, R.id.lstQueryResult).equals(Collections.singletonList("smile")));

        again.findViewById(R.id.btnClearHistory).performClick();
        // Clearing empties the adapter at once, without waiting for storage.
        assertEquals(0, history.getAdapter().getItemCount());
        SearchActivity cleared = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // Queued after the screen's own reading of the history.
        assertTrue(TestHost.await(cleared.getLafdictServices().loadAllSearchHistory()).isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper is idled so the cleared screen's own load result is bound before its row
        // count is read.
        assertEquals(0, ((RecyclerView) cleared.findViewById(R.id.lstHistory)).getAdapter().getItemCount());
    }
}
