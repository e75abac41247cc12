/*
 * Shows a date picker seeded from the stored birthday and reports the picked date to the
 * registered listener as a Date. Callers set the birthday and listener before showing it, and the
 * picker callback holds the dialog only through a weak reference.
 */
package com.synotix.lafdict.ui.account;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

public class ChangeBirthdayDialog extends DialogFragment {

    public interface OnChangeBirthdayListener {
        void changeBirthday(Date birthday);
    }

    private Date birthday;
    private OnChangeBirthdayListener onChangeBirthdayListener;

    public OnChangeBirthdayListener getOnChangeBirthdayListener() {
        return onChangeBirthdayListener;
    }

    public void setOnChangeBirthdayListener(OnChangeBirthdayListener onChangeBirthdayListener) {
        this.onChangeBirthdayListener = onChangeBirthdayListener;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = this.getActivity();
        // Without a host activity a plain base dialog is returned instead of a picker.
        if (activity == null) {
            return super.onCreateDialog(savedInstanceState);
        } else {
            // The month is zero-based as in Calendar, so with no birthday the picker opens on 1
            // February 2000; a stored date is split into the same zero-based fields.
            int year = 2000;
            int month = 1;
            int day = 1;
            if (birthday != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(birthday);
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }
            DatePickerDialog dialog = new DatePickerDialog(activity, new MyOnDateSetListener(this), year, month, day);
            dialog.setTitle("请选择生日：");
            return dialog;
        }
    }

    private static class MyOnDateSetListener implements DatePickerDialog.OnDateSetListener {

        private final WeakReference<ChangeBirthdayDialog> self;

        private MyOnDateSetListener(ChangeBirthdayDialog self) {
            this.self = new WeakReference<>(self);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Nothing is reported if the dialog has been collected or no listener is set.
            if (self.get() == null || self.get().onChangeBirthdayListener == null) return;
            Calendar calendar = Calendar.getInstance();
            // Only year, month and day are set, so the time-of-day fields keep the current time.
            calendar.set(year, monthOfYear, dayOfMonth);
            self.get().onChangeBirthdayListener.changeBirthday(calendar.getTime());
        }
    }

}
