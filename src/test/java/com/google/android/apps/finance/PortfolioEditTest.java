/*
 * Exercises adding, deleting and moving portfolio items through HomeActivity against the fake
 * server from AppTest. Each test checks three things: the server's stored portfolios, the local
 * provider rows and the toast that was shown. signIn must run first, because it sets the shared
 * controller and home fields and waits for the first sync to mirror the server locally. After
 * that, addFromSearch, contextMenu and pick drive the screens as a user would. Expected server
 * strings keep positions in insertion order and show "&amp;" where the local strings from
 * PortfolioSyncTest.localPortfolios show "&"; the local side is sorted by ticker.
 */
package com.google.android.apps.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.apps.finance.portfolio.SyncPortfolioManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class PortfolioEditTest extends AppTest {
  /**
   * Both fields are null until signIn runs, so every helper and test here depends on it being
   * called first.
   */
  private ActivityController<HomeActivity> controller;
  private HomeActivity home;

  private void signIn(String account) {
    addDeviceAccount(account);
    // Clears toasts left by account setup so that only toasts raised by this launch count.
    ShadowToast.reset();
    controller = Robolectric.buildActivity(HomeActivity.class,
        new Intent(Intent.ACTION_MAIN).setClassName("com.google.android.apps.finance",
            HomeActivity.class.getName())).setup();
    home = controller.get();
    // Polls for up to 10000 ms until the first sync has stored a nonzero "sync.lastTime"; the
    // default of 0 keeps the loop waiting.
    Device.runUntil(() -> PreferenceUtils.getSharedPrefs(home).getLong("sync.lastTime", 0) > 0,
        10000);
    // Runs the device 500 ms more so the UI work that follows the sync finishes before the test
    // acts.
    Device.run(500);
    // The sign-in sync's count toast and any dialog are cleared so that addFromSearch's wait is
    // ended only by the add itself.
    ShadowToast.reset();
    ShadowDialog.reset();
  }

  /** Searches as the search box would, routed to "add", and hands the result to HomeActivity. */
  private void addFromSearch(String query) {
    // The routing must be stored before the search runs, so that SearchResultActivity hands its
    // result on as an add and starts another activity.
    PreferenceUtils.setSearchRouting(home, HomeActivity.SEARCH_ROUTING_ID_PORTFOLIO_ADD);
    Robolectric.buildActivity(SearchResultActivity.class,
        new Intent(Intent.ACTION_SEARCH).putExtra("query", query)).create();
    // The intent that the search started is delivered to the running HomeActivity through
    // newIntent, as the system would deliver it to an existing instance.
    controller.newIntent(nextStartedActivity());
    // Either a toast or a dialog ends the wait: a single target portfolio gives a toast at once,
    // while several portfolios raise the picker.
    Device.runUntil(() -> ShadowToast.getTextOfLatestToast() != null
        || ShadowDialog.getLatestDialog() != null, 10000);
  }

  /**
   * Returns one "name:[exchange:ticker, ...]" string per server portfolio, in the map's iteration
   * order.
   */
  private List<String> serverPortfolios(String account) {
    List<String> result = new ArrayList<String>();
    // The lock keeps the fake server from changing its portfolios while they are read.
    synchronized (server) {
      for (java.util.Map.Entry<Integer, financeserver.FinanceServer.Portfolio> p
          : server.portfolios(account).entrySet()) {
        // The key set's toString gives the bracketed, comma-separated form that the assertions
        // match.
        result.add(p.getValue().name + ":" + p.getValue().positions.keySet());
      }
    }
    return result;
  }

  @Test
  public void withNoPortfolioAddCreatesMyMobilePortfolioOnTheServer() {
    // The newly added account holds no portfolios, so the add must create the default portfolio
    // both on the server and locally.
    signIn("newcomer@gmail.com");
    addFromSearch("IBM");
    assertEquals("[My Mobile Portfolio:[NYSE:IBM]]", serverPortfolios("newcomer@gmail.com").toString());
    assertEquals("[My Mobile Portfolio: NYSE:IBM]", PortfolioSyncTest.localPortfolios().toString());
    assertEquals("IBM added to My Mobile Portfolio", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void withOnePortfolioWithoutTheCompanyAddGoesStraightThere() {
    synchronized (server) {
      // Portfolio 2 is dropped before sign-in, so only one portfolio syncs down and no picker
      // appears.
      server.portfolios(ACCOUNT).remove(2);
    }
    signIn(ACCOUNT);
    // The stored menu name matches no portfolio, yet the add still goes to the only portfolio
    // there is.
    PreferenceUtils.setPortfolioMenuName(home, "Speculative");
    // A company-name query works too: the search resolves it to a ticker before the add.
    addFromSearch("International Business");
    // On the server the new position is appended at the end; locally the same rows come back
    // sorted by ticker.
    assertEquals("[Tech &amp; Telecom:[NASDAQ:GOOG, NYSE:T, NYSE:IBM]]",
        serverPortfolios(ACCOUNT).toString());
    assertEquals("[Tech & Telecom: NASDAQ:GOOG NYSE:IBM NYSE:T]",
        PortfolioSyncTest.localPortfolios().toString());
    assertEquals("IBM added to Tech & Telecom", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void withSeveralPortfoliosThePickerAddsOrCreatesANamedOne() {
    signIn(ACCOUNT);
    addFromSearch("GOOGL");
    // Two portfolios exist, so the picker lists both plus a "New portfolio" row at index 2.
    AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Pick portfolio to add to", shadowOf(picker).getTitle().toString());
    ListView choices = findList(picker.getWindow().getDecorView());
    assertEquals(3, choices.getCount());
    assertEquals("New portfolio", choices.getItemAtPosition(2).toString());

    // Choosing "New portfolio" opens a name dialog; confirming it untouched must leave the server
    // with two portfolios.
    shadowOf(choices).performItemClick(2);
    AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
    name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(2, serverPortfolios(ACCOUNT).size());

    // The same picker list is clicked again, and this time a name holding "&" and a non-ASCII
    // letter is typed.
    shadowOf(choices).performItemClick(2);
    name = (AlertDialog) ShadowDialog.getLatestDialog();
    findView(name.getWindow().getDecorView(), EditText.class).setText("Growth & Café");
    name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // The third server portfolio, at index 2, holds the name exactly as typed, together with the
    // one added ticker.
    assertEquals("Growth & Café:[NASDAQ:GOOGL]", serverPortfolios(ACCOUNT).get(2));
    assertEquals("GOOGL added to Growth & Café", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void anAddTheServerRefusesToastsTheFailure() {
    signIn(ACCOUNT);
    synchronized (server) {
      // The portfolio is removed on the server only after sign-in, so it is still listed locally
      // and in the picker.
      server.portfolios(ACCOUNT).remove(2);
    }
    addFromSearch("GOOGL");
    ListView choices = findList(
        ShadowDialog.getLatestDialog().getWindow().getDecorView());
    // Row 1 is that portfolio; the server refuses the add, a failure toast follows and the local
    // rows stay unchanged.
    shadowOf(choices).performItemClick(1);
    idle();
    assertEquals("Failed to add GOOGL to portfolio", ShadowToast.getTextOfLatestToast());
    assertEquals("[Tech & Telecom: NASDAQ:GOOG NYSE:T, Blue chips: NASDAQ:GOOG NYSE:IBM]",
        PortfolioSyncTest.localPortfolios().toString());

    // With the server down, an add built from an exchange and a symbol fails, and its toast names
    // them joined by a colon.
    server.down = true;
    controller.newIntent(HomeActivity.createAddItemIntent(home, "NYSE", "IBM"));
    Device.runUntil(() -> ShadowToast.getTextOfLatestToast().contains("IBM"), 10000);
    assertEquals("Failed to add NYSE:IBM to portfolio", ShadowToast.getTextOfLatestToast());
  }

  /** Opens the context menu of a company on the portfolios tab, as a long press does. */
  private ContextMenuBuilder contextMenu(int group, int child) {
    // Tab index 1 holds the portfolio list.
    home.getTabHost().setCurrentTab(1);
    ExpandableListView list = (ExpandableListView) home.findViewById(R.id.PortfolioList);
    // The child view comes straight from the adapter, so no layout pass or scroll position is
    // needed; group and child are adapter indices.
    View item = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    ContextMenuBuilder menu = new ContextMenuBuilder(home);
    // The item's own context-menu listener fills the menu, which is why the titles depend on the
    // row's data.
    item.createContextMenu(menu);
    return menu;
  }

  /**
   * Collects the menu titles in menu order, for comparison as one string.
   */
  private static List<String> titles(ContextMenuBuilder menu) {
    List<String> titles = new ArrayList<String>();
    for (int i = 0; i < menu.size(); i++) {
      titles.add(menu.getItem(i).getTitle().toString());
    }
    return titles;
  }

  /**
   * Performs every item whose title matches exactly; when nothing matches, nothing happens and no
   * error is raised.
   */
  private static void click(ContextMenuBuilder menu, String title) {
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getTitle().toString().equals(title)) {
        menu.performItemAction(item, 0);
      }
    }
  }

  @Test
  public void deleteRemovesTheServersTransactionsThenTheLocalRow() {
    signIn(ACCOUNT);
    // Local children are sorted by ticker, so in group 0 child 1 is the second ticker; its delete
    // removes the position on the server first and then the local row.
    click(contextMenu(0, 1), "Delete");
    Device.runUntil(() -> "NYSE:T removed from portfolio".equals(ShadowToast.getTextOfLatestToast()),
        10000);
    assertEquals("[Tech &amp; Telecom:[NASDAQ:GOOG], Blue chips:[NYSE:IBM, NASDAQ:GOOG]]",
        serverPortfolios(ACCOUNT).toString());
    assertEquals("[Tech & Telecom: NASDAQ:GOOG, Blue chips: NASDAQ:GOOG NYSE:IBM]",
        PortfolioSyncTest.localPortfolios().toString());
    assertEquals("NYSE:T removed from portfolio", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aFailedDeleteLeavesLocalDataAsItWas() {
    signIn(ACCOUNT);
    synchronized (server) {
      // The position is removed on the server beforehand, so the server's delete fails and the
      // client reports a network error.
      server.portfolios(ACCOUNT).get(1).positions.remove("NYSE:T");
    }
    click(contextMenu(0, 1), "Delete");
    // String.valueOf makes a null toast text into "null", so the condition can test it before any
    // toast exists.
    Device.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
        .startsWith("Network error"), 10000);
    assertEquals("Network error trying to remove NYSE:T from portfolio",
        ShadowToast.getTextOfLatestToast());
    server.down = true;
    // The second delete fails because the server is down; after both failures the local rows must
    // match what the sign-in sync stored.
    click(contextMenu(0, 0), "Delete");
    Device.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
        .contains("NASDAQ:GOOG"), 10000);
    assertEquals("[Tech & Telecom: NASDAQ:GOOG NYSE:T, Blue chips: NASDAQ:GOOG NYSE:IBM]",
        PortfolioSyncTest.localPortfolios().toString());
  }

  @Test
  public void removeWithoutAKnownPortfolioAsksWhichWhenSeveralHoldIt() {
    signIn(ACCOUNT);
    List<Thread> callers = new ArrayList<Thread>();
    // The subclass records the thread of each delete before passing the call on, so the test can
    // check where deletes run.
    SyncPortfolioManager recording = new SyncPortfolioManager(home, ACCOUNT, "token-" + ACCOUNT) {
      @Override public boolean deleteItemFromPortfolio(String portfolioId, String symbol) {
        callers.add(Thread.currentThread());
        return super.deleteItemFromPortfolio(portfolioId, symbol);
      }
    };
    // No portfolio is passed (null); two local portfolios hold the ticker, so a picker listing
    // those two appears instead of an immediate delete.
    new DeletePortfolioItemListener(home, home.handler, recording, null,
        "NASDAQ:GOOG", "201").onMenuItemClick(null);
    idle();
    ListView choices = findList(
        ShadowDialog.getLatestDialog().getWindow().getDecorView());
    assertEquals(2, choices.getCount());
    pick(choices, "Blue chips");
    Device.runUntil(() -> "NASDAQ:GOOG removed from portfolio".equals(
        ShadowToast.getTextOfLatestToast()), 10000);
    assertEquals("[Tech &amp; Telecom:[NASDAQ:GOOG, NYSE:T], Blue chips:[NYSE:IBM]]",
        serverPortfolios(ACCOUNT).toString());
    assertEquals("[Tech & Telecom: NASDAQ:GOOG NYSE:T, Blue chips: NYSE:IBM]",
        PortfolioSyncTest.localPortfolios().toString());

    // This ticker is held by only one portfolio, so the delete runs at once with no picker, and
    // that portfolio is left empty.
    new DeletePortfolioItemListener(home, home.handler, recording, null,
        "NYSE:IBM", "202").onMenuItemClick(null);
    Device.runUntil(() -> "NYSE:IBM removed from portfolio".equals(
        ShadowToast.getTextOfLatestToast()), 10000);
    assertEquals("[Tech & Telecom: NASDAQ:GOOG NYSE:T, Blue chips:]",
        PortfolioSyncTest.localPortfolios().toString());
    // There were two deletes in all, and neither ran on the main looper's thread.
    assertEquals(2, callers.size());
    assertFalse(callers.contains(Looper.getMainLooper().getThread()));
  }

  @Test
  public void moveIsOfferedOnlyWithAnotherPortfolioAndMovesTheItem() {
    signIn(ACCOUNT);
    // The company in child 0 is held by both portfolios, so "Move to another portfolio" is offered
    // only for child 1.
    assertEquals("[View details, Delete]", titles(contextMenu(0, 0)).toString());
    ContextMenuBuilder menu = contextMenu(0, 1);
    assertEquals("[View details, Delete, Move to another portfolio]", titles(menu).toString());

    click(menu, "Move to another portfolio");
    // A move first deletes the position from its source portfolio on the server and then starts an
    // ACTION_INSERT intent.
    Device.runUntil(() -> !serverPortfolios(ACCOUNT).get(0).contains("NYSE:T"), 10000);
    Intent add = nextStartedActivity();
    assertEquals(Intent.ACTION_INSERT, add.getAction());
    // Clearing dialogs lets the wait below end only on the picker raised by the delivered insert
    // intent.
    ShadowDialog.reset();
    controller.newIntent(add);
    Device.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
    AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Pick portfolio to move to", shadowOf(picker).getTitle().toString());
    pick(findList(picker.getWindow().getDecorView()), "Blue chips");
    assertEquals("[Tech &amp; Telecom:[NASDAQ:GOOG], Blue chips:[NYSE:IBM, NASDAQ:GOOG, NYSE:T]]",
        serverPortfolios(ACCOUNT).toString());
    assertEquals("[Tech & Telecom: NASDAQ:GOOG, Blue chips: NASDAQ:GOOG NYSE:IBM NYSE:T]",
        PortfolioSyncTest.localPortfolios().toString());
    assertEquals("T moved to Blue chips", ShadowToast.getTextOfLatestToast());

    // The details screen of a ticker held in no portfolio offers an add; option id 3 opens the add
    // picker.
    QuoteDetailsActivity details = QuoteDetailsTest.details("204", "NASDAQ:GOOGL");
    RoboMenu detailsMenu = new RoboMenu(details);
    details.onPrepareOptionsMenu(detailsMenu);
    ((RoboMenuItem) detailsMenu.findItem(3)).click();
    // The wait ends once a dialog other than the earlier move picker is the latest one.
    Device.runUntil(() -> ShadowDialog.getLatestDialog() != picker, 10000);
    AlertDialog addPicker = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Pick portfolio to add to", shadowOf(addPicker).getTitle().toString());
    pick(findList(addPicker.getWindow().getDecorView()), "Tech & Telecom");
    assertEquals("GOOGL added to Tech & Telecom", ShadowToast.getTextOfLatestToast());
  }

  /**
   * Clicks every row whose text matches, then idles so that the click's work completes; when
   * nothing matches, it only idles.
   */
  private static void pick(ListView choices, String name) {
    for (int i = 0; i < choices.getCount(); i++) {
      if (choices.getItemAtPosition(i).toString().equals(name)) {
        shadowOf(choices).performItemClick(i);
      }
    }
    idle();
  }
}
