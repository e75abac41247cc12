/*
 * Carries either a task's result or its exception back from the background thread; a null
 * exception means success.
 */
package com.synotix.lafdict.services.tasks;

public class BaseAsyncTaskResult<T, E extends Exception> {

    public T result;
    public E exception;

    public BaseAsyncTaskResult() {
    }

    public BaseAsyncTaskResult(T result, E exception) {
        this.result = result;
        this.exception = exception;
    }
}
