/*
 * Shows a comment box with no title, stretched to full width and pinned to the bottom of the
 * screen inside a CommentsActivity. Tapping post trims the text, ignores it if empty, and hands it
 * to the activity's postComment, which returns a Deferred. The post button is disabled while that
 * runs and enabled again when it settles. The box closes only on success, so a failed post keeps
 * the typed text for another try.
 */
package com.synotix.lafdict.ui.common;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.models.Comment;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.IoUtils;

import java.lang.ref.WeakReference;

public class CommentBoxDialogFragment extends DialogFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment_box, container, false);
        TextView btnPostComment = view.findViewById(R.id.btnPostComment);
        btnPostComment.setOnClickListener(new MyOnClickListener(this));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = getView();
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Stretches the content view to the display width in pixels; onStart is used because the
        // view exists by then.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(layoutParams);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // requestFeature must run before the dialog gets its content, so it is done here,
            // before the dialog is returned.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    private static class MyOnClickListener implements View.OnClickListener {
        private final WeakReference<CommentBoxDialogFragment> self;

        private MyOnClickListener(CommentBoxDialogFragment self) {
            this.self = new WeakReference<>(self);
        }

        @Override
        public void onClick(View v) {
            if (self.get() == null) {
                return;
            }
            // The id check limits this listener to the post button.
            if (v.getId() == R.id.btnPostComment) {
                self.get().postComment();
            }
        }
    }

    private void postComment() {
        View view = getView();
        if (view == null) {
            return;
        }
        EditText txtContent = view.findViewById(R.id.txtContent);
        String content = txtContent.getText().toString().trim();
        if (IoUtils.isEmpty(content)) {
            return;
        }
        // The host must be a CommentsActivity or this cast throws; that activity also shows its
        // own toast when posting fails.
        CommentsActivity commentsActivity = (CommentsActivity)getActivity();
        if (commentsActivity == null) {
            return;
        }
        TextView btnPostComment = view.findViewById(R.id.btnPostComment);
        btnPostComment.setEnabled(false);
        Deferred<Comment, LafdictException> deferred = commentsActivity.postComment(content);
        deferred.done(this, CommentBoxDialogFragment::dismiss);
        deferred.always(btnPostComment, button -> button.setEnabled(true));
    }

    @Override
    public int getTheme() {
        return R.style.Theme_Design_BottomSheetDialog;
    }
}
