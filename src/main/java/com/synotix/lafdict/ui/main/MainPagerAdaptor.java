/*
 * Supplies the fragments of a four-page pager: getItem builds a new fragment for a position, and
 * getCount fixes the number of pages.
 */
package com.synotix.lafdict.ui.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The four tabs of MainActivity, in the order of its tab bar.
 */
public class MainPagerAdaptor extends FragmentPagerAdapter {
    public MainPagerAdaptor(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FrontPageFragment();
            case 1:
                return new ExplorerFragment();
            case 2:
                return new ExamFragment();
            // Position 3, and any position outside 0 to 2, gets the settings page; these cases
            // must stay in step with getCount.
            default:
                return new SettingsFragment();
        }
    }

    @Override
    public int getCount() {
        return 4;
    }
}
