/*
 * Static helpers over FinanceDatabaseProvider's portfolio URIs. They read every stored ticker,
 * list and delete portfolios, and insert portfolios and portfolio-company links. Each method
 * builds a URI under URI_PORTFOLIO or URI_PORTFOLIO_INFO and passes it to the context's
 * ContentResolver. Portfolio id 0 is reserved for the market summary and is left out of the
 * external id list, so deleteExternalPortfolios does not delete it.
 */
package com.google.android.apps.finance.portfolio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.apps.finance.client.FinanceDatabaseProvider;
import com.google.android.apps.finance.client.FinanceDatabaseProvider.Fields;

import java.util.ArrayList;
import java.util.List;

public class PortfolioProvider {
    
  public static final long MARKET_SUMMARY_PORTFOLIO_ID = 0L;
  /**
   * Exchanges whose rows loadAllTickers skips when excludeBlacklisted is true.
   */
  private static final List<String> AUTO_UPDATE_EXCHANGES_BLACKLIST = new ArrayList<String>();

  static {
    AUTO_UPDATE_EXCHANGES_BLACKLIST.add("INDEXDJX");
  }

  /**
   * Queries with skipMarketSummary false, so rows from every portfolio, including id 0, are read.
   * Each row becomes "EXCHANGE:TICKER".
   */
  public static List<String> loadAllTickers(Context context, boolean excludeBlacklisted) {
    Cursor cursor = null;
    List<String> result = new ArrayList<String>();
    try {
      cursor = getAllPortfoliosCursor(context, false, Fields.TICKER.toString(),
          Fields.EXCHANGE.toString());
      if (cursor.moveToFirst()) {
        do {
          String ticker = cursor.getString(0);
          String exchange = cursor.getString(1);

          // A row is kept when its exchange is not blacklisted or when exclusion is off. For
          // example, an INDEXDJX row is kept only when excludeBlacklisted is false.
          if (!AUTO_UPDATE_EXCHANGES_BLACKLIST.contains(exchange) || !excludeBlacklisted) {
            result.add(exchange + ":" + ticker);
          }
        } while (cursor.moveToNext());
      }
    } finally {
      // The cursor is closed in finally, so it is released even if reading a row throws.
      if (cursor != null) {
        cursor.close();
      }
    }

    return result;
  }

  public static void deleteExternalPortfolios(Context context) {
    List<Long> portfolios = getExternalPortfoliosIdList(context);

    for (Long id : portfolios) {
      deletePortfolio(context, id);
    }
  }

  public static void deletePortfolio(Context context, long portfolioId) {
    // The id becomes a decimal path segment; for example, portfolio 5 maps to URI_PORTFOLIO/5.
    Uri uri = FinanceDatabaseProvider.URI_PORTFOLIO.buildUpon()
        .appendPath(portfolioId + "")
        .build();

    context.getContentResolver().delete(uri, null, null);
  }

  public static List<Long> getExternalPortfoliosIdList(Context context) {
    List<Long> portfolios = new ArrayList<Long>();

    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
          FinanceDatabaseProvider.URI_PORTFOLIO_INFO,
          new String[] {Fields._ID.toString() },
          null,
          null,
          null);

      if (cursor.moveToFirst()) {
        do {
          Long portfolioId = cursor.getLong(0);

          // Id 0 is the market summary and is never returned as an external portfolio.
          if (portfolioId.longValue() != MARKET_SUMMARY_PORTFOLIO_ID) {
            portfolios.add(portfolioId);
          }

        } while (cursor.moveToNext());
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return portfolios;
  }

  public static void insertPortfolioQuoteItem(Context context, long portfolioId, Long companyId) {
    // Both ids travel only as path segments, and the values are null, so the provider must take
    // the row's contents from the path.
    Uri uri = FinanceDatabaseProvider.URI_PORTFOLIO.buildUpon()
        .appendPath(portfolioId + "")
        .appendPath(companyId + "")
        .build();

    context.getContentResolver().insert(uri, null);
  }

  public static void insertOrUpdatePortfolio(
      Context context, Long portfolioId, String name, Long[] companyIds) {
    ContentValues values = new ContentValues();
    values.put(Fields.PORTFOLIO_NAME.toString(), name);
    // Company ids are stored comma-joined; for example, {3, 7, 12} becomes "3,7,12".
    values.put(Fields.COMPANY_ID.toString(), TextUtils.join(",", companyIds));

    Uri uri = FinanceDatabaseProvider.URI_PORTFOLIO.buildUpon()
        .appendPath(portfolioId.toString())
        .build();
    // Sent as an update on the portfolio's URI; whether a missing row gets created is decided by
    // the provider.
    context.getContentResolver().update(uri, values, null, null);
  }

  public static void insertPortfolio(Context context, Long portfolioId, String name) {
    Uri uri = FinanceDatabaseProvider.URI_PORTFOLIO.buildUpon()
        .appendPath(String.valueOf(portfolioId))
        .build();
    ContentValues values = new ContentValues(3);
    values.put(Fields.PORTFOLIO_NAME.toString(), name);
    // The id goes both into the path and into the values.
    values.put(Fields._ID.toString(), portfolioId);
    context.getContentResolver().insert(uri, values);
  }

  private static Cursor getAllPortfoliosCursor(Context context, boolean skipMarketSummary,
      String... columns) {
    Uri uri = FinanceDatabaseProvider.URI_PORTFOLIO;
    String selection = getSelection(skipMarketSummary);
    // Rows come back in ascending portfolio id order.
    String sortOrder = Fields.PORTFOLIO_ID + " ASC";
    return context.getContentResolver().query(uri, columns, selection, null, sortOrder);
  }

  private static String getSelection(boolean skipMarketSummary) {
    // A null selection applies no filter. With skipMarketSummary true the filter excludes
    // portfolio 0.
    return skipMarketSummary ? Fields.PORTFOLIO_ID + " != " + MARKET_SUMMARY_PORTFOLIO_ID : null;
  }
}
