/*
 * Wraps a fixed-size executor to run a callback over a list of arguments in parallel and block
 * until all of them finish. map returns results in argument order, while each discards them. Both
 * submit every task before waiting on any. The first failure in list order is rethrown as
 * ExecutionException.
 */
package com.brilefen.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

	/**
	 * Only values below 1 select a computed size. FOR_IO (-1) selects 2 * cores + 1 threads; any
	 * other value up to 0, this one included, selects the core count.
	 */
	private static int FOR_COMPUTING = -2;
	private static int FOR_IO = -1;

	private int threads;
	private ExecutorService executorService;

	public ThreadPool(int threads) {
		if (threads <= 0) {
			// On 4 cores, FOR_IO gives 9 threads, while 0 or -2 give 4.
			if (threads == FOR_IO) {
				this.threads = Runtime.getRuntime().availableProcessors() * 2 + 1;
			} else {
				this.threads = Runtime.getRuntime().availableProcessors();
			}
		} else {
			this.threads = threads;
		}
		// Idle workers end after a minute, so a pool that is dropped leaves no threads behind.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(this.threads, this.threads, 60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		executor.allowCoreThreadTimeOut(true);
		this.executorService = executor;
	}

	public ThreadPool() {
		this(FOR_IO);
	}

	public <T, ARG> List<T> map(final Transformer<T, ARG, Exception> transformer, final List<ARG> args)
			throws InterruptedException, ExecutionException {
		// Submitting all tasks before the first get lets them run concurrently. Keeping the
		// futures in list order keeps the results aligned with args.
		List<Future<T>> futures = new ArrayList<Future<T>>(args.size());
		for (int i = 0; i < args.size(); i++) {
			final ARG arg = args.get(i);
			Future<T> future = executorService.submit(new Callable<T>() {
				@Override
				public T call() throws Exception {
					return transformer.transform(arg);
				}
			});
			futures.add(future);
		}
		List<T> results = new ArrayList<T>(futures.size());
		for (Future<T> future : futures) {
			// get blocks until this task is done. If the task threw, ExecutionException propagates
			// at once, and tasks already submitted keep running.
			T result = future.get();
			results.add(result);
		}
		return results;
	}

	public <ARG> void each(final Processor<ARG> processor, final List<ARG> args) throws ExecutionException,
			InterruptedException {
		List<Future<?>> futures = new ArrayList<Future<?>>(args.size());
		for (int i = 0; i < args.size(); i++) {
			final ARG arg = args.get(i);
			Future<?> future = executorService.submit(new Runnable() {
				@Override
				public void run() {
					processor.process(arg);
				}
			});
			futures.add(future);
		}
		for (Future<?> future : futures) {
			future.get();
		}
	}

	/**
	 * Array form of map. The varargs array is viewed as a list, so results follow the argument
	 * order.
	 */
	public <T, ARG> List<T> map(final Transformer<T, ARG, Exception> transformer, final ARG... args)
			throws ExecutionException, InterruptedException {
		List<ARG> argList = Arrays.asList(args);
		return map(transformer, argList);
	}
}
