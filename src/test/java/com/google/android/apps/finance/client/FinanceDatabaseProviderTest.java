/*
 * Reads and writes FinanceDatabaseProvider through the application's ContentResolver and the
 * PortfolioProvider helpers. It checks the seeded data, upserts, the portfolio listing by company,
 * the cap on recent searches and the rebuild after a version change. rows() flattens one column
 * into a space-separated string, so each check compares a single string.
 */
package com.google.android.apps.finance.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.android.apps.finance.AppTest;
import com.google.android.apps.finance.PreferenceUtils;
import com.google.android.apps.finance.portfolio.PortfolioProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FinanceDatabaseProviderTest extends AppTest {
  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

  /**
   * The separator is added only before the second and later values, so an empty cursor gives ""
   * and one row gives just its value.
   */
  private String rows(Uri uri, String column, String selection, String order) {
    Cursor c = resolver.query(uri, new String[] {column}, selection, null, order);
    StringBuilder result = new StringBuilder();
    while (c.moveToNext()) {
      result.append(result.length() > 0 ? " " : "").append(c.getString(0));
    }
    c.close();
    return result.toString();
  }

  @Test
  public void aNewDatabaseHoldsTheMarketIndicesInPortfolioZero() {
    // A new database seeds portfolio 0 with the three index tickers and companies 101 to 103.
    assertEquals(".DJI .INX .IXIC", rows(FinanceDatabaseProvider.URI_PORTFOLIO_COMPANY, "ticker",
        "portfolioId=0", "ticker"));
    assertEquals("101 102 103", rows(FinanceDatabaseProvider.URI_COMPANY, "_id", null, "_id"));
  }

  @Test
  public void portfoliosAndItemsUpsertAndTheListLeavesOutThoseHoldingTheCompany() {
    // A second call with id 7 updates the portfolio, renaming it to "B" and replacing its items
    // with 103 alone.
    PortfolioProvider.insertOrUpdatePortfolio(RuntimeEnvironment.getApplication(), 7L, "A",
        new Long[] {101L, 102L});
    PortfolioProvider.insertOrUpdatePortfolio(RuntimeEnvironment.getApplication(), 7L, "B",
        new Long[] {103L});
    PortfolioProvider.insertPortfolio(RuntimeEnvironment.getApplication(), 8L, "C");
    PortfolioProvider.insertPortfolioQuoteItem(RuntimeEnvironment.getApplication(), 8L, 101L);
    assertEquals("B", rows(FinanceDatabaseProvider.URI_PORTFOLIO_INFO, "portfolioName", "_id=7",
        null));
    assertEquals("103", rows(FinanceDatabaseProvider.URI_PORTFOLIO_COMPANY, "companyId",
        "portfolioId=7", null));
    // The list URI for a company id returns portfolios that do not hold that company: C holds 101,
    // so only B is returned, while for 102 both B and C are.
    assertEquals("B", rows(Uri.withAppendedPath(FinanceDatabaseProvider.URI_PORTFOLIO_LIST, "101"),
        "portfolioName", null, null));
    assertEquals("B C", rows(Uri.withAppendedPath(FinanceDatabaseProvider.URI_PORTFOLIO_LIST,
        "102"), "portfolioName", null, "portfolioName"));

    // After portfolio 7 is deleted, only 8 remains in the external list, and portfolio 0 is not
    // part of it.
    PortfolioProvider.deletePortfolio(RuntimeEnvironment.getApplication(), 7L);
    assertEquals("[8]", PortfolioProvider.getExternalPortfoliosIdList(
        RuntimeEnvironment.getApplication()).toString());
  }

  @Test
  public void companiesUpsertAndRecentSearchesKeepTheTenNewest() {
    ContentValues update = new ContentValues();
    update.put("_id", 101L);
    update.put("l", "1.00");
    ContentValues insert = new ContentValues();
    insert.put("_id", 555L);
    insert.put("ticker", "NEW");
    // The existing _id 101 is updated and the new 555 is inserted, and both count toward the
    // returned 2.
    assertEquals(2, resolver.bulkInsert(FinanceDatabaseProvider.URI_COMPANY,
        new ContentValues[] {update, insert}));
    assertEquals("1.00", rows(Uri.withAppendedPath(FinanceDatabaseProvider.URI_COMPANY, "101"),
        "l", null, null));
    assertEquals("555", rows(FinanceDatabaseProvider.URI_COMPANY, "_id", "ticker='NEW'", null));

    Uri recent = Uri.withAppendedPath(FinanceDatabaseProvider.URI_MOST_RECENT_SEARCH, "all");
    // Twelve inserts use tickers T0 to T10 and then T0 again (11 % 11 = 0), with timestamps 0 to
    // 11. Only the ten newest, timestamps 11 down to 2, remain, newest first, which drops T1 and
    // the first T0.
    for (int i = 0; i < 12; i++) {
      ContentValues search = new ContentValues();
      search.put("ticker", "T" + (i % 11));
      search.put("timestamp", i);
      resolver.insert(recent, search);
    }
    assertEquals("T0 T10 T9 T8 T7 T6 T5 T4 T3 T2", rows(recent, "ticker", null, null));
  }

  @Test
  public void aNewDatabaseVersionRebuildsTheTablesAndClearsThePreferences() {
    PreferenceUtils.getSharedPrefs(RuntimeEnvironment.getApplication()).edit()
        .putString(PreferenceUtils.PREFS_ACCOUNT_NAME, ACCOUNT).commit();
    PortfolioProvider.insertPortfolio(RuntimeEnvironment.getApplication(), 8L, "C");
    // Sets the file's version to 48 behind the provider's back. Setting the provider up again then
    // rebuilds the tables with only the seed data and clears the stored account.
    SQLiteDatabase db = SQLiteDatabase.openDatabase(
        RuntimeEnvironment.getApplication().getDatabasePath("finance.db").getPath(), null,
        SQLiteDatabase.OPEN_READWRITE);
    db.setVersion(48);
    db.close();

    Robolectric.setupContentProvider(FinanceDatabaseProvider.class, "finance");
    assertFalse(PreferenceUtils.hasAccount(RuntimeEnvironment.getApplication()));
    assertEquals("", rows(FinanceDatabaseProvider.URI_PORTFOLIO_INFO, "_id", "_id!=0", null));
    assertEquals("101 102 103", rows(FinanceDatabaseProvider.URI_COMPANY, "_id", null, "_id"));
  }
}
