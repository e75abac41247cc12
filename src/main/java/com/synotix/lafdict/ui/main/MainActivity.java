/*
 * Runs the app's main screen: a four-page ViewPager whose tab icons and labels page it, and a
 * shared HotImageAdaptor handed out through getHotImageAdaptor. It also provides entry points that
 * open other screens. onCreate builds the tabs, initializes the services and logs startup, then
 * chains the first-run agreement dialog before the day-star dialog. Page changes from swipes or
 * tab taps go through selectPage to update the icons. Screens that need an account call showLogin
 * first and run the same method again when it completes.
 */
package com.synotix.lafdict.ui.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.services.models.UserBehaviorType;
import com.synotix.lafdict.ui.account.AccountActivity;
import com.synotix.lafdict.ui.account.MyProfileActivity;
import com.synotix.lafdict.ui.common.ShareImageDialogFragment;
import com.synotix.lafdict.ui.search.SearchActivity;
import com.synotix.lafdict.ui.settings.AboutActivity;
import com.synotix.lafdict.ui.settings.MessagesActivity;
import com.synotix.lafdict.ui.settings.ScoreRecordsActivity;
import com.synotix.lafdict.ui.settings.SettingsActivity;
import com.synotix.lafdict.ui.word.UploadImageActivity;
import com.synotix.lafdict.ui.word.WordActivity;
import com.synotix.lafdict.utils.LafdictActivity;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.Ignored;
import com.brilefen.utils.Signal;

import java.lang.ref.WeakReference;

public class MainActivity extends LafdictActivity {

    /**
     * Switches the pager to a fixed page. The activity is held weakly, so a listener kept by a
     * view does not keep it reachable, and a tap after the activity is gone does nothing.
     */
    private static class ChangeTabListener implements View.OnClickListener {

        private final WeakReference<MainActivity> self;
        private final int page;

        private ChangeTabListener(MainActivity self, int page) {
            this.self = new WeakReference<>(self);
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            if (self.get() != null) {
                ViewPager pagerMainManager = self.get().findViewById(R.id.pagerTabContent);
                pagerMainManager.setCurrentItem(this.page);
            }
        }
    }

    /**
     * Forwards every page change, from a swipe or a tab tap, to selectPage so the icons follow the
     * pager.
     */
    private static class MainTabSelectedListener extends ViewPager.SimpleOnPageChangeListener {

        private final WeakReference<MainActivity> self;

        private MainTabSelectedListener(MainActivity self) {
            this.self = new WeakReference<>(self);
        }

        @Override
        public void onPageSelected(int position) {
            if (self.get() != null) {
                self.get().selectPage(position);
            }
        }
    }

    public Signal<Integer> gotoTop = new Signal<>();
    /**
     * Emitted by the showChannel method after the pager is moved to page 1.
     */
    public Signal<String> showChannel = new Signal<>();

    private HotImageAdaptor hotImageAdaptor;
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first back
     * press on page 0 always shows the toast.
     */
    private long lastFinishedTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before setupTabs, which looks up the pager and tab views.
        setContentView(R.layout.activity_main);
        setupTabs();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        LafdictServices lafdictServices = getLafdictServices();
        lafdictServices.tryToInitialize(this);
        lafdictServices.sendUserBehavior(this, UserBehaviorType.Startup);
        // Constructing the adaptor starts its first page load right away.
        this.hotImageAdaptor = new HotImageAdaptor(lafdictServices);
        // The day star is fetched only after the first-run deferred completes, so it never appears
        // before the agreement is handled.
        doFirstRun().done(this, self -> self.getDayStar());
    }

    /**
     * Reads first_run from the "login" preferences, defaulting to true. While the flag is set, it
     * returns the agreement dialog's df deferred; otherwise it returns a deferred already given an
     * Ignored value.
     */
    private Deferred<Ignored, Ignored> doFirstRun() {
        SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
        boolean firstRun = preferences.getBoolean("first_run", true);

        if (firstRun) {
            // After a recreation the restored dialog is asked again, not stacked with a new one.
            SignAgreementDialogFragment restored = (SignAgreementDialogFragment) getSupportFragmentManager().findFragmentByTag("sign_agreement");
            if (restored != null) {
                return restored.df;
            }
            SignAgreementDialogFragment signAgreementDialogFragment = new SignAgreementDialogFragment();
            // Not cancelable, so neither back nor an outside touch can dismiss it without an
            // answer.
            signAgreementDialogFragment.setCancelable(false);
            signAgreementDialogFragment.show(getSupportFragmentManager(), "sign_agreement");
            return signAgreementDialogFragment.df;
        }
        Deferred<Ignored, Ignored> deferred = new Deferred<>();
        deferred.callback(new Ignored());
        return deferred;
    }

    private void getDayStar() {
        // A null day star ends the chain; otherwise the dialog waits until the thumbnail has
        // downloaded.
        getLafdictServices().getDayStar().done(this, (self, dayStar) -> {
            if (dayStar != null) {
                dayStar.downloadThumbnail(self).done(self, (activity, file) -> {
                    activity.showDayStar(dayStar);
                });
            }
        });
    }

    private void showDayStar(Image image) {
        // Showing a DialogFragment after the state is saved throws IllegalStateException, so the
        // dialog is dropped when the download ends while the activity is stopped.
        if (getSupportFragmentManager().isStateSaved()) {
            return;
        }
        ShareImageDialogFragment shareImageDialogFragment = new ShareImageDialogFragment();
        shareImageDialogFragment.setImage(image);
        // The title is the fixed prefix followed by the word's text.
        shareImageDialogFragment.setTitle("每日精选: " + image.getWord().getText());
        shareImageDialogFragment.show(getSupportFragmentManager(), "share_day_star");
    }

    private void setupTabs() {
        ViewPager pagerMainManager = findViewById(R.id.pagerTabContent);
        MainPagerAdaptor mainPagerAdaptor = new MainPagerAdaptor(getSupportFragmentManager());
        pagerMainManager.setAdapter(mainPagerAdaptor);
        pagerMainManager.addOnPageChangeListener(new MainTabSelectedListener(this));
        ImageView[] tabs = new ImageView[] {
                findViewById(R.id.imgDiscoveryTab),
                findViewById(R.id.imgExplorerTab),
                findViewById(R.id.imgExamTab),
                findViewById(R.id.imgSettingsTab)
        };
        TextView[] tabTexts = new TextView[]{
                findViewById(R.id.lblDiscoveryTab),
                findViewById(R.id.lblExplorerTab),
                findViewById(R.id.lblExamTab),
                findViewById(R.id.lblSettingsTab)
        };
        // The loop index is used as the page number, so both arrays must follow the pager's page
        // order. Each icon and its label share one listener.
        for (int i = 0; i < tabs.length; ++i) {
            View.OnClickListener listener = new ChangeTabListener(this, i);
            View tab = tabs[i];
            tab.setOnClickListener(listener);
            View text = tabTexts[i];
            text.setOnClickListener(listener);
        }
        // Sets the initial icons, since no page-change event fires for the starting page.
        selectPage(0);
    }

    public void showChannel(String name) {
        ((ViewPager) findViewById(R.id.pagerTabContent)).setCurrentItem(1);
        showChannel.emit(name);
    }

    @Override
    public void onBackPressed() {
        ViewPager pagerMainManager = findViewById(R.id.pagerTabContent);
        // Back first returns to page 0 from any other page.
        if (pagerMainManager.getCurrentItem() != 0) {
            pagerMainManager.setCurrentItem(0);
            return;
        }
        // Example: a press at time t shows the toast. A second press before t + 2000 ms finishes
        // the activity; a later one shows the toast again and restarts the window.
        if (System.currentTimeMillis() - lastFinishedTime > 2000) {
            lastFinishedTime = System.currentTimeMillis();
            Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }

    public void showShortMessages() {
        // When not logged in, showLogin's deferred is given a callback that calls this method
        // again, which re-checks login before opening the screen. The same pattern guards the
        // coin, score, feedback, profile and upload screens.
        if (notLogin()) {
            showLogin().done(this, (self, profile) -> self.showShortMessages());
            return;
        }
        startActivity(new Intent(this, MessagesActivity.class));
    }

    public void showCoinRecords() {
        if (notLogin()) {
            showLogin().done(this, (self, profile) -> self.showCoinRecords());
            return;
        }
        Intent intent = new Intent(this, ScoreRecordsActivity.class);
        // Coin and score records share ScoreRecordsActivity and are told apart by the "type"
        // extra.
        intent.putExtra("type", "coin");
        startActivity(intent);
    }

    public void showScoreRecords() {
        if (notLogin()) {
            showLogin().done(this, (self, profile) -> self.showScoreRecords());
            return;
        }
        Intent intent = new Intent(this, ScoreRecordsActivity.class);
        intent.putExtra("type", "score");
        startActivity(intent);
    }

    public void showRegister() {
        Intent intent = new Intent(this, AccountActivity.class);
        intent.putExtra(AccountActivity.ACTION_ARG, AccountActivity.REGISTER_ACTION);
        startActivity(intent);
    }

    public void showSearch() {
        startActivity(new Intent(this, SearchActivity.class));
    }

    public void showFeedback() {
        if (notLogin()) {
            showLogin().done(this, ((self, profile) -> self.showFeedback()));
            return;
        }
        Intent intent = new Intent(this, AboutActivity.class);
        // Feedback and about share AboutActivity and are told apart by the "page" extra.
        intent.putExtra("page", "feedback");
        startActivity(intent);
    }

    public void showAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        intent.putExtra("page", "about");
        startActivity(intent);
    }

    public void showWord(String text) {
        WordActivity.show(this, text);
    }

    public void showMyInformation() {
        if (notLogin()) {
            showLogin().done(this, MainActivity::showMyInformation);
            return;
        }
        MyProfileActivity.show(this);
    }

    public void showUploadingImage() {
        if (notLogin()) {
            showLogin().done(this, MainActivity::showUploadingImage);
            return;
        }
        UploadImageActivity.show(this);
    }

    public void showSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * page must be 0 to 3, matching the four entries of each array. The selected tab gets its on
     * icon and the others their off icons; the exam tab uses the same drawable in both states.
     */
    private void selectPage(int page) {
        ImageView[] tabs = new ImageView[]{
                findViewById(R.id.imgDiscoveryTab),
                findViewById(R.id.imgExplorerTab),
                findViewById(R.id.imgExamTab),
                findViewById(R.id.imgSettingsTab),
        };
        int[] normalIcons = new int[]{
                R.drawable.ic_discover_off,
                R.drawable.ic_dictionary_off,
                R.drawable.ic_exam,
                R.drawable.ic_personal_off
        };
        int[] selectedIcons = new int[]{
                R.drawable.ic_discover_on,
                R.drawable.ic_dictionary_on,
                R.drawable.ic_exam,
                R.drawable.ic_personal_on,
        };
        tabs[page].setImageResource(selectedIcons[page]);
        for (int j = 0; j < tabs.length; ++j) {
            if (page != j) {
                tabs[j].setImageResource(normalIcons[j]);
            }
        }
    }

    /**
     * Returns the single adaptor made in onCreate, so all callers share one list and one loading
     * state.
     */
    public HotImageAdaptor getHotImageAdaptor() {
        return hotImageAdaptor;
    }

}
