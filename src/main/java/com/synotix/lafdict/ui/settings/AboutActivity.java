/*
 * onCreate installs a two-page pager, keeps a headline label in step with the selected page, opens
 * the page the intent asks for and wires the back button. HEADLINES both titles the pages and,
 * through getCount, sets how many there are.
 */
package com.synotix.lafdict.ui.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.utils.LafdictActivity;

import java.lang.ref.WeakReference;

/**
 * The about page (0) and the feedback page (1); the extra "page" ("about" or "feedback") chooses
 * the one shown.
 */
public class AboutActivity extends LafdictActivity {
    private static final String PAGE_ARG = "page";
    /**
     * Index order must match getItem: 0 for about, 1 for feedback.
     */
    private static final String[] HEADLINES = {"关于", "意见反馈"};

    /**
     * Static, so the adapter holds no reference to the activity.
     */
    private static class AboutPagerAdapter extends FragmentPagerAdapter {
        private AboutPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 yields the feedback page.
            return position == 0 ? new AboutFragment() : new FeedbackFragment();
        }

        @Override
        public int getCount() {
            return HEADLINES.length;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ViewPager pagerAbout = findViewById(R.id.pagerAbout);
        pagerAbout.setAdapter(new AboutPagerAdapter(getSupportFragmentManager()));
        TextView lblHeadline = findViewById(R.id.lblHeadline);
        // Added before setCurrentItem, so opening on page 1 also updates the headline through this
        // listener.
        pagerAbout.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                lblHeadline.setText(HEADLINES[position]);
            }
        });
        // A missing or unknown extra opens page 0.
        int page = "feedback".equals(getIntent().getStringExtra(PAGE_ARG)) ? 1 : 0;
        pagerAbout.setCurrentItem(page);
        // Set directly because selecting page 0, which is already current, fires no
        // onPageSelected.
        lblHeadline.setText(HEADLINES[page]);
        ImageView btnBack = findViewById(R.id.btnBack);
        // Held weakly so the click handler does not keep the activity alive; a click after the
        // activity is gone does nothing.
        WeakReference<AboutActivity> self = new WeakReference<>(this);
        btnBack.setOnClickListener(v -> {
            if (self.get() != null) self.get().finish();
        });
    }
}
