/*
 * Hosts the finance home screen as three tabs (markets, portfolios and news), each backed by
 * content-provider cursors or DataManager callbacks. onCreate builds the tabs and views and
 * registers three broadcast receivers, which stay registered until onDestroy. onResume starts a
 * Google account login on a worker thread, rebinds both list adapters, switches
 * QuoteUpdaterManager to foreground and starts a timer that reloads news and the chart every
 * minute; onPause reverses the timer and quote mode. A successful login in onAuthComplete sets the
 * static portfolio managers that onNewIntent and the row context menu depend on. Worker and timer
 * threads hand all view work to the main-thread handler.
 */
package com.google.android.apps.finance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.finance.client.FinanceDatabaseProvider;
import com.google.android.apps.finance.data.ChartItem;
import com.google.android.apps.finance.data.DataManager;
import com.google.android.apps.finance.data.NewsItem;
import com.google.android.apps.finance.domain.FinanceUri;
import com.google.android.apps.finance.portfolio.PortfolioManagerHelper;
import com.google.android.apps.finance.portfolio.PortfolioProvider;
import com.google.android.apps.finance.portfolio.SyncPortfolioManager;
import com.google.android.apps.finance.utils.LauncherClickListener;
import com.google.android.apps.finance.view.NewsItemArrayAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends TabActivity so that getTabHost supplies the host whose content frame receives the home
 * layout. Tab indexes follow the order in which setupTabsAndFlingListener adds them: 0 is markets,
 * 1 is portfolios and 2 is news.
 */
public class HomeActivity extends TabActivity {
  private static final boolean DEBUG = false;

  private static final String TAG = "HomeActivity";

  /**
   * Routing values are stored through PreferenceUtils.setSearchRouting just before
   * onSearchRequested. The add-ticker button and the add menu item store the portfolio-add value,
   * and the search menu item stores this general one.
   */
  final public static String SEARCH_ROUTING_IDENTIFIER ="homeactivity.search.routing";
  final public static String SEARCH_ROUTING_ID_PORTFOLIO_ADD =
      "homeactivity.portfolio.add";
  /**
   * Key written by onSaveInstanceState; the tab actually restored comes from
   * PreferenceUtils.getCurrentTab, not from this bundle value.
   */
  private static final String IS_PORTFOLIO_SELECTED = "portfolioTabSelected";
  public static final String FINANCE_SERVICE_ID = "finance";
  public static final String MARKET_SUMMARY = "market_summary";
  public static final String PORTFOLIO = "portfolio";

  /**
   * One minute in milliseconds, used as the repeat period of the timer task in startUIUpdater.
   */
  private static final int UI_UPDATE_DELAY = 1 * 60 * 1000;
  private static final String PORTFOLIOS_TAB_NAME = "Portfolios";
  private static final String NEWS_TAB_NAME = "News";
  private static final String MARKET_SUMMARY_TAB_NAME = "Markets";

  /**
   * One day in milliseconds; shouldInvalidateAuthToken allows at most one token invalidation per
   * such window.
   */
  private static final long ONE_DAY = 86400000L;
  /**
   * Seven days in milliseconds; a stored auth-token time older than this makes onAuthComplete
   * expire the token instead of using it.
   */
  private static final long SEVEN_DAY = 604800000L;
  /**
   * 900000 ms is 15 minutes; a login forces a portfolio sync when the last stored sync is older
   * than this.
   */
  private static final long SYNC_PORTFOLIO_INTERVAL_MS = 900000L;

  private FinanceApplication application;
  private TabHost tabs;

  /**
   * Menu ids also serve as the order argument when items are added, so search (0) sorts before
   * refresh (1), portfolio add (2), sort (3) and settings (4).
   */
  private static final int MENU_SEARCH = 0;
  private static final int MENU_REFRESH = 1;
  private static final int MENU_PORTFOLIO_ADD = 2;
  private static final int MENU_SORT = 3;
  private static final int MENU_PREFS = 4;

  private DataManager dataManager;
  QuoteUpdaterManager quoteManager;

  /**
   * Replaced on each setupPortfolioListView call; it stays null until the first one, which is why
   * updatePortfolioFooter checks for null.
   */
  private CursorTreeAdapter portfolioListAdapter;
  /**
   * Created once in onCreate and reused, so setupPortfolioListView adds it as a footer only while
   * the list has no footers yet.
   */
  private View portfolioAddTickerView;

  /**
   * Created by startUIUpdater and cancelled and set to null in onPause. A cancelled Timer cannot
   * take new tasks, so the null forces the next startUIUpdater to build a fresh one.
   */
  private Timer uiTimer;

  DateFormat dayFormat = new SimpleDateFormat("h:mm a");
  TextView titleDateField;
  int marketSummarySaveScrollY;
  private View disclaimerView;
  /**
   * Built in setupTabsAndFlingListener from the tab host and screen density. It must exist before
   * the list setup methods attach it, which the call order in onCreate and onResume ensures.
   */
  private View.OnTouchListener gestureListener;
  private static final int MARKET_TAB_INDEX = 0;
  private static final int PORTFOLIO_TAB_INDEX = 1;
  /**
   * Holds "exchange:ticker" strings rebuilt from the market summary cursor on each resume, and is
   * the ticker list handed to DataManager.getChart.
   */
  private List<String> marketSummaryTickerList = new ArrayList<String>();
  /**
   * Both maps key the dotted and the undotted form of a symbol where both are listed, so either
   * form gets the same short name and bullet drawable. Symbols absent from a map keep their raw
   * ticker text and the layout's default bullet.
   */
  static Map<String,Integer> ticker2image = new HashMap<String, Integer>();
  static Map<String,String> symbol2shortname = new HashMap<String, String>();

  
  static {
    // Filled once at class load. The maps are static and are only read by bindView afterwards.
    symbol2shortname.put(".DJI","DOW");
    symbol2shortname.put("DJI","DOW");
    
    symbol2shortname.put(".IXIC","Nasdaq");
    symbol2shortname.put("COMP","Nasdaq");
    
    symbol2shortname.put(".INX","S&P 500");
    
    ticker2image.put(".DJI",R.drawable.dot_dow);
    ticker2image.put("DJI",R.drawable.dot_dow);

    ticker2image.put(".IXIC",R.drawable.dot_nasdaq);
    ticker2image.put("COMP",R.drawable.dot_nasdaq);

    ticker2image.put(".INX", R.drawable.dot_sandp);
  }

  NewsItemArrayAdapter marketNewsArrayAdapter;

  /**
   * A single instance is shared by every portfolio row as its context-menu listener; all per-row
   * data comes from the row's tag.
   */
  final QuoteLongClickListener QUOTE_LONGCLICK_LISTENER =
      new QuoteLongClickListener();
  /**
   * Static and holds no state, because every click handler reads the company, portfolio and ticker
   * from the clicked view's tag or id.
   */
  final static QuoteDetailsLauncher COMPANY_DETAILS_LAUNCHER =
      new QuoteDetailsLauncher();

  public static final int MAX_LOGIN_TRIES = 3;

  // Request code for authentication failure resolution, e.g. password change.
  public static final int AUTHTOKEN_INVALIDATED_CODE = 43;
  /**
   * Evaluates to 44. Results for both this code and AUTHTOKEN_INVALIDATED_CODE make
   * onActivityResult retry the login.
   */
  public static final int CHOOSE_ACCOUNT_CODE = AUTHTOKEN_INVALIDATED_CODE + 1;
 
  /**
   * Extra read by onNewIntent. The value "move_port_listener", matched ignoring case, selects the
   * move menu title; any other value, or no extra at all, selects the add title.
   */
  public static final String CALLING_INTENT = "calling_intent"; 
  
  /**
   * These chart views are looked up only when the chart header is first added in
   * setupMarketSummaryListView. setChartLoading dereferences them, so chart updates must not start
   * before that method has run; onResume calls it before startUIUpdater.
   */
  private View chartProgressView = null;
  private View chartProgressBarVew = null;

  ImageView chartView = null;

  /**
   * Both managers are static and assigned together, only in the success branch of onAuthComplete
   * on the login thread. A non-null syncPortfolioManager therefore implies portfolioManager is set
   * too, which the context menu relies on.
   */
  static SyncPortfolioManager syncPortfolioManager = null;  static PortfolioManagerHelper portfolioManager = null;

  /**
   * Tracks the one error dialog so that repeated failures while it is showing do not stack more
   * dialogs.
   */
  private Dialog networkErrorDialog = null;
  /**
   * Created during field initialisation on the thread that constructs the activity, normally the
   * main thread, so runnables posted here from login, invalidation and timer threads touch views
   * on that thread.
   */
  final Handler handler = new Handler();

  /**
   * Dispatches on the "SyncStatusKey" extra. A missing extra yields -1, which matches none of the
   * three statuses and is ignored. onAuthComplete also sends the invalid-token status here to
   * expire an old token.
   */
  private final BroadcastReceiver SYNC_STATE_RECEIVER = new
      BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      int messageType = intent.getIntExtra("SyncStatusKey", -1);

      if (messageType == QuoteUpdater.SYNC_STATUS_INVALID_TOKEN) {
        /** Check if auth token invalidation needs to take place */
        long currentTime = System.currentTimeMillis();
        // The invalidation time is stored before the worker thread starts, so a second
        // invalid-token broadcast arriving while it runs is already rate-limited.
        if (shouldInvalidateAuthToken(currentTime)) {
          PreferenceUtils.setLastInvalidAuthTokenTime(HomeActivity.this,
              currentTime);
          // move intensive work to worker thread
          Thread invalidateThread = new Thread(new Runnable() {
            @Override
            public void run() {
              CompatAccountManager compatAccountManager = CompatAccountManager.get(HomeActivity.this);
              compatAccountManager.invalidateAuthToken(HomeActivity.this);
              application.setCachedAuthToken(null);

              // do UI stuff in UI thread.
              handler.post(new Runnable() {
                    @Override
                    public void run() {
              Button addTickerBtn =
                (Button) findViewById(R.id.add_ticker_btn);
              addTickerBtn.setText(R.string.edit_portfolio_add_ticker_sign_in);
                    }
                  });
             }
          });
          invalidateThread.start();
        }
      } else if (messageType == QuoteUpdater.SYNC_STATUS_SUCCESS) {
        Context appContext = getApplicationContext();
        String msg = intent.getStringExtra("SyncStatusMessageKey");
        Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();

        // update UI
        updatePortfolioFooter();
      } else if (messageType == QuoteUpdater.SYNC_STATUS_FAILURE) {
        // Goes through showDialogForNetworkError, which shows at most one dialog at a time.
        showDialogForNetworkError();
      }
    }
  };

  // Sets the title and updates it based on the time of the receipt of quotes.
  private final BroadcastReceiver QUOTE_UPDATING_RECEIVER = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      long lastUpdateTime = intent.getLongExtra("QuoteUpdatedTime", 0);
      // A missing extra gives 0, which leaves both the title and the stored update time unchanged.
      if (lastUpdateTime != 0) {
        updateTitleWithLastUpdateTime(lastUpdateTime);
        PreferenceUtils.setLastQuoteUpdateTime(context, lastUpdateTime);
      }
    }
  };

  // Listens for changes to the account and logs in again.
  private final BroadcastReceiver ACCOUNT_CHANGE_RECEIVER = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Passes true so that the new account's portfolios are synced along with the quotes.
      googleServiceLogin(true);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    application = (FinanceApplication) getApplication();

    // Set the app version from the package name.
    AboutManager.setVersionName(this, this.getPackageName());

    if (!PreferenceUtils.getAcceptedEula(this)) {
      AboutManager.showEula(false /* force accept */, this);
    }

    // Android only accepts a window feature request before content is added, and getTabHost
    // installs the tab content view, so this call has to come first.
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    LayoutInflater li = LayoutInflater.from(this);
    // Attaching the layout directly to the tab content frame makes MarketSummaryTab, PortfolioTab
    // and NewsTab findable when the tab specs name them with setContent.
    li.inflate(R.layout.home, getTabHost().getTabContentView(),
        true);
    setupTabsAndFlingListener(savedInstanceState);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
    titleDateField = (TextView) findViewById(R.id.title_right);
    // Shows the stored last update time at once; a non-positive stored time shows the "update not
    // received" text instead.
    updateTitleWithLastUpdateTime(PreferenceUtils.getLastQuoteUpdateTime(this));
    // Typing on the keyboard with no focused field starts a local search.
    setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
    quoteManager = new QuoteUpdaterManager(this, getSharedPrefences());
    dataManager = new DataManager(this);

    // This disclaimer instance is the portfolio list footer. The market list builds its own
    // through a separate createDisclaimerView call, because one view cannot have two parents.
    disclaimerView = createDisclaimerView();
    portfolioAddTickerView = createPortfolioAddTickerView();
    setupMarketSummaryNewsView();
    // The receivers are registered here and unregistered only in onDestroy, so broadcasts are
    // still handled while the activity is paused.
    registerReceiver(SYNC_STATE_RECEIVER, new
        IntentFilter("com.google.android.apps.finance.ACTION_SYNC_COMPLETE"));
    registerReceiver(QUOTE_UPDATING_RECEIVER, new IntentFilter(
        "com.google.android.apps.finance.ACTION_QUOTES_UPDATED"));

    registerReceiver(ACCOUNT_CHANGE_RECEIVER, new IntentFilter(
        "com.google.android.apps.finance.ACTON_ACCOUNT_CHANGE"));
    
  }

  /**
   * @param currentText The text used for the initial value in the add ticker dialog.
   * @return a properly formed intent for adding an item in the portfolio.
   */
  
  public static Intent createAddItemIntent(Context context,
      String currentExchange,
      String currentText) {
    // onNewIntent joins "e" and "s" with a colon; for example exchange "NASDAQ" and text "GOOG"
    // give "NASDAQ:GOOG".
    Intent i = new Intent(Intent.ACTION_INSERT);
    i.putExtra("e", currentExchange);
    i.putExtra("s", currentText);
    i.setClass(context, HomeActivity.class);
    return i;
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Only handle intents that are to add a ticker.
      if (!Intent.ACTION_INSERT.equals(intent.getAction())) {
          return;
        }
      
    // The menu title preference is written before the login check, so it is updated even when this
    // call adds nothing.
    String callingIntent = intent.getStringExtra(CALLING_INTENT);
    if (callingIntent != null && callingIntent.equalsIgnoreCase("move_port_listener")) {
    	 PreferenceUtils.setPortfolioMenuTitle(this,getString(R.string.menu_context_title_move));
    } else {
    	// Default to add port
    	PreferenceUtils.setPortfolioMenuTitle(this,getString(R.string.menu_context_title_add));
    }
    // Not signed in yet: sign in, as the add button does.
    if (portfolioManager == null) {
      // Without portfolioManager the ticker is not added by this call; the login alone runs, with
      // portfolio sync requested.
      googleServiceLogin(true);
      return;
    }
    	
	portfolioManager.addItemToPortfolio(intent.getStringExtra("e") + ":" +
    		      intent.getStringExtra("s"));


  }

  

  @Override
  protected void onResume() {
    // The login started here runs on its own thread, so the list setup and quote updates that
    // follow do not wait for credentials.
    super.onResume();

    // If the user has not logged in, log in now.
    googleServiceLogin(false);

    setupMarketSummaryListView();
    setupPortfolioListView();
    quoteManager.startForeground();
    startUIUpdater();
    // A search that found nothing last time reopens the search box once, and the flag is cleared
    // so that it does not reopen on every resume.
    if (PreferenceUtils.lastSearchNoResults(this)) {
      // launch search
      this.onSearchRequested();
      // reset the field.
      PreferenceUtils.resetLastSearchFailedState(this);
    }
    // The tab is restored last, after the lists are bound.
    tabs.setCurrentTab(PreferenceUtils.getCurrentTab(this));
  }

  void showDialogForNetworkError() {
    // A dismissed dialog gives way to a new one.
    if (networkErrorDialog == null || !networkErrorDialog.isShowing()) {
      // A new dialog is built only when none exists or the previous one is no longer showing; the
      // OK button does nothing beyond the dialog's own dismissal.
      networkErrorDialog =
        new AlertDialog.Builder(HomeActivity.this)
        .setTitle(R.string.error)
        .setMessage(R.string.network_unavailable)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        })
        .create();
      networkErrorDialog.show();
    }
  }

  private void updateTitleWithLastUpdateTime(final long lastUpdateTime) {
    // For a positive time, a low-priority TitleUpdater thread formats the time and sends it
    // through this Handler under "FORMATTED_TIME_KEY". The Handler belongs to the calling thread's
    // looper, and both callers here run on the main thread, so handleMessage may set the text.
    if (lastUpdateTime > 0) {
      Handler titleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          titleDateField.setText(getText(R.string.app_title_last_update_label)
              + " " + msg.getData().getString("FORMATTED_TIME_KEY"));
        }
      };
      TitleUpdater titleUpdaterThread = new TitleUpdater(titleHandler,
          lastUpdateTime);
      titleUpdaterThread.setPriority(Thread.MIN_PRIORITY);
      titleUpdaterThread.start();
    } else {
      titleDateField.setText(getText(R.string.app_title_update_not_received));
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Both the auth-failure and the account-choice results retry the login without forcing a
    // portfolio sync.
    if (requestCode == AUTHTOKEN_INVALIDATED_CODE ||
        requestCode == CHOOSE_ACCOUNT_CODE) {
      // try again.
      googleServiceLogin(false);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The timer is cancelled and set to null so that the next onResume builds a new one.
    uiTimer.cancel();
    uiTimer = null;
    if (networkErrorDialog != null) {
      // The dialog is dismissed so that it does not outlive the paused window.
      networkErrorDialog.dismiss();
    }
    quoteManager.startBackground();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Each receiver registered in onCreate is unregistered here, so these calls must stay in step
    // with the registrations there.
    unregisterReceiver(QUOTE_UPDATING_RECEIVER);
    unregisterReceiver(SYNC_STATE_RECEIVER);
    unregisterReceiver(ACCOUNT_CHANGE_RECEIVER);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores whether the portfolio tab is the current tab.
    outState.putBoolean(IS_PORTFOLIO_SELECTED, isPortfolioTabOpen());
  }

  /**
   * Picks an account and fetches its auth token on a worker thread, then
   * completes authentication.
   */
  final void googleServiceLogin(final boolean portfolioSyncRequested) {
    // This runs in a separate thread because the account calls block.
    Thread loginThread = new Thread(new Runnable() {
      @Override
      public void run() {
    	// On the login thread, an empty account name leads to choosing an account and never to a
    	// token fetch in the same run. A known name leads to a blocking token fetch and then
    	// onAuthComplete.
    	String authToken = null;
    	CompatAccountManager gam = CompatAccountManager.get(HomeActivity.this);
    	String accountName = gam.getAccount(getApplicationContext());
    	
        if (accountName == "") {
        	String[] accounts = gam.blockingGetAccounts(getApplicationContext());
   
        	// With several accounts the AccountDialog result returns through onActivityResult,
        	// which retries the login. With exactly one, the account is stored but no token is
        	// fetched in this pass. With none, a dialog posted to the main thread finishes the
        	// activity when its button is pressed.
        	if (accounts.length > 1) {
        		Intent intent = new Intent(HomeActivity.this, AccountDialog.class);
                startActivityForResult(intent, CHOOSE_ACCOUNT_CODE);
        	} else if (accounts.length == 1) {
        		gam.setAccount(HomeActivity.this, accounts[0], true);
        	} else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(HomeActivity.this)
                           .setMessage("Please set up at least one Google Account to use with Finance")
                           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                               finish();
                             }
                           }).create().show();
                    }
                });
        	}
        } else {
            // A null token or a null account name only logs, so cached credentials and the
            // portfolio managers are left as they were.
            authToken = gam.blockingGetAuthToken(HomeActivity.this, false);
            if (authToken == null) {
                Log.e(TAG, "authToken was null.  Network may be down.");
              } else if (accountName == null) {
                  Log.e(TAG, "accountName was null. Network may be down.");
              } else {
                onAuthComplete(accountName, authToken, portfolioSyncRequested);
              }
        }

      }
    });

    loginThread.start();
  }

  /**
   * Callback executed once an account name and auth token are available.
   */
  private void onAuthComplete(String accountName,
      String accountToken, boolean portfolioSyncRequested) {
    // Runs on the login thread. An expired token is turned into an invalid-token broadcast,
    // handled by SYNC_STATE_RECEIVER subject to its one-day limit. Otherwise the token is cached,
    // given to the quote manager, saved, and used to build both portfolio managers before a single
    // quote run.
    long currentTime = System.currentTimeMillis();
    if (shouldExpireAuthToken(currentTime)) {
      PreferenceUtils.setLastAuthTokenTime(HomeActivity.this, currentTime);
      // Report the auth token as invalid so that it gets invalidated.
      Intent intent = new Intent("com.google.android.apps.finance.ACTION_SYNC_COMPLETE");
      // Restricting the broadcast to this package keeps other apps from receiving the token
      // carried in its extras.
      intent.setPackage(getPackageName());
      intent.putExtra("SyncStatusKey", QuoteUpdater.SYNC_STATUS_INVALID_TOKEN);
      intent.putExtra("syncAuthToken", accountToken);
      sendBroadcast(intent);
    } else {
      // Cache the auth token in FinanceApplication.
      application.setCachedAuthToken(accountToken);

      // Pass the credentials to the quote manager.
      quoteManager.setCredentials(accountName, accountToken);

      PreferenceUtils.setAccountName(HomeActivity.this, accountName);
      PreferenceUtils.setAccountToken(HomeActivity.this, accountToken);

      // The static syncPortfolioManager serves the row context menu, and portfolioManager wraps a
      // separate manager built from the same credentials.
      syncPortfolioManager = new SyncPortfolioManager(this, accountName, accountToken);
      portfolioManager = new PortfolioManagerHelper(this, handler,
    		  new SyncPortfolioManager(this, accountName, accountToken));
      // Sync portfolios too if requested or if the last sync is too old.
      if (portfolioSyncRequested || shouldSyncPortfolio(System.currentTimeMillis())) {
        quoteManager.runOnce(true);
      } else {
        quoteManager.runOnce(false);
      }
      
      // UI Reset
      handler.post(new Runnable() {
       @Override
       public void run() {
        Button addTickerBtn =
            (Button) findViewById(R.id.add_ticker_btn);
        // Restores the normal add-ticker label that an earlier invalidation may have replaced with
        // the sign-in text.
        addTickerBtn.setText(R.string.edit_portfolio_add_ticker);
       }
      });
    }
  }

  boolean shouldExpireAuthToken(long currentTime) {
    // True only when a time is stored and more than seven days have passed. For example, a time
    // stored at T expires at T plus 604800001 ms; with no stored time it returns false.
    long lastAuthToken =
      PreferenceUtils.getLastAuthTokenTime(HomeActivity.this);
    return (lastAuthToken != PreferenceUtils.PREFS_INVALID_TIMESTAMP)
        && (currentTime > (lastAuthToken + SEVEN_DAY));
  }

  boolean shouldInvalidateAuthToken(long currentTime) {
    // True when no invalidation is recorded or the last one is more than a day old. For example, a
    // last invalidation at 10:00 blocks another at 09:00 the next day (23 hours) but allows one at
    // 10:01.
    long lastAuthToken =
      PreferenceUtils.getLastInvalidAuthTokenTime(HomeActivity.this);
    return
      (lastAuthToken == PreferenceUtils.PREFS_INVALID_TIMESTAMP)
      || (lastAuthToken < (currentTime - ONE_DAY));
  }


  boolean isLoggedIn() {
    // Logged in means a non-empty cached token; both null and the empty string count as logged
    // out.
    return !TextUtils.isEmpty(application.getCachedAuthToken());
  }

  private boolean shouldSyncPortfolio(long currentTime) {
    // A missing "sync.lastTime" reads as 0, so a logged-in user who has never synced always
    // qualifies. For example, a last sync 10 minutes ago gives 600000 ms, which is not over
    // 900000, so no sync.
    long lastSyncTime = getSharedPrefences().getLong(
        "sync.lastTime", 0);
    return isLoggedIn() && (currentTime - lastSyncTime > SYNC_PORTFOLIO_INTERVAL_MS);
  }

  void startUIUpdater() {
    // An existing timer is reused and purge only drops cancelled tasks from its queue. The task
    // runs on the Timer's own thread, first with no delay and then every minute.
    if (uiTimer != null) {
      uiTimer.purge();
    } else {
      uiTimer = new Timer();
    }

    uiTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        updateMarketSummaryNewsView();
        updateMarketSummaryChartView();
      }
    }, 0 /* delay */, UI_UPDATE_DELAY);
  }

  private void setupMarketSummaryListView() {
    // onResume calls this every time. The header-count check makes the chart header and disclaimer
    // footer be added only once, while the cursor and adapter are rebuilt on each call.
    final ListView list = (ListView) findViewById(R.id.MarketSummaryList);

    list.setOnTouchListener(gestureListener);

    if (list.getHeaderViewsCount() == 0) {
      View marketSummaryChartView = inflateView(R.layout.market_chart_view);
      // The header is added as not selectable, so item clicks reach only ticker rows; the
      // disclaimer footer stays selectable.
      list.addHeaderView(marketSummaryChartView, null, false);
      chartProgressView = findViewById(R.id.progress);
      chartProgressBarVew = findViewById(R.id.chart_progress);
      chartView = (ImageView) findViewById(R.id.image_chart);
      list.setItemsCanFocus(true);
      list.addFooterView(createDisclaimerView(), null, true);
    }

    ContentResolver resolver = getApplicationContext().getContentResolver();
    // Fetches the market summary portfolio's companies ordered by ticker. bindView and
    // fillMarketSummaryTickerList read the columns by position, so the projection order (id,
    // ticker, exchange, quote, change, change percent) must not change.
    final Cursor c = resolver.query(
        FinanceDatabaseProvider.URI_PORTFOLIO_COMPANY,
        new String[] {
            FinanceDatabaseProvider.Fields.COMPANY_FULL_ID.toString(),
            FinanceDatabaseProvider.Fields.TICKER.toString(),
            FinanceDatabaseProvider.Fields.EXCHANGE.toString(),
            FinanceDatabaseProvider.Fields.LAST_QUOTE.toString(),
            FinanceDatabaseProvider.Fields.LAST_CHANGE.toString(),
            FinanceDatabaseProvider.Fields.LAST_CHANGE_PERC.toString()
        },
        FinanceDatabaseProvider.Fields.PORTFOLIO_ID + "="
            + PortfolioProvider.MARKET_SUMMARY_PORTFOLIO_ID,
        null,
        FinanceDatabaseProvider.Fields.TICKER.toString());

    // Ties the cursor to the activity lifecycle, so it is deactivated and requeried along with the
    // activity.
    startManagingCursor(c);
	// The chart ticker list is built from the same query as the visible rows, so the chart covers
	// exactly the listed indexes.
	fillMarketSummaryTickerList(c);
    list.setAdapter(new CursorAdapter(this, c) {

      @Override
      public void bindView(View view, Context context, Cursor cursor) {
        Long companyId = cursor.getLong(0);
        String ticker = cursor.getString(1);
        String exchange = cursor.getString(2);
        String quote = cursor.getString(3);
        String change = cursor.getString(4);
        String changePerc = cursor.getString(5);

       // For example, a change of "-1.25" gets the red down icon and colour, while "+0.40" or a
       // null change gets green.
       int imageIcon = isDown(change) ? R.drawable.down_red : R.drawable.up_green;
       
       // shorten the name
        String tickerName = ticker;
        // Only mapped symbols are shortened; for example ".DJI" shows as "DOW", while an unmapped
        // ticker shows its symbol in both fields.
        if (symbol2shortname.containsKey(ticker)) {
        	tickerName = symbol2shortname.get(ticker);
        } 
        
        setText(view, R.id.name, tickerName);
        setText(view, R.id.ticker, ticker);
        setText(view, R.id.lastQuote, quote);
        setText(view, R.id.lastChange, change, imageIcon);
        setText(view, R.id.lastPercChange, formatChangePerc(changePerc), imageIcon);
        
        // Set the image
        ImageView imageView = (ImageView)view.findViewById(R.id.bullet);
        
        Integer drawableId = ticker2image.get(ticker);
        
        if (drawableId != null) {
        	imageView.setImageResource(drawableId);
        }
 
        // Tag the view with company and portfolio data to retrieve later.
        String fullTicker = exchange + ":" + ticker;
        // The tag has no portfolio id, so a click opens plain quote details. The colon is always
        // present here, which the PortfolioQuote constructor requires.
        view.setTag(new PortfolioQuote(null /*portfolioId */, fullTicker, companyId));
      }

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflateView(R.layout.marketsummary_index_item);
      }
    });


    // onItemClick passes the adapter's row id as the company id and a null portfolio id.
    list.setOnItemClickListener(COMPANY_DETAILS_LAUNCHER);
  }
  
  private void fillMarketSummaryTickerList(Cursor c) {
	  // Cleared first so that repeated resumes do not append duplicate tickers; an empty cursor
	  // leaves the list empty.
	  marketSummaryTickerList.clear();
	  
	  if (c.moveToFirst()) {
		  while (!c.isAfterLast()) {
		        String ticker = c.getString(1);
		        String exchange = c.getString(2);
		        marketSummaryTickerList.add(exchange + ":" + ticker);
		        c.moveToNext();
		  }
	  }
  }

  private SharedPreferences getSharedPrefences() {
    // Every preference read in this class goes through PreferenceUtils, so this returns the same
    // store the quote manager is built with.
    return PreferenceUtils.getSharedPrefs(this);
  }

  void updatePortfolioFooter() {
      // If there are no portfolios or there is only one empty portfolio.
    if (portfolioListAdapter != null) {
      // For example, no groups, or one group with no companies, hides the disclaimer; two empty
      // portfolios still show it. getChildrenCount(0) reads the first group's children.
      boolean emptyPortfolios =
        (portfolioListAdapter.getGroupCount() == 0) ||
        (portfolioListAdapter.getGroupCount() == 1 &&
            portfolioListAdapter.getChildrenCount(0) == 0);
      disclaimerView.setVisibility(emptyPortfolios ? View.GONE : View.VISIBLE);
      disclaimerView.refreshDrawableState();
    }
  }

  private View createPortfolioAddTickerView() {
    final LayoutInflater li = LayoutInflater.from(this);
    View addTickerFootView = li.inflate(R.layout.portfolio_add_ticker, null);
    Button add_ticker_btn =
        (Button) addTickerFootView.findViewById(R.id.add_ticker_btn);
    add_ticker_btn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // When logged in, search results are routed to adding to a portfolio before the search box
        // opens; otherwise a login with portfolio sync starts instead.
        if (isLoggedIn()) {
          PreferenceUtils.setSearchRouting(v.getContext(),
              SEARCH_ROUTING_ID_PORTFOLIO_ADD);
          onSearchRequested();
        } else {
          googleServiceLogin(true);
        }
      }
    });
    return addTickerFootView;
  }

  private void setupPortfolioListView() {
    final ExpandableListView list =
      (ExpandableListView) findViewById(R.id.PortfolioList);

    list.setOnTouchListener(gestureListener);
    list.setItemsCanFocus(true);


    // The footers are added once, disclaimer first and add-ticker button second, because both
    // views are created once in onCreate and reused.
    if (list.getFooterViewsCount() == 0) {
      list.addFooterView(disclaimerView, null, true);
      list.addFooterView(portfolioAddTickerView, null, true);
    }

    // The stored sort mode chooses the adapter. The default mode shows one group per portfolio
    // except the market summary, ordered by _id. Either percent-change mode shows one synthetic
    // group holding every portfolio company. A value matching neither branch leaves the previous
    // adapter in place.
    String sortMode = PreferenceUtils.getPortfolioSortMethod(this);

    if (sortMode.equals(PortfolioSorter.SORT_BY_DEFAULT)) {
    	// If the user chooses the default, go back to the prior default
    	Uri uri = FinanceDatabaseProvider.URI_PORTFOLIO_INFO;

    	String columnName = FinanceDatabaseProvider.Fields._ID.toString();
    	ContentResolver resolver = getApplicationContext().getContentResolver();
   
    	final Cursor cursor = resolver.query(uri,
                new String[] {
                  FinanceDatabaseProvider.Fields._ID.toString(),
                  FinanceDatabaseProvider.Fields.PORTFOLIO_NAME.toString()
                },
                FinanceDatabaseProvider.Fields._ID + "!="
                    + PortfolioProvider.MARKET_SUMMARY_PORTFOLIO_ID,
                null,
                columnName);
    	startManagingCursor(cursor);

    	portfolioListAdapter = getDefaultPortfolioListAdapter(list, sortMode, cursor);
    } else if (sortMode.equals(PortfolioSorter.SORT_BY_PERC_CHANGE_DESC) || sortMode.equals(PortfolioSorter.SORT_BY_PERC_CHANGE_ASC)) {
    	// The synthetic parent cursor has a single row with _id 0 and the sort title, so the
    	// gainer/loser view always has exactly one group.
    	MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "Name"} );

    	PortfolioSorter sorter = new PortfolioSorter();
       
        cursor.newRow().add(0).add(sorter.getTitleForSort(sortMode));    		

        cursor.moveToFirst();    	
        portfolioListAdapter  = getGainerLoserListAdapter(list, sortMode, cursor);
    }

    list .setAdapter(portfolioListAdapter);
    // Runs after setAdapter so that the footer check sees the new adapter's groups.
    updatePortfolioFooter();
  }


//Adapter for the top movers list.
  private CursorTreeAdapter getGainerLoserListAdapter(
	      final ExpandableListView list,
	      final String sortMode,
	      final MatrixCursor cursor) {
	    return new CursorTreeAdapter(
	        /* parentCursor */ cursor, this,
	        /* autoRequery */ true) {
	      @Override
	      protected View newGroupView(Context context, Cursor cursor, boolean isExpanded,
	          ViewGroup parent) {
	        return inflateView(R.layout.portfolio_header);
	      }
	      
	      @Override
	      public void onGroupCollapsed(int groupPosition) {
	        list.expandGroup(groupPosition);
	      }


	      @Override
	      protected void bindGroupView(View view, Context context, Cursor cursor,
	          boolean expanded) {
	        String name = cursor.getString(1);
	        setText(view, R.id.portfolio_name, name);
	        if (!expanded) {
	          list.expandGroup(cursor.getPosition());
	        }
	      }

	      @Override
	      protected View newChildView(Context context, Cursor cursor, boolean isLastChild,
	          ViewGroup parent) {
	        return inflateView(R.layout.portfolio_list_item);
	      }

	      @Override
	      protected Cursor getChildrenCursor(Cursor groupCursor) {
	        Uri uri = FinanceDatabaseProvider.URI_PORTFOLIO_COMPANY;

	        // Companies from all portfolios.
	        String selection = FinanceDatabaseProvider.Fields.PORTFOLIO_ID.toString() + "!="
	            + PortfolioProvider.MARKET_SUMMARY_PORTFOLIO_ID;
	        ContentResolver resolver = getApplicationContext().getContentResolver();
                   
	        return resolver.query(uri,
	                new String[] {
	                  FinanceDatabaseProvider.Fields.COMPANY_FULL_ID.toString(),
	                  FinanceDatabaseProvider.Fields.COMPANY_NAME.toString(),
	                  FinanceDatabaseProvider.Fields.TICKER.toString(),
	                  FinanceDatabaseProvider.Fields.LAST_QUOTE.toString(),
	                  FinanceDatabaseProvider.Fields.LAST_CHANGE.toString(),
	                  FinanceDatabaseProvider.Fields.LAST_CHANGE_PERC.toString(),
	                  FinanceDatabaseProvider.Fields.EXCHANGE.toString(),
	                  FinanceDatabaseProvider.Fields.PORTFOLIO_ID.toString()
	                },
	                selection,
	                null, 
	                sortMode);
	      }

	      @Override
	      protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
	        renderChildView(view, cursor);
	      }
	    };
	  }


  /**  Adapter for the default portfolio view. */
  private CursorTreeAdapter getDefaultPortfolioListAdapter(
      final ExpandableListView list,
      final String sortMode,
      final Cursor cursor) {
    return new CursorTreeAdapter(
        /* parentCursor */ cursor, this,
        /* autoRequery */ true) {
      @Override
      protected View newGroupView(Context context, Cursor cursor, boolean isExpanded,
          ViewGroup parent) {
        return inflateView(R.layout.portfolio_header);
      }
      @Override
      public void onGroupCollapsed(int groupPosition) {
        list.expandGroup(groupPosition);
      }


      @Override
      protected void bindGroupView(View view, Context context, Cursor cursor,
          boolean expanded) {
        String name = cursor.getString(1);
        setText(view, R.id.portfolio_name, name);
        if (!expanded) {
          list.expandGroup(cursor.getPosition());
        }
      }

      @Override
      protected View newChildView(Context context, Cursor cursor, boolean isLastChild,
          ViewGroup parent) {
        return inflateView(R.layout.portfolio_list_item);
      }

      @Override
      protected Cursor getChildrenCursor(Cursor groupCursor) {
        Uri uri = FinanceDatabaseProvider.URI_PORTFOLIO_COMPANY;

        final Long portfolioId = groupCursor.getLong(0);
        String selection = FinanceDatabaseProvider.Fields.PORTFOLIO_ID.toString() + "=" + portfolioId;
        ContentResolver resolver = getApplicationContext().getContentResolver();
        return resolver.query(uri,
                new String[] {
                  FinanceDatabaseProvider.Fields.COMPANY_FULL_ID.toString(),
                  FinanceDatabaseProvider.Fields.COMPANY_NAME.toString(),
                  FinanceDatabaseProvider.Fields.TICKER.toString(),
                  FinanceDatabaseProvider.Fields.LAST_QUOTE.toString(),
                  FinanceDatabaseProvider.Fields.LAST_CHANGE.toString(),
                  FinanceDatabaseProvider.Fields.LAST_CHANGE_PERC.toString(),
                  FinanceDatabaseProvider.Fields.EXCHANGE.toString(),
                  FinanceDatabaseProvider.Fields.PORTFOLIO_ID.toString()
                },
                selection,
                null,
                sortMode);
      }

      @Override
      protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        renderChildView(view, cursor);
      }
    };
  }

  /**
   * Reads the shared projection by index: 0 company id, 1 name, 2 ticker, 3 quote, 4 change, 5
   * change percent, 6 exchange, 7 portfolio id. The view id is set to the company id, which
   * QuoteDetailsLauncher.onClick reads back with getId.
   */
  private void renderChildView(View view, Cursor cursor) {
    String change = cursor.getString(4);

    int imageIcon = isDown(change) ? R.drawable.down_red
        : R.drawable.up_green;

    setText(view, R.id.name, cursor.getString(1));
    setText(view, R.id.ticker, cursor.getString(2));
    setText(view, R.id.lastQuote, cursor.getString(3));
    setText(view, R.id.lastChange, change, imageIcon);
    setText(view, R.id.lastPercChange, formatChangePerc(cursor.getString(5)), imageIcon);
    view.setTag(new PortfolioQuote(new Long(cursor.getInt(7)/*portfolioId*/),
        cursor.getString(6) + ":" + cursor.getString(2) /*ticker*/,
        new Long(cursor.getInt(0)/* companyId*/)));
    // The row handles its own long press, focus and click, using the menu-item background for
    // feedback, and each click reaches COMPANY_DETAILS_LAUNCHER.onClick.
    view.setOnCreateContextMenuListener(QUOTE_LONGCLICK_LISTENER);
    view.setFocusable(true);
    view.setClickable(true);
    view.setBackgroundResource(android.R.drawable.menuitem_background);
    view.setOnClickListener(COMPANY_DETAILS_LAUNCHER);
    view.setId(cursor.getInt(0));
  }
  
  View inflateView(int id) {
    final LayoutInflater li = LayoutInflater.from(this);
    // Inflated with no parent, so the root's layout parameters come from the list that later
    // adopts it.
    return li.inflate(id, null);
  }

  void setText(View view, int id, String text) {
    TextView textView = (TextView) view.findViewById(id);
    // A layout that lacks the id is skipped silently, so both row layouts can share these binders.
    if (textView != null) {
      textView.setText(text);
    }
  }

  void setText(View view, int id, String text, int color) {
    TextView textView = (TextView) view.findViewById(id);
    if (textView != null) {
      textView.setText(text);
      // The last argument is a colour resource id resolved through the resources, not a colour
      // value, as with the red and green drawables passed by the callers.
      textView.setTextColor(getResources().getColor(color));
    }
  }
  
  
  String formatChangePerc(String changeString) {
	// For example, "1.23" becomes "(1.23%)", while null or empty input gives an empty string.
	return TextUtils.isEmpty(changeString) ? "" : "(" + changeString + "%)"; 
  }

  boolean isDown(String change) {
    // Any minus sign anywhere in the text counts as a fall; null counts as not down.
    return ((change != null) && change.contains("-"));
  }

  /**
   * Each call inflates a new view whose click opens the disclaimer URI with ACTION_VIEW.
   */
  private View createDisclaimerView() {
    View disclaimer = inflateView(R.layout.portfolio_disclaimer);
    disclaimer.setFocusable(true);
    disclaimer.setClickable(true);
    disclaimer.setBackgroundResource(android.R.drawable.menuitem_background);
    disclaimer.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(
            new Intent(Intent.ACTION_VIEW, FinanceUri.DISCLAIMER.toUri()));
      }
    });
    return disclaimer;
  }
  
  private void addMenuItemIfNotFound
  	(Menu menu, int menuId, int title, int menuIcon, char shortCut,
    MenuItem.OnMenuItemClickListener listener) {
    	// onPrepareOptionsMenu runs each time the menu opens, so items are looked up by id first
    	// to avoid adding duplicates; the id doubles as the sort order.
    	if (menu.findItem(menuId) == null) {
    		MenuItem add = menu.add(Menu.NONE, menuId , menuId, title);
	        add.setIcon(menuIcon);
	        add.setAlphabeticShortcut(shortCut);
	        add.setOnMenuItemClickListener(listener);
    	}
    }
  
  private void removeMenuItemIfFound(Menu menu, int menuId) {
	  if (menu.findItem(menuId) != null) {
		  menu.removeItem(menuId);
	  }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Adds the add-ticker and sort items on the portfolio tab and removes them on other tabs, so
    // the menu follows the current tab each time it opens. Returning true keeps the menu shown.
    if (isPortfolioTabOpen()) {
      // Portfolio menu items are only shown on the portfolio tab.
      addMenuItemIfNotFound(menu, MENU_PORTFOLIO_ADD,
    		  R.string.add_ticker, R.drawable.ic_menu_add, 'a',
    		  new OnMenuItemClickListener() {
    	          @Override
    	          public boolean onMenuItemClick(MenuItem item) {
    	            PreferenceUtils.setSearchRouting(getApplicationContext(),
    	                SEARCH_ROUTING_ID_PORTFOLIO_ADD);
    	            return onSearchRequested();
    	          }
    		  });
      
      addMenuItemIfNotFound(menu, MENU_SORT,
    		  R.string.menu_sort, R.drawable.ic_menu_sort_by_size, 't',
    		  new OnMenuItemClickListener() {
    	            @Override
    	            public boolean onMenuItemClick(MenuItem item) {
    	            	showSortDialog();
    	                return true;
    	            }
    		  });

    } else {
    	// if there are extra menu items which are not wanted., remove them
    	removeMenuItemIfFound(menu,MENU_PORTFOLIO_ADD);
    	removeMenuItemIfFound(menu,MENU_SORT);
    }
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuItem item = menu.add(Menu.NONE, MENU_REFRESH, MENU_REFRESH, R.string.menu_refresh);
    item.setIcon(R.drawable.ic_menu_refresh);
    item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        Toast.makeText(HomeActivity.this,
          getString(R.string.refresh_all_toast), Toast.LENGTH_SHORT).show();
        // The force-refresh flag stays set until setChartLoading(false) clears it when the chart
        // request ends. Portfolios are synced only when the portfolio tab is showing, and
        // startUIUpdater reloads news and the chart at once.
        PreferenceUtils.setForceRefresh(getApplicationContext(), true);
        quoteManager.runOnce(isPortfolioTabOpen());
        startUIUpdater();
        return true;
      }
    });

    item = menu.add(Menu.NONE, MENU_PREFS, MENU_PREFS, "Settings");
    item.setIcon(R.drawable.ic_menu_preferences);
    item.setOnMenuItemClickListener(
          new LauncherClickListener(this, FinancePreferencesActivity.class));

    item = menu.add(Menu.NONE, MENU_SEARCH, MENU_SEARCH, R.string.menu_search);
    item.setIcon(R.drawable.ic_menu_search);
    item.setAlphabeticShortcut('S');
    item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        PreferenceUtils.setSearchRouting(getApplicationContext(), SEARCH_ROUTING_IDENTIFIER);
        return onSearchRequested();
      }
    });

    return true;
  }

  boolean isPortfolioTabOpen() {
    // Compares against index 1, which is correct only while portfolios remain the second tab
    // added.
    return tabs.getCurrentTab() == PORTFOLIO_TAB_INDEX;
  }

  void updateMarketSummaryChartView() {
    // Called on the timer thread, so the spinner change and both callbacks reach the views through
    // the handler. A cached chart is shown like a fresh one, and either outcome hides the spinner
    // and clears the force-refresh flag.
    handler.post(new Runnable() {
        @Override
        public void run() {
          setChartLoading(true);
        }});
    dataManager.getChart(marketSummaryTickerList, new CachedResultNotifier<ChartItem>() {
        @Override
        public void invalidResult(Throwable t) {
          handler.post(new Runnable() {
              @Override
              public void run() {
                showDialogForNetworkError();
                setChartLoading(false);
              }});
        }
  
        @Override
        public void resultAvailable(final ChartItem result) {
          handler.post(new Runnable() {
              @Override
              public void run() {
                setChartLoading(false);
                chartView.setImageBitmap(result.bitmap);
              }});
        }
        @Override
        public void cachedResultAvailable(ChartItem result) {
          resultAvailable(result);
        }
      });
  }
  
  private void showSortDialog() {
	  final ListView listView  = new ListView(this);
	  // The array order must match the switch below: 0 is default, 1 is gainers (descending), 2 is
	  // losers (ascending).
	  final String[] sortModesArray = { 
			  getString(R.string.sort_mode_default),
			  getString(R.string.sort_mode_top_movers_gain),
			  getString(R.string.sort_mode_top_movers_losers)
	  };
	  
	  listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	  listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sortModesArray));
	  

	  final AlertDialog alertDialog = new AlertDialog.Builder(this)
      .setTitle(R.string.sort_mode_select)
      .setView(listView)
      .setInverseBackgroundForced(true)
      .create();
	  
	  listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		  @Override
		  public void onItemClick(AdapterView<?> parent, View view,
				  int position, long id) {
			  String sortMode = null;
			  switch (position) {
			  case 0:
				  sortMode = PortfolioSorter.SORT_BY_DEFAULT;
				  break;
			  case 1:
				  sortMode = PortfolioSorter.SORT_BY_PERC_CHANGE_DESC;
				  break;
			  case 2:
				  sortMode = PortfolioSorter.SORT_BY_PERC_CHANGE_ASC;
				  break;
		      default:
		    	  break;
			  }
			  // The choice is stored before the list is rebuilt, because setupPortfolioListView
			  // reads the sort mode back from preferences.
			  PreferenceUtils.setPortfolioSortMethod(HomeActivity.this, sortMode);
			  alertDialog.dismiss();
	          setupPortfolioListView();  
	        }
	  }
	  );
	  
	  alertDialog.show();
  }

  void setChartLoading(boolean isLoading) {
    // INVISIBLE keeps the spinner's space in the header, so the chart does not shift when loading
    // ends.
    chartProgressView.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    chartProgressBarVew.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    if (!isLoading) {
      PreferenceUtils.setForceRefresh(getApplicationContext(), false);
    }
  }

  void setupMarketSummaryNewsView() {
    // Called once from onCreate, so the bottom-border footer is added only once. It is not
    // selectable, so clicks reach only news items.
    final ListView newsView = (ListView) findViewById(R.id.MarketNewsList);
    newsView.setOnTouchListener(gestureListener);
    newsView.addFooterView(inflateView(R.layout.bottom_border), null, false);
    // The adapter starts empty and is filled by updateMarketSummaryNewsView on each timer run.
    marketNewsArrayAdapter = new NewsItemArrayAdapter(newsView.getContext(),
        new ArrayList<NewsItem>(), R.layout.news_item);
    newsView.setAdapter(marketNewsArrayAdapter);
    newsView.setOnItemClickListener(new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
          // Opens NewsDetailActivity for the clicked item's link.
          NewsItem item = (NewsItem) newsView.getItemAtPosition(position);
          startActivity(
              NewsDetailActivity.createIntent(
                  getApplicationContext(),
                  item.link));
        }
        });
  }

  void updateMarketSummaryNewsView() {
    // Runs on the timer thread; both fresh and cached lists are handed to the adapter on the main
    // thread, and a failure shows the single network error dialog.
    dataManager.getMarketNewsItem(
        new CachedResultNotifier<List<NewsItem>>() {
          @Override
          public void invalidResult(Throwable t) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                  showDialogForNetworkError();
                }});
          }

          @Override
          public void resultAvailable(final List<NewsItem> result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                  marketNewsArrayAdapter.setContents(result);
                }});
          }
          @Override
          public void cachedResultAvailable(List<NewsItem> result) {
            resultAvailable(result);
          }
        });
  }


  private void setupTabsAndFlingListener(Bundle bundle) {
    if (bundle != null && bundle.getBoolean(IS_PORTFOLIO_SELECTED) ) {
    }

    tabs = getTabHost();
    TabWidget tabWidget = tabs.getTabWidget();
    tabWidget.setBackgroundColor(getResources().getColor(android.R.color.black));

    // Adding markets, portfolios and news in this order fixes MARKET_TAB_INDEX at 0 and
    // PORTFOLIO_TAB_INDEX at 1.
    TabSpec markets = tabs.newTabSpec("Markets")
        .setIndicator(getText(R.string.tab_markets).toString(),
            getResources().getDrawable(R.drawable.tab_markets))
            .setContent(R.id.MarketSummaryTab);

    TabSpec portfolio = tabs.newTabSpec(PORTFOLIOS_TAB_NAME)
      .setIndicator(getText(R.string.tab_portfolios).toString(),
          getResources().getDrawable(R.drawable.tab_portfolios))
          .setContent(R.id.PortfolioTab);

    TabSpec news = tabs.newTabSpec(NEWS_TAB_NAME)
      .setIndicator(getText(R.string.tab_news).toString(),
          getResources().getDrawable(R.drawable.tab_news))
      .setContent(R.id.NewsTab);

    tabs.addTab(markets);
    tabs.addTab(portfolio);
    tabs.addTab(news);

    // Remember the last tab the user was looking at.
    tabs.setCurrentTab(PreferenceUtils.getCurrentTab(this));
    // Every tab change saves the new index, which onResume and the next onCreate restore.
    tabs.setOnTabChangedListener(new OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
          PreferenceUtils.setCurrentTab(HomeActivity.this, tabs.getCurrentTab());
        }
        });
    // The gesture listener is built with the screen density, so its distances scale with the
    // display.
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    gestureListener = HomeActivityGestureListener.getOnTouchListener(
        tabs, metrics.density);
  }

  /**
   * Builds the portfolio-row context menu only when syncPortfolioManager is set, meaning a login
   * has succeeded; otherwise the menu stays empty. The ticker comes from the row's text and the
   * ids from its PortfolioQuote tag, which renderChildView always sets with a portfolio id.
   */
  class QuoteLongClickListener implements
      View.OnCreateContextMenuListener {
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo) {

        String ticker = ((TextView) v.findViewById(R.id.ticker)).getText().toString();
        final PortfolioQuote quote = (PortfolioQuote) v.getTag();

        if (syncPortfolioManager != null) {
            menu.setHeaderTitle(ticker);
            menu.add(getString(R.string.menu_context_view_details)).setOnMenuItemClickListener(
                new OnMenuItemClickListener() {
                  @Override
                  public boolean onMenuItemClick(MenuItem item) {
                    startActivity(QuoteDetailsActivity.createViewFromPortfolioIntent(HomeActivity.this,
                        quote.companyId.toString(), quote.ticker, quote.portfolioId.toString()));
                    return false;
                  }
                });
            menu.add(getString(R.string.menu_context_delete)).setOnMenuItemClickListener(
                new DeletePortfolioItemListener(HomeActivity.this, handler, syncPortfolioManager,
                    quote.portfolioId.toString(),
                    quote.ticker,
                    quote.companyId.toString()));
            // The move item is offered only when portfolioManager returns a positive count for
            // this company id. portfolioManager is set together with syncPortfolioManager, so it
            // is non-null here.
            if (portfolioManager.getPortfolioCountExcludingCompany(String.valueOf(quote.companyId)) > 0) {
                menu.add(getString(R.string.menu_context_change_port)).setOnMenuItemClickListener(
                    new MovePortfolioItemListener(HomeActivity.this,
                		syncPortfolioManager,
                        quote.portfolioId.toString(),
                        quote.ticker,
                        quote.companyId.toString()));
            }
        }
      }
  }

  /**
   * Three entry points lead to one launcher. Market rows use onItemClick with the adapter id and
   * no portfolio. Portfolio rows use onClick or onChildClick with the view id (the company id) and
   * the tag's portfolio id. clickView opens the portfolio form of quote details only when a
   * portfolio id is present.
   */
  static class QuoteDetailsLauncher implements OnItemClickListener, View.OnClickListener,
      ExpandableListView.OnChildClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      PortfolioQuote quote = (PortfolioQuote) view.getTag();
      if (quote != null) {
        clickView(view, id, null /* portfolioId */, quote.ticker);
      }
    }

    @Override
    public void onClick(View view) {
      PortfolioQuote quote = (PortfolioQuote) view.getTag();
      clickView(view, (long) view.getId(), quote.portfolioId, quote.ticker);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view,
        int groupPosition, int childPosition, long id) {
      PortfolioQuote quote = (PortfolioQuote) view.getTag();
      clickView(view, (long) view.getId(), quote.portfolioId, quote.ticker);
      // Returning true marks the child click as handled.
      return true;
    }

    private void clickView(View view,
        Long companyId,
        Long portfolioId,
        String ticker) {
      Context context = view.getContext();
      if (portfolioId != null) {
        context.startActivity(QuoteDetailsActivity.createViewFromPortfolioIntent(
            context,
            companyId.toString(),
            ticker, portfolioId.toString()));
      } else {
        context.startActivity(QuoteDetailsActivity.createViewIntent(
            context,
            companyId.toString(),
            ticker));
      }
    }
  }

  /**
   * The tag stored on every quote row. The constructor rejects a ticker without a colon with
   * IllegalArgumentException; for example "GOOG" throws and "NASDAQ:GOOG" passes. portfolioId is
   * null for market summary rows.
   */
  private static class PortfolioQuote {
    public PortfolioQuote(Long portfolioId, String ticker, Long companyId) {
      if (ticker.indexOf(":") == -1) {
          throw new IllegalArgumentException(
              "Expected ticker in format exch:sym, got " + ticker);
        }
      this.portfolioId = portfolioId;
      this.ticker = ticker;
      this.companyId = companyId;
    }

    Long portfolioId;
    String ticker;
    Long companyId;
  }
  
  /**
   * The constants are passed to the content provider as the query's sort order. Casting lcp to
   * float sorts numerically, so "10.5" ranks above "9.8" in descending order, whereas text order
   * would put "9.8" first. As an inner class it can call getString; any mode other than the two
   * percent modes gets an empty title.
   */
  public class PortfolioSorter {
      static final String SORT_BY_DEFAULT = "";
      static final String SORT_BY_PERC_CHANGE_ASC  = " CAST(lcp as float) ASC";
      static final String SORT_BY_PERC_CHANGE_DESC = " CAST(lcp as float) DESC";
      
      public String getTitleForSort(String sortMode) {
    	  if (sortMode.equals(SORT_BY_PERC_CHANGE_DESC)) {
    		  return getString(R.string.sort_mode_top_movers_gain);
    	  } else if (sortMode.equals(SORT_BY_PERC_CHANGE_ASC)) {
    		  return getString(R.string.sort_mode_top_movers_losers);
    	  } else {
    		  return "";
    	  }
      }
  }
}
