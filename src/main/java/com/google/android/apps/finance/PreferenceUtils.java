package com.google.android.apps.finance;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Contacts;

/**
 * Static accessors over the app's default SharedPreferences. Every setter calls commit(), which
 * writes to disk on the calling thread and ignores the returned success flag.
 */
public class PreferenceUtils {

  /**
   * The auth-token time getters fall back to this value when nothing was stored.
   */
  public static final long PREFS_INVALID_TIMESTAMP = -1;

  public static final String PREFS_PORTFOLIO_MENU_TITLE = "port.menu.title";
  public static final String PREFS_PORTFOLIO_NAME = "port.name";
  public static final String PREFS_CURRENT_TAB = "current.tab";
  public static final String PREFS_CHART_PERIOD = "chart.period";
  public static final String PREFS_CHART_PERIOD_MUFUND = "chart.period.mufund";
  public static final String PREFS_EULA_ACCEPTED = "eula.accepted";
  public static final String PREFS_ACCOUNT_TOKEN = "finance.accounttoken";
  public static final String PREFS_ACCOUNT_NAME = "finance.accountname";
  public static final String PREFS_SYNC_NEEDED = "sync.needed";
  public static final String PREFS_FORCE_REFRESH = "refresh.force";
  public static final String PREFS_FORCE_SYNC = "sync.force";
  public static final String PREFS_BROKER_PHONE_CONTACTS = "brokerPhoneContacts";
  public static final String PREFS_AUTO_REFRESH_QUOTES = "quotes.autorefresh";
  public static final String PREFS_BACKGROUND_REFRESH_INTERVAL = "background.refresh.interval";
  private static final String PREFS_SEARCH_NO_RESULT = "finance.no.search.results";
  public static final String PREFS_SEARCH_SUGGESTION_USED = "suggestion.used";
  public static final String PREFS_SEARCH_ROUTING = "suggest.routing";
  public static final String PREFS_SYNC_PORTFOLIO_LAST_UPDATE = "sync.lastTime";
  private static final String PREFS_LAST_UPDATE_CHECK_TIME = "finance.lastUpdateCheck";
  private static final String PREFS_LAST_AUTH_TOKEN_TIMESTAMP = "finance.lastAuthTokenTime";
  private static final String PREFS_LAST_INVALID_AUTH_TOKEN_TIMESTAMP = "finance.lastInvalidTokenTime";
  private static final String PREFS_LAST_QUOTE_UPDATE_TIME = "quote.lastupdate.time";
  /** SharedPreference name for the ticker corresponding to a widget id */
  private static final String PREFS_WIDGET_ID2TICKER = "widget.id.";
  private static final String PREFS_SORT_ORDER = "sort.order";
  
  /**
   * The stored contacts string goes verbatim inside an SQL IN list, so it must already be a
   * comma-separated list of contact row ids.
   */
  static Cursor getBrokerContactCursor(Context context) {
    String contactsString = 
      getSharedPrefs(context).getString(PREFS_BROKER_PHONE_CONTACTS, null);
    // With no stored value the clause becomes "people._id IN (-1)". The list is never empty, and
    // rows with ordinary positive ids never match it.
    if (contactsString == null || contactsString.length() == 0) {
      contactsString = "-1";
    }
    String whereExpression = "people._id IN (" + contactsString + ")";
    // The caller owns the returned cursor and must close it. ContentResolver.query may also return
    // null.
    return context.getContentResolver().query(
        Contacts.People.CONTENT_URI,
        null /* projection */,
        whereExpression /* selection */,
        null /* selectionArgs */,
        null /* sortOrder */);
  }

  /**
   * Reports true only after setLastSearchFailed and before the next reset. It defaults to false.
   */
  static boolean lastSearchNoResults(Context context) {
    return getSharedPrefs(context).getBoolean(PREFS_SEARCH_NO_RESULT, false);
  }

  static void setLastSearchFailed(Context context) {
    SharedPreferences prefs = getSharedPrefs(context);
    // commit() blocks until the write is done, so later reads on any thread see the new value.
    prefs.edit().putBoolean(PREFS_SEARCH_NO_RESULT, true).commit();
  }

  static void resetLastSearchFailedState(Context context) {
    SharedPreferences prefs = getSharedPrefs(context);
    prefs.edit().putBoolean(PREFS_SEARCH_NO_RESULT, false).commit();
  }

  /**
   * Either flag alone is enough, so a forced sync runs even when sync.needed is false.
   */
  static boolean isPortfolioSyncNeeded(Context context) {
    return getSharedPrefs(context).getBoolean(PREFS_SYNC_NEEDED, false)
        || getSharedPrefs(context).getBoolean(PREFS_FORCE_SYNC, false);
  }

  /**
   * Only sync.needed is touched here. The force flag is cleared separately through
   * setForcePortfolioSync.
   */
  static void setPortfolioSyncNeeded(Context context, boolean needsSync) {
    getSharedPrefs(context).edit().putBoolean(PREFS_SYNC_NEEDED, needsSync).commit();
  }

  public static void setForceRefresh(Context context, boolean needsForceRefresh) {
    getSharedPrefs(context).edit().putBoolean(PREFS_FORCE_REFRESH, needsForceRefresh).commit();
  }

  public static boolean isForceRefresh(Context context) {
    return getSharedPrefs(context).getBoolean(PREFS_FORCE_REFRESH, false);
  }

  static boolean isForceSyncPortfolio(Context context) {
    return getSharedPrefs(context).getBoolean(PREFS_FORCE_SYNC, false);
  }

  static void setForcePortfolioSync(Context context, boolean needsForceSync) {
    getSharedPrefs(context).edit().putBoolean(PREFS_FORCE_SYNC, needsForceSync).commit();
  }

  static void setLastUpdateCheckTime(Context context, long lastUpdateCheckTime) {
    getSharedPrefs(context).edit().putLong(
        PREFS_LAST_UPDATE_CHECK_TIME, lastUpdateCheckTime).commit();
  }

  /**
   * Returns -1 when no time has been stored.
   */
  static long getLastAuthTokenTime(Context context) {
    return getSharedPrefs(context).getLong(PREFS_LAST_AUTH_TOKEN_TIMESTAMP, PREFS_INVALID_TIMESTAMP);
  }

  static void setLastAuthTokenTime(Context context, long timestamp) {
    getSharedPrefs(context).edit().putLong(
        PREFS_LAST_AUTH_TOKEN_TIMESTAMP, timestamp).commit();
  }

  static long getLastInvalidAuthTokenTime(Context context) {
    return getSharedPrefs(context).getLong(PREFS_LAST_INVALID_AUTH_TOKEN_TIMESTAMP,
        PREFS_INVALID_TIMESTAMP);
  }

  static void setLastInvalidAuthTokenTime(Context context, long timestamp) {
    getSharedPrefs(context).edit().putLong(
        PREFS_LAST_INVALID_AUTH_TOKEN_TIMESTAMP, timestamp).commit();
  }

  static void setSuggestionUsed(Context context) {
    getSharedPrefs(context).edit().putBoolean(PREFS_SEARCH_SUGGESTION_USED, true).commit();
  }

  static void resetSuggestionUsed(Context context) {
    getSharedPrefs(context).edit().putBoolean(PREFS_SEARCH_SUGGESTION_USED, false).commit();
  }

  static boolean getSuggestionUsed(Context context) {
    return getSharedPrefs(context).getBoolean(PREFS_SEARCH_SUGGESTION_USED, false);
  }
  
  static void setSearchRouting(Context context, String searchRouting) {
    getSharedPrefs(context).edit().putString(PREFS_SEARCH_ROUTING, searchRouting).commit();
  }

  /**
   * Returns an empty string when no routing has been stored.
   */
  static String getSearchRouting(Context context) {
    return getSharedPrefs(context).getString(PREFS_SEARCH_ROUTING, "");
  }
  static String getAccountName(Context context) {
    // An empty string means no account. Storing null removes the key, so later reads return ""
    // again.
    return getSharedPrefs(context).getString(PREFS_ACCOUNT_NAME, "");
  }

  /**
   * Returns whether or not an account has been set to retrieve portfolios.
   *
   * @param context Android application context
   * @return true if the user has an account set; false if none set
   */
  public static boolean hasAccount(Context context) {
    // Only the empty string counts as "no account". Any other stored name, even blank spaces,
    // counts as an account.
    return !getAccountName(context).equals("");
  }

  static String getAccountToken(Context context) {
    return getSharedPrefs(context).getString(PREFS_ACCOUNT_TOKEN, "");
  }

  static void setAccountName(Context context, String accountName) {
    getSharedPrefs(context).edit().putString(PREFS_ACCOUNT_NAME, accountName).commit();
  }

  static void setAccountToken(Context context, String accountToken) {
    getSharedPrefs(context).edit().putString(PREFS_ACCOUNT_TOKEN, accountToken).commit();
  }

  static boolean getAcceptedEula(Context context) {
    return getSharedPrefs(context).getBoolean(PREFS_EULA_ACCEPTED, false);
  }

  static void setAcceptedEula(Context context, boolean accepted) {
    getSharedPrefs(context).edit().putBoolean(PREFS_EULA_ACCEPTED, accepted).commit();
  }

   /**
   * Return the title of the currently selected portfolio.
   */
  public static String getPortfolioMenuTitle(Context context) {
    SharedPreferences prefs = getSharedPrefs(context);
    return prefs.getString(PREFS_PORTFOLIO_MENU_TITLE, "");
  }

  /**
   * Save the currently selected portfolio title.
   *
   * @param context The Android context used to get preferences.
   * @param title The selected portfolio.
   */
  public static void setPortfolioMenuTitle(Context context, String title) {
    SharedPreferences prefs = getSharedPrefs(context);
    prefs.edit().putString(PREFS_PORTFOLIO_MENU_TITLE, title).commit();
  }

   /**
   * Return the name of the currently selected portfolio.
   */
  public static String getPortfolioName(Context context) {
    SharedPreferences prefs = getSharedPrefs(context);
    return prefs.getString(PREFS_PORTFOLIO_NAME, "");
  }

  /**
   * Save the currently selected portfolio name.
   *
   * @param context The Android context used to get preferences.
   * @param name The selected portfolio name.
   */
  public static void setPortfolioMenuName(Context context, String name) {
    SharedPreferences prefs = getSharedPrefs(context);
    prefs.edit().putString(PREFS_PORTFOLIO_NAME, name).commit();
  }

  /**
   * Saves the chart period for either stocks or mutual funds.
   * @param context Android context.
   * @param isMutualFund Whether or not the chart period is for a mutual fund.
   * @param chartPeriodSpinnerItem The currently selected item in the drop down.
   */
  public static void setChartPeriod(Context context, boolean isMutualFund,
                                       String chartPeriodSpinnerItem) {
    // Stocks and mutual funds use separate keys, so each remembers its own period.
    getSharedPrefs(context).edit()
        .putString(isMutualFund ? PREFS_CHART_PERIOD_MUFUND : PREFS_CHART_PERIOD,
            chartPeriodSpinnerItem)
        .commit();
  }

  /**
   * Gets the chart period for the mutual funds or stocks.
   * The default value is '1d' for both.
   */
  public static String getChartPeriod(Context context, boolean isMutualFund) {
    // Both kinds fall back to "1d" until a value has been saved.
    return getSharedPrefs(context).getString(
        isMutualFund ? PREFS_CHART_PERIOD_MUFUND : PREFS_CHART_PERIOD, "1d");
  }

  /**
   * Saves the current tab being viewed by the user.
   * @param context Android context.
   * @param currentTab Tab being viewed.
   */
  public static void setCurrentTab(Context context, int currentTab) {
    getSharedPrefs(context).edit().putInt(PREFS_CURRENT_TAB, currentTab).commit();
  }

  public static int getCurrentTab(Context context) {
    // Returns 0 until a tab has been saved.
    return getSharedPrefs(context).getInt(PREFS_CURRENT_TAB, 0);
  }

  /**
   * Every accessor in this class reads and writes this single per-package default file.
   */
  public static SharedPreferences getSharedPrefs(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * Saves the time when the last quote was updated from server.
   * @param context Android context.
   * @param millis millis returned by System.currentTimeMillis();
   */
  public static void setLastQuoteUpdateTime(Context context, long millis) {
    getSharedPrefs(context).edit().putLong(PREFS_LAST_QUOTE_UPDATE_TIME, millis).commit();
  }

  /**
   * Returns the time when the last quote was updated.
   * @param context Android context.
   * @return the stored time in millis, or 0 if none was stored
   */
  public static long getLastQuoteUpdateTime(Context context) {
    // 0 here means "never updated", unlike the -1 default used for the auth-token times.
    return getSharedPrefs(context).getLong(PREFS_LAST_QUOTE_UPDATE_TIME, 0);
  }

  /**
   * Returns the stored value of portfolio sort method
   * @param context
   */
  public static String getPortfolioSortMethod(Context context) {
    return getSharedPrefs(context).getString(PREFS_SORT_ORDER, "");
  }

  /**
   * Sets the stored value of portfolio sort method
   * @param context
   * @param sortMethodValue
   */
  public static void setPortfolioSortMethod(Context context, String sortMethodValue) {
    getSharedPrefs(context).edit().putString(PREFS_SORT_ORDER, sortMethodValue).commit();
  }

  /**
   * Sets the stored value of the widget ticker against a widgetId.
   * @param context
   * @param widgetId
   * @param ticker
   */
  public static void setWidgetTicker(Context context, int widgetId, String ticker) {
    // The key is the prefix plus the decimal widget id, for example widget 42 maps to
    // "widget.id.42".
    getSharedPrefs(context).edit().putString(PREFS_WIDGET_ID2TICKER + widgetId,
        ticker).commit();
  }

  /**
   * Returns the stored value of the widget ticker for the widgetId.
   * @param context
   */
  public static String getWidgetTicker(Context context, int widgetId) {
    // Returns null when no ticker was stored for this widget id.
    return getSharedPrefs(context).getString(PREFS_WIDGET_ID2TICKER + widgetId, null);
  }
  
}
