/*
 * Callback that consumes one value and returns nothing; ThreadPool.each runs it once per argument.
 */
package com.brilefen.utils;

public interface Processor<ARG> {
	public void process(ARG value);
}
