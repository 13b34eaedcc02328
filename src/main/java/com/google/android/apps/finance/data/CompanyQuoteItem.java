package com.google.android.apps.finance.data;

import android.text.TextUtils;

import com.google.android.apps.finance.utils.HtmlUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO that represents an item in the company quote response from
 * {@link FinanceUri#QUOTE} with {@code infotype=infoquoteall}.
 */
public class CompanyQuoteItem {
  
  private static final boolean DEBUG = false;
  
  private static final String TAG = CompanyQuoteItem.class.getSimpleName();
  
  /**
   * Mutual funds use this exchange code. It is also in supportedExchanges, so mutual funds pass
   * isExchangeAllowed.
   */
  private static final String EXCHANGE_MUTUAL_FUND = "MUTF";
  
  // Exchanges for which quotes are shown
  private static final Set<String> supportedExchanges = new HashSet<String>(
      Arrays.asList(
          "AMEX",
          "ASX",
          "BIT",
          "BOM",
          "CURRENCY",
          "HKG",
          "INDEXBOM",
          "INDEXDJX",
          "INDEXNASDAQ",
          "INDEXNIKKEI",
          "INDEXSP",
          "LON",
          "MUTF",
          "NASDAQ",
          "NYSE",
          "NYSEAMEX",
          "NYSEARCA",
          "NYSEMKT",
          "OTC",
          "OTCBB",
          "OTCM",
          "PINK",
          "SHA",
          "TPE"));
  
  /**
   * Fields filled by parseCompanyQuoteItem default to an empty string when the response lacks the
   * key.
   */
  public final String id, ticker, exchange, exchangeOpen, name, lastQuoteTime, lastTradeTime,
      lastQuote, lastChange, lastPercChange, openPrice, highPrice, lowPrice, volume, marketCap,
      high52, low52, aveVolume, peRatio, fwpeRatio, eps, elastQuote, elastQuoteTime, elastChange,
      elastPercChange;

  /**
   * Package-private, so outside code builds instances only through parseCompanyQuoteItem. All 25
   * parameters are Strings, so swapping two arguments still compiles; keep the order in step with
   * the field list.
   */
  CompanyQuoteItem(
      String id, String ticker, String exchange, String exchangeOpen, String name,
      String lastQuoteTime, String lastTradeTime, String lastQuote, String lastChange,
      String lastPercChange, String openPrice, String highPrice, String lowPrice, String volume,
      String marketCap, String high52, String low52, String aveVolume, String peRatio,
      String fwpeRatio, String eps, String elastQuote, String elastQuoteTime, String elastChange,
      String elastPercChange) {
    this.id = id;
    this.ticker = ticker;
    this.exchange = exchange;
    this.exchangeOpen = exchangeOpen;
    this.name = name;
    this.lastQuoteTime = lastQuoteTime;
    this.lastTradeTime = lastTradeTime;
    this.lastQuote = lastQuote;
    this.lastChange = lastChange;
    this.lastPercChange = lastPercChange;
    this.openPrice = openPrice;
    this.highPrice = highPrice;
    this.lowPrice = lowPrice;
    this.volume = volume;
    this.marketCap = marketCap;
    this.high52 = high52;
    this.low52 = low52;
    this.aveVolume = aveVolume;
    this.peRatio = peRatio;
    this.fwpeRatio = fwpeRatio;
    this.eps = eps;
    this.elastQuote = elastQuote;
    this.elastQuoteTime = elastQuoteTime;
    this.elastChange = elastChange;
    this.elastPercChange = elastPercChange;
  }

  /**
   * Parses a json object that is returned from {@link FinanceUri#QUOTE} with {@code
   * infotype=infoquoteall} to a {@link CompanyQuoteItem}.
   */
  public static CompanyQuoteItem parseCompanyQuoteItem(JSONObject jsonObject) {
    // The short JSON keys map onto the constructor by position: for example "l" becomes lastQuote
    // and "c" becomes lastChange. Only the name is HTML-unescaped; every other value is stored
    // exactly as sent.
    return new CompanyQuoteItem(getFieldValue(jsonObject, "id"), getFieldValue(jsonObject, "t"),
        getFieldValue(jsonObject, "e"), getFieldValue(jsonObject, "eo"),
        HtmlUtils.unescapeHTML(getFieldValue(jsonObject, "name")),
        getFieldValue(jsonObject, "lt"), getFieldValue(jsonObject, "ltt"),
        getFieldValue(jsonObject, "l"), getFieldValue(jsonObject, "c"),
        getFieldValue(jsonObject, "cp"), getFieldValue(jsonObject, "op"),
        getFieldValue(jsonObject, "hi"), getFieldValue(jsonObject, "lo"),
        getFieldValue(jsonObject, "vo"), getFieldValue(jsonObject, "mc"),
        getFieldValue(jsonObject, "hi52"), getFieldValue(jsonObject, "lo52"),
        getFieldValue(jsonObject, "avvo"), getFieldValue(jsonObject, "pe"),
        getFieldValue(jsonObject, "fwpe"), getFieldValue(jsonObject, "eps"),
        getFieldValue(jsonObject, "el"), getFieldValue(jsonObject, "elt"),
        getFieldValue(jsonObject, "ec"), getFieldValue(jsonObject, "ecp"));
  }
  
  /**
   * Returns "" when the key is absent or when getString throws. Callers therefore get an empty
   * string instead of a missing value, and the numbers stay unparsed text.
   */
  private static String getFieldValue(JSONObject item, String field) {
    String fieldValue = "";
    
    if (item.has(field)) {
      try {
        fieldValue = item.getString(field);
      } catch (JSONException e) {
      }
    }
    
    return fieldValue;
  }
  
  /**
   * Returns whether this exchange should be shown, i.e. if quotes can be retrieved.
   *
   * @return {@code true} if this exchange should be shown.
   */
  public static boolean isExchangeAllowed(String exchange) {
    // This is an exact, case-sensitive match against the fixed set above. A null or unlisted code
    // returns false.
    return supportedExchanges.contains(exchange);
  }
  
  /**
   * Returns whether this exchange denotes a mutual fund.
   *
   * @return {@code true} if this exchange denotes a mutual fund.
   */
  public static boolean isMutualFund(String exchange) {
    // Calling equals on the constant means a null exchange returns false instead of throwing.
    return EXCHANGE_MUTUAL_FUND.equals(exchange);
  }
  
  /**
   * Whether the exchange for that {@link CompanyQuoteItem} is open.
   * @param companyQuoteItem the {@link CompanyQuoteItem} whose exchange open state is required
   * @return Whether the exchange is open or not
   */
  public static boolean isExchangeOpen(CompanyQuoteItem companyQuoteItem) {
    return isExchangeOpen(companyQuoteItem.exchangeOpen);
  }
  
  /**
   * Whether the exchange for that exchangeOpen is open.
   * @param exchangeOpen the exchange open as described in the {@link CompanyQuoteItem} whose
   * exchange open state is required
   * @return Whether the exchange is open or not
   */
  public static boolean isExchangeOpen(String exchangeOpen) {
    // A missing value counts as open
    return TextUtils.isEmpty(exchangeOpen) ? true : exchangeOpen.equals("1");
  }
}
