/*
 * Interrupts the thread that constructs it once the delay on the shared Timer passes, unless
 * cancel runs first. The lock keeps the timer's interrupt and cancel from overlapping, so once
 * cancel returns the task can no longer interrupt. If the timer fired first, the thread's
 * interrupt status may already be set.
 */
package com.brilefen.utils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Usage: Timeout timeout = new Timeout(timer, 1000);
 *        try{
 *          foo();
 *        } catch(InterruptedException e) {
 *        } finally {
 *          timeout.cancel();
 *        }
 *
 *     convenience timeout for blocking method
 */
public class Timeout {
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Captured at construction, so the Timeout must be created on the thread whose blocking call
	 * is to be cut short. cancel sets it to null.
	 */
	private volatile Thread current = Thread.currentThread();
	private final TimerTask task;
	
	public Timeout(Timer timer, long msTimeout) {
		task = new TimerTask() {
			@Override
			public void run() {
				lock.lock();
				try {
					if (current != null)
						current.interrupt();
				} finally {
					lock.unlock();
				}
			}
		};
		timer.schedule(task, msTimeout);
	}
	
	public void cancel() {
		lock.lock();
		try {
			current = null;
			task.cancel();
		} finally {
			lock.unlock();
		}
	}
}
