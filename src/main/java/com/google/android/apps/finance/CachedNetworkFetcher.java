package com.google.android.apps.finance;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a pairing of Runnable that first checks the cache and then goes out to the network to update the data. Since this is
 * generic, it must be extended in order to use it as a runnable.
 * 
 * 
 * @param <K> The type of the key for fetching the cached entity and fetching over the network
 * @param <R> An entity that isn't parameterized by any types (to pass around)
 */
public abstract class CachedNetworkFetcher<K, R> implements Runnable {

  final K key;
  private final CachedResultNotifier<R> callback;
  private final long cacheExpireInterval;
  private final long networkFetchInterval;


  public CachedNetworkFetcher(K key, CachedResultNotifier<R> callback, long cacheExpireInterval, long networkFetchInterval) {
    this.key = key;
    this.callback = callback;
    this.cacheExpireInterval = cacheExpireInterval;
    this.networkFetchInterval = networkFetchInterval;
  }

  /**
   * This class stores a Cached entity. The timestamp reflects when the entity was cached.
   */
  public static class CachedEntity<R> {

    final Long timestamp;
    final R result;


    public CachedEntity(R result, Long timestamp) {
      this.timestamp = timestamp;
      this.result = result;
    }
  }

  /**
   * Fetches the cached entity with the key from the data store. This may return {@code null} if no entry exists for this key.
   * 
   * @param key
   */
  public abstract CachedEntity<R> fetchCached(K key);

  /**
   * Fetches the data from the network/disk and stores the result to the callback interface.
   * 
   * @param key
   * @param callback
   */
  public abstract void fetchFromNetwork(K key, List<ResultNotifier<R>> callback);

  /**
   * Adds the result to the internal cache.
   * 
   * @param key
   * @param result
   */
  public abstract void addToCache(K key, R result);

  /**
   * Executes the flow of the cached fetcher. This first looks into the cache and if an entry younger than
   * {@code cacheExpireInterval} ms is found, the callback is notified. If no cache entry is found or if the cache entry is older than
   * {@code networkFetchInterval} ms, then the network fetch is executed and the callback(s) are notified appropriately.
   */
  public void run() {
    CachedEntity<R> entity = fetchCached(key);
    long currentTimestamp = System.currentTimeMillis();

    if (entity != null) {
      // Found a cached result
      if (currentTimestamp - entity.timestamp < cacheExpireInterval) {
        callback.cachedResultAvailable(entity.result);
      }
    }

    // The two checks are independent. With cacheExpireInterval 60000 and networkFetchInterval
    // 30000, an entry 40000 ms old is delivered and also refetched, while one 10000 ms old is only
    // delivered. If the expiry interval is the smaller one, entries aged between the two get no
    // callback at all.
    if (entity == null || currentTimestamp - entity.timestamp > networkFetchInterval) {
      List<ResultNotifier<R>> callbacks = new ArrayList<ResultNotifier<R>>();
      callbacks.add(callback);
      // This second notifier writes fetched data back to the cache; failures leave the old entry
      // in place.
      callbacks.add(new ResultNotifier<R>() {

        public void invalidResult(Throwable throwable) {
          // Nothing to do on invalid result.
        }

        public void resultAvailable(R data) {
          addToCache(key, data);
        }
      });

      fetchFromNetwork(key, callbacks);
    }
  }
}
