package com.google.android.apps.finance;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;

/**
 * This class utilizes the AlarmManager to run the QuoteUpdater service only
 * when required so as to save battery.
 *
 */
public class QuoteUpdaterManager {
  private static final String TAG = "QuoteUpdaterManager";
  private SharedPreferences sharedPreferences;
  /* The update period to check for quotes */
  private static final int SECONDS_15 = 1000 * 15;

  private static final long DEFAULT_BACKGROUND_REFRESH_INTERVAL = 4 * 60 * 60; // 4 hours, in seconds
  
  /** Debugging flag. */
  private static final boolean DEBUG = false;

  private Intent alarmIntent;
  private Intent alarmIntentAutoRefresh;
  private AlarmManager alarmManager;
  private Context context;
  public static final String AUTO_REFRESH = "auto";
  public static final String AUTH_TOKEN_KEY = "authToken";
  public static final String ACCOUNT_NAME_KEY = "accountName";
  
  /**
   * The two intents differ only in the AUTO_REFRESH extra. Only alarmIntent receives credentials.
   */
  public QuoteUpdaterManager(Context context, SharedPreferences sharedPreferences) {
    this.context = context;
    this.sharedPreferences = sharedPreferences;
    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmIntent = new Intent(context, QuoteUpdater.class);
    alarmIntent.setAction(QuoteUpdater.ACTION_UPDATE_ONCE);
    alarmIntent.putExtra(AUTO_REFRESH, false);
    alarmIntentAutoRefresh = new Intent(context, QuoteUpdater.class);
    alarmIntentAutoRefresh.setAction(QuoteUpdater.ACTION_UPDATE_ONCE);
    alarmIntentAutoRefresh.putExtra(AUTO_REFRESH, true);
  }
  
  /**
   * Only the manual intent gets credentials. Auto-refresh starts carry none, so QuoteUpdater sees
   * a null token and skips the portfolio sync.
   */
  public void setCredentials(String accountName, String authToken) {
    alarmIntent.putExtra(ACCOUNT_NAME_KEY, accountName);
    alarmIntent.putExtra(AUTH_TOKEN_KEY, authToken);
  }
  
  public void startBackground() {
    if (DEBUG) {
      Log.v(TAG, "Starting background QuoteUpdater");
    }
    long intervalInMills = getBackgroundRefreshIntervalInMs();
    // The first background run comes one full interval from now, not immediately.
    startRepeating(System.currentTimeMillis() + intervalInMills, intervalInMills);
  }
  
  public void startForeground() {
    if (DEBUG) {
      Log.v(TAG, "Starting foreground QuoteUpdater");
    }
    runOnce();
    // Foreground mode runs once now, then repeats roughly every 15,000 ms.
    startRepeating(System.currentTimeMillis() + SECONDS_15, SECONDS_15);
  }
  
  public void runOnce() {
    runOnce(false /* forceSync */);
  }
  
  /**
   * Used for running QuoteUpdater at the end of the populating the portfolio
   * provider with data synced from the server.  Don't change this unless
   * you know what you're doing.
   */
  public void runOnce(boolean forceSync) {
    // A requested sync is written before the alarm is set, so the service reads it when it starts.
    // runOnce(false) leaves a pending request alone; QuoteUpdater clears it once it has used it.
    if (forceSync) {
      PreferenceUtils.setForcePortfolioSync(context, true);
    }
    // RTC time 0 is already past, so the alarm fires at once without waking the device.
    alarmManager.set(AlarmManager.RTC, 0, getPendingIntent(false));
  }
  
  public void stop() {
    // Cancelling the PendingIntent also stops any alarm holding it.
    getPendingIntent(true).cancel();
  }
  
  private void startRepeating(long triggerAtTime, long interval) {
    if (shouldStart()) {
      // Inexact repeating lets the system batch wakeups. RTC alarms do not wake a sleeping device.
      alarmManager.setInexactRepeating(
          AlarmManager.RTC, triggerAtTime, interval, getPendingIntent(true));
    }
  }
  
  public boolean shouldStart() {
    // Auto-refresh defaults to on. An interval of 0 or less also disables repeating.
    return sharedPreferences.getBoolean(PreferenceUtils.PREFS_AUTO_REFRESH_QUOTES, true) &&
        getBackgroundRefreshIntervalInMs() > 0;
   }
  
  private Long getBackgroundRefreshIntervalInMs() {
    // The stored string is read as seconds, for example "3600" becomes 3,600,000 ms. A non-numeric
    // value throws NumberFormatException.
    return Long.valueOf(sharedPreferences.getString(PreferenceUtils.PREFS_BACKGROUND_REFRESH_INTERVAL,
             String.valueOf(DEFAULT_BACKGROUND_REFRESH_INTERVAL))) * DateUtils.SECOND_IN_MILLIS;
   }
  
  private PendingIntent getPendingIntent(boolean isAutoRefresh) {
    // Intent matching ignores extras, so the two intents take their own request codes; otherwise
    // FLAG_CANCEL_CURRENT would cancel the other one's alarm.
    return PendingIntent.getService(context, isAutoRefresh ? 1 : 0,
        isAutoRefresh ? alarmIntentAutoRefresh : alarmIntent,
        PendingIntent.FLAG_CANCEL_CURRENT);
  }
}
