/*
 * A click on send reaches the fragment through a weak reference. send reads the message text and
 * two contact fields, disables the button and calls the services' feedback request. The answer or
 * an error text lands in a label, and the button is re-enabled however the request ends.
 */
package com.synotix.lafdict.ui.settings;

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

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.exceptions.LafdictRemoteException;
import com.synotix.lafdict.utils.LafdictActivity;

import java.lang.ref.WeakReference;

/**
 * Sends the user's feedback and shows the server's answer.
 */
public class FeedbackFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        Button btnSend = view.findViewById(R.id.btnSend);
        WeakReference<FeedbackFragment> self = new WeakReference<>(this);
        btnSend.setOnClickListener(v -> {
            if (self.get() != null) self.get().send();
        });
        return view;
    }

    private void send() {
        // The host must be a LafdictActivity; any other activity makes this cast throw
        // ClassCastException.
        LafdictActivity activity = (LafdictActivity) getActivity();
        View view = getView();
        // Does nothing when the fragment is detached or its view has been destroyed.
        if (activity == null || view == null) {
            return;
        }
        EditText txtContent = view.findViewById(R.id.txtContent);
        EditText txtMail = view.findViewById(R.id.txtMail);
        EditText txtQQ = view.findViewById(R.id.txtQQ);
        TextView lblMessage = view.findViewById(R.id.lblMessage);
        Button btnSend = view.findViewById(R.id.btnSend);
        // Disabled before sending so repeated taps cannot start a second request while one is
        // pending.
        btnSend.setEnabled(false);
        // Fields are sent as typed, even when empty. A remote error shows the server's own
        // message; any other failure shows a fixed failure text.
        activity.getLafdictServices()
                .feedback(txtContent.getText().toString(), txtMail.getText().toString(), txtQQ.getText().toString())
                .then(lblMessage, TextView::setText, (label, e) -> label.setText(e instanceof LafdictRemoteException
                        ? ((LafdictRemoteException) e).getRemoteMessage() : "发送失败。请检查网络后重试。"))
                .always(btnSend, (Button button) -> button.setEnabled(true));
    }
}
