/*
 * Base activity that applies the shared window colors on creation, exposes the application's
 * service object and offers a login gate. showLogin returns a Deferred that resolves at once with
 * a valid stored profile. Otherwise it opens the account screen and resolves on the next
 * login-state signal, disconnecting from that signal once settled. onActivityResult forwards every
 * result to the Tencent SDK, so QQ flows started from any subclass receive their data.
 */
package com.synotix.lafdict.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.synotix.lafdict.LafdictApplication;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictInternalException;
import com.synotix.lafdict.services.json.JsonLoginInformation;
import com.synotix.lafdict.ui.account.AccountActivity;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.Ignored;
import com.tencent.tauth.Tencent;

public abstract class LafdictActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActivityHelper.setWindowColors(this);
    }

    @NonNull
    public LafdictServices getLafdictServices()
    {
        // The cast throws ClassCastException unless the app's application object is a
        // LafdictApplication.
        LafdictApplication lafdictApplication = (LafdictApplication) getApplication();
        return lafdictApplication.getLafdictServices();
    }

    public Deferred<Profile, LafdictException> showLogin()
    {
        Deferred<Profile, LafdictException> deferred = new Deferred<>();
        LafdictServices lafdictServices = getLafdictServices();

        Profile profile = lafdictServices.getMyProfile();
        if (profile != null && profile.isValid())
        {
            deferred.callback(profile);
            return deferred;
        }

        Intent intent = new Intent(this, AccountActivity.class);
        intent.putExtra(AccountActivity.ACTION_ARG, AccountActivity.REGISTER_ACTION);
        startActivity(intent);

        // Only the first emission matters: the deferred settles then, and the always-handler below
        // drops this connection. A null or invalid login produces an errback with an internal
        // exception.
        int connection = lafdictServices.loginStateChanged.connect(this, (activity, loginInformation) ->
        {
            if (loginInformation == null || !loginInformation.isValid())
                deferred.errback(new LafdictInternalException());
            else
                deferred.callback(loginInformation);
        });
        deferred.always(this,
                (activity, ignored) -> activity.getLafdictServices().loginStateChanged.disconnect(connection));
        return deferred;
    }

    /**
     * True when there is no stored profile or it fails isValid, the inverse of the early-return
     * check in showLogin.
     */
    public boolean notLogin()
    {
        JsonLoginInformation loginInformation = getLafdictServices().getMyProfile();
        return loginInformation == null || !loginInformation.isValid();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Tencent.onActivityResultData(requestCode, resultCode, data, null);
    }
}
