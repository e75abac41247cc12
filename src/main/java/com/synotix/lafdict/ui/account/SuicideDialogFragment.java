/*
 * Builds a confirmation dialog with a text field and confirm and cancel buttons. Pressing confirm
 * calls the registered OnSuicideListener only when the typed text equals 好的, and the dialog is
 * dismissed whether or not it matched.
 */
package com.synotix.lafdict.ui.account;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.brilefen.utils.IoUtils;

import java.lang.ref.WeakReference;

public class SuicideDialogFragment extends DialogFragment {
    public interface OnSuicideListener {
        void suicide();
    }

    /**
     * May be null; set it with setOnSuicideListener before the dialog is confirmed, or a matching
     * entry does nothing.
     */
    private OnSuicideListener onSuicideListener;
    /**
     * Created in onCreateDialog and read by suicide when the positive button is pressed.
     */
    private EditText txtConfirm;

    public void setOnSuicideListener(OnSuicideListener onSuicideListener) {
        this.onSuicideListener = onSuicideListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // With no activity this falls back to the plain DialogFragment dialog, and txtConfirm is
        // left unset.
        if (activity == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        txtConfirm = new EditText(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("注销帐号：");
        builder.setMessage("注销帐号后不能恢复。请输入`好的`这两个汉字以确认。");
        builder.setView(txtConfirm);
        builder.setPositiveButton("确定", new OnConfirmedListener(this));
        builder.setNegativeButton("取消", null);
        return builder.create();
    }

    private void suicide() {
        String confirmation = txtConfirm.getText().toString();
        // Any other text returns silently, with no message, and the dialog still closes.
        if (!IoUtils.equals(confirmation, "好的")) {
            return;
        }
        if (onSuicideListener != null) {
            onSuicideListener.suicide();
        }
    }

    private static class OnConfirmedListener implements DialogInterface.OnClickListener {
        /**
         * Holds the fragment weakly so the dialog's button doesn't keep it alive.
         */
        private final WeakReference<SuicideDialogFragment> self;

        private OnConfirmedListener(SuicideDialogFragment self) {
            this.self = new WeakReference<>(self);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (self.get() != null) {
                self.get().suicide();
            }
            dialog.dismiss();
        }
    }
}
