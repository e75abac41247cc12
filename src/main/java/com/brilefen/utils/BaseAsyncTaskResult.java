/*
 * Holds a background task's return value or the exception it threw.
 */
package com.brilefen.utils;

class BaseAsyncTaskResult<T, E extends Exception> {

    T result;
    E exception;
}
