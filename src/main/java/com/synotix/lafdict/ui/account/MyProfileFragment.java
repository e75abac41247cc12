/*
 * Shows the current profile and lets the user change avatar, nickname, gender and birthday, log
 * out, or run suicide after a confirmation dialog. All row clicks go through one MyOnClickListener
 * that switches on the view id. Gender, birthday and suicide open child dialogs whose listeners
 * call back through weak references. The avatar row starts an image picker handled in
 * onActivityResult, and nickname switches the host MyProfileActivity to its second page. Profile
 * changes return a Deferred whose done callback refreshes the fields through updateMyProfile. From
 * onStart to onStop the fragment is also connected to loginStateChanged. Because getMyProfile
 * finishes the activity when there is no profile, most actions end the screen once no profile is
 * present.
 */
package com.synotix.lafdict.ui.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.brilefen.utils.BitmapUtils;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.IoUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Date;

/**
 * Must be hosted by a MyProfileActivity; several methods cast getActivity() to that type.
 */
public class MyProfileFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_profile, container, false);
        TextView lblAvatar = v.findViewById(R.id.lblAvatar);
        TextView txtNickname = v.findViewById(R.id.txtNickname);
        TextView lblGender = v.findViewById(R.id.lblGender);
        TextView lblBirthday = v.findViewById(R.id.lblBirthday);
        TextView lblSuicide = v.findViewById(R.id.lblSuicide);
        Button btnLogout = v.findViewById(R.id.btnLogout);
        // One listener instance serves every clickable row; it tells them apart by view id in
        // onClick.
        MyOnClickListener onClickListener = new MyOnClickListener(this);
        lblAvatar.setOnClickListener(onClickListener);
        txtNickname.setOnClickListener(onClickListener);
        lblGender.setOnClickListener(onClickListener);
        lblBirthday.setOnClickListener(onClickListener);
        lblSuicide.setOnClickListener(onClickListener);
        btnLogout.setOnClickListener(onClickListener);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fields are refreshed on every start, because the signal connection is dropped in
        // onStop and changes made meanwhile would otherwise not show.
        Profile profile = getMyProfile();
        if(profile != null) {
            updateMyProfile(profile);
        }
        // A zero loginStateConnection means not connected. The check stops a second start from
        // adding a duplicate handler.
        if(loginStateConnection == 0) {
            MyProfileActivity activity = (MyProfileActivity) getActivity();
            if(activity == null) return;
            LafdictServices lafdictServices = activity.getLafdictServices();
            // The stored id is what onStop later passes to disconnect. The handler gets the
            // fragment as selfObject rather than capturing this.
            loginStateConnection = lafdictServices.loginStateChanged.connect(this, (selfObject, changedProfile) -> selfObject.updateMyProfile(changedProfile));
        }
    }

    @Override
    public void onStop() {
        if(loginStateConnection != 0) {
            MyProfileActivity activity = (MyProfileActivity)getActivity();
            if(activity == null) return;
            LafdictServices lafdictServices = activity.getLafdictServices();
            lafdictServices.loginStateChanged.disconnect(loginStateConnection);
            // Resetting to 0 lets the next onStart connect again.
            loginStateConnection = 0;
        }
        super.onStop();
    }

    private void updateMyProfile(Profile profile) {
        View rootView = getView();
        // Ignores a null profile as well as a missing view, so the refresh is skipped rather than
        // throwing.
        if(rootView == null || profile == null) return;
        TextView txtNickname = rootView.findViewById(R.id.txtNickname);
        TextView txtGender = rootView.findViewById(R.id.txtGender);
        TextView txtBirthday = rootView.findViewById(R.id.txtBirthday);
        txtNickname.setText(profile.getNickname());
        txtGender.setText(profile.getGenderDisplay());
        txtBirthday.setText(profile.getBirthday());
    }

    private void changeGender() {
        MyProfileActivity activity = (MyProfileActivity) getActivity();
        if(activity == null) return;
        LafdictServices lafdictServices = activity.getLafdictServices();
        Profile profile = lafdictServices.getMyProfile();
        // Applies the same rule as getMyProfile: with no profile, the screen is closed instead of
        // opening the dialog.
        if(profile == null) {
            activity.finish();
            return;
        }
        WeakReference<MyProfileFragment> self = new WeakReference<>(this);
        ChangeGenderDialog dialog = new ChangeGenderDialog();
        // Preselects the dialog with the gender currently stored on the profile.
        dialog.setGender(profile.getGender());
        dialog.setOnChangeGenderListener(gender -> {
            if(self.get() == null) return;
            self.get().setGender(gender);
        });
        dialog.show(getChildFragmentManager(), "change_gender");
    }

    private void setGender(String gender) {
        Profile myProfile = getMyProfile();
        if(myProfile == null) return;
        Deferred<Profile, LafdictException> d = myProfile.changeGender(gender);
        // Only success is handled; on failure the fields keep their old values and nothing is
        // shown.
        d.done(this, (selfObject, profile) -> selfObject.updateMyProfile(profile));
    }

    private void changeBirthday() {
        Profile profile = getMyProfile();
        if(profile == null) return;
        WeakReference<MyProfileFragment> self = new WeakReference<>(this);
        ChangeBirthdayDialog dialog = new ChangeBirthdayDialog();
        // If the stored birthday string cannot be parsed, the exception is swallowed. The dialog
        // then opens with its own default date, and a new birthday can still be chosen.
        try {
            dialog.setBirthday(IoUtils.parseDate(profile.getBirthday()));
        }
        catch (ParseException e) {

        }
        dialog.setOnChangeBirthdayListener((date)->{
            if(self.get() == null) return;
            self.get().setBirthday(date);
        });
        dialog.show(getChildFragmentManager(), "change_birthday");
    }

    private void setBirthday(Date date) {
        Profile myProfile = getMyProfile();
        if(myProfile == null) return;
        // The chosen Date is turned back into a string with IoUtils.formatDate, the counterpart of
        // the parseDate call used to fill the dialog.
        Deferred<Profile, LafdictException> d = myProfile.changeBirthday(IoUtils.formatDate(date));
        d.done(this, (selfObject, profile) -> selfObject.updateMyProfile(profile));
    }

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int RESULT_LOAD_AVATAR = 1;

    private void selectAvatar() {
        // GET_CONTENT with CATEGORY_OPENABLE and an image MIME type asks for an image that can be
        // opened as a stream; the chooser lets the user pick which app supplies it.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent,"上传头像"), RESULT_LOAD_AVATAR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        View rootView = getView();
        Context context = getContext();
        if(rootView == null || context == null) return;
        // Results with another request code, or a cancelled pick, are ignored.
        if(requestCode == RESULT_LOAD_AVATAR && resultCode == Activity.RESULT_OK) {
            if (data == null) return;
            Uri imageUri = data.getData();
            if (imageUri == null) return;
            // The picked image is copied into a cache file because changeAvatar takes a file path,
            // not a content Uri. A null result means the source could not be read.
            File file = BitmapUtils.saveFileIntoCache(context, imageUri);
            if(file == null) {
                Toast.makeText(context, "无法读取文件。请使用照片管理程序选择图像。", Toast.LENGTH_SHORT).show();
                return;
            }
            Profile myProfile = getMyProfile();
            if(myProfile == null) return;
            // The uploading state is shown only once the copy has succeeded and a profile is
            // present, so early returns never leave the spinner on.
            showUploadingAvatar();
            Deferred<Profile, LafdictException> d = myProfile.changeAvatar(file.getPath());
            // The toasts are bound to the Context; only the always callback, which touches views,
            // is bound to the fragment.
            d.done(context, ctx -> {
                Toast.makeText(ctx, "上传头像成功。", Toast.LENGTH_SHORT).show();
            });
            d.fail(context, ctx -> {
                Toast.makeText(ctx, "上传头像失败，请检查网络，或者选择另一个头像后重试。", Toast.LENGTH_SHORT).show();
            });
            d.always(this, selfObject -> {
                selfObject.hideUploadingAvatar();
            });
        }
    }

    /**
     * Paired with hideUploadingAvatar, which hides the progress bar and restores the avatar row's
     * label.
     */
    private void showUploadingAvatar() {
        View rootView = getView();
        if(rootView == null) return;
        ProgressBar progressUploadingAvatar = rootView.findViewById(R.id.progressUploadingAvatar);
        progressUploadingAvatar.setVisibility(View.VISIBLE);
        TextView txtAvatar = rootView.findViewById(R.id.txtAvatar);
        txtAvatar.setText("正在上传中");
    }

    private void hideUploadingAvatar() {
        View rootView = getView();
        if(rootView == null) return;
        ProgressBar progressUploadingAvatar = rootView.findViewById(R.id.progressUploadingAvatar);
        progressUploadingAvatar.setVisibility(View.GONE);
        TextView txtAvatar = rootView.findViewById(R.id.txtAvatar);
        txtAvatar.setText("修改");
    }

    /**
     * Only switches the host to its nickname page; the edit itself happens in
     * ChangeNicknameFragment.
     */
    private void changeNickname() {
        MyProfileActivity activity = (MyProfileActivity) getActivity();
        Profile myProfile = getMyProfile();
        if(myProfile == null || activity == null) return;
        activity.showChangeNickname();
    }

    private void suicide() {
        WeakReference<MyProfileFragment> self = new WeakReference<>(this);
        SuicideDialogFragment dialog = new SuicideDialogFragment();
        dialog.setOnSuicideListener(()->{
            if(self.get()==null) return;
            self.get().confirmSuicide();
        });
        dialog.show(getChildFragmentManager(), "confirm_to_suicide");
    }

    /**
     * Runs only after the user confirms in SuicideDialogFragment. suicide returns nothing here, so
     * the toast and finish follow at once without waiting on a result.
     */
    private void confirmSuicide() {
        MyProfileActivity activity = (MyProfileActivity)getActivity();
        if(activity == null) return;
        Profile myProfile = getMyProfile();
        if(myProfile == null) return;
        myProfile.suicide(activity);
        Toast.makeText(activity, "注销成功。", Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    /**
     * Logs out through the profile and then closes the screen. No loginStateChanged handling is
     * needed here because the activity is finishing.
     */
    private void logout() {
        MyProfileActivity activity = (MyProfileActivity)getActivity();
        if(activity == null) return;
        Profile myProfile = getMyProfile();
        if(myProfile == null) return;
        myProfile.logout(activity);
        activity.finish();
    }


    @Nullable
    private LafdictServices getLafdictServices() {
        MyProfileActivity activity = (MyProfileActivity)getActivity();
        if(activity == null) return null;
        return activity.getLafdictServices();
    }

    /**
     * Has a side effect: when the services report no profile, the host activity is finished before
     * null is returned. Callers treat null as a signal to stop.
     */
    @Nullable
    private Profile getMyProfile() {
        MyProfileActivity activity = (MyProfileActivity)getActivity();
        if(activity == null) return null;
        LafdictServices lafdictServices = activity.getLafdictServices();
        Profile myProfile = lafdictServices.getMyProfile();
        if(myProfile == null) {
            activity.finish();
            return null;
        }
        return myProfile;
    }

    /**
     * Id of the loginStateChanged connection, or 0 when not connected.
     */
    private int loginStateConnection;

    /**
     * Holds the fragment weakly so the views' listener reference does not keep a destroyed
     * fragment alive.
     */
    private static class MyOnClickListener implements View.OnClickListener {

        private final WeakReference<MyProfileFragment> self;

        private MyOnClickListener(MyProfileFragment f) {
            self = new WeakReference<>(f);
        }

        @Override
        public void onClick(View v) {
            MyProfileFragment fragment = self.get();
            if(fragment == null) return;
            // Each action is listed under both its label id and its value id, so a click on either
            // view of a row triggers the same action.
            switch (v.getId()) {
                case R.id.lblAvatar:
                case R.id.txtAvatar:
                    fragment.selectAvatar();
                    break;
                case  R.id.lblNickname:
                case R.id.txtNickname:
                    fragment.changeNickname();
                    break;
                case R.id.lblGender:
                case R.id.txtGender:
                    fragment.changeGender();
                    break;
                case R.id.lblBirthday:
                case R.id.txtBirthday:
                    fragment.changeBirthday();
                    break;
            case R.id.lblSuicide:
            case R.id.txtSuicide:
                fragment.suicide();
                break;
            case R.id.btnLogout:
                fragment.logout();
                break;
            }
        }
    }
}
