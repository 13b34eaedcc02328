/*
 * Checks CachedNetworkFetcher's choice between cache and network. It runs the fetcher
 * synchronously with a fake cache holding one entry of a chosen age, an expiry of 60000 ms and a
 * refresh interval of 30000 ms, and records every callback and store as text.
 */
package com.google.android.apps.finance;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CachedNetworkFetcherTest {
  private final List<String> events = new ArrayList<String>();

  /**
   * A null age means no cache entry; otherwise the entry's timestamp is now minus age. run()
   * executes on the test thread, so every event is recorded before it returns.
   */
  private void runWithCacheAged(final Long age) {
    events.clear();
    new CachedNetworkFetcher<String, String>("key", new CachedResultNotifier<String>() {
      public void cachedResultAvailable(String result) {
        events.add("cached " + result);
      }

      public void resultAvailable(String result) {
        events.add("network " + result);
      }

      public void invalidResult(Throwable t) {
        events.add("failed");
      }
    }, 60000, 30000) {
      public CachedEntity<String> fetchCached(String key) {
        return age == null ? null
            : new CachedEntity<String>("old", System.currentTimeMillis() - age);
      }

      public void fetchFromNetwork(String key, List<ResultNotifier<String>> callbacks) {
        for (ResultNotifier<String> callback : callbacks) {
          callback.resultAvailable("new");
        }
      }

      public void addToCache(String key, String result) {
        events.add("stored " + result);
      }
    }.run();
  }

  @Test
  public void theExpiryAndRefreshIntervalsDecideWhatIsDelivered() {
    // Traced cases: no entry, or an age of 90000 (over 60000), goes to the network and then
    // stores. An age of 10000 (under 30000) serves only the cached value. An age of 40000 lies
    // between, so the cached value is served and then refreshed. Storing always follows delivery
    // to the listener.
    runWithCacheAged(null);
    assertEquals("[network new, stored new]", events.toString());
    runWithCacheAged(10000L);
    assertEquals("[cached old]", events.toString());
    runWithCacheAged(40000L);
    assertEquals("[cached old, network new, stored new]", events.toString());
    runWithCacheAged(90000L);
    assertEquals("[network new, stored new]", events.toString());
  }
}
