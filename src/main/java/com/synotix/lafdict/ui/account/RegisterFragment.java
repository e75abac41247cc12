/*
 * Drives a registration screen for a phone number and SMS code, hosted by an AccountActivity.
 * Button taps reach the fragment through weakly held listeners, which validate the form and then
 * call the activity's services. Each returned Deferred reports back through done, fail and always
 * callbacks that update the view. Sending a code starts a once-a-second countdown kept in the
 * seconds field, and the send button stays disabled while it runs. Registration instead locks the
 * form with showLoading until hideLoading runs, and success finishes the whole activity.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.exceptions.LafdictRemoteException;
import com.synotix.lafdict.ui.settings.AboutFragment;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.Ignored;
import com.brilefen.utils.IoUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class RegisterFragment extends Fragment {
    /**
     * Seconds left before the send-code button is enabled again. It is -1 before any code is sent,
     * and any value of 0 or less means the button is enabled.
     */
    private int seconds = -1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        // Listeners hold the fragment only weakly so the views don't keep it alive, and each
        // checks for null before calling in.
        WeakReference<RegisterFragment> self = new WeakReference<>(this);
        ImageView btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> {
            if (self.get() == null) {
                return;
            }
            self.get().close();
        });
        TextView btnLogin = view.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(v -> {
            if (self.get() == null) {
                return;
            }
            self.get().doLogin();
        });
        Button btnRegister = view.findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(v -> {
            if (self.get() == null) {
                return;
            }
            self.get().doRegister();
        });
        Button btnSendSmsCode = view.findViewById(R.id.btnSendSmsCode);
        btnSendSmsCode.setOnClickListener(v -> {
            if (self.get() == null) {
                return;
            }
            self.get().sendSmsCode();
        });
        AboutFragment.createAgreementControls(view, this);
        return view;
    }

    private void doRegister() {
        // The cast requires the host to be an AccountActivity; the null checks cover a fragment
        // that is detached or has no view yet.
        AccountActivity activity = (AccountActivity) getActivity();
        View view = getView();
        Context context = getContext();
        if (activity == null || view == null || context == null) {
            return;
        }
        EditText txtTelephone = view.findViewById(R.id.txtTelephone);
        EditText txtSmsCode = view.findViewById(R.id.txtSmsCode);
        CheckBox chkAcceptLicense = view.findViewById(R.id.chkAcceptLicense);
        String telephone = txtTelephone.getText().toString();
        String smsCode = txtSmsCode.getText().toString();
        // Checks run in the order phone, code, agreement box, and the first failure shows its
        // message and stops, so only one error shows at a time.
        if (IoUtils.isEmpty(telephone)) {
            showErrorMessage("请输入手机号码。");
            return;
        }
        if (IoUtils.isEmpty(smsCode)) {
            showErrorMessage("请输入验证码。");
            return;
        }
        if (!chkAcceptLicense.isChecked()) {
            showErrorMessage("注册欢乐词典需要同意用户协议。");
            return;
        }
        // The request starts before the form is locked. On success a toast is shown through the
        // application context and the activity finishes; on failure checkException picks the
        // message; hideLoading runs in either case.
        Deferred<Profile, LafdictException> deferred = activity.getLafdictServices().register(context, telephone, smsCode);
        showLoading();
        deferred.done(activity, (accountActivity, profile) -> {
            Toast.makeText(accountActivity.getApplicationContext(), "登录成功。", Toast.LENGTH_SHORT).show();
            accountActivity.finish();
        });
        deferred.fail(this, (fragment, e) -> fragment.checkException(e));
        deferred.always(this, RegisterFragment::hideLoading);
    }

    private void sendSmsCode() {
        AccountActivity activity = (AccountActivity) getActivity();
        View view = getView();
        Context context = getContext();
        if (activity == null || view == null || context == null) {
            return;
        }
        EditText txtTelephone = view.findViewById(R.id.txtTelephone);
        Button btnSendSmsCode = view.findViewById(R.id.btnSendSmsCode);
        String telephone = txtTelephone.getText().toString();
        if (IoUtils.isEmpty(telephone)) {
            showErrorMessage("请输入手机号码。");
            return;
        }
        // Disabled while the request runs, so a second tap sends no second request.
        btnSendSmsCode.setEnabled(false);
        // showLoading and hideLoading leave the send-code button alone; only this method and
        // countingDown change its enabled state.
        Deferred<Ignored, LafdictException> deferred = activity.getLafdictServices().sendSmsCode(telephone);
        // This callback sets the 60-second budget and is registered ahead of countingDown, which
        // reads it.
        deferred.done(this, fragment -> fragment.seconds = 60);
        deferred.done(this, RegisterFragment::countingDown);
        // seconds is 0 here, so countingDown enables the button again.
        deferred.fail(this, (fragment, e) -> {
            fragment.checkException(e);
            fragment.countingDown();
        });
    }

    /**
     * Each call enables the button only when seconds is 0 or less; otherwise it decrements, shows
     * the new value and posts itself one second later. Starting from 60, the label reads 59秒 down
     * to 0秒 over 60 calls, and the 61st call, about a minute after the send, restores the label
     * and enables the button.
     */
    private void countingDown() {
        View view = getView();
        if (view == null) {
            return;
        }
        Button btnSendSmsCode = view.findViewById(R.id.btnSendSmsCode);
        btnSendSmsCode.setEnabled(seconds <= 0);
        if (seconds > 0) {
            seconds -= 1;
            btnSendSmsCode.setText(String.format(Locale.getDefault(), "%d秒", seconds));
            // The posted runnable keeps only a weak reference, so a collected fragment ends the
            // chain; a missing view also ends it at the check above.
            WeakReference<RegisterFragment> self = new WeakReference<>(this);
            view.postDelayed(() -> {
                if (self.get() != null) {
                    self.get().countingDown();
                }
            }, 1000);
        } else {
            btnSendSmsCode.setText("发送验证码");
        }
    }

    /**
     * A network failure gets a fixed retry message, a remote failure shows getRemoteMessage() from
     * the exception, and any other LafdictException gets a generic message.
     */
    private void checkException(LafdictException e) {
        if (e instanceof LafdictNetworkException) {
            showErrorMessage("不能连接到服务器。请重试。");
        } else if (e instanceof LafdictRemoteException) {
            showErrorMessage(((LafdictRemoteException)e).getRemoteMessage());
        } else {
            showErrorMessage("出现未知错误，请修改检查网络后重试。");
        }
    }

    /**
     * Only sets and reveals the label; nothing in this fragment hides it again, so a later message
     * just replaces the text.
     */
    private void showErrorMessage(String message) {
        View view = getView();
        if (view == null) {
            return;
        }
        TextView lblMessage = view.findViewById(R.id.lblMessage);
        lblMessage.setText(message);
        lblMessage.setVisibility(View.VISIBLE);
    }

    private void doLogin() {
        AccountActivity activity = (AccountActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.showLogin();
    }

    /**
     * Undoes showLoading control by control; both must cover the same controls, or some stay
     * disabled after a request.
     */
    private void hideLoading() {
        View view = getView();
        if (view == null) {
            return;
        }
        ProgressBar progressBar = view.findViewById(R.id.progressLoading);
        EditText txtTelephone = view.findViewById(R.id.txtTelephone);
        EditText txtSmsCode = view.findViewById(R.id.txtSmsCode);
        CheckBox chkAcceptLicense = view.findViewById(R.id.chkAcceptLicense);
        Button btnRegister = view.findViewById(R.id.btnRegister);
        progressBar.setVisibility(View.GONE);
        txtTelephone.setEnabled(true);
        txtSmsCode.setEnabled(true);
        btnRegister.setEnabled(true);
        chkAcceptLicense.setEnabled(true);
    }

    private void showLoading() {
        View view = getView();
        if (view == null) {
            return;
        }
        ProgressBar progressBar = view.findViewById(R.id.progressLoading);
        EditText txtTelephone = view.findViewById(R.id.txtTelephone);
        EditText txtSmsCode = view.findViewById(R.id.txtSmsCode);
        Button btnRegister = view.findViewById(R.id.btnRegister);
        CheckBox chkAcceptLicense = view.findViewById(R.id.chkAcceptLicense);
        progressBar.setVisibility(View.VISIBLE);
        txtTelephone.setEnabled(false);
        txtSmsCode.setEnabled(false);
        btnRegister.setEnabled(false);
        chkAcceptLicense.setEnabled(false);
    }

    /**
     * Back finishes the whole hosting activity rather than popping this fragment.
     */
    private void close() {
        AccountActivity activity = (AccountActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.finish();
    }
}
