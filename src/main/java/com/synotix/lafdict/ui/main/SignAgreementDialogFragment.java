/*
 * Shows a first-run agreement dialog with welcome text and the agreement controls from
 * AboutFragment. Sign stores first_run as false in the "login" preferences and dismisses the
 * dialog, while Exit finishes the hosting activity. Every dismissal resolves the public deferred,
 * letting the caller continue.
 */
package com.synotix.lafdict.ui.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.ui.settings.AboutFragment;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.Ignored;

import java.lang.ref.WeakReference;

public class SignAgreementDialogFragment extends DialogFragment {
    /**
     * Resolved with an Ignored value in onDismiss, so anyone waiting on it continues whenever the
     * dialog closes, including after signing.
     */
    public final Deferred<Ignored, Ignored> df = new Deferred<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.fragment_sign_agreement, container, false);
        TextView lblWelcome = dialogView.findViewById(R.id.lblWelcome);
        // On N and later the HTML goes through rejectLineFeed and the newer fromHtml overload;
        // older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            rejectLineFeed(lblWelcome);
        } else {
            lblWelcome.setText(Html.fromHtml(getString(R.string.welcome_text)));
        }
        AboutFragment.createAgreementControls(dialogView, this);
        Button btnHappyAgree = dialogView.findViewById(R.id.btnSign);
        // The click lambdas reach the fragment only through this weak reference and do nothing
        // once it has been collected.
        WeakReference<SignAgreementDialogFragment> self = new WeakReference<>(this);
        btnHappyAgree.setOnClickListener(btn -> {
            if (self.get() != null) {
                self.get().sign();
            }
        });
        Button btnExit = dialogView.findViewById(R.id.btnExit);
        btnExit.setOnClickListener(btn -> {
            if (self.get() != null) {
                self.get().exit();
            }
        });
        return dialogView;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void rejectLineFeed(TextView lblWelcome) {
        String html = getString(R.string.welcome_text);
        // Strips every space, newline and carriage return from the HTML source before parsing,
        // including any inside text or tags.
        html = html.replaceAll("[ \\n\\r]", "");
        lblWelcome.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // Done before the dialog's content is set, which requestFeature requires, so the
            // dialog has no title bar.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Resolved before the base dismissal runs.
        df.callback(new Ignored());
        super.onDismiss(dialog);
    }

    private void sign() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        SharedPreferences preferences = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("first_run", false);
        editor.apply();
        dismiss();
    }

    private void exit() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Only finishes the activity; the dialog is not dismissed here directly.
        activity.finish();
    }

}
