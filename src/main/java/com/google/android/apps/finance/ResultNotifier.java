/*
 * Callbacks for one fetch's outcome; ChartRunnable calls exactly one of the two on each listener
 * per fetch.
 */
package com.google.android.apps.finance;

/**
 * Receives the outcome of an asynchronous fetch: either a result or the reason it failed.
 *
 * @param <T> the type of the result
 */
public interface ResultNotifier<T> {

  void resultAvailable(T result);

  void invalidResult(Throwable t);
}
