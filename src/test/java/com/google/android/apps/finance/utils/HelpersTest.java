/*
 * Exercises the app's small helpers under Robolectric, which supplies Bundle, Parcel and
 * resources. The checks cover relative-age text, widget update times, ticker display names,
 * lenient JSON parsing, the search data-string round trip and QuoteItem parceling.
 */
package com.google.android.apps.finance.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.apps.finance.R;
import com.google.android.apps.finance.SearchUtils;
import com.google.android.apps.finance.quotegrid.QuoteItem;
import com.google.android.apps.finance.quotegrid.UpdateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

  @Test
  public void timeDifferencesCountWholeUnitsWithSingulars() {
    long minute = 60 * 1000L;
    // Units are whole and truncated: 59 seconds is 0 minutes, and 90 minutes is 1 hour, singular
    // with no s. 3000 minutes is 50 hours, which gives 2 days.
    assertEquals("0 minutes ago", DateUtils.getTimeDiff(0, 59 * 1000L));
    assertEquals("1 hour ago", DateUtils.getTimeDiff(0, 90 * minute));
    assertEquals("2 days ago", DateUtils.getTimeDiff(0, 3000 * minute));
    assertEquals("", DateUtils.getTimeDiff("not a date", "EEE, dd MMM yyyy HH:mm:ss z"));
  }

  @Test
  public void widgetTimesShowHoursAgoAfterFourHoursElseTheTime() {
    SimpleDateFormat format = new SimpleDateFormat("MMM d, h:mmaa z", Locale.US);
    String fiveHoursAgo = format.format(new Date(System.currentTimeMillis() - 5 * 3600 * 1000L));
    assertEquals("5 hours ago", UpdateTimeFormatter.formatGoogleFinanceDateTimeShort(
        fiveHoursAgo, RuntimeEnvironment.getApplication()));
    String lastHour = format.format(new Date(System.currentTimeMillis() - 3600 * 1000L));
    // For an update within the last hour the date is dropped, so the expected text is everything
    // after the first comma: "May 6, 10:50AM EDT" would give "10:50AM EDT".
    assertEquals(lastHour.substring(lastHour.indexOf(',') + 1).trim(),
        UpdateTimeFormatter.formatGoogleFinanceDateTimeShort(lastHour,
            RuntimeEnvironment.getApplication()));
    assertEquals("May 6, 10:50AM ET",
        UpdateTimeFormatter.formatGoogleFinanceDateTime("May 6, 10:50AM EDT"));
  }

  @Test
  public void tickersJsonSearchDataAndQuoteParcelsRoundTrip() {
    assertEquals("S&P 500", TickerUtils.getNiceName(".INX"));
    assertEquals("IBM", TickerUtils.getNiceName("IBM"));
    assertNull(new JSONString("{broken").toJSONArray());
    assertEquals(2, new JSONString("[1,2]").toJSONArray().length());

    // Slashes are stripped from the name and the symbol on the way through the data string, so
    // "A/B Corp" returns as "AB Corp" and "AB/C" as "ABC". An exchange of only "/" comes back
    // empty.
    Bundle bundle = SearchUtils.getIntentBundleFromDataString(
        SearchUtils.getDataStringForQuote("7", "A/B Corp", "AB/C", "NYSE"));
    assertEquals("7 ABC AB Corp NYSE", bundle.getString("id") + " " + bundle.getString("s")
        + " " + bundle.getString("n") + " " + bundle.getString("e"));
    assertEquals("", SearchUtils.getIntentBundleFromDataString(
        SearchUtils.getDataStringForQuote("8", "Index", ".X", "/")).getString("e"));

    Parcel parcel = Parcel.obtain();
    new QuoteItem("7", "IBM", "IBM Corp", "NYSE", "1.00", "-0.10", "-1.0", 5L, false)
        .writeToParcel(parcel, 0);
    // The parcel must be rewound to position 0 before reading, or createFromParcel would start
    // after the written data. The second item is also written from position 0, over the first.
    parcel.setDataPosition(0);
    QuoteItem copy = QuoteItem.CREATOR.createFromParcel(parcel);
    assertEquals("IBM NYSE -0.10", copy.getTicker() + " " + copy.getExchange() + " "
        + copy.getLastChange());
    parcel.setDataPosition(0);
    new QuoteItem("8", "T", "AT&T Inc.", "NYSE").writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    // A QuoteItem built with only id, ticker, name and exchange comes back from the parcel with
    // the name-list layout as its resource id.
    assertEquals(R.layout.ticker_name_list_item,
        QuoteItem.CREATOR.createFromParcel(parcel).getResourceId());
  }
}
