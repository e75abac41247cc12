/*
 * Hosts a two-page ViewPager, with the profile page at index 0 and the nickname page at index 1.
 * It keeps the lblHeadline title matched to the page on screen. The title is set in two places: by
 * the page-change listener for swipes, and directly by showMyProfile and showChangeNickname, which
 * fragments call to switch pages. The on-screen back button and the system back key follow the
 * same rule. On the nickname page they return to the profile page, and only on the profile page do
 * they leave the activity.
 */
package com.synotix.lafdict.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.ui.main.MainActivity;
import com.synotix.lafdict.utils.LafdictActivity;

import java.lang.ref.WeakReference;

public class MyProfileActivity extends LafdictActivity {
    /**
     * Takes a MainActivity, so callers start it from the main screen with an explicit intent and
     * no extras.
     */
    public static void show(MainActivity context) {
        Intent intent = new Intent(context, MyProfileActivity.class);
        context.startActivity(intent);
    }

    /**
     * getCount fixes the positions at 0 and 1; any position other than 0 gets a
     * ChangeNicknameFragment.
     */
    private static class MyProfilePagerAdapter extends FragmentPagerAdapter {
        private MyProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if(position == 0) {
                return new MyProfileFragment();
            }
            else {
                return new ChangeNicknameFragment();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Holds the activity weakly so the pager's listener list does not keep a finished activity
     * alive.
     */
    private static class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private final WeakReference<MyProfileActivity> self;

        private MyOnPageChangeListener(MyProfileActivity self) {
            this.self = new WeakReference<>(self);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if(self.get() == null) return;
            TextView lblHeadline = self.get().findViewById(R.id.lblHeadline);
            // The titles match those set by showMyProfile and showChangeNickname; a change to one
            // pair must be made to the other.
            switch (position) {
                case 0:
                    lblHeadline.setText("我的帐号");
                    break;
                case 1:
                    lblHeadline.setText("修改用户名");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ViewPager pagerAbout = findViewById(R.id.pagerAbout);
        pagerAbout.setAdapter(new MyProfilePagerAdapter(getSupportFragmentManager()));
        pagerAbout.addOnPageChangeListener(new MyOnPageChangeListener(this));
        ImageView btnBack = findViewById(R.id.btnBack);
        WeakReference<MyProfileActivity> self = new WeakReference<>(this);
        btnBack.setOnClickListener(v->{if (self.get() != null) self.get().back();});
        // The title is set directly here rather than left to the listener, so the first page has
        // its headline before any swipe.
        showMyProfile();
    }


    public void showMyProfile() {
        ViewPager pagerAbout = findViewById(R.id.pagerAbout);
        pagerAbout.setCurrentItem(0);
        TextView lblHeadline = findViewById(R.id.lblHeadline);
        lblHeadline.setText("我的帐号");
    }

    /**
     * Called by the profile fragment. The headline is set here as well as in the listener, so the
     * title is right even if no page-selected event is delivered.
     */
    public void showChangeNickname() {
        ViewPager pagerAbout = findViewById(R.id.pagerAbout);
        pagerAbout.setCurrentItem(1);
        TextView lblHeadline = findViewById(R.id.lblHeadline);
        lblHeadline.setText("修改用户名");
    }

    /**
     * On page 1 (nickname), back returns to page 0; on page 0 it finishes the activity.
     */
    private void back() {
        ViewPager pagerAbout = findViewById(R.id.pagerAbout);
        if(pagerAbout.getCurrentItem() == 0) finish();
        else showMyProfile();
    }

    /**
     * Same rule as back(), but page 0 defers to the default back handling instead of calling
     * finish directly.
     */
    @Override
    public void onBackPressed() {
        ViewPager pagerAbout = findViewById(R.id.pagerAbout);
        if(pagerAbout.getCurrentItem() == 0) super.onBackPressed();
        else showMyProfile();
    }
}
