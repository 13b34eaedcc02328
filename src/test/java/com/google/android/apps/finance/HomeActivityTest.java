/*
 * Tests HomeActivity end to end against FinanceServer: the first launch with the EULA and market
 * index list, quote and chart updates, taps that open other activities, the news tab, menus that
 * change with the tab, fling navigation, and the error dialog when the server is down. Tests that
 * need background results wait on Device.runUntil with a 15000 ms app-time cap. The expected texts
 * and numbers come from what FinanceServer serves, so changing its data means changing these
 * assertions.
 */
package com.google.android.apps.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.finance.domain.FinanceUri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class HomeActivityTest extends AppTest {
  /** 2026-12-15 22:00 UTC, a Tuesday evening in New York. */
  static final long EVENING = 1797372000000L;

  @Test
  public void launcherStartShowsEulaTabsAndMarketIndices() {
    HomeActivity activity = launchHome();

    AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(eula.isShowing());
    assertEquals(3, activity.getTabHost().getTabWidget().getTabCount());

    ListView markets = (ListView) activity.findViewById(R.id.MarketSummaryList);
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < markets.getAdapter().getCount(); i++) {
      TextView name = (TextView) row(markets, i).findViewById(R.id.name);
      // Rows without a name view, such as headers or footers the adapter reports, are skipped.
      if (name != null) {
        names.add(name.getText().toString());
      }
    }
    // This is the list's order, not the insertion order of InitialDatabasePopulator, which adds
    // the Dow, NASDAQ and then S&P rows.
    assertEquals("[DOW, S&P 500, Nasdaq]", names.toString());
  }

  @Test
  public void eulaAcceptIsKeptAndDeclineCloses() {
    HomeActivity activity = launchHome();
    AlertDialog eula = dialogWithMessage(activity.getString(R.string.eula_text));
    eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(PreferenceUtils.getAcceptedEula(RuntimeEnvironment.getApplication()));

    // reset forgets earlier dialogs, so the null below means the second launch showed no EULA.
    ShadowDialog.reset();
    launchHome();
    assertNull(dialogWithMessage(activity.getString(R.string.eula_text)));

    // Clearing the saved acceptance makes the next launch show the EULA again, and declining it
    // finishes that activity.
    PreferenceUtils.setAcceptedEula(RuntimeEnvironment.getApplication(), false);
    HomeActivity declined = launchHome();
    dialogWithMessage(activity.getString(R.string.eula_text))
        .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertTrue(declined.isFinishing());
  }

  @Test
  public void firstResumeQuoteUpdateShowsServerQuotesTitleAndChart() {
    HomeActivity activity = launchHome();
    ListView markets = (ListView) activity.findViewById(R.id.MarketSummaryList);
    // Waits for both the DOW quote text and the chart image, then runs 300 ms more so that
    // remaining queued updates, such as the title text, reach the views.
    Device.runUntil(() -> !text(rowWith(markets, R.id.name, "DOW"), R.id.lastQuote).isEmpty()
        && ((ImageView) activity.findViewById(R.id.image_chart)).getDrawable() != null, 15000);
    Device.run(300);
    View dow = rowWith(markets, R.id.name, "DOW");
    assertEquals("48114.26", text(dow, R.id.lastQuote));
    assertEquals("-302.30", text(dow, R.id.lastChange));
    assertEquals("(-0.62%)", text(dow, R.id.lastPercChange));
    // Negative changes are drawn in down_red and positive ones in up_green.
    assertEquals(color(R.drawable.down_red), textColor(dow, R.id.lastChange));
    View nasdaq = rowWith(markets, R.id.name, "Nasdaq");
    assertEquals("+54.05", text(nasdaq, R.id.lastChange));
    assertEquals(color(R.drawable.up_green), textColor(nasdaq, R.id.lastPercChange));

    assertTrue(text(activity.getWindow().getDecorView(), R.id.title_right)
        .startsWith(activity.getString(R.string.app_title_last_update_label) + " "));
    ImageView chart = (ImageView) activity.findViewById(R.id.image_chart);
    assertNotNull(((BitmapDrawable) chart.getDrawable()).getBitmap());
  }

  @Test
  public void marketTapsOpenDisclaimerAndIndexDetails() {
    HomeActivity activity = launchHome();
    ListView markets = (ListView) activity.findViewById(R.id.MarketSummaryList);
    int last = markets.getAdapter().getCount() - 1;
    // The list's last row opens FinanceUri.DISCLAIMER with ACTION_VIEW.
    row(markets, last).performClick();
    Intent disclaimer = nextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, disclaimer.getAction());
    assertEquals(FinanceUri.DISCLAIMER.toUri(), disclaimer.getData());

    View dow = rowWith(markets, R.id.name, "DOW");
    // Position 1 is given as the DOW row's position, with the adapter's id for it. The extras are
    // the id and EXCHANGE:TICKER that InitialDatabasePopulator stored for that index.
    int position = 1;
    markets.performItemClick(dow, position, markets.getAdapter().getItemId(position));
    Intent details = nextStartedActivity();
    assertEquals(QuoteDetailsActivity.class.getName(), details.getComponent().getClassName());
    assertEquals("101", details.getStringExtra("id"));
    assertEquals("INDEXDJX:.DJI", details.getStringExtra("s"));
  }

  @Test
  public void newsTabListsMarketNewsAndOpensTheReader() {
    // Pins the server's time to EVENING so that the relative time asserted below does not depend
    // on when the test runs.
    server.fixedNow = EVENING;
    HomeActivity activity = launchHome();
    ListView news = (ListView) activity.findViewById(R.id.MarketNewsList);
    Device.runUntil(() -> news.getAdapter().getCount() > 3, 15000);
    View first = row(news, 0);
    assertEquals("Stocks close lower as investors weigh rate outlook",
        text(first, R.id.news_item_text));
    assertEquals("Major indices slipped in late trading.", text(first, R.id.news_item_description));
    assertEquals("Example Wire", text(first, R.id.news_item_source));
    assertEquals("2 hours ago", text(first, R.id.news_item_time));
    assertEquals("Oil & gas shares lead energy sector", text(row(news, 2), R.id.news_item_text));

    // Clicking the first item opens NewsDetailActivity with the article URL in the "newsUrl"
    // extra; NewsDetailActivityTest covers that activity.
    news.performItemClick(first, 0, 0);
    Intent reader = nextStartedActivity();
    assertEquals(NewsDetailActivity.class.getName(), reader.getComponent().getClassName());
    assertEquals("https://news.example.com/markets/close", reader.getStringExtra("newsUrl"));
  }

  @Test
  public void menusFollowTheOpenTab() {
    HomeActivity activity = launchHome();
    // The same menu object is reused, and onPrepareOptionsMenu is called again after each tab
    // change. The tab decides which ids are present: on tab 0, ids 2 and 3 are absent, and on tab
    // 1 both appear.
    RoboMenu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    assertEquals(3, menu.size());
    assertNull(menu.findItem(2));

    activity.getTabHost().setCurrentTab(1);
    activity.onPrepareOptionsMenu(menu);
    assertNotNull(menu.findItem(2));
    assertNotNull(menu.findItem(3));
    activity.getTabHost().setCurrentTab(0);
    activity.onPrepareOptionsMenu(menu);
    assertNull(menu.findItem(3));

    ((RoboMenuItem) menu.findItem(1)).click();
    // Item 1 shows the refresh toast and sets the force-refresh flag, under which
    // ChartRunnable.fetchCached reports no cached chart. Item 0 sets the search routing, and item
    // 4 opens the preferences.
    assertEquals(activity.getString(R.string.refresh_all_toast), ShadowToast.getTextOfLatestToast());
    assertTrue(PreferenceUtils.isForceRefresh(activity));

    ((RoboMenuItem) menu.findItem(0)).click();
    assertEquals(HomeActivity.SEARCH_ROUTING_IDENTIFIER, PreferenceUtils.getSearchRouting(activity));

    ((RoboMenuItem) menu.findItem(4)).click();
    assertEquals(FinancePreferencesActivity.class.getName(),
        nextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void flingsMoveBetweenTabsAndTheLastTabIsRemembered() {
    HomeActivity activity = launchHome();
    ListView markets = (ListView) activity.findViewById(R.id.MarketSummaryList);
    // A leftward fling on the market list moves from tab 0 to tab 1. Two rightward flings then end
    // on tab 2, and a new launch reopens tab 2.
    fling(markets, 300, 20);
    assertEquals(1, activity.getTabHost().getCurrentTab());
    fling((View) activity.findViewById(R.id.PortfolioList), 20, 300);
    fling((View) activity.findViewById(R.id.MarketSummaryList), 20, 300);
    assertEquals(2, activity.getTabHost().getCurrentTab());

    assertEquals(2, launchHome().getTabHost().getCurrentTab());
  }

  /**
   * Builds a horizontal drag at y 100 lasting 40 ms: down at fromX, three moves at quarter steps,
   * and up at toX. For 300 to 20, the moves fall at 230, 160 and 90.
   */
  private static void fling(View view, float fromX, float toX) {
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
    for (int i = 1; i <= 3; i++) {
      view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
          fromX + (toX - fromX) * i / 4, 100, 0));
    }
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
  }

  @Test
  public void failedChartAndNewsFetchesShowTheNetworkErrorDialog() {
    // With the server down, the test waits for one network_unavailable dialog and checks that the
    // activity stays open.
    server.down = true;
    HomeActivity activity = launchHome();
    Device.runUntil(() -> dialogWithMessage(
        activity.getString(R.string.network_unavailable)) != null, 15000);
    assertNotNull(dialogWithMessage(activity.getString(R.string.network_unavailable)));
    assertFalse(activity.isFinishing());
  }
}
