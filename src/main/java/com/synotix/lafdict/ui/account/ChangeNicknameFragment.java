/*
 * Form inside MyProfileActivity for changing the current user's nickname. onStart fills the old
 * and new fields from the services' profile, and the Save button calls save, which either returns
 * straight to the profile view when nothing changed or sends the change and then shows success or
 * the server's message. Each step returns quietly when the view, activity, context or profile is
 * gone.
 */
package com.synotix.lafdict.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.IoUtils;

import java.lang.ref.WeakReference;

public class ChangeNicknameFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_nickname, container, false);
        Button btnSave = view.findViewById(R.id.btnSave);
        // The listener holds the fragment weakly, so a pending click handler does not keep it
        // alive.
        btnSave.setOnClickListener(new MyOnClickListener(this));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = getView();
        Profile profile = this.getMyProfile();
        if (profile == null || view == null) {
            return;
        }
        EditText txtOldNickname = view.findViewById(R.id.txtOldNickname);
        EditText txtNewNickName = view.findViewById(R.id.txtNewNickname);
        txtOldNickname.setText(profile.getNickname());
        // Both fields start with the current name, so saving without edits takes the no-change
        // path.
        txtNewNickName.setText(profile.getNickname());
    }

    @Nullable
    private Profile getMyProfile() {
        // Assumes the host is MyProfileActivity; any other host makes the cast throw.
        MyProfileActivity activity = (MyProfileActivity) this.getActivity();
        if (activity == null) {
            return null;
        } else {
            return activity.getLafdictServices().getMyProfile();
        }
    }
    private void save() {
        Profile profile = getMyProfile();
        View view = getView();
        Context context = getContext();
        if (view == null || profile == null || context == null) {
            return;
        }
        EditText txtNickname = view.findViewById(R.id.txtNewNickname);
        String nickname = txtNickname.getText().toString();
        // An unchanged name skips the request and returns to the profile without a toast.
        if (IoUtils.equals(nickname, profile.getNickname())) {
            success(false);
        } else {
            Deferred<String, LafdictException> task = profile.changeNickname(nickname);
            // A failed request only shows a toast; the form stays open for another try.
            task.fail(context, (ctx, lafdictException) -> {
                Toast.makeText(ctx, "不能修改用户名。可能是网络错误。请稍后重试。", Toast.LENGTH_SHORT).show();
            });
            // An empty message means success; otherwise it is the server's error text.
            task.done(this, (fragment, message) -> {
                if (IoUtils.isEmpty(message)) {
                    fragment.success(true);
                } else {
                    fragment.fail(message);
                }
            });
        }
    }

    /**
     * toast is false on the no-change path, so the success message appears only after a real
     * change.
     */
    private void success(boolean toast) {
        MyProfileActivity activity = (MyProfileActivity) getActivity();
        Context context = getContext();
        if (activity == null || context == null) {
            return;
        }
        if (toast) {
            Toast.makeText(context, "修改用户名成功。", Toast.LENGTH_SHORT).show();
        }
        activity.showMyProfile();
    }

    private void fail(String message) {
        View view = getView();
        if (view == null) {
            return;
        }
        // The server's error text goes into the form label rather than a toast, leaving the user
        // on the form.
        TextView lblMessage = view.findViewById(R.id.lblMessage);
        lblMessage.setText(message);
    }

    private static class MyOnClickListener implements View.OnClickListener {

        private final WeakReference<ChangeNicknameFragment> self;

        private MyOnClickListener(ChangeNicknameFragment self) {
            this.self = new WeakReference<>(self);
        }

        @Override
        public void onClick(View v) {
            if (self.get() == null) {
                return;
            }
            // Only the Save button id triggers saving.
            if (v.getId() == R.id.btnSave) {
                self.get().save();
            }
        }
    }
}
