/*
 * Queues success and failure handlers and runs them when an outcome is delivered through callback
 * or errback. A handler added after that point gets the stored outcome at once. Each handler is a
 * Callback that holds its owner through a weak reference. A pair is refused if a given owner is
 * null or already collected, and a handler whose owner is gone when the outcome arrives is
 * skipped. Every overload (then, done, fail, always, addBoth, addCallback, addErrback) turns its
 * arguments into Callback objects and ends in addCallbacks. The chain methods register handlers
 * that forward this outcome into another Deferred.
 */
package com.brilefen.utils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class Deferred<T, E extends Exception> {

    /**
     * Items in registration order, which run walks by index. Firing does not empty it, so a later
     * call to callback or errback runs every live item again with the new outcome; only clear()
     * empties it.
     */
    private final List<Item<T, E>> stack = new LinkedList<>();
    /**
     * Set only after run's loop completes. An item added by a handler during the loop is therefore
     * not also fired at once in addCallbacks; the loop reaches it by index instead.
     */
    private boolean ran;
    /**
     * Outcome of the latest run, replayed to items added after firing; originalOk picks which of
     * the two stored values applies.
     */
    private boolean originalOk;
    private T originalResult;
    private E originalException;

    /**
     * A pair is appended only if at least one side is given and every given side still has a live
     * owner, so one dead side drops a live one too. Example: a live callback paired with an
     * errback whose owner was collected returns without registering anything. After firing, only
     * the side that matches the stored outcome is called, once, here.
     */
    public <Self> Deferred<T, E> addCallbacks(Callback<T, Self> callback, Callback<E, Self> errback) {
        if(callback == null && errback == null) {
            return this;
        }
        if(callback != null && (callback.self == null || callback.self.get() == null)) {
            return this;
        }
        if(errback != null && (errback.self == null || errback.self.get() == null)) {
            return this;
        }
        Item<T, E> item = new Item<>();
        item.callback = callback;
        item.errback = errback;
        stack.add(item);
        if(ran) { // already fired: deliver the stored outcome right away
            if(originalOk && callback != null && callback.self.get() != null) {
                callback.call(originalResult);
            } else if(!originalOk && errback != null && errback.self.get() != null) {
                errback.call(originalException);
            }
        }
        return this;
    }

    /**
     * Both sides share one owner, and a null handler stays null, so either side may be omitted.
     */
    public <Self> Deferred<T, E> addCallbacks(Self self, CallbackWithSelf<T, Self> callback, CallbackWithSelf<E, Self> errback) {
        return addCallbacks(callback == null ? null : wrap(self, callback), errback == null ? null : wrap(self, errback));
    }

    public <Self> Deferred<T, E> then(Callback<T, Self> callback, Callback<E, Self> errback) {
        return addCallbacks(callback, errback);
    }

    public <Self> Deferred<T, E> then(Self self, CallbackWithSelf<T, Self> callback, CallbackWithSelf<E, Self> errback) {
        return addCallbacks(self, callback, errback);
    }

    /**
     * Delivers a success to every registered item whose callback side is set and whose owner is
     * live.
     */
    public Deferred<T, E> callback(T result) {
        run(result, null, true);
        return this;
    }

    public Deferred<T, E> errback(E exception) {
        run(null, exception, false);
        return this;
    }

    /**
     * Both wrappers copy the given callback's owner as it is right now. If that owner is already
     * collected, the wrappers hold null and addCallbacks drops them. Either outcome calls the
     * callback with a new Ignored, so the result or exception itself is not passed on.
     */
    public <Self> Deferred<T, E> addBoth(Callback<Ignored, Self> callback) {
        Callback<T, Self> wrappedCallback = new Callback<T, Self>(callback.self.get()) {
            @Override
            void call(T result) {
                callback.call(new Ignored());
            }
        };
        Callback<E, Self> wrappedErrback = new Callback<E, Self>(callback.self.get()) {
            @Override
            void call(E exception) {
                callback.call(new Ignored());
            }
        };
        addCallbacks(wrappedCallback, wrappedErrback);
        return this;
    }

    public <Self> Deferred<T, E> addBoth(Self self, CallbackWithSelf<Ignored, Self> callback) {
        Callback<T, Self> wrappedCallback = new Callback<T, Self>(self) {
            @Override
            void call(T result) {
                // The owner is read from the weak reference at call time, after the caller has
                // just checked that it is live.
                callback.call(this.self.get(), new Ignored());
            }
        };
        Callback<E, Self> wrappedErrback = new Callback<E, Self>(self) {
            @Override
            void call(E exception) {
                callback.call(this.self.get(), new Ignored());
            }
        };
        addCallbacks(wrappedCallback, wrappedErrback);
        return this;
    }

    public <Self> Deferred<T, E> addBoth(Self self, CallbackWithoutResult<Self> callback) {
        Callback<T, Self> wrappedCallback = new Callback<T, Self>(self) {
            @Override
            void call(T result) {
                callback.call(this.self.get());
            }
        };
        Callback<E, Self> wrappedErrback = new Callback<E, Self>(self) {
            @Override
            void call(E exception) {
                callback.call(this.self.get());
            }
        };
        addCallbacks(wrappedCallback, wrappedErrback);
        return this;
    }

    /**
     * The runnable is captured strongly; self only decides whether it runs, because a collected
     * owner makes the item skipped.
     */
    public <Self> Deferred<T, E> addBoth(Self self, Runnable runnable) {
        Callback<T, Self> callback = new Callback<T, Self>(self) {
            @Override
            void call(T result) {
                runnable.run();
            }
        };
        Callback<E, Self> errback = new Callback<E, Self>(self) {
            @Override
            void call(E exception) {
                runnable.run();
            }
        };
        addCallbacks(callback, errback);
        return this;
    }

    public <Self> Deferred<T, E> always(Callback<Ignored, Self> callback) {
        return addBoth(callback);
    }

    public <Self> Deferred<T, E> always(Self self, CallbackWithSelf<Ignored, Self> callback) {
        return addBoth(self, callback);
    }

    public <Self> Deferred<T, E> always(Self self, CallbackWithoutResult<Self> callback) {
        return addBoth(self, callback);
    }

    public <Self> Deferred<T, E> always(Self self, Runnable runnable) {
        return addBoth(self, runnable);
    }

    public <Self> Deferred<T, E> addCallback(Callback<T, Self> callback) {
        return addCallbacks(callback, null);
    }

    public <Self> Deferred<T, E> addCallback(Self self, CallbackWithSelf<T, Self> callback) {
        Callback<T, Self> wrappedCallback = new Callback<T, Self>(self) {
            @Override
            void call(T t) {
                callback.call(this.self.get(), t);
            }
        };
        // Goes through addCallbacks with no errback, so a failure outcome passes this item by.
        return addCallback(wrappedCallback);
    }

    public <Self> Deferred<T, E> addCallback(Self self, CallbackWithoutResult<Self> callback) {
        Callback<T, Self> wrappedCallback = new Callback<T, Self>(self) {
            @Override
            void call(T t) {
                callback.call(this.self.get());
            }
        };
        return addCallback(wrappedCallback);
    }

    public <Self> Deferred<T, E> addCallback(Self self, Runnable runnable) {
        Callback<T, Self> wrappedCallback = new Callback<T, Self>(self) {
            @Override
            void call(T t) {
                runnable.run();
            }
        };
        return addCallback(wrappedCallback);
    }

    public <Self> Deferred<T, E> done(Callback<T, Self> callback) {
        return addCallback(callback);
    }

    public <Self> Deferred<T, E> done(Self self, CallbackWithSelf<T, Self> callback) {
        return addCallback(self, callback);
    }

    public <Self> Deferred<T, E> done(Self self, CallbackWithoutResult<Self> callback) {
        return addCallback(self, callback);
    }

    public <Self> Deferred<T, E> done(Self self, Runnable callback) {
        return addCallback(self, callback);
    }

    /**
     * Registers with a null success side, so a success outcome skips this item.
     */
    public <Self> Deferred<T, E> addErrback(Callback<E, Self> callback) {
        return addCallbacks(null, callback);
    }

    public <Self> Deferred<T, E> addErrback(Self self, CallbackWithSelf<E, Self> callback) {
        Callback<E, Self> wrappedErrback = new Callback<E, Self>(self) {
            @Override
            void call(E exception) {
                callback.call(this.self.get(), exception);
            }
        };
        return addErrback(wrappedErrback);
    }

    public <Self> Deferred<T, E> addErrback(Self self, CallbackWithoutResult<Self> callback) {
        Callback<E, Self> wrappedErrback = new Callback<E, Self>(self) {
            @Override
            void call(E exception) {
                callback.call(this.self.get());
            }
        };
        return addErrback(wrappedErrback);
    }

    public <Self> Deferred<T, E> addErrback(Self self, Runnable callback) {
        Callback<E, Self> wrappedErrback = new Callback<E, Self>(self) {
            @Override
            void call(E exception) {
                callback.run();
            }
        };
        return addErrback(wrappedErrback);
    }

    public <Self> Deferred<T, E> fail(Callback<E, Self> callback) {
        return addErrback(callback);
    }

    public <Self> Deferred<T, E> fail(Self self, CallbackWithSelf<E, Self> callback) {
        return addErrback(self, callback);
    }

    public <Self> Deferred<T, E> fail(Self self, CallbackWithoutResult<Self> callback) {
        return addErrback(self, callback);
    }

    public <Self> Deferred<T, E> fail(Self self, Runnable callback) {
        return addErrback(self, callback);
    }


    /**
     * Both forwarding handlers use this Deferred as their owner, which is reachable while its own
     * run or addCallbacks executes, so forwarding is not skipped for lack of an owner. Both
     * outcomes go to other unchanged.
     */
    public Deferred<T, E> chain(Deferred<T, E> other) {
        Callback<T, Deferred<T, E>> callback = new Callback<T, Deferred<T, E>>(this) {
            @Override
            public void call(T result) {
                other.callback(result);
            }
        };
        Callback<E, Deferred<T, E>> errback = new Callback<E, Deferred<T, E>>(this) {
            @Override
            public void call(E exception) {
                other.errback(exception);
            }
        };
        return addCallbacks(callback, errback);
    }

    /**
     * On success the transformer maps T to W before forwarding; failures are forwarded unchanged.
     */
    public <W> Deferred<T, E> chain(Deferred<W, E> other, Transformer<W, T, E> transformer) {

        Callback<T, Deferred<T, E>> callback = new Callback<T, Deferred<T, E>>(this) {
            @Override
            void call(T result) {
                W w;
                // Any Exception the transformer throws is cast to E and sent to other's errback
                // instead. The cast is unchecked under erasure, so the exception is passed on
                // whatever its class.
                try {
                    w = transformer.transform(result);
                } catch(Exception e) {
                    //noinspection unchecked
                    other.errback((E) e);
                    // Returns here so other is not also given a success after its failure.
                    return;
                }
                other.callback(w);
            }
        };
        Callback<E, Deferred<T, E>> errback = new Callback<E, Deferred<T, E>>(this) {
            @Override
            void call(E exception) {
                other.errback(exception);
            }
        };
        return addCallbacks(callback, errback);
    }

    /**
     * Only which outcome occurred reaches other: the result and the exception are both replaced by
     * a new Ignored, which fits either type because Ignored is an Exception.
     */
    public Deferred<T, E> chainIgnore(Deferred<Ignored, Ignored> other) {
        Callback<T, Deferred<T, E>> callback = new Callback<T, Deferred<T, E>>(this) {
            @Override
            public void call(T result) {
                other.callback(new Ignored());
            }
        };
        Callback<E, Deferred<T, E>> errback = new Callback<E, Deferred<T, E>>(this) {
            @Override
            public void call(E e) {
                other.errback(new Ignored());
            }
        };
        return addCallbacks(callback, errback);
    }

    /**
     * Drops the items but keeps ran and the stored outcome, so items added afterwards still get
     * that outcome at once.
     */
    public Deferred<T, E> clear() {
        stack.clear();
        return this;
    }
    /**
     * The outcome is stored before the loop so it is already in place for later replay, and each
     * item runs at most one side. A handler that throws an unchecked exception ends the loop,
     * leaves later items unrun and ran unchanged, and the exception reaches the caller of callback
     * or errback.
     */
    private void run(T result, E exception, boolean ok) {
        originalOk = ok;
        originalResult = result;
        originalException = exception;

        // By index, so an item added by a callback while this runs is reached too.
        for(int i = 0; i < stack.size(); ++i) {
            Item<T, E> item = stack.get(i);
            if(ok && item.callback != null && item.callback.self.get() != null) {
                item.callback.call(result);
            } else if(!ok && item.errback != null && item.errback.self.get() != null) {
                item.errback.call(exception);
            }
        }
        ran = true;
    }

    /**
     * Public adapter that the three-argument addCallbacks also uses; the owner is re-read from the
     * weak reference on each call and handed to the handler as its first argument.
     */
    public <Self, K> Callback<K, Self> wrap(Self self, CallbackWithSelf<K, Self> callback) {
        return new Callback<K, Self>(self) {
            @Override
            public void call(K value) {
                callback.call(this.self.get(), value);
            }
        };
    }

    @SuppressWarnings("NotNullFieldNotInitialized")
    private static class Item<T, E> {
        public Callback<T, ?> callback;
        public Callback<E, ?> errback;
    }

    public interface CallbackWithSelf<T, Self> {
        void call(Self self, T value);
    }

    public interface CallbackWithoutResult<Self> {
        void call(Self self);
    }

    /**
     * Base for every handler. The owner is held weakly so a pending Deferred does not keep it
     * alive, and whether get() returns null decides if the handler is registered or run.
     */
    public static abstract class Callback<T, Self> {
        @SuppressWarnings("NotNullFieldNotInitialized")
        public WeakReference<Self> self;

        protected Callback(Self self) {
            this.self = new WeakReference<>(self);
        }

        abstract void call(T value);
    }

}
