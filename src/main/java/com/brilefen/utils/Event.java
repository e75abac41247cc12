/*
 * send stores the value in a volatile field before calling set(), and take reads it after
 * await(true) returns.
 */
package com.brilefen.utils;

public class Event<T> extends BaseEvent {
    private volatile T value = null;

    public void send(T value) {
        this.value = value;
        set();
    }

    public T take() throws InterruptedException {
        await(true);
        return value;
    }
}
