/*
 * Runs a subclass's `run` method on an AsyncTask background thread and hands the outcome to a
 * Deferred on the main thread. doInBackground finds `run` by reflection from the runtime classes
 * of the execute arguments and wraps its return value or thrown exception in a
 * BaseAsyncTaskResult. onPostExecute then settles `df` from that result. Subclasses build URLs
 * from `baseUrl`, send them through the shared `session`, and call checkResponse to turn HTTP
 * failures into LafdictException subtypes.
 */
package com.synotix.lafdict.services.tasks;

import android.os.AsyncTask;

import com.synotix.lafdict.services.LafdictDataManager;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.exceptions.LafdictAuthenticationException;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictInternalException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.exceptions.LafdictRemoteException;
import com.brilefen.http.Response;
import com.brilefen.http.Session;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.IoUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BaseAsyncTask<T> extends AsyncTask<Object, Integer, BaseAsyncTaskResult<T, LafdictException>> {

    private final static Logger logger = Logger.getLogger(BaseAsyncTask.class.getName());

    protected final LafdictServices lafdictServices;
    protected final Session session;
    protected final String baseUrl;

    /**
     * Settled once per task in onPostExecute: callback with the result on success, errback with
     * the exception otherwise.
     */
    public Deferred<T, LafdictException> df = new Deferred<>();

    public BaseAsyncTask(LafdictDataManager lafdictDataManager) {
        // The data manager must also be a LafdictServices, or this cast throws ClassCastException.
        this.lafdictServices = (LafdictServices) lafdictDataManager;
        this.session = lafdictDataManager.getSession();
        // Forces a trailing slash so subclasses can append relative paths such as "profile/"; e.g.
        // "api" becomes "api/", while "api/" is kept as is.
        if (lafdictDataManager.getBaseUrl().endsWith("/"))
            this.baseUrl = lafdictDataManager.getBaseUrl();
        else
            this.baseUrl = lafdictDataManager.getBaseUrl() + "/";
    }

    @Override
    @SuppressWarnings("unchecked")
    protected BaseAsyncTaskResult<T, LafdictException> doInBackground(Object... objects) {
        // getDeclaredMethod matches parameter types exactly and only on the concrete subclass, so
        // `run` must declare the arguments' exact runtime classes (Integer for a boxed int, not a
        // supertype). A null argument throws NullPointerException here.
        Class<?>[] classes = new Class<?>[objects.length];
        for (int i = 0; i < objects.length; ++ i) {
            classes[i] = objects[i].getClass();
        }
        Method method;
        try {
            method = getClass().getDeclaredMethod("run", classes);
        } catch (NoSuchMethodException e) {
            logger.severe(getClass().getName() + " does not implement `run()` method: NoSuchMethodException");
            BaseAsyncTaskResult<T, LafdictException> asyncTaskResult = new BaseAsyncTaskResult<>();
            asyncTaskResult.exception = new LafdictInternalException("not run() method.");
            return asyncTaskResult;
        }
        try {
            T result = (T) method.invoke(this, objects);
            return new BaseAsyncTaskResult<>(result, null);
        } catch (IllegalAccessException e) {
            logger.severe(getClass().getName() + " `run()` method: IllegalAccessException");
            BaseAsyncTaskResult<T, LafdictException> asyncTaskResult = new BaseAsyncTaskResult<>();
            asyncTaskResult.exception = new LafdictInternalException("can not access run() method.");
            return asyncTaskResult;
        } catch (InvocationTargetException e) {
            // A LafdictException thrown by run, for example from checkResponse, reaches the
            // Deferred unchanged; any other exception is wrapped as an internal exception with the
            // original as cause.
            logger.log(Level.WARNING, getClass().getName() + " `run()` method: InvocationTargetException", e.getCause());
            BaseAsyncTaskResult<T, LafdictException> asyncTaskResult = new BaseAsyncTaskResult<>();
            if (e.getCause() instanceof LafdictException)
                asyncTaskResult.exception = (LafdictException) e.getCause();
            else
                asyncTaskResult.exception = new LafdictInternalException("run() throw exception.", e.getCause());
            return asyncTaskResult;
        } catch (ClassCastException e) {
            BaseAsyncTaskResult<T, LafdictException> asyncTaskResult = new BaseAsyncTaskResult<>();
            asyncTaskResult.exception = new LafdictInternalException("class cast exception.");
            return asyncTaskResult;
        }
    }

    @Override
    protected void onPostExecute(BaseAsyncTaskResult<T, LafdictException> asyncTaskResult) {
        // Runs on the main thread; a null exception means success even when the result itself is
        // null.
        if (asyncTaskResult.exception == null)
            df.callback(asyncTaskResult.result);
        else
            df.errback(asyncTaskResult.exception);
    }

    /**
     * 401 gives an authentication exception, and 400 gives a remote exception with the server's
     * non-empty "message" or else a plain network exception. Any other non-OK response gives a
     * network exception with the response's error. The two specific codes are tested first so they
     * are not folded into the generic case.
     */
    protected void checkResponse(Response response) throws LafdictException {
        if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new LafdictAuthenticationException();
        }
        if (response.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            try {
                // try to read the message from server...
                JSONObject jo = response.json();
                String message = jo.getString("message");
                if (!IoUtils.isEmpty(message))
                    throw new LafdictRemoteException(message);
            } catch (JSONException e) {
                // well, that is not a JSON object or not an item called "message" in this JSON object.
            }
            throw new LafdictNetworkException();
        }
        if (!response.isOk())
            throw new LafdictNetworkException(response.getError());
    }
}
