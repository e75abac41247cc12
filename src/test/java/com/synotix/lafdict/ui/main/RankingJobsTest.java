/*
 * Checks the ranking fragment for a logged-in account; no tab shows it, so the test adds it by
 * hand over MainActivity's content. The test waits for the coins board to hold at least three rows
 * and reads the coins column through a full layout. It then selects the second tab and reads the
 * score column from the same RecyclerView, which the fragment refills rather than replaces.
 */
package com.synotix.lafdict.ui.main;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Job 29: the ranking screen, which no tab shows, hosted in MainActivity as a fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class RankingJobsTest {
    /** The given column of every row, after a layout pass. */
    private static List<Integer> column(RecyclerView list, int id) {
        // A zero measure spec is UNSPECIFIED, and the 100000-pixel-tall layout makes every adapter
        // row a child, so getChildCount covers the whole list rather than one screen.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 100000);
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's text must parse as an integer, or valueOf throws and the test fails.
            values.add(Integer.valueOf(((TextView) list.getChildAt(i).findViewById(id)).getText().toString()));
        }
        return values;
    }

    private static void assertDescending(List<Integer> values) {
        // Fewer than three rows would make the order check pass trivially; the list's text is used
        // as the failure message.
        assertTrue(values.toString(), values.size() >= 3);
        for (int i = 1; i < values.size(); i++) {
            // Equal neighbours pass, so ties on a board are allowed: [30, 30, 12] passes and [12,
            // 30] fails.
            assertTrue(values.toString(), values.get(i - 1) >= values.get(i));
        }
    }

    @Test
    public void job29_coinsAndScoreBoardsListUsersInOrder() throws Exception {
        MainActivity main = TestHost.startMain(false);
        TestHost.login(main, "alice", "alice123");
        RankingFragment ranking = new RankingFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ranking).commitNow();
        RecyclerView list = ranking.getView().findViewById(R.id.lstRankingStar);
        TestHost.waitFor(() -> list.getAdapter().getItemCount() >= 3);
        assertEquals("爱丽丝", ((TextView) ranking.getView().findViewById(R.id.txtNickname)).getText().toString());
        assertDescending(column(list, R.id.txtCoins));
        TabLayout tabRanking = ranking.getView().findViewById(R.id.tabRanking);
        tabRanking.getTabAt(1).select();
        TestHost.waitFor(() -> list.getAdapter().getItemCount() >= 3);
        assertDescending(column(list, R.id.txtScore));
    }
}
