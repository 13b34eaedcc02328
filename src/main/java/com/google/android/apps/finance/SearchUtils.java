package com.google.android.apps.finance;

import android.os.Bundle;

public class SearchUtils {
  private static final String DATA_URI_DELIMETER = "/";

  /**
   * Constructs the intent bundle that was serialized as the suggestion
   * data uri when it was returned in the search suggestions provider.
   * @param dataPath the id, ticker, name and exchange joined by "/"
   * @return a bundle holding the id, ticker, name and exchange
   */
  public static Bundle getIntentBundleFromDataString(String dataPath) {
    // The limit -1 keeps trailing empty parts, so an empty exchange still gives four parts.
    String[] keys = dataPath.split(DATA_URI_DELIMETER, -1);
    assert keys.length == 4;
    Bundle bundle = new Bundle();
    bundle.putString("id", keys[0]);
    bundle.putString("s", keys[1]);
    bundle.putString("n", keys[2]);
    bundle.putString("e", keys[3]);
    return bundle;
  }

  /**
   * Helper method to get the serialized data to pass to android search.
   *
   * @param id id
   * @param company company
   * @param ticker ticker
   * @param exchange exchange
   * @return an encoded string representing the company.
   */
  public static String getDataStringForQuote(String id, String company,
      String ticker, String exchange) {
    // Slashes are removed from ticker, company and exchange so the string splits back into the
    // same four fields; "A/B" becomes "AB".
    ticker = ticker.replace(DATA_URI_DELIMETER, "");
    exchange = exchange.replace(DATA_URI_DELIMETER, "");
    return id + DATA_URI_DELIMETER + ticker + DATA_URI_DELIMETER +
        company.replace(DATA_URI_DELIMETER, "") + DATA_URI_DELIMETER + exchange;
  }
}
