package com.google.android.apps.finance.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Util class for working with dates
 *
 */
public class DateUtils {

  /**
   * Returns a human readable text (e.g. x minutes ago, hours ago etc) that
   * represents the difference between now and the date string passed in.
   * @param dateString The date text to parse
   * @param format Format of the dateString. E.g EEE, dd MMM yyyy HH:mm:ss
   * z, example - Thu, 20 Nov 2008 11:30:29 PST
   * @return Text that represents the time difference between the given time
   *         value and now, or an empty string if the date can't be parsed
   */
  public static String getTimeDiff(String dateString, String format) {
    Date time;
    String text = "";

    // A new formatter on every call, using the default locale and time zone.
    SimpleDateFormat dateFmt = new SimpleDateFormat(format);
    try {
      time = dateFmt.parse(dateString);
      text = getTimeDiff(time.getTime(), System.currentTimeMillis());
    } catch (ParseException e) {
      // Unparseable dates yield an empty string
    }

    return text;
  }

  /**
   * Returns a human readable text (e.g. x minutes ago, hours ago etc) that
   * represents the difference between fromTime and toTime
   * @param fromTime Time denoted from epoch in milliseconds
   * @param toTime Time denoted from epoch in milliseconds
   */
  public static String getTimeDiff(long fromTime, long toTime) {
    long timeDiff = toTime - fromTime;
    String text = "";

    // convert time to desired unit milli -> sec -> min -> hr -> etc
    timeDiff /= 1000;
    // Truncates to whole minutes, so 59 seconds gives "0 minutes ago".
    timeDiff /= 60;
    text = "minutes";
    // For example, 90 minutes gives "1 hour ago", and 3000 minutes gives 50 hours, then "2 days
    // ago".
    if (timeDiff >= 60) {
      timeDiff /= 60;
      text = "hours";
      if (timeDiff >= 24) {
        timeDiff /= 24;
        text = "days";
      }
    }

    // Only a count of exactly 1 is singular; 0 and negative counts, from a future fromTime, stay
    // plural.
    if (timeDiff == 1) {
      // get rid of the plural
      text = text.substring(0, text.length() - 1);
    }

    return timeDiff + " " + text + " ago";
  }
}
