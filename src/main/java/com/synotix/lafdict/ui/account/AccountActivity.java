/*
 * Hosts the login and registration pages in a two-page ViewPager, login at index 0 and register at
 * index 1, and picks the starting page from the intent's action extra. Its fragments switch pages
 * through showLogin and showRegister and reach the shared services through getLafdictServices.
 */
package com.synotix.lafdict.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.synotix.lafdict.LafdictApplication;
import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.utils.ActivityHelper;

public class AccountActivity  extends AppCompatActivity {

    public static final String ACTION_ARG = "action";
    public static final String LOGIN_ACTION = "login";
    public static final String REGISTER_ACTION = "register";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        ViewPager pager = findViewById(R.id.pagerAccount);
        pager.setAdapter(new AccountFragmentPagerAdapter(getSupportFragmentManager()));

        // Registration is the default when there is no intent, no extras or no action key; any
        // other value, not only login, opens the login page.
        String action = REGISTER_ACTION;
        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle args = intent.getExtras();
            if (args != null) {
                action = args.getString(ACTION_ARG);
                if (action == null) {
                    action = REGISTER_ACTION;
                }
            }
        }
        if (REGISTER_ACTION.equals(action)) {
            pager.setCurrentItem(1);
        } else {
            pager.setCurrentItem(0);
        }
        ActivityHelper.setWindowColors(this);
    }

    @NonNull
    public LafdictServices getLafdictServices() {
        // Requires the application object to be a LafdictApplication, otherwise the cast throws.
        return ((LafdictApplication) this.getApplication()).getLafdictServices();
    }

    public void showLogin() {
        ViewPager pager = findViewById(R.id.pagerAccount);
        pager.setCurrentItem(0);
    }

    public void showRegister() {
        ViewPager pager = findViewById(R.id.pagerAccount);
        pager.setCurrentItem(1);
    }




    private static class AccountFragmentPagerAdapter extends FragmentPagerAdapter {

        @SuppressWarnings("deprecation")
        private AccountFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Nullable
        @Override
        public Fragment getItem(int position) {
            // Positions must match the page indexes the activity uses, 0 for login and 1 for
            // register; any other position yields null.
            switch (position) {
                case 0:
                    return new LoginFragment();
                case 1:
                    return new RegisterFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            // Must stay in step with the cases in getItem.
            return 2;
        }
    }

}
