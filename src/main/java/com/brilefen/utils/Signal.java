/*
 * Keeps a table of callbacks keyed by increasing integer ids and passes each emitted value to
 * every callback whose owner object is still reachable. Each handler holds only a weak reference
 * to its owner. emit walks a copy of the table, so handlers may connect or disconnect during
 * delivery, and it then drops entries whose owner was collected. The connect overloads wrap three
 * callback shapes into Handler and return the id that disconnect takes. The table is a plain
 * HashMap with no locking.
 */
package com.brilefen.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Signal<T> {
	
	public static interface HandlerWithSelf<T, Self> {
		void handle(Self self, T result);
	}
	
	public static interface HandlerWithoutResult<Self> {
		void handle(Self self);
	}
	
	public static abstract class Handler<T, Self> {
		/**
		 * Weak, so a connected handler does not keep its owner alive. Once the owner is collected,
		 * get returns null and emit removes the handler.
		 */
		public WeakReference<Self> self;
		
		protected Handler(Self self) {
			this.self = new WeakReference<Self>(self);
		}
		
		public abstract void handle(T result);
	}
	
	protected HashMap<Integer, Handler<T, ?>> handlers = new HashMap<Integer, Handler<T, ?>>();
	/**
	 * Ids start at 1 and grow by one with each connect.
	 */
	private int nextId = 1;
	
	public <Self> int connect(Handler<T, Self> handler) {
		handlers.put(nextId, handler);
		return nextId++;
	}
	
	public <Self> int connect(final Self self, final HandlerWithSelf<T, Self> handlerWithSelf) {
		Handler<T, Self> handler = new Handler<T, Self>(self) {
			@Override
			public void handle(T result) {
				handlerWithSelf.handle(this.self.get(), result);
			}
		};
		return connect(handler);
	}
	
	/**
	 * Here the owner only controls lifetime: the runnable ignores both the owner and the emitted
	 * value.
	 */
	public <Self> int connect(final Self self, final Runnable runnable) {
		Handler<T, Self> handler = new Handler<T, Self>(self) {
			@Override
			public void handle(T result) {
				runnable.run();
			}
		};
		return connect(handler);
	}
	
	public <Self> int connect(final Self self, final HandlerWithoutResult<Self> handlerWithoutResult) {
		Handler<T, Self> handler = new Handler<T, Self>(self) {
			@Override
			public void handle(T result) {
				handlerWithoutResult.handle(this.self.get());
			}
		};
		return connect(handler);
	}
	
	public void disconnect(int id) {
		handlers.remove(id);
	}
	
	/**
	 * Handlers run in HashMap iteration order, not in connection order. A handler connected with a
	 * null owner is never called and is removed on the first emit.
	 */
	public void emit(T result) {
		List<Integer> removes = new ArrayList<Integer>();
		// Iterating a copy means a handler that calls connect or disconnect does not change the
		// map being walked.
		Set<Map.Entry<Integer, Handler<T, ?>>> entries = new HashMap<Integer, Handler<T, ?>>(handlers).entrySet();
		Iterator<Map.Entry<Integer, Handler<T, ?>>> iterator = entries.iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, Handler<T, ?>> entry = iterator.next();
			Handler<T, ?> handler = entry.getValue();
			if (handler.self.get() != null) {
				handler.handle(result);
			} else {
				removes.add(entry.getKey());
			}
		}
		if (!removes.isEmpty()) {
			for (Integer key : removes) {
				handlers.remove(key);
			}
		}
	}
}
