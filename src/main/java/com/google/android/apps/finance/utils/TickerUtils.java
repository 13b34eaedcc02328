/*
 * Two static tables, filled once at class load, map three index symbols to short display names and
 * to indicator drawables.
 */
package com.google.android.apps.finance.utils;

import com.google.android.apps.finance.R;

import java.util.HashMap;
import java.util.Map;

public class TickerUtils {
  private static Map<String, String> symbol2shortname = new HashMap<String, String>();
  static {
    symbol2shortname.put(".DJI", "DOW");
    symbol2shortname.put(".IXIC", "Nasdaq");
    symbol2shortname.put(".INX", "S&P 500");
  }
  
  private static Map<String, Integer> ticker2image = new HashMap<String, Integer>();
  static {
    ticker2image.put(".DJI", R.drawable.dot_dow);
    ticker2image.put(".IXIC", R.drawable.dot_nasdaq);
    ticker2image.put(".INX", R.drawable.dot_sandp);
  }

  /**
   * Unmapped symbols come back unchanged, e.g. ".INX" gives "S&P 500" but "XYZ" stays "XYZ".
   */
  public static String getNiceName(String symbol) {
    if (symbol2shortname.containsKey(symbol)) {
      return symbol2shortname.get(symbol);
    } else {
      return symbol;
    }
  }
  
  /**
   * Only the three mapped tickers are valid here: the lookup is unboxed to int, so any other key
   * throws NullPointerException.
   */
  public static int getImage(String ticker) {
    return ticker2image.get(ticker);
  }

}
