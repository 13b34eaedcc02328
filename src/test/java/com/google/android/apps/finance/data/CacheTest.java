/*
 * Checks how NewsRunnable and ChartRunnable choose between data cached in the provider and a
 * network fetch. Each runnable runs synchronously on the test thread. The recorder notifier logs
 * "cached", "network" or "failed" into events. Turning server.down on shows whether a result could
 * still come from the cache.
 */
package com.google.android.apps.finance.data;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.android.apps.finance.AppTest;
import com.google.android.apps.finance.CachedResultNotifier;
import com.google.android.apps.finance.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CacheTest extends AppTest {
  private final List<String> events = new ArrayList<String>();
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  private <T> CachedResultNotifier<T> recorder() {
    return new CachedResultNotifier<T>() {
      public void cachedResultAvailable(T result) {
        events.add("cached " + describe(result));
      }

      public void resultAvailable(T result) {
        events.add("network " + describe(result));
      }

      public void invalidResult(Throwable t) {
        events.add("failed");
      }
    };
  }

  /**
   * Lists are described by their size and anything else as "chart".
   */
  private static String describe(Object result) {
    return result instanceof List ? String.valueOf(((List<?>) result).size()) : "chart";
  }

  private List<String> news(String cid) {
    events.clear();
    new NewsRunnable(activity, cid, this.<List<NewsItem>>recorder()).run();
    return new ArrayList<String>(events);
  }

  private List<String> chart() {
    return chart(new ChartRunnable(activity, Arrays.asList("NYSE:IBM"), recorder()));
  }

  private List<String> chart(ChartRunnable runnable) {
    events.clear();
    runnable.run();
    return new ArrayList<String>(events);
  }

  @Test
  public void newsIsServedFromTheProviderWithinItsIntervalsUntilARefreshIsForced() {
    // The first news fetch comes from the network with one item, and with the server down the next
    // one is served from cache. A forced refresh skips the cache and fails.
    assertEquals("[network 1]", news("202").toString());
    server.down = true;
    assertEquals("[cached 1]", news("202").toString());
    PreferenceUtils.setForceRefresh(activity, true);
    assertEquals("[failed]", news("202").toString());
  }

  @Test
  public void aChartIsCachedForItsPeriodOnly() {
    assertEquals("[network chart]", chart().toString());
    server.down = true;
    assertEquals("[cached chart]", chart().toString());
    // Switching to 5d misses the chart cached for the default period.
    PreferenceUtils.setChartPeriod(activity, false, "5d");
    assertEquals("[failed]", chart().toString());

    server.down = false;
    // Built while the period is 5d and run after it changes to 1y, this runnable caches its
    // network chart under 5d, which is why a later 5d run is served from cache.
    ChartRunnable madeFor5d = new ChartRunnable(activity, Arrays.asList("NYSE:IBM"), recorder());
    PreferenceUtils.setChartPeriod(activity, false, "1y");
    assertEquals("[network chart]", chart(madeFor5d).toString());
    server.down = true;
    PreferenceUtils.setChartPeriod(activity, false, "5d");
    assertEquals("[cached chart]", chart().toString());
  }
}
