/*
 * Manages the signed-in user's session and profile. The session is stored as a "sessionid" value
 * in the "login" SharedPreferences and restored as an HTTP cookie at startup. One Profile object
 * is kept; login, registration and reload merge into it and announce it through loginStateChanged.
 * Every network or database call here is a Task3 lambda passed to startThread, which runs it on a
 * BaseAsyncTask with the base URL, the shared HttpSession and one Helper, and returns the task's
 * Deferred. Login and registration results also go through loginInternal, which sets the profile
 * and then persists the session.
 */
package com.synotix.lafdict.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.synotix.lafdict.services.exceptions.LafdictAuthenticationException;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictInternalException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.exceptions.LafdictRemoteException;
import com.synotix.lafdict.services.models.SearchHistory;
import com.synotix.lafdict.services.models.UserBehaviorType;
import com.brilefen.http.FormData;
import com.brilefen.http.HttpResponse;
import com.brilefen.http.HttpSession;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.BaseAsyncTask;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.Ignored;
import com.brilefen.utils.IoUtils;
import com.brilefen.utils.Signal;

import java.lang.ref.WeakReference;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

public class LafdictProfileManager extends LafdictDataManager {

    /**
     * Receives the base URL, session and helper when the background task runs. Any
     * LafdictException it throws becomes the failure of the Deferred that startThread returns.
     */
    @FunctionalInterface
    public interface Task3<T> {
        T run(String baseUrl, HttpSession http, Helper helper) throws LafdictException;
    }

    /**
     * Stays null until the first profile arrives, and is null again after logout. Later profiles
     * are merged into this same instance, so references that callers already hold stay current.
     */
    @Nullable
    private Profile myProfile;
    /**
     * Emits the merged profile after each setMyProfile call, and emits null on logout.
     */
    public Signal<Profile> loginStateChanged = new Signal<>();
    /**
     * A single Helper is handed to every task that startThread runs.
     */
    private Helper helper = new Helper(this);

    /**
     * An empty or missing session id leaves the user logged out and makes no request. Otherwise
     * the cookie is installed before the reload starts, so the profile request carries the
     * session.
     */
    protected void rememberMyProfile(Context context){
        SharedPreferences loginInfo = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        String sessionId = loginInfo.getString("sessionid", "");
        if(!IoUtils.isEmpty(sessionId)){
            HttpCookie cookie = new HttpCookie("sessionid", sessionId);
            getHttp().updateCookie(getBaseUrl(), cookie);
            reloadMyProfile();
        }
    }

    /**
     * The server response is checked before parsing, so an error status never reaches
     * extractProfile. Only a done handler is attached, so a failed reload leaves myProfile
     * unchanged.
     */
    public void reloadMyProfile(){
        startThread((baseUrl, http, helper) -> {
            String url = baseUrl + "profile/";
            HttpResponse response = http.get(url);
            helper.checkResponse(response);
            return helper.extractProfile(response);
        }).done(this, LafdictProfileManager::setMyProfile);
    }

    /**
     * A 200 counts as success only if the request followed at least one redirect; the profile is
     * then parsed from the final response. A 200 with no redirect and a 401 both mean the
     * credentials were rejected. Any other status is reported as a network error.
     */
    public Deferred<Profile, LafdictException> login(Context context, String username, String password){
        return loginInternal(context, startThread((baseUrl, http, helper) -> {
            String url = baseUrl + "login/";
            FormData formData = new FormData();
            formData.addQuery("username", username);
            formData.addQuery("password", password);
            HttpResponse response = http.post(url, formData);
            if(response.getStatusCode() == HttpURLConnection.HTTP_OK){
                if(response.getHistory().isEmpty()){
                    throw new LafdictAuthenticationException();
                }
                return helper.extractProfile(response);
            }else if(response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
                throw new LafdictAuthenticationException();
            }else{
                throw new LafdictNetworkException();
            }
        }));
    }

    /**
     * A redirect means the account was created, and the profile is read from the final page. A 200
     * without a redirect carries a JSON "message" that becomes a LafdictRemoteException. A body
     * that cannot be parsed, or that lacks the message, is reported as a network error.
     */
    public Deferred<Profile, LafdictException> register(Context context, String telephone, String smsCode){
        return loginInternal(context, startThread((baseUrl, http, helper) -> {
            String url = baseUrl + "register/";
            FormData formData = new FormData();
            formData.addQuery("telephone", telephone);
            formData.addQuery("sms_code", smsCode);
            HttpResponse response = http.post(url, formData);
            if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                throw new LafdictNetworkException();
            }
            if(!response.getHistory().isEmpty()){
                return helper.extractProfile(response);
            }
            try {
                JSONObject jsonObject = response.json();
                throw new LafdictRemoteException(jsonObject.getString("message"));
            } catch (JSONException e) {
                throw new LafdictNetworkException(e);
            }
        }));
    }

    /**
     * A true "success" flag resolves with Ignored. Otherwise the server's message is raised as a
     * LafdictRemoteException, or as a network error when the message is empty or the JSON is
     * malformed.
     */
    public Deferred<Ignored, LafdictException> sendSmsCode(String telephone){
        return startThread((baseUrl, http, helper) -> {
            String url = baseUrl + "sms_code/";
            FormData formData = new FormData();
            formData.addQuery("telephone", telephone);
            HttpResponse response = http.post(url, formData);
            if(!response.isOk()){
                throw new LafdictNetworkException(response.getError());
            }
            try {
                JSONObject jsonObject = response.json();
                if(jsonObject.getBoolean("success")){
                    return new Ignored();
                }
                String message = jsonObject.getString("message");
                if(IoUtils.isEmpty(message)){
                    throw new LafdictNetworkException();
                }
                throw new LafdictRemoteException(message);
            } catch (JSONException e) {
                throw new LafdictNetworkException();
            }
        });
    }

    /**
     * Does nothing unless the HTTP session holds a non-empty "sessionid" cookie for the base URL.
     * The username is saved beside the id because sendUserBehavior reads it from these
     * preferences.
     */
    private void saveLoginInformation(Context context){
        HttpCookie cookie = getHttp().cookie(getBaseUrl(), "sessionid");
        if(cookie == null)
            return;
        String sessionId = cookie.getValue();
        if(IoUtils.isEmpty(sessionId))
            return;
        SharedPreferences preferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("sessionid", sessionId);
        if(myProfile != null)
            editor.putString("username", String.valueOf(myProfile.getUsername()));
        editor.apply();
    }

    /**
     * Both handlers are registered on the same Deferred, with setMyProfile first, so the save step
     * normally finds the new profile when it stores the username. The context is held only weakly,
     * so a pending request does not keep it reachable; if it has been collected, the session is
     * not saved.
     */
    private Deferred<Profile, LafdictException> loginInternal(Context context, Deferred<Profile, LafdictException> df){
        WeakReference<Context> wrc = new WeakReference<>(context);
        df.done(this, LafdictProfileManager::setMyProfile);
        df.done(this, (LafdictProfileManager manager) -> {
            Context ctx = wrc.get();
            if(ctx != null)
                manager.saveLoginInformation(ctx);
        });
        return df;
    }

    /**
     * The in-memory profile is cleared and null is announced before the preferences are touched.
     * Only "sessionid" is removed; "username" and "machine_uuid" stay stored.
     */
    void logoutInternal(Context context){
        myProfile = null;
        loginStateChanged.emit(null);

        SharedPreferences preferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        String sessionId = preferences.getString("sessionid", "");
        if(IoUtils.isEmpty(sessionId))
            return;
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("sessionid");
        editor.apply();
    }

    @Nullable
    public Profile getMyProfile() {
        return myProfile;
    }

    /**
     * The first profile is adopted as it is; later ones are merged into it with update. The signal
     * fires in both cases.
     */
    void setMyProfile(Profile myProfile) {
        if(this.myProfile == null)
            this.myProfile = myProfile;
        else
            this.myProfile.update(myProfile);
        loginStateChanged.emit(this.myProfile);
    }

    /**
     * A profile that exists but fails isValid still counts as logged out.
     */
    public boolean isLogin(){
        return myProfile != null && myProfile.isValid();
    }

    /**
     * The machine id is created on first use and persisted, so later reports reuse it. The
     * username comes from the value saved at login, or is empty if none was saved. The returned
     * Deferred is dropped, so callers get no result or error.
     */
    public void sendUserBehavior(Context context, UserBehaviorType behavior, HashMap<String, String> data){
        SharedPreferences preferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        String machineUuid = preferences.getString("machine_uuid", "");
        if(IoUtils.isEmpty(machineUuid)){
            machineUuid = IoUtils.createUuidStr();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("machine_uuid", machineUuid);
            editor.apply();
        }
        String username = preferences.getString("username", "");
        if(IoUtils.isEmpty(username))
            username = "";
        // Final copies are needed because machineUuid may be reassigned above, and the lambda can
        // capture only effectively final locals.
        String finalMachineUuid = machineUuid;
        String finalUsername = username;
        startThread((baseUrl, http, helper) -> {
            String url = baseUrl + "behavior/";
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("machine_uuid", finalMachineUuid);
                jsonObject.put("username", finalUsername);
                jsonObject.put("version_code", 9);
                jsonObject.put("behavior", behavior.getCode());
                jsonObject.put("extra_data", new JSONObject(data));
            } catch (JSONException e) {
                throw new LafdictInternalException(e);
            }
            HttpResponse response = http.post(url, jsonObject);
            helper.checkResponse(response);
            return new Ignored();
        });
    }

    public void sendUserBehavior(Context context, UserBehaviorType behavior){
        sendUserBehavior(context, behavior, new HashMap<>(0));
    }

    /**
     * Resolves with the server's "message" text. A failure to build the request JSON is raised as
     * LafdictInternalException rather than as a network error.
     */
    public Deferred<String, LafdictException> feedback(String content, String mail, String qq){
        return startThread((baseUrl, http, helper) -> {
            String url = baseUrl + "feedback/";
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("content", content);
                jsonObject.put("mail", mail);
                jsonObject.put("qq", qq);
            } catch (JSONException e) {
                throw new LafdictInternalException();
            }
            HttpResponse response = http.post(url, jsonObject);
            helper.checkResponse(response);
            try {
                jsonObject = response.json();
                return jsonObject.getString("message");
            } catch (JSONException e) {
                throw new LafdictNetworkException();
            }
        });
    }

    /**
     * Adds profile parsing to the base helper and keeps a typed manager reference, so parsed
     * Profiles are bound to this manager.
     */
    public static class Helper extends LafdictDataManager.Helper{

        LafdictProfileManager manager;

        private Helper(LafdictProfileManager manager){
            super(manager);
            this.manager = manager;
        }

        /**
         * A body that parses but fails isValid is rejected the same way as malformed JSON.
         */
        Profile extractProfile(HttpResponse response) throws LafdictNetworkException {
            Profile profile = new Profile(manager);
            try {
                profile.fromJson(response.json());
                if(!profile.isValid())
                    throw new LafdictNetworkException("invalid json.");
                return profile;
            } catch (JSONException e) {
                throw new LafdictNetworkException(e);
            }
        }
    }

    /**
     * The base URL and HttpSession are read when the task runs, not when startThread is called.
     * The task starts at once, and its Deferred is returned for callers to attach handlers to.
     */
    public <T> Deferred<T, LafdictException> startThread(Task3<T> task){
        BaseAsyncTask<T, LafdictException> asyncTask = new BaseAsyncTask<>(() -> {
            String baseUrl = getBaseUrl();
            return task.run(baseUrl, getHttp(), helper);
        });
        asyncTask.execute();
        return asyncTask.df;
    }

    /**
     * Returns nothing, so callers cannot tell when the deletion finishes or whether it failed.
     */
    public void removeAllSearchHistory() {
        startThread((baseUrl, http, helper) -> {
            helper.getDatabaseHelper().removeAllSearchHistory();
            return new Ignored();
        });
    }

    public Deferred<List<SearchHistory>, LafdictException> loadAllSearchHistory() {
        return startThread((baseUrl, http, helper) -> helper.getDatabaseHelper().loadAllSearchHistory());
    }

    /**
     * Runs the insert off the caller's thread and resolves with Ignored once it has completed.
     */
    public Deferred<Ignored, LafdictException> insertSearchHistory(SearchHistory history){
        return startThread((baseUrl, http, helper) -> {
            helper.getDatabaseHelper().insertSearchHistory(history);
            return new Ignored();
        });
    }

}
