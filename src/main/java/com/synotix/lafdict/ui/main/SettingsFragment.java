/*
 * Shows the signed-in user's profile summary and a menu of entries, and routes every tap to a
 * navigation method on the hosting MainActivity. One static listener, holding the fragment only
 * weakly, dispatches taps by view id. onStart fills the views from the current profile and
 * subscribes to login-state changes so they refresh on sign-in or sign-out, and onStop
 * unsubscribes. Daily check-in sends the user to login first when no valid profile exists. It
 * compares today's formatted date with the profile's last check-in day and, after the server
 * accepts, stores today locally so the button switches to its done look.
 */
package com.synotix.lafdict.ui.main;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.Profile;
import com.brilefen.utils.IoUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.Date;

public class SettingsFragment extends Fragment {
    /**
     * Handle returned by loginStateChanged.connect, with 0 meaning no subscription; onStart
     * connects only while it is 0 and onStop resets it to 0, so one stop/start cycle never leaves
     * two handlers attached.
     */
    private int loginStateConnection;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        TextView btnLogin = root.findViewById(R.id.btnLogin);
        Button btnDayCheckIn = root.findViewById(R.id.btnDayCheckIn);
        CircleImageView imgMyAvatar = root.findViewById(R.id.imgMyAvatar);
        TextView txtNickname = root.findViewById(R.id.txtNickname);
        TextView lblMyInformation = root.findViewById(R.id.lblMyInformation);
        TextView lblMessages = root.findViewById(R.id.lblMessages);
        TextView lblScoreRecords = root.findViewById(R.id.lblScoreRecords);
        TextView lblCoinRecords = root.findViewById(R.id.lblCoinRecords);
        TextView lblSettings = root.findViewById(R.id.lblSettings);
        TextView lblFeedBack = root.findViewById(R.id.lblFeedBack);
        TextView lblAbout = root.findViewById(R.id.lblAbout);
        TextView lblUpdate = root.findViewById(R.id.lblUpdate);
        ImageView imgMessages = root.findViewById(R.id.imgMessages);
        ImageView imgMyInformation = root.findViewById(R.id.imgMyInformation);
        ImageView imgScoreRecords = root.findViewById(R.id.imgScoreRecords);
        ImageView imgCoinRecords = root.findViewById(R.id.imgCoinRecords);
        // A single listener instance serves every clickable view below and picks the action from
        // the view id.
        OnClickListener onClickListener = new OnClickListener(this);
        btnLogin.setOnClickListener(onClickListener);
        imgMyAvatar.setOnClickListener(onClickListener);
        txtNickname.setOnClickListener(onClickListener);
        btnDayCheckIn.setOnClickListener(onClickListener);
        lblMyInformation.setOnClickListener(onClickListener);
        lblMessages.setOnClickListener(onClickListener);
        lblScoreRecords.setOnClickListener(onClickListener);
        lblCoinRecords.setOnClickListener(onClickListener);
        lblSettings.setOnClickListener(onClickListener);
        lblFeedBack.setOnClickListener(onClickListener);
        lblAbout.setOnClickListener(onClickListener);
        lblUpdate.setOnClickListener(onClickListener);
        imgMessages.setOnClickListener(onClickListener);
        imgMyInformation.setOnClickListener(onClickListener);
        imgScoreRecords.setOnClickListener(onClickListener);
        imgCoinRecords.setOnClickListener(onClickListener);
        return root;
    }

    /**
     * Static, and holding the fragment through a WeakReference, so the views that keep this
     * listener do not keep the fragment alive.
     */
    private static class OnClickListener implements android.view.View.OnClickListener {
        private final WeakReference<SettingsFragment> self;

        private OnClickListener(SettingsFragment self) {
            this.self = new WeakReference<>(self);
        }

        @Override
        public void onClick(View widget) {
            SettingsFragment self = this.self.get();
            // The fragment has already been collected, so the tap is ignored.
            if (self == null) {
                return;
            }
            switch (widget.getId()) {
                case R.id.btnLogin:
                    self.showLogin();
                    break;
                // The avatar opens the profile only when logged in; otherwise it opens login.
                case R.id.imgMyAvatar:
                    if (self.isLogin()) {
                        self.showMyInformation();
                    } else {
                        self.showLogin();
                    }
                    break;
                // These entries open the profile directly, without the login check the avatar
                // performs.
                case R.id.txtNickname:  // fallthrough
                case R.id.lblNickname:  // fallthrough
                case R.id.lblMyInformation: // fallthrough
                case R.id.imgMyInformation:
                    self.showMyInformation();
                    break;
                case R.id.lblMessages:  // fallthrough
                case R.id.imgMessages:
                    self.showShortMessages();
                    break;
                case R.id.lblScoreRecords:  // fallthrough
                case R.id.imgScoreRecords:
                    self.showScoreRecords();
                    break;
                case R.id.lblCoinRecords:   // fallthrough
                case R.id.imgCoinRecords:
                    self.showCoinRecords();
                    break;
                case R.id.lblSettings:
                    self.showSettings();
                    break;
                case R.id.lblFeedBack:
                    self.showFeedback();
                    break;
                case R.id.lblAbout:
                    self.showAbout();
                    break;
                case R.id.lblUpdate:
                    self.checkUpdate();
                    break;
                case R.id.btnDayCheckIn:
                    self.checkIn();
                    break;
            }
        }
    }

    /**
     * Reports not logged in when the fragment is detached and no services can be reached.
     */
    private boolean isLogin() {
        LafdictServices lafdictServices = getLafdictServices();
        if (lafdictServices == null) {
            return false;
        }
        return lafdictServices.isLogin();
    }

    private void showLogin() {
        // Like the other show methods, this assumes the host is a MainActivity and does nothing
        // when the fragment is detached and getActivity() returns null.
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            activity.showLogin();
        }
    }

    private void showMyInformation() {
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            activity.showMyInformation();
        }
    }

    private void showCoinRecords() {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null) {
            return;
        }
        activity.showCoinRecords();
    }

    private void showScoreRecords() {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null) {
            return;
        }
        activity.showScoreRecords();
    }

    private void showSettings() {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null) {
            return;
        }
        activity.showSettings();
    }

    private void showFeedback() {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null) {
            return;
        }
        activity.showFeedback();
    }

    private void showAbout() {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null) {
            return;
        }
        activity.showAbout();
    }

    private void checkUpdate() {
        // Updating is not done in-app; this only shows a fixed short toast.
        Toast.makeText(getContext(), "请通过应用市场更新。", Toast.LENGTH_SHORT).show();
    }

    private void showShortMessages() {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null) {
            return;
        }
        activity.showShortMessages();
    }

    @Override
    public void onStart() {
        super.onStart();
        LafdictServices lafdictServices = getLafdictServices();
        if (lafdictServices != null) {
            // Refreshes at once from the current profile, because changes made while stopped were
            // not delivered to the views.
            updateMyInformation(lafdictServices.getMyProfile());
            if (loginStateConnection == 0) {
                // The handler acts on the fragment handed to it, not on the enclosing
                // instance.
                loginStateConnection = lafdictServices.loginStateChanged.connect(this, (fragment, profile) -> fragment.updateMyInformation(profile));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LafdictServices lafdictServices = getLafdictServices();
        if (lafdictServices != null && loginStateConnection != 0) {
            // Returns to the unconnected state so the next onStart subscribes again.
            lafdictServices.loginStateChanged.disconnect(loginStateConnection);
            loginStateConnection = 0;
        }
    }

    @Nullable
    private LafdictServices getLafdictServices() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return null;
        }
        return activity.getLafdictServices();
    }

    /**
     * Shows one of two layouts: a logged-out look when the profile is null or invalid, otherwise
     * the profile's nickname, counts and check-in state.
     */
    private void updateMyInformation(Profile myProfile) {
        View root = getView();
        MainActivity activity = (MainActivity) getActivity();
        Context context = getContext();
        // This can run from the login-state callback after the view or activity is gone, so it
        // returns without touching anything.
        if (root == null || activity == null || context == null) {
            return;
        }
        CircleImageView imgMyAvatar = root.findViewById(R.id.imgMyAvatar);
        TextView txtNickname = root.findViewById(R.id.txtNickname);
        TextView txtScore = root.findViewById(R.id.txtScore);
        TextView lblScore = root.findViewById(R.id.lblScore);
        TextView txtCoins = root.findViewById(R.id.txtCoins);
        TextView lblCoins = root.findViewById(R.id.lblCoins);
        TextView btnLogin = root.findViewById(R.id.btnLogin);
        Button btnDayCheckIn = root.findViewById(R.id.btnDayCheckIn);
        TextView lblSuggestLogin = root.findViewById(R.id.lblSuggestLogin);
        TextView lblFavourite = root.findViewById(R.id.lblFavourite);
        TextView lblImages = root.findViewById(R.id.lblImages);
        TextView lblComments = root.findViewById(R.id.lblComments);
        // Logged-out look: profile fields hidden, login button and hint shown, check-in button in
        // its active style, counts set to "0".
        if (myProfile == null || !myProfile.isValid()) {
            imgMyAvatar.setImageResource(R.drawable.ic_default_avatar_off);
            txtNickname.setVisibility(View.GONE);
            txtScore.setVisibility(View.GONE);
            lblScore.setVisibility(View.GONE);
            txtCoins.setVisibility(View.GONE);
            lblCoins.setVisibility(View.GONE);
            btnLogin.setVisibility(View.VISIBLE);
            btnDayCheckIn.setText("每日签到");
            btnDayCheckIn.setTextColor(Color.parseColor("#8B572A"));
            btnDayCheckIn.setBackgroundResource(R.drawable.checkin_button_background_on);
            lblSuggestLogin.setVisibility(View.VISIBLE);
            lblFavourite.setText("0");
            lblImages.setText("0");
            lblComments.setText("0");
        } else {
            // The avatar loads asynchronously; the done handler receives the image view passed in
            // and shows the loaded file there.
            myProfile.loadAvatarImage(context).done(imgMyAvatar, (imageView, avatarFile) -> imageView.setImageURI(Uri.fromFile(avatarFile)));
            txtNickname.setVisibility(View.VISIBLE);
            txtScore.setVisibility(View.VISIBLE);
            lblScore.setVisibility(View.VISIBLE);
            txtCoins.setVisibility(View.VISIBLE);
            lblCoins.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.GONE);
            lblSuggestLogin.setVisibility(View.GONE);

            txtScore.setText(String.valueOf(myProfile.getScore()));
            txtCoins.setText(String.valueOf(myProfile.getCoins()));
            txtNickname.setText(myProfile.getNickname());
            lblFavourite.setText(String.valueOf(myProfile.getFavourites()));
            lblImages.setText(String.valueOf(myProfile.getImages()));
            lblComments.setText(String.valueOf(myProfile.getComments()));

            // Already checked in when today's IoUtils.formatDate string equals the stored last
            // check-in day. For example, a profile checked in yesterday, or one with a null day
            // (equals(null) is false), gets the active button; a match gets the done text, off
            // background and light text.
            String date = IoUtils.formatDate(new Date());
            if (date.equals(myProfile.getLastCheckInDay())) {
                btnDayCheckIn.setText("完成签到");
                btnDayCheckIn.setBackgroundResource(R.drawable.checkin_button_background_off);
                btnDayCheckIn.setTextColor(Color.parseColor("#F2F2F2"));
            } else {
                btnDayCheckIn.setText("每日签到");
                btnDayCheckIn.setBackgroundResource(R.drawable.checkin_button_background_on);
                btnDayCheckIn.setTextColor(Color.parseColor("#8B572A"));
            }
        }
    }

    private void checkIn() {
        MainActivity activity = (MainActivity)getActivity();
        View root = getView();
        if (activity == null || root == null) {
            return;
        }
        Profile myProfile = activity.getLafdictServices().getMyProfile();
        // With no valid profile, login is shown, and when its result completes checkIn runs again
        // on the fragment handed back, so the check-in resumes after signing in.
        if (myProfile == null || !myProfile.isValid()) {
            activity.showLogin().done(this, (fragment, profile) -> fragment.checkIn());
            return;
        }

        String date = IoUtils.formatDate(new Date());
        // A day that matches today stops here with a toast, so no second request is sent the same
        // day.
        if (date.equals(myProfile.getLastCheckInDay())) {
            Toast.makeText(getContext(), "已经签到了！", Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty message from the server means success and any non-empty message means refusal;
        // fail covers the request itself not completing.
        myProfile.checkIn().done(this, (fragment, message) -> {
            if (IoUtils.isEmpty(message)) {
                Toast.makeText(fragment.getContext(), "签到成功！", Toast.LENGTH_SHORT).show();
                // Updates the local state instead of reloading the profile, so the button turns to
                // done at once.
                fragment.updateCheckInDay();
            } else {
                Toast.makeText(fragment.getContext(), "签到失败！", Toast.LENGTH_SHORT).show();
            }
        }).fail(this, (fragment, exception) -> {
            Toast.makeText(fragment.getContext(), "不能连接到服务器。请重试！", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Writes today's formatted date into the in-memory profile, so later updateMyInformation and
     * checkIn calls treat today as done, then applies the same done style as updateMyInformation.
     */
    private void updateCheckInDay() {
        View root = getView();
        if (root == null) {
            return;
        }
        LafdictServices lafdictServices = getLafdictServices();
        if (lafdictServices == null) {
            return;
        }
        Profile myProfile = lafdictServices.getMyProfile();
        if (myProfile == null) {
            return;
        }
        String date = IoUtils.formatDate(new Date());
        myProfile.setLastCheckInDay(date);
        Button btnDayCheckIn = root.findViewById(R.id.btnDayCheckIn);
        btnDayCheckIn.setText("完成签到");
        btnDayCheckIn.setBackgroundResource(R.drawable.checkin_button_background_off);
        btnDayCheckIn.setTextColor(Color.parseColor("#F2F2F2"));
    }
}
