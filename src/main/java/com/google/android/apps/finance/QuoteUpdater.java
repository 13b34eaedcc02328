package com.google.android.apps.finance;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.apps.finance.client.FinanceDatabaseProvider;
import com.google.android.apps.finance.data.CompanyQuoteItem;
import com.google.android.apps.finance.data.CompanyQuoteManager;
import com.google.android.apps.finance.portfolio.PortfolioProvider;
import com.google.android.apps.finance.portfolio.SyncException;
import com.google.android.apps.finance.portfolio.SyncPortfolioManager;
import com.google.android.apps.finance.widget.FinanceWidget;

import java.util.List;

/**
 * The QuoteUpdater service synchronizes portfolios and updates the stock prices.
 * Interaction with the QuoteUpdater will be typically done by passing Intents.
 */
public class QuoteUpdater extends Service {

  private static final String TAG = "Finance.QuoteUpdater";

  /**
   * A plain Binder with no interface. Binding only returns this handle, and all work is requested
   * through start intents.
   */
  private final IBinder mBinder = new Binder();

  // Google Finance service type.
  public static final String SERVICE_ID = "finance";

  /**
   * Assigned in onStart before any runner thread is created. It stays null until the first start.
   */
  NotificationManager notificationManager;

  public static final String ACTION_UPDATE_ONCE =
      "com.google.android.apps.finance.ACTION_UPDATE_ONCE";
  public static final String ACTION_ACCOUNT_CHANGE =
      "com.google.android.apps.finance.ACTON_ACCOUNT_CHANGE";

  /** Broadcasted actions should have the form: <package>.ACTION_<message> */
  public static final String ACTION_QUOTES_UPDATED =
      "com.google.android.apps.finance.ACTION_QUOTES_UPDATED";
  public static final String QUOTE_UPATED_TIME = "QuoteUpdatedTime";

  public static final String ACTION_SYNC_COMPLETE =
      "com.google.android.apps.finance.ACTION_SYNC_COMPLETE";
  public static final String SYNC_COMPLETE_SUCCESS = "SyncCompleteSuccessKey";
  public static final String SYNC_AUTH_TOKEN = "syncAuthToken";
  
  // Status if the synchronization is successful or fails.
  public static final String SYNC_STATUS_KEY = "SyncStatusKey";
  public static final String SYNC_STATUS_MESSAGE_KEY = "SyncStatusMessageKey";
  public static final int SYNC_STATUS_FAILURE = 1;	
  public static final int SYNC_STATUS_INVALID_TOKEN = 2;
  public static final int SYNC_STATUS_SUCCESS = 3;

  /** All notifications for the finance app are tied to this id */
  private static final int NOTIFICATION_PORTFOLIO_SYNC = 1;

  /** Debugging flag. */
  private static final boolean DEBUG = false;

  /**
   * Set by each onStart; each runner keeps its own copy of the values of the start that made it.
   */
  String accountName;
  String authToken;

  CompanyQuoteManager companyQuoteManager;

  public QuoteUpdater() {
    super();
    companyQuoteManager = new CompanyQuoteManager();
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
    notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Only ACTION_UPDATE_ONCE does anything. A null intent or any other action leaves the service
    // idle.
    if (intent != null &&  ACTION_UPDATE_ONCE.equals(intent.getAction())) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        accountName = extras.getString(QuoteUpdaterManager.ACCOUNT_NAME_KEY);
        // A missing key yields null. A null token skips the portfolio sync, but prices are still
        // updated.
        authToken = extras.getString(QuoteUpdaterManager.AUTH_TOKEN_KEY);
        boolean isAutoRefresh = extras.getBoolean(QuoteUpdaterManager.AUTO_REFRESH);
        // onStart runs on the main thread, so network and database work moves to a new thread on
        // every start.
        new Thread(null, new QuoteUpdateRunner(isAutoRefresh), "QuoteUpdater_Service").start();
      } else if (DEBUG) {
        Log.d(TAG, "Quote Updater received an intent without extras");
      }
    }
  }

  public IBinder getBinder() {
    return mBinder;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  /**
   * Starts background thread running the quote update process.
   */
  class QuoteUpdateRunner implements Runnable {
      
    /** Flag to indicate if it is a user forced refresh or an auto refresh. */
    private final boolean isAutoRefresh;

    /** The credentials of the start that made this runner. */
    private final String accountName = QuoteUpdater.this.accountName;
    private final String authToken = QuoteUpdater.this.authToken;
    
    /**
     * Constructor for QuoteUpdateRunner.
     * @param autoRefresh is boolean indicating whether it was an autorefresh
     */
    QuoteUpdateRunner(boolean autoRefresh) {
      isAutoRefresh = autoRefresh;
    }

    /**
     * 1. synchronize portfolios if a sync is needed
     * 2. update quotes for all tickers
     */
    public void run() {
      // Order matters: the ticker list is read only after the portfolio step has finished.
      try {
        // One lock for every runner, so only one portfolio sync runs at a time.
        synchronized (QuoteUpdater.class) {
          updatePortfolios();
        }
        updatePrices();
        sendSuccessBroadcastIntent();
        // Reached only when every step returns normally. Any exception skips the widget broadcast.
        stopSelf();
      } catch (Exception e) {
        Log.e(TAG, "Exception in thread for updating prices.", e);
        stopSelf();
      }
    }
    
    /**
     * Send a intent with the update prices for the GoogleFinance widget
     */
    private void sendSuccessBroadcastIntent() {
      Intent successIntent = new Intent(QuoteUpdater.this, FinanceWidget.class);
      // This explicit broadcast reaches only FinanceWidget, which must match this literal action
      // string.
      successIntent.setAction("financeWidgetUpdateAction");
      sendBroadcast(successIntent);
    }

    /**
     * run() calls this under the lock shared by all runners.
     */
    private void updatePortfolios() {
      // When skipped, neither flag is cleared, so a later run with a token will still sync.
      if (!PreferenceUtils.isPortfolioSyncNeeded(getApplicationContext())
          || authToken == null) {
        return;
      }

      // Read and clear the force-sync flag.
      boolean isForceRefresh =
          PreferenceUtils.isForceSyncPortfolio(getApplicationContext());
      // The force flag is cleared before fetching, so a failed sync is not repeated as a forced
      // one.
      PreferenceUtils.setForcePortfolioSync(getApplicationContext(), false);

      startingSyncNotification(isForceRefresh);

      // Load in any updates to the portfolios.
      SyncPortfolioManager syncPortfolioManager =
          new SyncPortfolioManager(
              getApplicationContext(),
              accountName,
              authToken);
      try {
        syncPortfolioManager.fetchPortfolioData();
        int numberPorfoliosUpdated =
            syncPortfolioManager.getPortfolios().size();
        // A success message goes out only for forced syncs that returned at least one portfolio.
        // The failure message is sent whether forced or not.
        if (numberPorfoliosUpdated > 0
            && isForceRefresh) {
          sendSyncCompleteBroadcast(numberPorfoliosUpdated);
        }
      } catch (SyncException e) {
        String message = "Unable to synchronize portfolios with Google Finance."
               + "\nYour network connection may be unavailable.";
        sendSyncCompleteBroadcast(message, SYNC_STATUS_FAILURE);
      } finally {
        // sync.needed is cleared even after a failure. A retry needs the flag set again.
        PreferenceUtils.setPortfolioSyncNeeded(getApplicationContext(), false);
      }
      // cancelAll removes every notification this app has posted, not only the sync one.
      clearNotifications();
    }

    /**
     * Whenever we sync portfolios put up a notification just so the user knows.
     */
    private void startingSyncNotification(boolean fromUser) {
      Notification notification;
      if (!fromUser) {
        notification = new Notification(
            android.R.drawable.stat_notify_sync,
            "Loading portfolios from Google Finance",
            System.currentTimeMillis());
      } else {
        notification = new Notification(
            android.R.drawable.stat_notify_sync,
            "Updating portfolios from Google Finance",
            System.currentTimeMillis());
      }
      CharSequence contentTitle = "Google Finance";
      CharSequence contentText = "Loading portfolios from Google Finance";
      notification.setLatestEventInfo(
          getApplicationContext(), contentTitle, contentText,
          PendingIntent.getActivity(getApplicationContext(), 0,
              new Intent(
                  getApplicationContext(), HomeActivity.class), 0));

      // All posts share one id, so each new sync notification replaces the previous one.
      notificationManager.notify(NOTIFICATION_PORTFOLIO_SYNC, notification);
    }

    private void clearNotifications() {
      notificationManager.cancelAll();
    }

    /**
     * Alert the user that updates from the server have been applied
     * for loading portfolios.
     */
    private void sendSyncCompleteBroadcast(int numberOfPortfoliosUpdated) {
      // For example, 1 gives "1 portfolio updated" and 3 gives "3 portfolios updated". The caller
      // never passes 0.
      String message = numberOfPortfoliosUpdated
          + " portfolio" + (numberOfPortfoliosUpdated > 1 ? "s" : "")
          + " updated";
      sendSyncCompleteBroadcast(message, SYNC_STATUS_SUCCESS);
    }

    private void sendSyncCompleteBroadcast(String message, int status) {
      Intent broadcastedIntent = new Intent(ACTION_SYNC_COMPLETE);
      broadcastedIntent.putExtra(SYNC_STATUS_MESSAGE_KEY, message);
      broadcastedIntent.putExtra(SYNC_STATUS_KEY, status);
      sendBroadcast(broadcastedIntent);
    }

    /**
     * Alert the user that quote updates from the server have been applied.
     */
    void sendBroadcastNotificationQuotesUpdated() {
      Intent broadcastedIntent = new Intent(ACTION_QUOTES_UPDATED);
      // Carries the wall-clock time of the broadcast in milliseconds since the epoch.
      broadcastedIntent.putExtra(QUOTE_UPATED_TIME,
          System.currentTimeMillis());
      sendBroadcast(broadcastedIntent);
    }

    private void updatePrices() {
      List<String> tickers = PortfolioProvider.loadAllTickers(
          getApplicationContext(), isAutoRefresh);
      companyQuoteManager.getCompanyQuotes(
          tickers, isAutoRefresh, createCacheCompanyQuoteItem());
    }

    /**
     * @return ResultNotifier that stores CompanyQuoteItems in
     *     the device SQLite database through FinanceDatabaseProvider.
     */
    private ResultNotifier<List<CompanyQuoteItem>>
        createCacheCompanyQuoteItem() {
      return new ResultNotifier<List<CompanyQuoteItem>>() {
        // Failed quote fetches are dropped. Nothing is stored and no broadcast is sent.
        public void invalidResult(Throwable exception) {
        }

        public void resultAvailable(List<CompanyQuoteItem> companyQuotes) {

          // One ContentValues per quote, in list order. An empty list still inserts an empty array
          // and broadcasts.
          ContentValues[] values
              = new ContentValues[companyQuotes.size()];
          for (int i = 0; i < companyQuotes.size(); i++) {
            CompanyQuoteItem quote = companyQuotes.get(i);
            ContentValues value =
                CompanyQuoteManager.convertCompanyQuoteItemToContentValues(
                    quote);
            // The row id comes from quote.id, so each row is keyed by the quote's own id.
            value.put(
                FinanceDatabaseProvider.Fields._ID.toString(),
                quote.id);
            values[i] = value;
          }
          getContentResolver().bulkInsert(
              FinanceDatabaseProvider.URI_COMPANY, values);

          // Sent after bulkInsert returns, so receivers can read the stored rows.
          sendBroadcastNotificationQuotesUpdated();
        }
      };
    }
  }
}
