/*
 * Provides a resettable flag that threads can wait on: set raises it and wakes all waiters, clear
 * lowers it, and await blocks until it is raised. The flag is volatile, so reads skip the lock,
 * while changes and waits go through the lock and its condition.
 */
package com.brilefen.utils;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class BaseEvent {

    private volatile boolean flag = false;
    private ReentrantLock lock = new ReentrantLock();
    private Condition condition;

    public BaseEvent() {
        this.flag = false;
        this.condition = lock.newCondition();
    }

    /**
     * With block false the current flag is returned at once, without waiting.
     */
    public boolean await(boolean block) throws InterruptedException {
        if (! block) {
            return this.flag;
        }
        if (flag) {
            return flag;
        }
        lock.lock();
        try {
            // The loop handles spurious wakeups, and keeps waiting if clear lowers the flag before
            // this thread wakes.
            while (! flag) {
                condition.await();
            }
        } finally {
            lock.unlock();
        }
        return this.flag;
    }

    public boolean await() throws InterruptedException {
        return await(true);
    }

    public void clear() {
        if (flag) {
            lock.lock();
            try {
                flag = false;
            } finally {
                lock.unlock();
            }
        }
    }

    public void set() {
        if (! flag) {
            lock.lock();
            flag = true;
            try {
                condition.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

    public boolean isSet() {
        return this.flag;
    }
}
