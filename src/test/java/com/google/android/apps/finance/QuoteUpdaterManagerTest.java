/*
 * Checks how QuoteUpdaterManager schedules quote refreshes through the platform alarm service. The
 * scheduled alarms are read back from Robolectric's shadow alarm manager. Each test builds a
 * manager over the application context and the shared preferences, starts foreground or background
 * mode, and checks each alarm's trigger time, repeat interval or cancellation. The last test lets
 * a real background refresh run against the test server and reads the result from the company
 * table through the content provider.
 */
package com.google.android.apps.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.android.apps.finance.client.FinanceDatabaseProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

public class QuoteUpdaterManagerTest extends AppTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceUtils.getSharedPrefs(context);

  /**
   * Returns every alarm the shadow has recorded so far, in the order the alarms were scheduled.
   */
  private List<ScheduledAlarm> alarms() {
    ShadowAlarmManager shadow =
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    return shadow.getScheduledAlarms();
  }

  @Test
  public void foregroundRunsOnceNowThenEveryFifteenSeconds() {
    new QuoteUpdaterManager(context, prefs).startForeground();
    List<ScheduledAlarm> alarms = alarms();
    assertEquals(2, alarms.size());
    // The first alarm is an immediate one-shot run: a trigger time of 0 is already due, and an
    // interval of 0 means it does not repeat.
    assertEquals(0, alarms.get(0).triggerAtTime);
    assertEquals(0, alarms.get(0).interval);
    // 15000 ms, so foreground refreshes repeat every 15 seconds.
    assertEquals(15000, alarms.get(1).interval);
  }

  @Test
  public void backgroundUsesThePreferenceIntervalInSecondsDefaultingToFourHours() {
    QuoteUpdaterManager manager = new QuoteUpdaterManager(context, prefs);
    manager.startBackground();
    // With the preference unset, the interval defaults to 4 * 60 * 60 * 1000 = 14,400,000 ms.
    assertEquals(4 * 60 * 60 * 1000L, alarms().get(0).interval);

    // The preference is stored as a string of seconds, so "900" becomes 900 * 1000 = 900,000 ms,
    // which is 15 minutes.
    prefs.edit().putString(PreferenceUtils.PREFS_BACKGROUND_REFRESH_INTERVAL, "900").commit();
    manager.startBackground();
    ScheduledAlarm alarm = alarms().get(0);
    // There is still only one alarm after the second start, so the new background alarm replaced
    // the earlier one rather than being added beside it.
    assertEquals(1, alarms().size());
    assertEquals(900 * 1000L, alarm.interval);
    // The first trigger falls one interval after now, with 1000 ms allowed for the time between
    // scheduling and this check.
    assertEquals(System.currentTimeMillis() + 900 * 1000L, alarm.triggerAtTime, 1000);
  }

  @Test
  public void autoRefreshOffSchedulesNoRepeatsAndStopCancelsThem() {
    QuoteUpdaterManager manager = new QuoteUpdaterManager(context, prefs);
    // With auto refresh off, startForeground schedules only the immediate one-shot run and no
    // repeat.
    prefs.edit().putBoolean(PreferenceUtils.PREFS_AUTO_REFRESH_QUOTES, false).commit();
    manager.startForeground();
    assertEquals(1, alarms().size());
    assertEquals(0, alarms().get(0).interval);

    prefs.edit().putBoolean(PreferenceUtils.PREFS_AUTO_REFRESH_QUOTES, true).commit();
    manager.startBackground();
    // The alarm is taken from index 1 because the one-shot alarm from startForeground is still at
    // index 0, and it is captured before stop() so its PendingIntent can be checked afterwards.
    ScheduledAlarm repeating = alarms().get(1);
    manager.stop();
    assertTrue(shadowOf(repeating.operation).isCanceled());
  }

  @Test
  public void automaticRefreshLeavesTheBlacklistedExchangeOut() {
    // An interval of "1" second makes the first background refresh fire almost at once.
    prefs.edit().putString(PreferenceUtils.PREFS_BACKGROUND_REFRESH_INTERVAL, "1").commit();
    new QuoteUpdaterManager(context, prefs).startBackground();
    // Polls until the last-price column "l" of .INX is non-empty, giving up after 15000 ms.
    Device.runUntil(() -> {
      Cursor inx = context.getContentResolver().query(FinanceDatabaseProvider.URI_COMPANY,
          new String[] {"l"}, "ticker='.INX'", null, null);
      inx.moveToFirst();
      boolean updated = !inx.getString(0).isEmpty();
      inx.close();
      return updated;
    }, 15000);

    // In ticker order .DJI comes first and still has an empty "l", so the automatic refresh left
    // it out, while .INX, the next row, now holds "6800.26".
    Cursor c = context.getContentResolver().query(FinanceDatabaseProvider.URI_COMPANY,
        new String[] {"ticker", "l"}, null, null, "ticker");
    c.moveToFirst();
    assertEquals(".DJI", c.getString(0));
    assertEquals("", c.getString(1));
    c.moveToNext();
    assertEquals("6800.26", c.getString(1));
    c.close();
  }
}
