package com.google.android.apps.finance.data;

import android.app.Activity;

import com.google.android.apps.finance.CachedResultNotifier;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages access to the application's data sources.
 */
public class DataManager {

  static final boolean DEBUG = false;

  static final String TAG = DataManager.class.getSimpleName();

  private static final int THREADPOOL_SIZE = 2;

  Activity activity;
  
  private ExecutorService pool;

  public DataManager(Activity parentActivity) {
    activity = parentActivity;
    // Chart and news requests share these two threads. At most two fetches run at once, and later
    // requests wait in the pool's queue in submission order.
    pool = Executors.newFixedThreadPool(THREADPOOL_SIZE);
  }

  /**
   * Retrieves all the historical data points for the specified stock and passes
   * them to the listener for processing.
   *
   * @param ticker symbol (e.g. 'AAPL') for which we need to retrieve the
   *          chart.
   * @param listener To notify when chart is ready
   */
  public void getChart(String ticker, CachedResultNotifier<ChartItem> listener) {
    // The single ticker is wrapped in a list so both overloads share one path.
    List<String> dummyTickerList = new ArrayList<String>();
    dummyTickerList.add(ticker);
    getChart(dummyTickerList, listener);
  }

  /**
   * Retrieves all the historical data points for the specified stocks and passes
   * them to the listener for processing.
   *
   * @param tickers ticker symbols (e.g. 'AAPL') for which we need to retrieve
   *          the chart.
   * @param listener To notify when chart is ready
   */
  public void getChart(List<String> tickers, CachedResultNotifier<ChartItem> listener) {
    // Returns immediately; the fetch and the listener's notification run from a pool thread.
    pool.execute(new ChartRunnable(activity, tickers, listener));
  }

  /**
   * Retrieves the news items for the specified CID and passes them to
   * the listener for further processing.
   *
   * @param cid the Company ID to get the news for
   * @param listener to notify when news is available.
   */
  public void getCompanyNewsItem(String cid, CachedResultNotifier<List<NewsItem>> listener) {
    pool.execute(new NewsRunnable(activity, cid, listener));
  }

  /**
   * Retrieves the market news items and passes them to the listener.
   *
   * @param listener to notify when news is available.
   */
  public void getMarketNewsItem(CachedResultNotifier<List<NewsItem>> listener) {
    // The reserved id "1" makes NewsManager fetch market news instead of one company's news.
    getCompanyNewsItem(NewsManager.MARKET_NEWS_DUMMY_ID, listener);
  }

  /**
   * Parses the input's value of {@link System#currentTimeMillis()} and returns an
   * meaningful string representation of the value for end-user display.
   *
   * @param time The value of {@link System#currentTimeMillis()}
   * @return A formatted string of the data supplied in time
   */
  static String formatTime(long time) {
    Date date = new Date(time);
    // Locale.US and LONG styles are fixed, so the output ignores the device locale.
    return DateFormat.getDateTimeInstance(
        DateFormat.LONG, DateFormat.LONG, Locale.US).format(date);
  }
}
