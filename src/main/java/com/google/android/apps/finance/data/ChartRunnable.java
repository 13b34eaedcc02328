/*
 * Fetches the chart image for a list of tickers as a CachedNetworkFetcher: fetchCached reads a row
 * through the finance content provider, fetchFromNetwork downloads the image, and addToCache
 * writes it back. The list joined with commas names both the provider URI and the server query.
 * One chart period, read from preferences at construction, is used by all three methods so that
 * cached rows and requests agree. Going by the intervals passed to super and the behaviour
 * CachedNetworkFetcherTest checks, a chart under 5 minutes old is served alone, one between 5
 * minutes and 2 days old is served and then refreshed, and an older one is ignored.
 */
package com.google.android.apps.finance.data;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.android.apps.finance.CachedNetworkFetcher;
import com.google.android.apps.finance.CachedResultNotifier;
import com.google.android.apps.finance.NetworkUtils;
import com.google.android.apps.finance.PreferenceUtils;
import com.google.android.apps.finance.ResultNotifier;
import com.google.android.apps.finance.client.FinanceDatabaseProvider;
import com.google.android.apps.finance.client.FinanceDatabaseProvider.ChartsTable;
import com.google.android.apps.finance.domain.FinanceUri;
import com.google.android.apps.finance.utils.CursorUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Retrieves, stores and returns the chart of a list of "EXCH:SYM" tickers for the current chart
 * period.
 */
class ChartRunnable extends CachedNetworkFetcher<List<String>, ChartItem> {

  private final Activity activity;
  // Read once, so the request, the cache lookup and the stored row name the same period.
  private final String period;

  private static final long CHART_CACHE_EXPIRE = 2 * DateUtils.DAY_IN_MILLIS;
  private static final long CHART_REFRESH = 5 * DateUtils.MINUTE_IN_MILLIS;

  public ChartRunnable(Activity activity, List<String> tickers,
      CachedResultNotifier<ChartItem> listener) {
    super(tickers, listener, CHART_CACHE_EXPIRE, CHART_REFRESH);
    this.activity = activity;
    this.period = getPeriod(tickers);
  }

  /**
   * Only the first ticker's exchange decides whether the mutual-fund period preference applies;
   * "INDEXDJX:.DJI" gives "INDEXDJX". An empty list passes "" instead of indexing into the list.
   */
  private String getPeriod(List<String> tickers) {
    String exchange = tickers.isEmpty() ? "" : tickers.get(0).split(":")[0];
    return PreferenceUtils.getChartPeriod(activity, CompanyQuoteItem.isMutualFund(exchange));
  }

  /**
   * Tickers are joined in the order given, so ["INDEXDJX:.DJI", "INDEXSP:.INX"] appends the path
   * "INDEXDJX:.DJI,INDEXSP:.INX", and the reversed list names a different row.
   */
  private Uri getChartUri(List<String> tickers) {
    return FinanceDatabaseProvider.URI_CHART_BY_TICKERS.buildUpon()
        .appendPath(TextUtils.join(",", tickers)).build();
  }

  @Override
  public CachedEntity<ChartItem> fetchCached(List<String> tickers) {
    // Under a forced refresh no cached entry is reported, and the fetcher treats that like an
    // empty cache, so it goes to the network.
    if (PreferenceUtils.isForceRefresh(activity)) {
      return null;
    }
    Cursor cursor = activity.getContentResolver().query(getChartUri(tickers), null, null, null,
        null);
    try {
      // A row saved for another period counts as a miss, so changing the period preference sends
      // the next fetch to the network. A hit hands back the stored timestamp for the age checks.
      if (cursor != null && cursor.moveToFirst() && period.equals(
          cursor.getString(cursor.getColumnIndexOrThrow(ChartsTable.PERIOD.toString())))) {
        byte[] image = cursor.getBlob(cursor.getColumnIndexOrThrow(ChartsTable.CHART.toString()));
        long timestamp =
            cursor.getLong(cursor.getColumnIndexOrThrow(ChartsTable.TIMESTAMP.toString()));
        return new CachedEntity<ChartItem>(new ChartItem(image), timestamp);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return null;
  }

  @Override
  public void addToCache(List<String> tickers, ChartItem chart) {
    Uri uri = getChartUri(tickers);
    ContentValues values = new ContentValues();
    values.put(ChartsTable.TICKERS.toString(), TextUtils.join(",", tickers));
    values.put(ChartsTable.CHART.toString(), chart.image);
    // The age checks later measure from this storage time, not from when the server drew the
    // chart.
    values.put(ChartsTable.TIMESTAMP.toString(), System.currentTimeMillis());
    values.put(ChartsTable.PERIOD.toString(), period);
    // Looking the URI up first decides between update and insert. Because this lookup does not
    // compare PERIOD, a row kept for another period is overwritten in place.
    Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
    boolean isCached = !CursorUtils.isEmpty(cursor);
    if (cursor != null) {
      cursor.close();
    }
    if (isCached) {
      activity.getContentResolver().update(uri, values, null, null);
    } else {
      activity.getContentResolver().insert(uri, values);
    }
  }

  @Override
  public void fetchFromNetwork(List<String> tickers, List<ResultNotifier<ChartItem>> listeners) {
    // The request sends the same comma-joined list as "q" and the period as "p".
    Uri uri = FinanceUri.CHART.toUri().buildUpon()
        .appendQueryParameter("q", TextUtils.join(",", tickers))
        .appendQueryParameter("p", period)
        .build();
    try {
      InputStream in = NetworkUtils.fetchStream(uri);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // The whole response is buffered in memory 4096 bytes at a time, because BitmapFactory
      // decodes from a byte array and the same bytes are stored later.
      for (int n; (n = in.read(buffer)) != -1; ) {
        bytes.write(buffer, 0, n);
      }
      in.close();
      ChartItem chart = new ChartItem(bytes.toByteArray());
      // Undecodable bytes are turned into an IOException, so listeners get invalidResult rather
      // than a chart with a null bitmap.
      if (chart.bitmap == null) {
        throw new IOException("The chart could not be decoded");
      }
      // Every listener receives the same ChartItem instance.
      for (ResultNotifier<ChartItem> listener : listeners) {
        listener.resultAvailable(chart);
      }
    } catch (IOException e) {
      for (ResultNotifier<ChartItem> listener : listeners) {
        listener.invalidResult(e);
      }
    }
  }
}
