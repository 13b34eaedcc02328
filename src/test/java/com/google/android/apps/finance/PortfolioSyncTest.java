/*
 * Checks how sync mirrors the fake server's portfolios into the local provider and how
 * HomeActivity shows them, including a server that is down and a refused token. signedIn and
 * signedInHome are shared with other test classes. They return once either a sync time or an
 * invalid-token time is recorded, so they also work for accounts the server refuses. Tests change
 * the server under its lock and trigger a sync (options item 1, a resume, or runOnce). Then they
 * compare localPortfolios, which reads provider rows directly, with expected strings.
 */
package com.google.android.apps.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.google.android.apps.finance.client.FinanceDatabaseProvider;

import financeserver.FinanceServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class PortfolioSyncTest extends AppTest {

  public static HomeActivity signedInHome(String account) {
    return signedIn(account).get();
  }

  /**
   * Returns the controller as well as the activity, so callers can pause, resume or deliver
   * intents afterwards.
   */
  static ActivityController<HomeActivity> signedIn(String account) {
    addDeviceAccount(account);
    ActivityController<HomeActivity> controller = launchHomeController();
    HomeActivity home = controller.get();
    // Either a completed sync or a recorded invalid token ends the wait, so a refused sign-in
    // returns before the 15000 ms run out.
    Device.runUntil(() -> PreferenceUtils.getSharedPrefs(home).getLong("sync.lastTime", 0) > 0
        || PreferenceUtils.getLastInvalidAuthTokenTime(home) > 0, 15000);
    // One extra second lets toasts, dialogs and list refreshes that follow the sync settle.
    Device.run(1000);
    return controller;
  }

  /** "name: ticker ticker ..." for each local portfolio but the market summary, by id. */
  static List<String> localPortfolios() {
    Context context = RuntimeEnvironment.getApplication();
    List<String> result = new ArrayList<String>();
    // Ordering by _id gives the order in which the portfolios were stored; _id 0 is skipped.
    Cursor portfolios = context.getContentResolver().query(
        FinanceDatabaseProvider.URI_PORTFOLIO_INFO, new String[] {"_id", "portfolioName"},
        "_id!=0", null, "_id");
    while (portfolios.moveToNext()) {
      // A portfolio with no items produces just "name:", the form asserted for emptied portfolios.
      StringBuilder line = new StringBuilder(portfolios.getString(1) + ":");
      Cursor items = context.getContentResolver().query(
          FinanceDatabaseProvider.URI_PORTFOLIO_COMPANY, new String[] {"exchange", "ticker"},
          "portfolioId=" + portfolios.getLong(0), null, "ticker");
      while (items.moveToNext()) {
        line.append(' ').append(items.getString(0)).append(':').append(items.getString(1));
      }
      // Each per-portfolio cursor is closed inside the loop, so no cursor stays open across
      // portfolios.
      items.close();
      result.add(line.toString());
    }
    portfolios.close();
    return result;
  }

  @Test
  public void signInSyncBringsTheServersPortfoliosAndToastsTheCount() {
    HomeActivity home = signedInHome(ACCOUNT);

    assertEquals("[Tech & Telecom: NASDAQ:GOOG NYSE:T, Blue chips: NASDAQ:GOOG NYSE:IBM]",
        localPortfolios().toString());
    // The toast counts the portfolios that were synced.
    assertEquals("2 portfolios updated", ShadowToast.getTextOfLatestToast());
    assertTrue(PreferenceUtils.getSharedPrefs(home).getLong("sync.lastTime", 0) > 0);
    NotificationManager notifications =
        (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
    // A sync started while the activity is open posts no notification.
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test
  public void aForcedSyncFollowsRenamedEmptiedAndRemovedPortfolios() {
    HomeActivity home = signedInHome(ACCOUNT);
    synchronized (server) {
      // On the server, portfolio 1 is emptied, portfolio 2 is renamed and loses a ticker, and a
      // third portfolio with one fund is added.
      server.portfolios(ACCOUNT).get(1).positions.clear();
      server.portfolios(ACCOUNT).get(2).name = "Dividends";
      server.portfolios(ACCOUNT).get(2).positions.remove("NASDAQ:GOOG");
      FinanceServer.Portfolio added = new FinanceServer.Portfolio();
      added.name = "Funds";
      added.positions.put("MUTF:VFIAX", new ArrayList<Integer>(List.of(1)));
      server.portfolios(ACCOUNT).put(3, added);
    }
    home.getTabHost().setCurrentTab(1);
    RoboMenu menu = new RoboMenu(home);
    home.onCreateOptionsMenu(menu);
    ((RoboMenuItem) menu.findItem(1)).click();
    Device.runUntil(() -> "3 portfolios updated".equals(ShadowToast.getTextOfLatestToast()), 15000);
    assertEquals("[Tech & Telecom:, Dividends: NYSE:IBM, Funds: MUTF:VFIAX]",
        localPortfolios().toString());
    assertEquals("3 portfolios updated", ShadowToast.getTextOfLatestToast());

    synchronized (server) {
      // Removing a portfolio on the server removes it locally at the next sync, leaving two.
      server.portfolios(ACCOUNT).remove(1);
    }
    ((RoboMenuItem) menu.findItem(1)).click();
    Device.runUntil(() -> localPortfolios().size() == 2, 15000);
    assertEquals("[Dividends: NYSE:IBM, Funds: MUTF:VFIAX]", localPortfolios().toString());

    // Background work must finish before the list is read, so that the adapter reflects the final
    // sync.
    letBackgroundWorkFinish();
    ExpandableListView list = (ExpandableListView) home.findViewById(R.id.PortfolioList);
    synchronized (server) {
      // With every server portfolio gone, the sync clears the local table and the list shows no
      // groups.
      server.portfolios(ACCOUNT).clear();
    }
    ((RoboMenuItem) menu.findItem(1)).click();
    Device.runUntil(() -> localPortfolios().isEmpty(), 15000);
    letBackgroundWorkFinish();
    assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    synchronized (server) {
      // A portfolio with no positions still syncs down and shows as a group with its name.
      FinanceServer.Portfolio empty = new FinanceServer.Portfolio();
      empty.name = "Watch list";
      server.portfolios(ACCOUNT).put(4, empty);
    }
    ((RoboMenuItem) menu.findItem(1)).click();
    Device.runUntil(() -> !localPortfolios().isEmpty(), 15000);
    letBackgroundWorkFinish();
    assertEquals("Watch list", text(list.getExpandableListAdapter().getGroupView(0, true, null,
        list), R.id.portfolio_name));
  }

  @Test
  public void aSyncDueOnReturnFollowsTheServer() {
    ActivityController<HomeActivity> controller = signedIn(ACCOUNT);
    controller.pause();
    synchronized (server) {
      server.portfolios(ACCOUNT).get(1).name = "Renamed";
    }
    PreferenceUtils.getSharedPrefs(controller.get()).edit()
        .putLong("sync.lastTime", System.currentTimeMillis() - 20 * 60 * 1000L).commit();
    controller.resume();
    Device.runUntil(() -> localPortfolios().get(0).startsWith("Renamed"), 10000);
    assertEquals("[Renamed: NASDAQ:GOOG NYSE:T, Blue chips: NASDAQ:GOOG NYSE:IBM]",
        localPortfolios().toString());
  }

  @Test
  public void aFailedSyncShowsTheNetworkErrorDialog() {
    // The server is down before sign-in, so the first sync fails.
    server.down = true;
    HomeActivity home = signedInHome(ACCOUNT);
    boolean failure = false;
    // The |= keeps a true result once any sync-complete broadcast carries the failure status.
    for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      failure |= QuoteUpdater.ACTION_SYNC_COMPLETE.equals(sent.getAction())
          && sent.getIntExtra(QuoteUpdater.SYNC_STATUS_KEY, 0) == QuoteUpdater.SYNC_STATUS_FAILURE;
    }
    assertTrue(failure);
    assertNotNull(dialogWithMessage(home.getString(R.string.network_unavailable)));
  }

  @Test
  public void aRefusedTokenIsInvalidatedAndTheAddButtonAsksToSignIn() {
    // The server refuses this account's token; the add button then shows the sign-in text and the
    // refusal time is stored.
    HomeActivity home = signedInHome("stranger@gmail.com");
    assertEquals(home.getString(R.string.edit_portfolio_add_ticker_sign_in),
        SignInTest.addTickerText(home));
    assertTrue(PreferenceUtils.getLastInvalidAuthTokenTime(home) > 0);

    home.findViewById(R.id.add_ticker_btn).performClick();
    // Clicking add while signed out must not route search to adding.
    assertNotEquals(HomeActivity.SEARCH_ROUTING_ID_PORTFOLIO_ADD,
        PreferenceUtils.getSearchRouting(home));
  }

  @Test
  public void aTokenRefusedDuringASyncKeepsTheLocalPortfolios() {
    HomeActivity home = signedInHome(ACCOUNT);
    long synced = PreferenceUtils.getSharedPrefs(home).getLong("sync.lastTime", 0);
    // Swapping in a token the server refuses makes the forced run fail with the network dialog.
    home.quoteManager.setCredentials(ACCOUNT, "token-expired");
    home.quoteManager.runOnce(true);
    Device.runUntil(() -> dialogWithMessage(home.getString(R.string.network_unavailable)) != null,
        15000);
    assertNotNull(dialogWithMessage(home.getString(R.string.network_unavailable)));
    // After the refused run, both the local portfolios and "sync.lastTime" must be as the last
    // good sync left them.
    assertEquals("[Tech & Telecom: NASDAQ:GOOG NYSE:T, Blue chips: NASDAQ:GOOG NYSE:IBM]",
        localPortfolios().toString());
    assertEquals(synced, PreferenceUtils.getSharedPrefs(home).getLong("sync.lastTime", 0));
  }

  @Test
  public void portfoliosTabShowsEachPortfolioWithItsCompaniesAndSorts() {
    HomeActivity home = signedInHome(ACCOUNT);
    home.getTabHost().setCurrentTab(1);
    ExpandableListView list = (ExpandableListView) home.findViewById(R.id.PortfolioList);
    ExpandableListAdapter adapter = list.getExpandableListAdapter();
    assertEquals(2, adapter.getGroupCount());
    assertEquals("Tech & Telecom",
        text(adapter.getGroupView(0, true, null, list), R.id.portfolio_name));
    // Child 0 of group 0 is the first ticker in sorted order; its falling change is drawn in the
    // down color.
    View goog = adapter.getChildView(0, 0, false, null, list);
    assertEquals("Alphabet Inc.", text(goog, R.id.name));
    assertEquals("GOOG", text(goog, R.id.ticker));
    assertEquals("307.73", text(goog, R.id.lastQuote));
    assertEquals("(-0.50%)", text(goog, R.id.lastPercChange));
    assertEquals(color(R.drawable.down_red), textColor(goog, R.id.lastChange));

    RoboMenu menu = new RoboMenu(home);
    home.onCreateOptionsMenu(menu);
    home.onPrepareOptionsMenu(menu);
    ((RoboMenuItem) menu.findItem(3)).click();
    ListView modes = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    shadowOf(modes).performItemClick(1);
    adapter = list.getExpandableListAdapter();
    assertEquals(1, adapter.getGroupCount());
    assertEquals(home.getString(R.string.sort_mode_top_movers_gain),
        text(adapter.getGroupView(0, true, null, list), R.id.portfolio_name));
    assertEquals("IBM", text(adapter.getChildView(0, 0, false, null, list), R.id.ticker));
    assertEquals(color(R.drawable.up_green),
        textColor(adapter.getChildView(0, 0, false, null, list), R.id.lastChange));

    ((RoboMenuItem) menu.findItem(3)).click();
    // Sort mode 2 changes which company comes first in the single group.
    shadowOf(findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
        .performItemClick(2);
    assertEquals("T", text(list.getExpandableListAdapter().getChildView(0, 0, false, null, list),
        R.id.ticker));
  }

  @Test
  public void disclaimerHidesWithNothingToShowAndAddTickerSignsInOrSearches() {
    ActivityController<HomeActivity> controller = launchHomeController();
    HomeActivity home = controller.get();
    // With no device account, HomeActivity starts without a sync, and an add intent is delivered
    // in that state.
    Device.run(500);
    controller.newIntent(HomeActivity.createAddItemIntent(home, "NYSE", "IBM"));
    Device.run(500);
    ExpandableListView list = (ExpandableListView) home.findViewById(R.id.PortfolioList);
    // The disclaimer is the second-to-last row of the list, hidden while there is nothing to show.
    View disclaimer = row(list, list.getAdapter().getCount() - 2);
    assertEquals(View.GONE, disclaimer.getVisibility());

    addDeviceAccount(ACCOUNT);
    // Once an account exists, the add button signs in, stores the account token and makes the
    // disclaimer visible after the sync.
    home.findViewById(R.id.add_ticker_btn).performClick();
    Device.runUntil(() -> disclaimer.getVisibility() == View.VISIBLE, 10000);
    assertEquals("token-" + ACCOUNT, PreferenceUtils.getAccountToken(home));
    assertEquals(View.VISIBLE, disclaimer.getVisibility());

    // Signed in, the same button routes search to adding instead.
    home.findViewById(R.id.add_ticker_btn).performClick();
    assertEquals(HomeActivity.SEARCH_ROUTING_ID_PORTFOLIO_ADD,
        PreferenceUtils.getSearchRouting(home));
  }
}
