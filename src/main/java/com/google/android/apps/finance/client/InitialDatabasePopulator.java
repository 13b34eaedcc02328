/*
 * Seeds a newly created database with portfolio 0, named "Market summary", plus one company row
 * per market index, each linked to that portfolio through a PortfolioItems row. The caller builds
 * it on an open, writable database and calls addMarketIndices once. Every insert uses
 * insertOrThrow, so a failed insert surfaces as an SQLException instead of the -1 that insert
 * would return. The fixed company ids come back in HomeActivityTest as the "id" extra, together
 * with the "INDEXDJX:.DJI" symbol, when the DOW row is opened.
 */
package com.google.android.apps.finance.client;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.apps.finance.client.FinanceDatabaseProvider.CompanyQuotesTable;
import com.google.android.apps.finance.client.FinanceDatabaseProvider.PortfolioItems;
import com.google.android.apps.finance.client.FinanceDatabaseProvider.PortfoliosTable;
import com.google.android.apps.finance.client.TableConfig.Column;

/**
 * Fills a new database with the market summary portfolio (id 0) and the indices it tracks.
 */
class InitialDatabasePopulator {

  /** Company id, ticker, exchange and name of each market index. */
  private static final String[][] MARKET_INDICES = {
    { "101", ".DJI", "INDEXDJX", "Dow Jones Industrial Average" },
    { "102", ".IXIC", "INDEXNASDAQ", "NASDAQ Composite" },
    { "103", ".INX", "INDEXSP", "S&P 500 Index" },
  };

  private final SQLiteDatabase db;

  InitialDatabasePopulator(SQLiteDatabase db) {
    this.db = db;
  }

  void addMarketIndices() {
    ContentValues portfolio = new ContentValues();
    portfolio.put(PortfoliosTable._ID.toString(), 0);
    portfolio.put(PortfoliosTable.PORTFOLIO_NAME.toString(), "Market summary");
    portfolio.put(PortfoliosTable.TIMESTAMP.toString(), System.currentTimeMillis());
    // The portfolio row goes in first, so that the item rows added below can refer to id 0.
    db.insertOrThrow(PortfoliosTable.schema.name, "", portfolio);

    for (String[] index : MARKET_INDICES) {
      ContentValues company = new ContentValues();
      // Ids are kept as strings in the table and parsed here; for the first row, "101" becomes
      // company _id 101.
      company.put(CompanyQuotesTable._ID.toString(), Long.parseLong(index[0]));
      company.put(CompanyQuotesTable.TICKER.toString(), index[1]);
      company.put(CompanyQuotesTable.EXCHANGE.toString(), index[2]);
      company.put(CompanyQuotesTable.COMPANY_NAME.toString(), index[3]);
      // Until the first quote arrives, the quote texts are empty, as for a quote that lacks them.
      for (Column column : new Column[] { CompanyQuotesTable.LAST_QUOTE,
          CompanyQuotesTable.LAST_QUOTE_TIME, CompanyQuotesTable.LAST_CHANGE,
          CompanyQuotesTable.LAST_CHANGE_PERC, CompanyQuotesTable.E_LAST_QUOTE,
          CompanyQuotesTable.E_LAST_QUOTE_TIME, CompanyQuotesTable.E_LAST_CHANGE,
          CompanyQuotesTable.E_LAST_CHANGE_PECC }) {
        company.put(column.toString(), "");
      }
      db.insertOrThrow(CompanyQuotesTable.schema.name, "", company);

      ContentValues item = new ContentValues();
      // Each index becomes an item of portfolio 0, keyed by the company id that was inserted just
      // above.
      item.put(PortfolioItems.PORTFOLIO_ID.toString(), 0);
      item.put(PortfolioItems.COMPANY_ID.toString(), Long.parseLong(index[0]));
      db.insertOrThrow(PortfolioItems.schema.name, "", item);
    }
  }
}
