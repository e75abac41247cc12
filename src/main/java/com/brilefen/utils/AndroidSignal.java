/*
 * Delivers emissions to handlers on the main thread. A call already on the main thread emits at
 * once. Another thread posts the value in a message, and the main-looper handler later passes it
 * to the parent emit.
 */
package com.brilefen.utils;

import android.os.Looper;
import android.os.Message;

public class AndroidSignal<T> extends Signal<T> {

    private final android.os.Handler androidHandler = new android.os.Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings({ "unchecked" })
            T value = (T) msg.obj;
            AndroidSignal.super.emit(value);
        }
    };

    @Override
    public void emit(T value) {
        // With the inherited handler collection empty, nothing is emitted or posted.
        if (this.handlers.isEmpty()) {
            return;
        }
        Looper looper = Looper.getMainLooper();
        if (Thread.currentThread().equals(looper.getThread())) {
            super.emit(value);
        } else {
            Message message = new Message();
            message.obj = value;
            androidHandler.sendMessage(message);
        }
    }
}
