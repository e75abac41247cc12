/*
 * Lets the user pick a gender from four choices and reports the chosen one-letter code to a
 * listener when Save is pressed. Tapping an item only records its code in the dialog's gender
 * field; the positive button then passes that field on. Both click handlers reach the dialog
 * through weak references.
 */
package com.synotix.lafdict.ui.account;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import java.lang.ref.WeakReference;

public class ChangeGenderDialog extends DialogFragment {

    public interface OnChangeGenderListener {
        void changeGender(String gender);
    }

    /**
     * Holds a one-letter code: M, F, S, or U as set by the item handler; callers may preset other
     * values.
     */
    private String gender;
    private OnChangeGenderListener onChangeGenderListener;

    public OnChangeGenderListener getOnChangeGenderListener() {
        return onChangeGenderListener;
    }

    public void setOnChangeGenderListener(OnChangeGenderListener onChangeGenderListener) {
        this.onChangeGenderListener = onChangeGenderListener;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = this.getActivity();
        if (activity == null) {
            return super.onCreateDialog(savedInstanceState);
        } else {
            String[] items = new String[] {"男性", "女性", "第三性", "保密"};
            // Codes other than M, F and S, including null and U, preselect the last item.
            int defaultIndex = 3;
            if ("M".equals(gender)) {
                defaultIndex = 0;
            } else if ("F".equals(gender)) {
                defaultIndex = 1;
            } else if ("S".equals(gender)) {
                defaultIndex = 2;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("请选择性别：");
            builder.setSingleChoiceItems(items, defaultIndex, new OnGenderChangedListener(this));
            builder.setPositiveButton("保存", new OnGenderSavedListener(this));
            // With a null listener, Cancel just closes the dialog without reporting anything.
            builder.setNegativeButton("取消", null);
            return builder.create();
        }
    }

    private static class OnGenderSavedListener implements DialogInterface.OnClickListener {
        private final WeakReference<ChangeGenderDialog> self;

        private OnGenderSavedListener(ChangeGenderDialog self) {
            this.self = new WeakReference<>(self);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (self.get() == null || self.get().onChangeGenderListener == null) return;
            // Reports the recorded field, so saving without tapping an item sends the preset
            // gender unchanged, even when it is null or unrecognised.
            self.get().onChangeGenderListener.changeGender(self.get().gender);
            dialog.dismiss();
        }
    }

    private static class OnGenderChangedListener implements DialogInterface.OnClickListener {

        private final WeakReference<ChangeGenderDialog> self;
        private OnGenderChangedListener(ChangeGenderDialog dialog) {
            this.self = new WeakReference<>(dialog);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // With no listener registered, the selection is not recorded either.
            if (self.get() == null || self.get().onChangeGenderListener == null) return;
            String gender;
            // Item indexes map to codes in the order of items: 0 is M, 1 is F, 2 is S, and
            // anything else is U.
            switch (which) {
                case 0:
                    gender = "M";
                    break;
                case 1:
                    gender = "F";
                    break;
                case 2:
                    gender = "S";
                    break;
                default:
                    gender = "U";
                    break;
            }
            self.get().gender = gender;
        }
    }
}
