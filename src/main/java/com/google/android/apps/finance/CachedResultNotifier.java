/*
 * Adds a callback for a result read from the cache, which CachedNetworkFetcherTest shows arriving
 * before any network result.
 */
package com.google.android.apps.finance;

/**
 * A {@link ResultNotifier} that is also told of a result served from the local cache, before
 * any network result arrives.
 *
 * @param <T> the type of the result
 */
public interface CachedResultNotifier<T> extends ResultNotifier<T> {

  void cachedResultAvailable(T result);
}
