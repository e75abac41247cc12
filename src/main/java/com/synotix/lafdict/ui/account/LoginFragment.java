/*
 * Runs the sign-in form. The login button reads the username and password fields and shows a
 * prompt in lblMessage if either is empty; otherwise it calls the host activity's
 * LafdictServices.login. While that Deferred is pending, showLoading disables the form. On done, a
 * toast is shown and the activity is finished; on fail, checkException picks a message by
 * exception type; the always callback runs hideLoading. The register and back buttons hand control
 * to the hosting AccountActivity. The helpers check getView, getContext or getActivity and return
 * quietly when one is null, so late clicks or callbacks after detach change nothing.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.exceptions.LafdictAuthenticationException;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.IoUtils;

import java.lang.ref.WeakReference;

/**
 * Must be hosted by an AccountActivity: doRegister, doLogin and close cast getActivity() to it, so
 * any other host would throw ClassCastException on those clicks.
 */
public class LoginFragment extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them after a
     * configuration change or process restore.
     */
    public LoginFragment() {}

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // The listeners reach the fragment only through this weak reference, so a click that
        // arrives after the fragment has been collected does nothing.
        WeakReference<LoginFragment> self = new WeakReference<>(this);
        ImageView btnBack = rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v->{if(self.get() != null) self.get().close();});
        Button btnLogin = rootView.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(v -> {if(self.get() != null) self.get().doLogin();});
        Button btnRegister = rootView.findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(v -> {if (self.get() != null) self.get().doRegister();});
        TextView lblMessage = rootView.findViewById(R.id.lblMessage);
        // Clears any error left from an earlier attempt each time the view is inflated.
        lblMessage.setText("");
        return rootView;
    }

    private void doRegister() {
        AccountActivity activity = (AccountActivity)getActivity();
        if(activity == null) return;
        activity.showRegister();
    }

    /**
     * The null checks cover a click that lands while the fragment is detaching, when the activity,
     * view or context is already gone.
     */
    private void doLogin() {
        AccountActivity activity = (AccountActivity)getActivity();
        View rootView = getView();
        Context context = getContext();
        if(activity == null || rootView == null || context == null) return;
        LafdictServices lafdictServices = activity.getLafdictServices();
        EditText txtUsername = rootView.findViewById(R.id.txtUsername);
        EditText txtPassword = rootView.findViewById(R.id.txtPassword);
        TextView lblMessage = rootView.findViewById(R.id.lblMessage);
        String username = txtUsername.getText().toString(), password = txtPassword.getText().toString();
        // The username is checked first, so with both fields empty only the username prompt is
        // shown.
        if(IoUtils.isEmpty(username)) {
            lblMessage.setText("请输入用户名。");
            return;
        }
        else if(IoUtils.isEmpty(password)) {
            lblMessage.setText("请输入密码。");
            return;
        }
        Deferred<Profile, LafdictException> d;
        d = lafdictServices.login(context, username, password);
        // showLoading runs after login has been started and disables btnLogin, so repeated taps
        // cannot start a second login while one is pending.
        showLoading();
        // Each callback receives the fragment as selfObject instead of capturing this, and uses
        // only that parameter.
        d.done(this, (selfObject, profile) -> {
            Toast.makeText(selfObject.getContext(), "登录成功。", Toast.LENGTH_SHORT).show();
            selfObject.close();
        });
        d.fail(this, (selfObject, e) -> selfObject.checkException(e));
        // hideLoading is registered in always, so it runs on the failure path too. After a failed
        // login the fields and button are enabled again for another try.
        d.always(this, selfObject -> selfObject.hideLoading());
    }

    /**
     * Network and authentication failures get their own messages. Any other LafdictException falls
     * through to the generic message.
     */
    private void checkException(LafdictException e) {
        if(e instanceof LafdictNetworkException) {
            showErrorMessage("不能连接到服务器。请重试。");
        }
        else if(e instanceof LafdictAuthenticationException) {
            showErrorMessage("错误的用户名或者密码。");
        }
        else {
            showErrorMessage("未知的错误。");
        }
    }

    private void showErrorMessage(String message){
        View rootView = getView();
        if(rootView == null) return;
        TextView lblMessage = rootView.findViewById(R.id.lblMessage);
        lblMessage.setText(message);
    }

    /**
     * Reverses showLoading on the same four views; the two must stay in step if a field is added
     * to the form.
     */
    private void hideLoading() {
        View rootView = getView();
        if(rootView == null) return;
        ProgressBar progressBar = rootView.findViewById(R.id.progressLoading);
        EditText txtUsername = rootView.findViewById(R.id.txtUsername);
        EditText txtPassword = rootView.findViewById(R.id.txtPassword);
        Button btnLogin = rootView.findViewById(R.id.btnLogin);
        progressBar.setVisibility(View.GONE);
        txtUsername.setEnabled(true);
        txtPassword.setEnabled(true);
        btnLogin.setEnabled(true);
    }

    private void showLoading() {
        View rootView = getView();
        if(rootView == null) return;
        ProgressBar progressBar = rootView.findViewById(R.id.progressLoading);
        EditText txtUsername = rootView.findViewById(R.id.txtUsername);
        EditText txtPassword = rootView.findViewById(R.id.txtPassword);
        Button btnLogin = rootView.findViewById(R.id.btnLogin);
        progressBar.setVisibility(View.VISIBLE);
        txtUsername.setEnabled(false);
        txtPassword.setEnabled(false);
        btnLogin.setEnabled(false);
    }

    /**
     * Finishes the whole hosting activity, for both back and a successful login, rather than
     * popping only this fragment.
     */
    private void close() {
        AccountActivity activity = (AccountActivity)getActivity();
        if(activity == null) return;
        activity.finish();
    }


}
