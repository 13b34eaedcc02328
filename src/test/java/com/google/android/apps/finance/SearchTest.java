/*
 * Drives the search flow by building SearchResultActivity from search, view or suggestion intents.
 * Each outcome is checked through the latest toast, the activity's finishing state, the next
 * started activity and the recent-search table. Results come from the `server` inherited from
 * AppTest. nextStartedActivity takes launches off the queue one at a time, so consecutive
 * assertDetailsOpened calls check consecutive launches.
 */
package com.google.android.apps.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.google.android.apps.finance.client.FinanceDatabaseProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTest {

  /**
   * Puts the query in the "query" extra of an ACTION_SEARCH intent, and runs setup() so the search
   * has already taken place when this returns.
   */
  private static SearchResultActivity search(String query) {
    return Robolectric.buildActivity(SearchResultActivity.class,
        new Intent(Intent.ACTION_SEARCH).putExtra("query", query)).setup().get();
  }

  /**
   * Expects QuoteDetailsActivity with the company id in "id" and the ticker as exchange:symbol in
   * "s", for example "NYSE:T".
   */
  private static void assertDetailsOpened(String id, String ticker) {
    Intent details = nextStartedActivity();
    assertEquals(QuoteDetailsActivity.class.getName(), details.getComponent().getClassName());
    assertEquals(id, details.getStringExtra("id"));
    assertEquals(ticker, details.getStringExtra("s"));
  }

  /**
   * Joins the tickers from the "all" recent-search URI with spaces and trims the trailing space,
   * so no rows gives "".
   */
  private static String recentSearches() {
    Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
        FinanceDatabaseProvider.URI_MOST_RECENT_SEARCH.buildUpon().appendPath("all").build(),
        new String[] {"ticker"}, null, null, null);
    StringBuilder tickers = new StringBuilder();
    while (c.moveToNext()) {
      tickers.append(c.getString(0)).append(' ');
    }
    c.close();
    return tickers.toString().trim();
  }

  @Test
  public void noMatchToastsAndTheSearchReopensWhenHomeResumes() {
    SearchResultActivity results = search("Siemens");
    assertEquals("No results found", ShadowToast.getTextOfLatestToast());
    assertTrue(results.isFinishing());
    // The no-results flag is kept in preferences after the activity finishes.
    assertTrue(PreferenceUtils.lastSearchNoResults(results));

    launchHome();
    // Resuming HomeActivity clears the flag again.
    assertFalse(PreferenceUtils.lastSearchNoResults(results));
  }

  @Test
  public void oneMatchOpensItsDetailsAndAMutualFundIsShownAsMutf() {
    assertTrue(search("Vanguard").isFinishing());
    assertDetailsOpened("205", "MUTF:VFIAX");
  }

  @Test
  public void severalMatchesAreListedAndAPickOpensDetailsAndIsKept() {
    SearchResultActivity results = search("inc");
    ListView list = results.getListView();
    // "inc" matches three companies, and row 1 is AT&T on NYSE.
    assertEquals(3, list.getCount());
    View att = row(list, 1);
    assertEquals("T", text(att, R.id.ticker));
    assertEquals("AT&T Inc.", text(att, R.id.name));
    assertEquals("(NYSE)", text(att, R.id.exchange));

    // The click opens details and also stores the pick, so it becomes the only recent search.
    shadowOf(list).performItemClick(1);
    assertDetailsOpened("203", "NYSE:T");
    assertEquals("T", recentSearches());

    // A new search intent to the same activity searches again, and a single match goes straight to
    // details.
    results.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "Vanguard"));
    assertDetailsOpened("205", "MUTF:VFIAX");
  }

  @Test
  public void aNetworkFailureHasItsOwnToast() {
    // With the server down the search fails with the network toast, and the no-results flag stays
    // unset because no empty result was received.
    server.down = true;
    SearchResultActivity results = search("IBM");
    assertEquals(results.getString(R.string.network_unavailable),
        ShadowToast.getTextOfLatestToast());
    assertFalse(PreferenceUtils.lastSearchNoResults(results));
  }

  @Test
  public void aViewAddressForwardsItsQueryAndWithoutOneOpensHome() {
    // The "q" parameter "NYSE:IBM" is forwarded as "IBM" without its exchange prefix, and the
    // action stays ACTION_VIEW.
    Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://www.google.com/finance?q=NYSE:IBM"))).create();
    Intent forwarded = nextStartedActivity();
    assertEquals(SearchResultActivity.class.getName(), forwarded.getComponent().getClassName());
    assertEquals(Intent.ACTION_VIEW, forwarded.getAction());
    assertEquals("IBM", forwarded.getStringExtra("query"));

    // Without a "q" parameter the address opens HomeActivity instead.
    Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://www.google.com/finance"))).create();
    assertEquals(HomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void aSuggestionIsKeptAndOpensDetailsAtOnce() {
    // The suggestion's data URI is built by SearchUtils from id, name, ticker and exchange, and
    // create() alone is enough for it to record the search, open details and finish.
    SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class,
        new Intent("android.finance.action.suggest.view",
            Uri.parse(SearchUtils.getDataStringForQuote("202",
                "International Business Machines Corp.", "IBM", "NYSE")))).create().get();
    assertTrue(results.isFinishing());
    assertDetailsOpened("202", "NYSE:IBM");
    assertEquals("IBM", recentSearches());
  }
}
