/*
 * Runs a supplied task off the main thread through AsyncTask and reports its outcome through the
 * public Deferred. doInBackground stores either the return value or the caught exception in a
 * result holder. onPostExecute then passes it to callback or errback.
 */
package com.brilefen.utils;

import android.os.AsyncTask;

public class BaseAsyncTask<T, E extends Exception> extends AsyncTask<Object, Integer, BaseAsyncTaskResult<T, E>> {

    public interface Task0<T, E extends Exception> {

        T run() throws E;
    }

    public final Deferred<T, E> df;
    private final Task0<T, E> task;

    public BaseAsyncTask(Task0<T, E> task) {
        this.df = new Deferred<>();
        this.task = task;
    }

    @Override
    protected BaseAsyncTaskResult<T, E> doInBackground(Object ... params) {

        BaseAsyncTaskResult<T, E> result = new BaseAsyncTaskResult<>();
        try {
            result.result = task.run();
        } catch (Exception e) {
            //noinspection unchecked
            result.exception = (E) e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(BaseAsyncTaskResult<T, E> result) {
        // A null exception selects callback, so a task that returns null still counts as success.
        if (result.exception == null) {
            this.df.callback(result.result);
        } else {
            this.df.errback(result.exception);
        }
    }

}
