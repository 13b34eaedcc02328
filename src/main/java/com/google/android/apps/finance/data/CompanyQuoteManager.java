package com.google.android.apps.finance.data;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.finance.NetworkUtils;
import com.google.android.apps.finance.ResultNotifier;
import com.google.android.apps.finance.client.FinanceDatabaseProvider.CompanyQuotesTable;
import com.google.android.apps.finance.domain.FinanceUri;
import com.google.android.apps.finance.utils.JSONString;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Retrieves company data.
 */
public class CompanyQuoteManager {
  
  private static final boolean DEBUG = false;
  
  private static final String TAG = CompanyQuoteManager.class.getSimpleName();

  /**
   * @see {@link #getCompanyQuotes(String, boolean, ResultNotifier)} with {@code useAutocomplete}
   * being {@code true}.
   */
  public void getCompanyQuotes(String query,
      ResultNotifier<List<CompanyQuoteItem>> companyQuoteListener) {
    // Defaulting to true adds auto=1 to the request. Use the three-argument overload to send the
    // query without it.
    boolean useAutocomplete = true;
    getCompanyQuotes(query, useAutocomplete, companyQuoteListener);
  }

  /**
   * Retrieves the quotes for the suggested searches for the given query.
   *
   * @param query The string that we are looking for in companies. This can be a part of the
   * complete name of the company or a ticker symbol.
   * @param companyQuoteListener The listener who will be notified of the response.
   */
  public void getCompanyQuotes(
      String query, boolean useAutocomplete, ResultNotifier<List<CompanyQuoteItem>> companyQuoteListener) {
    // infotype=infoquoteall selects the response layout that
    // CompanyQuoteItem.parseCompanyQuoteItem reads. appendQueryParameter encodes the query, so a
    // comma-joined list is sent as a single q value.
    Uri uri = FinanceUri.QUOTE.toUri().buildUpon()
        .appendQueryParameter("infotype", "infoquoteall")
        .appendQueryParameter("q", query)
        .build();
    
    if (useAutocomplete) {
      uri = uri.buildUpon().appendQueryParameter("auto", "1").build();
    }
    
    uri = NetworkUtils.addClient(uri);

    try {
      // The response is trimmed before the prefix check so that leading whitespace cannot hide a
      // "//" prefix.
      String responseString = NetworkUtils.fetchUrl(uri).trim();
      
      // Normalize the JSON string, i.e. remove leading "//" if any.
      if (responseString.startsWith("//")) {
        responseString = responseString.substring(2);
      }
      // The second trim removes space left after the prefix, e.g. "  // [{...}]" becomes
      // "[{...}]".
      responseString = responseString.trim();
      
      JSONString jsonString = new JSONString(responseString);
      JSONArray jsonArray = jsonString.toJSONArray();
      List<CompanyQuoteItem> companyQuoteItems = jsonArray2CompanyQuoteItems(jsonArray);
      // The listener is called on the calling thread. If the array is null or no item can be read,
      // it gets an empty list.
      companyQuoteListener.resultAvailable(companyQuoteItems);
    } catch (MalformedURLException e) {
      companyQuoteListener.invalidResult(e);
    } catch (IOException e) {
      companyQuoteListener.invalidResult(e);
    }
  }
  
  /**
   * @see {@link #getCompanyQuotes(List, boolean, ResultNotifier)} with {@code useAutocomplete}
   * being {@code true}.
   */
  public void getCompanyQuotes(List<String> queries,
      ResultNotifier<List<CompanyQuoteItem>> companyQuoteListener) {
    boolean useAutocomplete = true;
    getCompanyQuotes(queries, useAutocomplete, companyQuoteListener);
    
  }
  
  /**
   * Retrieves the quotes for the suggested searches for the given list of ticker symbols.
   *
   * @param queries The list of ticker symbols we are looking for.
   * @param companyQuoteListener The listener who will be notified of the response.
   */
  public void getCompanyQuotes(List<String> queries, boolean useAutocomplete,
      ResultNotifier<List<CompanyQuoteItem>> companyQuoteListener) {
    Log.d(TAG, "getCompanyQuotes: " + queries);
    
    // All tickers are joined into one query, e.g. [AAPL, GOOG] becomes "AAPL,GOOG". An empty list
    // gives an empty q.
    String queryString = TextUtils.join(",", queries);
    getCompanyQuotes(queryString, useAutocomplete, companyQuoteListener);
  }

  /**
   * Transforms a JSONArray of company quotes from the finance backend to a list of
   * {@link CompanyQuoteItem}.
   *
   * @param jsonArray the company quotes in JSON.
   * @return The product of transforming the JSON to a list of company quotes.
   */
  private List<CompanyQuoteItem> jsonArray2CompanyQuoteItems(JSONArray jsonArray) {
    List<CompanyQuoteItem> companyQuotes = new ArrayList<CompanyQuoteItem>();
    

    // A null array yields an empty list rather than null.
    if (jsonArray != null) {
      for (int i = 0; i < jsonArray.length(); i++) {
        // An element that cannot be read or parsed is skipped and the loop continues, so the
        // result can be shorter than the array.
        try {
          CompanyQuoteItem nextCompanyQuoteItem =
              CompanyQuoteItem.parseCompanyQuoteItem(jsonArray.getJSONObject(i));
          companyQuotes.add(nextCompanyQuoteItem);
        } catch (Exception e) {
        }
      }
    }

    return companyQuotes;
  }
  
  
  /**
   * Transform a quote item to a {@link ContentValues} instance so that it can be inserted into the
   * database.
   *
   * @param cqi The quote item to transform
   *
   * @return The ContentValue object.
   */
  public static ContentValues convertCompanyQuoteItemToContentValues(CompanyQuoteItem cqi) {
    // Only the columns below are set, and id is not stored. Values go in as the item's strings, so
    // fields missing from the response are written as empty text.
    ContentValues cv = new ContentValues();

    cv.put(CompanyQuotesTable.TICKER.toString(), cqi.ticker);
    cv.put(CompanyQuotesTable.EXCHANGE.toString(), cqi.exchange);
    cv.put(CompanyQuotesTable.EXCHANGE_OPEN.toString(), cqi.exchangeOpen);
    cv.put(CompanyQuotesTable.COMPANY_NAME.toString(), cqi.name);

    // Last trade and quote prices and timestamps
    cv.put(CompanyQuotesTable.LAST_QUOTE.toString(), cqi.lastQuote);
    cv.put(CompanyQuotesTable.LAST_TRADE_TIME.toString(), cqi.lastTradeTime);
    cv.put(CompanyQuotesTable.LAST_QUOTE_TIME.toString(), cqi.lastQuoteTime);

    // Day change
    cv.put(CompanyQuotesTable.LAST_CHANGE.toString(), cqi.lastChange);
    cv.put(CompanyQuotesTable.LAST_CHANGE_PERC.toString(), cqi.lastPercChange);

    // Stats
    cv.put(CompanyQuotesTable.OPEN_PRICE.toString(), cqi.openPrice);
    cv.put(CompanyQuotesTable.HIGH_PRICE.toString(), cqi.highPrice);
    cv.put(CompanyQuotesTable.LOW_PRICE.toString(), cqi.lowPrice);
    cv.put(CompanyQuotesTable.VOLUME.toString(), cqi.volume);
    cv.put(CompanyQuotesTable.MARKETCAP.toString(), cqi.marketCap);
    cv.put(CompanyQuotesTable.HIGH_52.toString(), cqi.high52);
    cv.put(CompanyQuotesTable.LOW_52.toString(), cqi.low52);
    cv.put(CompanyQuotesTable.AVE_VOLUME.toString(), cqi.aveVolume);
    cv.put(CompanyQuotesTable.PE.toString(), cqi.peRatio);
    cv.put(CompanyQuotesTable.FW_PE.toString(), cqi.fwpeRatio);
    cv.put(CompanyQuotesTable.EPS.toString(), cqi.eps);

    // Extended hours data
    cv.put(CompanyQuotesTable.E_LAST_QUOTE.toString(), cqi.elastQuote);
    cv.put(CompanyQuotesTable.E_LAST_QUOTE_TIME.toString(), cqi.elastQuoteTime);
    cv.put(CompanyQuotesTable.E_LAST_CHANGE.toString(), cqi.elastChange);
    cv.put(CompanyQuotesTable.E_LAST_CHANGE_PECC.toString(), cqi.elastPercChange);

    return cv;
  }

}
