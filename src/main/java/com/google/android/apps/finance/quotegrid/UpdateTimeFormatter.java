package com.google.android.apps.finance.quotegrid;

import android.content.Context;
import android.util.Log;

import com.google.android.apps.finance.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Util class for formatting update times.
 */
public class UpdateTimeFormatter {
  private static final String TAG = "UpdateTimeFormatter";

  private static final int FOUR_HOUR = 4;

  /** 2 min interval between updates is considered recent **/
  private static final long UPDATE_RECENT_INTERVAL_MS = 2 * 60 * 1000;

  private static final long ONE_HOUR = 60 * 60 * 1000L;

  private static final long HALF_DAY = ONE_HOUR * 12;

  /**
   * This Calendar and the formats below are shared statics, so calls must not run concurrently.
   */
  private static final Calendar updateTime = Calendar.getInstance();

  private static final TimeZone ET = TimeZone.getTimeZone("America/New_York");

  private static DateFormat dayFormat;
  static {
    dayFormat = new SimpleDateFormat("M/d h:mm a z");
    dayFormat.setTimeZone(ET);
  };

  private static DateFormat timeFormat;
  static {
    timeFormat = new SimpleDateFormat("h:mm a z");
    timeFormat.setTimeZone(ET);
  };

  /**
   * Formats the update timestamp in a nice way
   * @param updateMillis
   * @return
   */
  public static String formatUpdateTime(long updateMillis) {
    updateTime.setTimeInMillis(updateMillis);
    Date date = updateTime.getTime();
    /*
     * If it was more than 12 hr ago, the format is
     * 4/3 2:23 PM EDT Else, 5:42 AM EDT
     */
    long timeSinceLastUpdate = System.currentTimeMillis() - updateMillis;
    if (timeSinceLastUpdate > HALF_DAY) {
      return dayFormat.format(date);
    } else {
      return timeFormat.format(date);
    }
  }

  /**
   * Returns true if the last update time is recent, else returns false
   * @param updateMillis
   * @return
   */
  public static boolean isUpdateRecent(long updateMillis) {
    long timeSinceUpdate = System.currentTimeMillis() - updateMillis;
    // A timestamp in the future gives a negative difference and counts as recent.
    return timeSinceUpdate < UPDATE_RECENT_INTERVAL_MS;
  }

  private static DateFormat lastUpdateFormat;
  static {
    // No time zone is set, so parsing uses the device's default zone.
    lastUpdateFormat = new SimpleDateFormat("yyyy MMM d, h:mmaa z");
  };

  /**
   * Returns an input like "May 6, 10:50AM EDT" to a similar date time string
   * but in ET.
   * @param updateTime
   * @return
   */
  public static String formatGoogleFinanceDateTime(String updateTime) {
    // Only the first "EDT" is replaced; other zone names pass through unchanged.
    updateTime = updateTime.replaceFirst("EDT", "ET");
    return updateTime;
  }

  private static int hoursAgo(String updated) {
    // Stays -1 on a parse failure, which is below FOUR_HOUR, so the caller shows the time text.
    int hoursAgo = -1;
    try {
      Calendar t = Calendar.getInstance();
      int year = t.get(Calendar.YEAR);
      // The input carries no year, so the current year is prefixed to match the pattern.
      Date d = lastUpdateFormat.parse(year + " " + updated);
      long diff = System.currentTimeMillis() - d.getTime();
      // Integer division truncates, so 3 h 59 min gives 3.
      hoursAgo = (int) (diff / ONE_HOUR);
    } catch (ParseException e) {
      Log.w(TAG, "Error parsing datetime : " + updated);
    }

    return hoursAgo;
  }

  public static String formatGoogleFinanceDateTimeShort(String updated, Context c) {

    int hoursAgo = hoursAgo(updated);
    // For example, 5 hours gives "5 " followed by the updated_hours_ago string.
    if (hoursAgo >= FOUR_HOUR) { // 4hr ago
      return hoursAgo + " " + c.getString(R.string.updated_hours_ago);
    }
    // Keep only the part after the first comma
    int commaIndex = updated.indexOf(',');
    if (commaIndex == -1) {
      return formatGoogleFinanceDateTime(updated);
    }
    // The comma index comes from the unreplaced string, and the replacement only shortens text
    // after the comma, so the index holds: "May 6, 10:50AM EDT" gives "10:50AM ET".
    return formatGoogleFinanceDateTime(updated).substring(commaIndex + 1).trim();
  }

}
