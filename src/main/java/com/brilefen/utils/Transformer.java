/*
 * Maps one argument to a result and may throw a checked exception of type E; ThreadPool.map uses
 * it with E set to Exception.
 */
package com.brilefen.utils;

public interface Transformer<T, ARG, E extends Exception> {
	public T transform(ARG value) throws E;

}
