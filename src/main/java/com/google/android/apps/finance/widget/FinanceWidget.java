/*
 * Draws quote widgets on the home screen. onUpdate, and onReceive for UPDATE_ACTION (which first
 * looks up every instance of this provider), start UpdateService with widget ids in an int-array
 * extra. For each id that has a company id stored in preferences, the service builds RemoteViews
 * from that company's quote row, pushes them through AppWidgetManager, and then stops itself.
 * createTickerWidget is the entry point from configuration: it stores the company id before
 * starting the service for that one widget, so the service finds it. Without an account, the
 * widget shows a message that opens the home activity.
 */
package com.google.android.apps.finance.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.google.android.apps.finance.HomeActivity;
import com.google.android.apps.finance.PreferenceUtils;
import com.google.android.apps.finance.QuoteDetailsActivity;
import com.google.android.apps.finance.R;
import com.google.android.apps.finance.client.FinanceDatabaseProvider;
import com.google.android.apps.finance.quotegrid.UpdateTimeFormatter;
import com.google.android.apps.finance.utils.TickerUtils;

/**
 * The "Finance" widget for Android.
 */
public class FinanceWidget extends AppWidgetProvider {

  /**
   * The action which updates the widget.
   */
  public static final String UPDATE_ACTION = "financeWidgetUpdateAction";

  private static final String TAG = "FinanceWidget";

  /**
   * Qualified with the class name so the key cannot clash with other extras on the service intent.
   */
  public static final String INTENT_WIDGET_ID =
    FinanceWidget.class.getCanonicalName() + ".widgetid";

  /**
   * Scheme-specific part of the per-widget data URI built in getViewPendingIntent.
   */
  private static final String URI_FINANCE = "finance";

  private static final String URI_CONTENT = "content";

  public static class UpdateService extends Service {
    
    @Override
    public IBinder onBind(Intent intent) {
      // The service is only started, never bound, so it refuses binding.
      return null;
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
      
      if (intent != null) {
      
        final int[] appWidgetIds = intent.getIntArrayExtra(INTENT_WIDGET_ID);
      
        for (int i = 0; i < appWidgetIds.length; i++) {
          int id = appWidgetIds[i];
          // Holds the value saved by createTickerWidget; widgets with nothing stored are skipped.
          final String currentTicker = PreferenceUtils.getWidgetTicker(this, id);
          if (currentTicker != null) {

            final AppWidgetManager gm = AppWidgetManager.getInstance(this);

            final RemoteViews updateViews = buildUpdate(this, currentTicker,
                appWidgetIds[i]);

            gm.updateAppWidget(appWidgetIds[i], updateViews);

          }
        }
      }
      
      // Called once after the loop, so every id delivered in this start is handled before the
      // service stops.
      stopSelf();
      
    }
    
    /**
     * Builds the widget views for the given company id, or a message asking
     * to open Finance when no account is set up. Returns null if the company
     * is not found.
     */
    public RemoteViews buildUpdate(Context context, String id, int appWidgetId) {

      Cursor cursor = null;
      try {
        // The account check comes first, so no quote query runs until an account exists.
        if (!PreferenceUtils.hasAccount(context)) {
          RemoteViews updateViews = new RemoteViews(context
            .getPackageName(), R.layout.widget_message);
          updateViews.setTextViewText(R.id.message, context
            .getString(R.string.widget_please_open_finance));
          updateViews.setOnClickPendingIntent(R.id.message,
            getGenericPendingIntent(context));

          return updateViews;
        } else {
          // The getString indices below rely on this order: 0 ticker, 1 last quote, 2 change, 3
          // percent change, 4 quote time. The id string is concatenated into the where clause.
          cursor = context.getContentResolver().query(
            FinanceDatabaseProvider.URI_COMPANY,
            new String[] {
              FinanceDatabaseProvider.CompanyQuotesTable.TICKER.toString(),
              FinanceDatabaseProvider.CompanyQuotesTable.LAST_QUOTE.toString(),
              FinanceDatabaseProvider.CompanyQuotesTable.LAST_CHANGE.toString(),
              FinanceDatabaseProvider.CompanyQuotesTable.LAST_CHANGE_PERC.toString(),
              FinanceDatabaseProvider.CompanyQuotesTable.LAST_QUOTE_TIME.toString(), },
            FinanceDatabaseProvider.CompanyQuotesTable._ID.toString() + "=" + id,
            null, null);

          if (cursor.moveToFirst()) {

            // The sign comes from the change text: "-1.25" shows red, while "+0.40" or "0.00"
            // shows green.
            final boolean negative =
              cursor.getString(2).indexOf("-") != -1;

            final int color = negative ? R.drawable.down_red
                : R.drawable.up_green;

            RemoteViews updateViews = new RemoteViews(context
              .getPackageName(), R.layout.widget_finance);
            final String ticker = cursor.getString(0);
            final String companyNiceName = TickerUtils
              .getNiceName(ticker);
            String lastQuote = cursor.getString(1);
            String updated = cursor.getString(4);

            updateViews.setTextViewText(R.id.ticker, companyNiceName);
            updateViews.setTextViewText(R.id.last_tick, lastQuote);
            updateViews.setTextViewText(R.id.last_tick_change, cursor
              .getString(2));
            updateViews.setTextViewText(R.id.last_updated,
              UpdateTimeFormatter.formatGoogleFinanceDateTimeShort(
                updated,
                context));

            updateViews
              .setTextColor(R.id.last_tick_change, getResources()
                .getColor(color));

            // The percent sign is appended here, so "1.3" shows as "1.3%".
            updateViews.setTextViewText(R.id.last_tick_percentage_change,
              cursor.getString(3) + '%');

            updateViews.setTextColor(R.id.last_tick_percentage_change,
              getResources().getColor(color));

            updateViews.setOnClickPendingIntent(R.id.widget_finance,
              getViewPendingIntent(context, id, ticker,
                appWidgetId));

            return updateViews;
          }
        }
      } finally {
        // The finally block closes the cursor on both return paths and when the query has no rows.
        if (cursor != null) {
          cursor.close();
        }
      }
      // Reached only when a query ran and no company row matched the id.
      return null;
    }

    private PendingIntent getViewPendingIntent(Context context,
        String companyId, String ticker, int appWidgetId) {
      // Request code and flags are 0, so only the data URI set below tells one widget's
      // PendingIntent apart from another's.
      Intent viewIntent = QuoteDetailsActivity.createViewIntent(this,
        companyId, ticker);

      // data carries the widget id so each widget gets its own intent
      viewIntent.setData(Uri.fromParts(URI_CONTENT, URI_FINANCE, String
        .valueOf(appWidgetId)));

      return PendingIntent.getActivity(context, 0 /* no requestCode */,
        viewIntent, 0 /* no flags */);
    }

    private PendingIntent getGenericPendingIntent(Context context) {

      // This intent is the same for every widget, so all widgets showing the account message share
      // one PendingIntent.
      final Intent viewIntent = new Intent("android.intent.action.VIEW");
      viewIntent.setClass(context, HomeActivity.class);

      return PendingIntent.getActivity(context, 0 /* no requestCode */,
        viewIntent, 0 /* no flags */);
    }

  }
  
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
      int[] appWidgetIds) {
    
    // The refresh runs in UpdateService rather than in the receiver; all the given ids go in a
    // single start.
    Intent service = new Intent(context, UpdateService.class);
    service.putExtra(INTENT_WIDGET_ID, appWidgetIds);
    
    context.startService(service);
    
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (UPDATE_ACTION.equals(intent.getAction())) {
      AppWidgetManager gm = AppWidgetManager.getInstance(context);
      
      ComponentName widget = new ComponentName(context, FinanceWidget.class);
      // Every instance of this provider is refreshed, not only a chosen one.
      int[] appWidgetIds = gm.getAppWidgetIds(widget);
      this.onUpdate(context, gm, appWidgetIds);
    } else {
      super.onReceive(context, intent);
    }
  }
 
  public static void createTickerWidget(Context context, String ticker,
      final int appWidgetId) {
    
    // This must run before the service starts, because onStart reads the preference and skips
    // widgets that have no stored value.
    PreferenceUtils.setWidgetTicker(context,
        appWidgetId, ticker);

    Intent service = new Intent(context, UpdateService.class);
    service.putExtra(INTENT_WIDGET_ID, new int[] { appWidgetId });

    context.startService(service);
  }

}
