/*
 * Drives QuoteDetailsActivity against the fake server. Tests cover the quote fields, market-hours
 * labels, chart periods and their gestures, news, the options menu, and updates from the provider.
 * details and detailsController build the activity from its view intent and wait until the title
 * has loaded and the chart has a drawable. Other test classes call them to reach a loaded quote
 * screen. server.fixedNow fixes the server's clock so that open, closed and after-hours labels are
 * predictable. storeQuote writes straight into a provider row to check that the screen follows
 * changes it did not request.
 */
package com.google.android.apps.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.finance.client.FinanceDatabaseProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class QuoteDetailsTest extends AppTest {
  /** 2026-12-15 15:00 UTC, 10:00 AM in New York: trading. */
  static final long MORNING = 1797346800000L;

  static QuoteDetailsActivity details(String id, String ticker) {
    return detailsController(id, ticker).get();
  }

  static ActivityController<QuoteDetailsActivity> detailsController(String id, String ticker) {
    ActivityController<QuoteDetailsActivity> controller = Robolectric.buildActivity(
        QuoteDetailsActivity.class,
        QuoteDetailsActivity.createViewIntent(RuntimeEnvironment.getApplication(), id, ticker))
        .setup();
    QuoteDetailsActivity activity = controller.get();
    // Both the title and the chart drawable must be ready, for up to 10000 ms, before tests read
    // fields or touch the chart.
    Device.runUntil(() -> !activity.getTitle().toString().startsWith("Loading")
        && ((ImageView) activity.findViewById(R.id.image_chart)).getDrawable() != null, 10000);
    return controller;
  }

  private static String field(QuoteDetailsActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * Joins the period labels with spaces, marking the black (selected) one with "*", e.g. "1d* 5d
   * 1m"; trim drops the last space.
   */
  private static String periods(QuoteDetailsActivity activity) {
    LinearLayout labels = (LinearLayout) activity.findViewById(R.id.period_layout_items);
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < labels.getChildCount(); i++) {
      TextView label = (TextView) labels.getChildAt(i);
      result.append(label.getText()).append(label.getCurrentTextColor() == Color.BLACK ? "* " : " ");
    }
    return result.toString().trim();
  }

  @Test
  public void afterTheCloseShowsEveryFieldClosedAndTheAfterHoursBlock() {
    // With the server clock set after the close, every field shows its closing value, and the
    // after-hours block shows a rise in the up color.
    server.fixedNow = HomeActivityTest.EVENING;
    QuoteDetailsActivity activity = details("201", "NASDAQ:GOOG");
    assertEquals("Alphabet Inc. (NASDAQ)", activity.getTitle().toString());
    assertEquals("307.73", field(activity, R.id.last_tick));
    assertEquals("-1.56 (-0.50%)", field(activity, R.id.last_tick_change));
    assertEquals(color(R.drawable.down_red),
        ((TextView) activity.findViewById(R.id.last_tick_change)).getCurrentTextColor());
    assertEquals("309.29 309.29 307.73 18.3M 24.1M 3.72T 320.20 307.70",
        field(activity, R.id.open_value) + " " + field(activity, R.id.high_value) + " "
        + field(activity, R.id.low_value) + " " + field(activity, R.id.vol_value) + " "
        + field(activity, R.id.avg_vol_value) + " " + field(activity, R.id.mktcap_value) + " "
        + field(activity, R.id.high_52wk_value) + " " + field(activity, R.id.low_52wk_value));
    assertEquals("Dec 15", field(activity, R.id.time_label));
    assertEquals("Closed", field(activity, R.id.time_message));
    assertEquals("After hours:", field(activity, R.id.afterhours_label));
    assertEquals("308.41", field(activity, R.id.afterhours_quote));
    assertEquals("+0.68 (0.22%)", field(activity, R.id.afterhours_quote_change));
    assertEquals(color(R.drawable.up_green),
        ((TextView) activity.findViewById(R.id.afterhours_quote_change)).getCurrentTextColor());
    assertEquals("5:00PM EST", field(activity, R.id.afterhours_time).trim());
  }

  @Test
  public void duringTradingShowsTradingAndNoAfterHours() {
    server.fixedNow = MORNING;
    QuoteDetailsActivity activity = details("201", "NASDAQ:GOOG");
    assertEquals("Trading", field(activity, R.id.time_label));
    assertEquals("Dec 15, 10:00AM EST", field(activity, R.id.time_message));
    // During trading the after-hours quote field is left empty.
    assertEquals("", field(activity, R.id.afterhours_quote));
  }

  @Test
  public void chartPeriodsForStocksAndFundsAndThePeriodDialogAndFlings() {
    QuoteDetailsActivity stock = details("201", "NASDAQ:GOOG");
    assertEquals("1d* 5d 1m 3m 6m 1y 5y", periods(stock));
    assertNotNull(((BitmapDrawable) ((ImageView) stock.findViewById(R.id.image_chart))
        .getDrawable()).getBitmap());

    ((LinearLayout) stock.findViewById(R.id.period_layout_items)).getChildAt(3).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView longNames = findList(dialog.getWindow().getDecorView());
    assertEquals("3 months", longNames.getItemAtPosition(3).toString());
    shadowOf(longNames).performItemClick(1);
    assertEquals("5d", PreferenceUtils.getChartPeriod(stock, false));
    assertEquals("1d 5d* 1m 3m 6m 1y 5y", periods(stock));

    // A leftward fling steps to the next period, from "5d" to "1m".
    flingLeft(stock.findViewById(R.id.image_chart));
    assertEquals("1m", PreferenceUtils.getChartPeriod(stock, false));

    // A fund, read with the true flag, offers no "1d" or "5d" and starts at "1m".
    QuoteDetailsActivity fund = details("205", "MUTF:VFIAX");
    assertEquals("1m* 3m 6m 1y 5y", periods(fund));
    assertEquals("1m", PreferenceUtils.getChartPeriod(fund, true));

    // Before a quote has been shown there are no periods: taps and flings change nothing.
    server.down = true;
    // With the server down, this screen never loads a quote, so the tap and fling below must leave
    // the stock setting at "1m".
    View chart = Robolectric.buildActivity(QuoteDetailsActivity.class,
        QuoteDetailsActivity.createViewIntent(RuntimeEnvironment.getApplication(), "202",
            "NYSE:IBM")).setup().get().findViewById(R.id.image_chart);
    // A down and an up at the same point, 10 ms apart, make a tap.
    long t = SystemClock.uptimeMillis();
    chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
    chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 50, 50, 0));
    idle();
    flingLeft(chart);
    assertEquals("1m", PreferenceUtils.getChartPeriod(stock, false));
  }

  /**
   * Sends a 30 ms swipe from x 200 to x 50 in 50-pixel steps at a constant y, which the chart
   * takes as a fling to the left.
   */
  private static void flingLeft(View chart) {
    long t = SystemClock.uptimeMillis();
    chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 50, 0));
    chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 50, 0));
    chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 50, 0));
    chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 50, 0));
  }

  @Test
  public void companyNewsListsCompleteArticlesAndOpensTheReader() {
    QuoteDetailsActivity activity = details("202", "NYSE:IBM");
    ListView list = (ListView) activity.findViewById(R.id.news_list);
    // The news rows arrive after the quote, so the test polls until the list holds more than three
    // rows.
    Device.runUntil(() -> list.getAdapter().getCount() > 3, 5000);
    assertEquals(4, list.getAdapter().getCount());
    // Row index 2 holds the first article; clicking it starts the reader with the article's URL as
    // the "newsUrl" extra.
    View first = row(list, 2);
    assertEquals("IBM wins mainframe contract", text(first, R.id.news_item_text));
    list.performItemClick(first, 2, 0);
    Intent reader = nextStartedActivity();
    assertEquals("https://news.example.com/ibm/contract", reader.getStringExtra("newsUrl"));
  }

  @Test
  public void menuOffersAddOrRemoveAndRefreshReloads() {
    QuoteDetailsActivity activity = details("202", "NYSE:IBM");
    RoboMenu menu = new RoboMenu(activity);
    activity.onPrepareOptionsMenu(menu);
    // Before sign-in the screen offers an add; once a synced portfolio holds the company, the same
    // slot offers a remove.
    assertEquals("[Search, Refresh, Add to portfolio, Settings]", titles(menu));

    PortfolioSyncTest.signedInHome(ACCOUNT);
    activity.onPrepareOptionsMenu(menu);
    assertEquals("[Search, Refresh, Remove from portfolio, Settings]", titles(menu));

    server.portfolios(ACCOUNT).get(2).positions.clear();
    server.down = true;
    ((RoboMenuItem) menu.findItem(2)).click();
    Device.runUntil(() -> dialogWithMessage(
        activity.getString(R.string.network_cant_load_details)) != null, 15000);
    assertNotNull(dialogWithMessage(activity.getString(R.string.network_cant_load_details)));
    ((RoboMenuItem) menu.findItem(4)).click();
    assertEquals(FinancePreferencesActivity.class.getName(),
        nextStartedActivity().getComponent().getClassName());
  }

  /**
   * Formats the titles in menu order as "[a, b, ...]".
   */
  private static String titles(RoboMenu menu) {
    StringBuilder titles = new StringBuilder("[");
    for (int i = 0; i < menu.size(); i++) {
      titles.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
    }
    return titles.append(']').toString();
  }

  @Test
  public void aLaterStoredQuoteIsShownWithoutReopening() {
    PortfolioSyncTest.signedInHome(ACCOUNT);
    ActivityController<QuoteDetailsActivity> controller = detailsController("202", "NYSE:IBM");
    QuoteDetailsActivity activity = controller.get();
    // A quote stored after the screen opened appears without reopening it, and its negative change
    // is drawn in red with no error dialog.
    storeQuote("311.00", "-1.00");
    assertEquals("311.00", field(activity, R.id.last_tick));
    assertEquals(color(R.drawable.down_red),
        ((TextView) activity.findViewById(R.id.last_tick_change)).getCurrentTextColor());
    assertNull(dialogWithMessage(activity.getString(R.string.network_cant_load_details)));

    // The screen keeps following stored quotes after a pause and resume.
    controller.pause().resume();
    storeQuote("313.50", "+1.50");
    assertEquals("313.50", field(activity, R.id.last_tick));
  }

  /**
   * Updates the last price ("l") and change ("lc") of company row 202, then idles so the screen
   * can react to the change.
   */
  private static void storeQuote(String last, String change) {
    ContentValues values = new ContentValues();
    values.put("l", last);
    values.put("lc", change);
    RuntimeEnvironment.getApplication().getContentResolver().update(
        FinanceDatabaseProvider.URI_COMPANY.buildUpon().appendPath("202").build(), values, null,
        null);
    idle();
  }
}
