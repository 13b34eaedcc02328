package com.google.android.apps.finance.domain;

import android.net.Uri;

/**
 * FinanceUri represents the set of URIs that are used to access
 * Google Finance.
 *
 */

public enum FinanceUri {

  /**
   * MATCH and the news entries already carry a query string, so any further parameter must be
   * added with '&', not a second '?'.
   */
  MATCH("https://www.google.com/finance/match?matchtype=matchall"),
  QUOTE("https://www.google.com/finance/info"),
  CHART("https://www.google.com/finance/getchart"),
  COMPANY_DETAILS("https://www.google.com/finance"),
  FINANCE_CHART_SERVER("https://www.google.com/finance/chart"),
  NEWS_QUERY_JSON("https://www.google.com/finance/company_news?output=json&start=1&num=10"),
  MARKET_NEWS_QUERY_JSON("https://www.google.com/finance/market_news?output=json"),

  DISCLAIMER("https://www.google.com/help/stock_disclaimer_small.html"),
  TERMS_OF_SERVICE("https://www.google.com/accounts/TOS"),

  FINANCE_FEED_BASE_URL("https://finance.google.com/finance/feeds?client=android-finance-app"),
  FINANCE_PORTFOLIO("https://finance.google.com/finance/feeds/default/portfolios?client=android-finance-app");

  private String uriString;
  private Uri uri;

  FinanceUri(String uriString) {
    // The finance.server system property (scheme, host and port) replaces those of every address.
    String server = System.getProperty("finance.server");
    this.uriString = server == null ? uriString : uriString.replaceFirst("^[a-z]+://[^/?]+", server);
    // Parsed once per constant when the enum is initialised, so toUri() hands back the same Uri
    // object on every call.
    uri = Uri.parse(this.uriString);  

  }

  /**
   * @return the parsed Uri
   */
  public Uri toUri() {
    return uri;
  }

  /**
   * @return the uriString
   */
  @Override
  public String toString() {
    return uriString;
  }

  
}
