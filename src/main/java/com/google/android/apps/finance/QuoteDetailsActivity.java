/*
 * Shows one quote's details screen, made of a price summary, a chart image with selectable periods
 * and a news list, all for the ticker and company id carried in a view intent. view() starts three
 * loads at once: quote details on a new thread, and the chart and news through DataManager. Their
 * notifiers post UI work through the handler, and each one advances the window progress bar by
 * calling onProgress. When the quote arrives, the period labels are chosen by fund type, the
 * summary views are filled, and a content observer on the company's row re-reads the store to
 * refresh the summary on every change. Chart periods change by tap, fling or picker dialog; each
 * change is stored with PreferenceUtils and the chart is fetched again.
 */
package com.google.android.apps.finance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.finance.client.FinanceDatabaseProvider;
import com.google.android.apps.finance.data.ChartItem;
import com.google.android.apps.finance.data.CompanyQuoteItem;
import com.google.android.apps.finance.data.CompanyQuoteManager;
import com.google.android.apps.finance.data.DataManager;
import com.google.android.apps.finance.data.NewsItem;
import com.google.android.apps.finance.portfolio.PortfolioManagerHelper;
import com.google.android.apps.finance.portfolio.SyncPortfolioManager;
import com.google.android.apps.finance.quotegrid.UpdateTimeFormatter;
import com.google.android.apps.finance.utils.LauncherClickListener;
import com.google.android.apps.finance.view.NewsItemArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This activity represents a quote details screen.
 */
public class QuoteDetailsActivity extends Activity {

  /**
   * The handler used to post UI updates to the main thread
   */
  final Handler handler = new Handler();

  /**
   * Fetches the quote list for a ticker; it is called only from the thread started in
   * fetchQuoteDetailsAsync.
   */
  CompanyQuoteManager companyQuoteManager;

  /**
   * Cursor read most recently by the observer; it is closed and replaced on each change, and the
   * activity manages it while it is held.
   */
  Cursor cursor;

  /**
   * One observer for the whole activity life. It is re-registered for the current company id on
   * each quote and on resume.
   */
  CompanyQuoteObserver quoteObserver = new CompanyQuoteObserver();

  /**
   * Built in onCreate from the stored account name and token, then handed to the portfolio add and
   * remove helpers.
   */
  SyncPortfolioManager syncPortfolioManager;

  /**
   * Written from the fetching thread once exactly one quote comes back. While it is null,
   * existsInPortfolio reports false and onResume skips registering the observer.
   */
  CompanyQuoteItem quoteItem = null;

  /**
   * Switched to foreground in onResume and to background in onPause.
   */
  private QuoteUpdaterManager quoteManager;

  private DataManager dataManager;

  /**
   * Short labels for the period strip, loaded in onCreate. The matching Long arrays hold the
   * picker dialog entries, and the dialog maps row i to entry i here, so each pair must keep the
   * same order and length.
   */
  private String[] periods;
  private String[] periodsLong;
  private String[] periodsMufunds;
  private String[] periodsLongMufunds;
  
  /**
   * Points at either the regular or the mutual-fund arrays once a quote has been shown. It stays
   * null until then, which makes flings and the picker dialog do nothing.
   */
  private String[] currentPeriods;
  private String[] currentPeriodsLong;
  
  /**
   * Four onProgress calls make up a full load: one in view(), one for the quote result or failure,
   * one for the chart, and one for the news.
   */
  private static final int EXPECTED_PROGRESS_TICKS = 4;

  /**
   * Each id also serves as the item's order in the menu.
   */
  private static final int MENU_SEARCH = 0;
  private static final int MENU_REFRESH = 2;
  private static final int MENU_ADD_TO_PORTFOLIO = 3;
  private static final int MENU_REMOVE_FROM_PORTFOLIO = 3;
  private static final int MENU_PREFS = 4;

  /**
   * Chosen from the quote's exchange. It selects the period arrays and which stored chart period
   * PreferenceUtils reads and writes.
   */
  private Boolean isMutualFund = false;

  private View chartProgressView = null;

  private View chartProgressBarVew = null;

  private ImageView chartView = null;

  ListView newsView = null;

  /**
   * Maps each visible period label to its TextView. addPeriodTextViews rebuilds it for each quote.
   */
  private Map<String, TextView> period2Textview = new HashMap<String, TextView>();

  /**
   * Horizontal velocity of the fling that started the current chart load, or 0 for loads started
   * any other way. Its sign picks the slide direction of both the out and the in animation, and it
   * is cleared once the new chart is shown.
   */
  volatile float lastDirection = 0;
  
  /**
   * Receives every touch on the chart through ChartTouchListener. A tap opens the period picker
   * and a fling steps to a neighbouring period.
   */
  GestureDetector gestureDetector = new GestureDetector(
      new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
          showPickChartPeriodDialog();
          return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {

          // Flings slower than 5 pixels per second horizontally, or before a quote has set the
          // periods, change nothing but are still consumed.
          if (currentPeriods != null && (velocityX > 5.0f || velocityX < -5.0f)) {

            // The stored period for the current fund type; it may not be one of the current
            // labels.
            String period =
                PreferenceUtils.getChartPeriod(QuoteDetailsActivity.this,
                    isMutualFund);

            // falls back to the first period when the current one is unknown
            int currentIndex = 0;
            for (int i = 0; i < currentPeriods.length; i++) {
              if (currentPeriods[i].equals(period)) {
                currentIndex = i;
                break;
              }
            }
            
            // A negative velocityX (a fling to the left) moves to the next entry and a positive
            // one moves to the previous entry. Both clamp at the ends: with five periods, a left
            // fling at index 4 stays at 4 and still reloads the chart.
            int newIndex;
            if (velocityX < 0) {
              newIndex = Math.min(currentIndex + 1, currentPeriods.length - 1);
            } else {
              newIndex = Math.max(currentIndex - 1, 0);
            }
            // Recorded before changeChartPeriod so that its out animation, and the in animation
            // when the chart arrives, both follow this fling.
            lastDirection = velocityX;
            changeChartPeriod(currentPeriods[newIndex]);
          }
          return true;
        }
      });

  /**
   * Receives news from DataManager on a background thread and applies it on the UI thread. Cached
   * and fresh lists take the same path, and either a success or a failure counts as one progress
   * tick.
   */
  private CachedResultNotifier<List<NewsItem>> newsResultNotifier =
      new CachedResultNotifier<List<NewsItem>>() {
        // Hides the news header and empties the list. An empty result is routed here too.
        public void invalidResult(Throwable t) {
          handler.post(new Runnable() {
            public void run() {
              onProgress();
              findViewById(R.id.news_item_header).setVisibility(View.GONE);
              newsView.setAdapter(new NewsItemArrayAdapter(
                  newsView.getContext(), new ArrayList<NewsItem>(),
                  R.layout.news_item));
            }
          });
        }

        public void resultAvailable(final List<NewsItem> result) {
          handler.post(new Runnable() {
            public void run() {
              onProgress();

              if (result.size() > 0) {
                findViewById(R.id.news_item_header).setVisibility(View.VISIBLE);
                QuoteDetailsActivity.this.newsView
                    .setAdapter(new NewsItemArrayAdapter(newsView.getContext(),
                        result, R.layout.news_item));
                QuoteDetailsActivity.this.newsView.setFocusable(true);

                QuoteDetailsActivity.this.newsView
                    .setOnItemClickListener(new OnItemClickListener() {
                      public void onItemClick(AdapterView<?> adapterView,
                          View target, int position, long itemID) {
                        // Positions include the two header views added in onCreate: 0 is the
                        // summary (added as not selectable), 1 is the chart, and news items start
                        // at 2.
                        switch (position) {
                          case 0:
                            break;
                          case 1:
                            showPickChartPeriodDialog();
                            break;
                          default:
                            // The list's header-aware adapter offsets the position, so this
                            // returns the news item itself.
                            NewsItem item =
                                (NewsItem) QuoteDetailsActivity.this.newsView
                                    .getItemAtPosition(position);
                            startActivity(NewsDetailActivity
                                .createIntent(getApplicationContext(),
                                    item.link));
                        }
                      }
                    });
              } else {
                // An empty list is shown the same way as a failed load.
                invalidResult(null);
              }
            }
          });
        };

        public void cachedResultAvailable(final List<NewsItem> newsList) {
          resultAvailable(newsList);
        }
      };

  /**
   * Chart results arrive off the UI thread, so each outcome posts its view changes through the
   * handler.
   */
  private CachedResultNotifier<ChartItem> chartResultNotifier =
      new CachedResultNotifier<ChartItem>() {

        @Override
        public void invalidResult(Throwable t) {
          // Posts the network error dialog on its own.
          loadFailed();
          // Called on the fetching thread, so the views change on the UI thread.
          handler.post(new Runnable() {
            public void run() {
              setChartLoading(false);
              onProgress();
            }
          });
        }

        @Override
        public void resultAvailable(final ChartItem item) {
          handler.post(new Runnable() {
            public void run() {
              setChartLoading(false);
              ImageView chartView =
                  (ImageView) QuoteDetailsActivity.this
                      .findViewById(R.id.image_chart);
              // The new chart slides in only when a fling started the load; the direction follows
              // the velocity's sign.
              if (lastDirection != 0) {
                chartView.startAnimation(AnimationUtils.makeInAnimation(
                    QuoteDetailsActivity.this, lastDirection > 0));
              }
              chartView.setImageBitmap(item.bitmap);
              // Clears the force-refresh flag that view(true) sets, once a chart has actually been
              // shown.
              PreferenceUtils.setForceRefresh(getApplicationContext(), false);
              onProgress();
              lastDirection = 0;
            }
          });
        }

        @Override
        public void cachedResultAvailable(ChartItem chartItem) {
          resultAvailable(chartItem);
        }

      };

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    // Request Window Features
    requestWindowFeature(Window.FEATURE_PROGRESS);
    // Both progress features must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    // Typing on this screen starts a local search.
    setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

    // Inflate our UI from its XML layout description.
    setContentView(R.layout.quote_details_view);

    // Create our data manager
    companyQuoteManager = new CompanyQuoteManager();
    dataManager = new DataManager(this);


    LayoutInflater inflater = LayoutInflater.from(this);
    // Headers must be added before an adapter is set. The summary and footer are not selectable
    // and the chart header is, which shifts every news position by two in the click handler.
    ListView listView = (ListView) findViewById(R.id.news_list);
    listView.addHeaderView(inflater.inflate(R.layout.details_summary_view,
        null), null, false);
    listView.addHeaderView(inflater.inflate(R.layout.details_chart_view, null),
        null, true);
    listView.addFooterView(inflater.inflate(R.layout.bottom_border, null), null,
        false);
    quoteManager =
        new QuoteUpdaterManager(this, PreferenceUtils.getSharedPrefs(this));

    syncPortfolioManager =
        new SyncPortfolioManager(this, PreferenceUtils.getAccountName(this),
            PreferenceUtils.getAccountToken(this));

    // Cache the chart progress View and chart view
    chartProgressView = findViewById(R.id.progress);
    // The spinner, progress bar and image are cached so setChartLoading can toggle them without
    // lookups.
    chartProgressBarVew = findViewById(R.id.chart_progress);
    chartView = (ImageView) findViewById(R.id.image_chart);

    // add touch listener for fling
    chartView.setOnTouchListener(new ChartTouchListener());

    // cache the news view
    newsView = (ListView) findViewById(R.id.news_list);

    // Cache chart period labels
    periods = getResources().getStringArray(R.array.intervals);
    // Regular and mutual-fund label sets are both loaded here; view() picks one of them once the
    // exchange is known.
    periodsMufunds = getResources().getStringArray(R.array.intervals_mufunds);

    periodsLong = getResources().getStringArray(R.array.intervals_long);
    periodsLongMufunds = getResources().getStringArray(R.array.intervals_long_mufunds);

    final Intent intent = getIntent();
   
    // Only view intents are handled. Any other action throws during creation.
    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      view(false);
    } else {
      throw new RuntimeException("Unable to find ticker for " + getIntent());
    }

  }

  /**
   * Requires currentPeriods to be set, so it is called only after a quote arrives. It replaces the
   * period strip and the label map with one clickable label per period; a click opens the picker
   * dialog. The stored period is then highlighted, and if it is not among the current labels, the
   * first label is chosen and the chart reloads.
   */
  void addPeriodTextViews() {

    LayoutInflater inflater = LayoutInflater.from(this);

    LinearLayout layout =
        (LinearLayout) findViewById(R.id.period_layout_items);
    
    // Clearing both prevents labels of the other fund type from remaining after the type changes.
    layout.removeAllViews();
    
    period2Textview.clear();

    for (int i = 0; i < currentPeriods.length; i++) {
      TextView periodTextView =
          (TextView) inflater.inflate(R.layout.chart_view_period, null);
      layout.addView(periodTextView);
      periodTextView.setText(currentPeriods[i]);
      periodTextView.setOnClickListener(new ChartPeriodMenuClickedListener(currentPeriods[i]));
      period2Textview.put(currentPeriods[i], periodTextView);
    }
    
    resetSelectedChartPeriod(PreferenceUtils.getChartPeriod(this, isMutualFund));
    
  }

  /**
   * The "id" extra put in by both intent factories; it keys the store lookups, the observer URI
   * and the news fetch.
   */
  String getCompanyIdFromIntent() {
    return getIntent().getStringExtra("id");
  }

  private String getTickerFromIntent() {
    return getIntent().getStringExtra("s");
  }

  /**
   * Reads the portfolio extra and then replaces it with null, so only the first menu preparation
   * after an intent sees it and later calls return null.
   */
  private String getPortfolioFromIntent() {
    String portfolio =
        getIntent().getStringExtra("portfolioId");
    getIntent().putStringArrayListExtra("portfolioId", null);
    return portfolio;
  }

  /**
   * Reports true when the portfolio company table holds any row for the quote's company id, in any
   * portfolio.
   */
  private boolean existsInPortfolio() {
    boolean in_portfolio = false;
    if (quoteItem != null && quoteItem.id != null) {
      // Query portfolio company table
      Cursor c =
          this.getContentResolver().query(
              FinanceDatabaseProvider.URI_PORTFOLIO_COMPANY,
              new String[] {
                  FinanceDatabaseProvider.Fields.PORTFOLIO_ID.toString(),
                  FinanceDatabaseProvider.Fields.PORTFOLIO_NAME.toString(),
                  FinanceDatabaseProvider.Fields.COMPANY_ID.toString() },
              FinanceDatabaseProvider.Fields.COMPANY_ID + "=?",
              new String[] { String.valueOf(quoteItem.id) }, null);
      in_portfolio = c.getCount() > 0;
      c.close();
    }
    return in_portfolio;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The updater runs in foreground mode only while this screen is resumed.
    quoteManager.startForeground();
    // onPause unregistered the observer; once a quote has been shown it follows the store again.
    if (quoteItem != null) {
      // Uses the current intent's id, which onNewIntent keeps up to date.
      registerContentObserver(getCompanyIdFromIntent());
    }

    if (PreferenceUtils.lastSearchNoResults(this)) {
      // The last search found nothing, so open the search again.
      this.onSearchRequested();
      // Clearing the flag means the search reopens only once per failed search.
      PreferenceUtils.resetLastSearchFailedState(this);
    }
  }

  /**
   * Reuses this activity for a new quote. The intent is replaced so every getter reads the new
   * extras, and the progress bar restarts from its beginning before the loads begin.
   */
  @Override
  protected void onNewIntent(Intent newIntent) {
    super.onNewIntent(newIntent);

    // Without this call, getIntent keeps returning the intent that first started the activity.
    setIntent(newIntent);
    resetProgress();
    getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_START);
    view(false);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // While paused, the updater runs in background mode and store changes no longer refresh the
    // summary.
    quoteManager.startBackground();
    unregisterContentObserver();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removes the observer registration when the activity is destroyed.
    unregisterContentObserver();
  }

  /**
   * Returns an Intent that can be started with
   * {@link android.app.Activity#startActivity(Intent)} to view
   * quote details for the company with the provided tickerId.
   * 
   * @param context The {@link Context} in which this intent will be started.
   * @param id The id of the company whose details should be shown.
   * @param tickerId The tickerId of the company whose details should be shown.
   * @return the created view intent.
   */
  public static Intent createViewIntent(Context context, String id,
      String tickerId) {
    // The "id" and "s" keys must match getCompanyIdFromIntent and getTickerFromIntent.
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.putExtra("id", id);
    intent.putExtra("s", tickerId);
    intent.setClass(context, QuoteDetailsActivity.class);
    return intent;
  }

  /**
   * Same as createViewIntent, but it also carries the portfolio id that the remove menu item uses.
   * getPortfolioFromIntent consumes that extra.
   */
  public static Intent createViewFromPortfolioIntent(Context context,
      String id, String tickerId, String portfolio) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.putExtra("id", id);
    intent.putExtra("s", tickerId);
    intent.putExtra("portfolioId", portfolio);
    intent.setClass(context, QuoteDetailsActivity.class);
    return intent;
  }

  /**
   * Number of onProgress calls since the last reset; read and written only inside the synchronized
   * methods.
   */
  private int progressTicks;

  /**
   * Window.PROGRESS_END is 10000, so each tick adds 10000 / 4 = 2500. Ticks 1 to 4 show 2500,
   * 5000, 7500 and 10000, and any further ticks stay capped at 10000. It touches the window, so
   * callers off the UI thread use postOnProgress.
   */
  public synchronized void onProgress() {
    progressTicks++;
    int progress = Math.min(Window.PROGRESS_END, progressTicks
        * (Window.PROGRESS_END / EXPECTED_PROGRESS_TICKS));
    getWindow().setFeatureInt(Window.FEATURE_PROGRESS, progress);
  }

  public synchronized void resetProgress() {
    progressTicks = 0;
  }
  
  /**
   * Shows either the spinner pair or the chart image, never both at once.
   */
  void setChartLoading(boolean loading) {
    chartProgressView.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    chartProgressBarVew.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    chartView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
  }

  /**
   * Lets a background thread advance the progress bar.
   */
  public synchronized void postOnProgress() {
    handler.post(new Runnable() {
      public void run() {
        onProgress();
      }
    });
  }

  /**
   * Removing the dialog first makes showDialog build it again through onCreateDialog, so repeated
   * failures show one fresh dialog.
   */
  public synchronized void loadFailed() {
    handler.post(new Runnable() {
      public void run() {
        removeDialog(0);
        showDialog(0);
      }
    });
  }

  /**
   * Ignores the id; 0 is the only dialog this screen shows.
   */
  @Override
  protected Dialog onCreateDialog(int dialog) {
    return new AlertDialog.Builder(this).setTitle(R.string.network_error)
        .setMessage(R.string.network_cant_load_details).create();
  }

  /**
   * Loads the quote details, chart and news for the ticker in the current
   * intent.
   */
  void view(boolean speedUpUpdatedData) {

    // The flag is true only for the menu's refresh item.
    final Intent intent = getIntent();

    // The count restarts, then this call supplies the first of the four ticks.
    resetProgress();

    PreferenceUtils.setForceRefresh(this, speedUpUpdatedData);
    onProgress();

    final String ticker = intent.getStringExtra("s");

    // A placeholder title that setWindowTitle replaces when the quote arrives.
    setTitle("Loading : " + ticker);
    fetchQuoteDetailsAsync(ticker, new ResultNotifier<QuoteResultsHolder>() {

      // Order matters here: isMutualFund and currentPeriods must be set before addPeriodTextViews,
      // because that method reads the stored period for this fund type and iterates the chosen
      // labels.
      public void resultAvailable(final QuoteResultsHolder resultsHolder) {
        handler.post(new Runnable() {
          public void run() {
            onProgress();
            setWindowTitle(resultsHolder);
            isMutualFund = CompanyQuoteItem.isMutualFund(getExchange(resultsHolder));

            //setup intervals depending on the quote type
            if (isMutualFund){
              currentPeriods = periodsMufunds;
              currentPeriodsLong = periodsLongMufunds;
            } else {
              currentPeriods = periods;
              currentPeriodsLong = periodsLong;
            }

            addPeriodTextViews();
            populateView(resultsHolder);

            // Any earlier registration is replaced, so later store changes for this company
            // refresh the summary.
            registerContentObserver(getCompanyIdFromIntent());
          }
        });
      }

      // A failed quote only advances the progress bar; the title stays on the loading text.
      public void invalidResult(Throwable e) {
        postOnProgress();
      }

    });

    // Fetch chart image
    dataManager.getChart(ticker, chartResultNotifier);

    // fetch news item
    newsView.setFocusable(false);
    dataManager.getCompanyNewsItem(getCompanyIdFromIntent(), newsResultNotifier);
  }


  /**
   * Matches labels by their text: the match is shown bold black and all the others normal blue. If
   * nothing matches, changeChartPeriod is called with the first label, which calls back here once
   * with a label that now matches.
   */
  private void resetSelectedChartPeriod(String period) {
    boolean found = false;
    for (TextView periodTextView : period2Textview.values()) {
      if (period.equals(periodTextView.getText())) {
        periodTextView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        periodTextView.setTextColor(Color.BLACK);
        found = true;
      } else {
        periodTextView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        periodTextView.setTextColor(Color.BLUE);
      }
    }
    
    if (!found) {
      changeChartPeriod(currentPeriods[0]);
    }

  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // The menu is rebuilt on every preparation so the portfolio item reflects current membership.
    menu.clear();
    final MenuItem searchItem = menu.add(Menu.NONE, MENU_SEARCH, MENU_SEARCH, R.string.menu_search);
    searchItem.setIcon(R.drawable.ic_menu_search);
    searchItem.setAlphabeticShortcut('S');
    searchItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {
        return onSearchRequested();
      }
    });
    MenuItem menuItem = menu.add(Menu.NONE, MENU_REFRESH, MENU_REFRESH, R.string.menu_refresh);
    menuItem.setIcon(R.drawable.ic_menu_refresh);
    menuItem.setAlphabeticShortcut('r');
    menuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {
        // Reloads everything with the force-refresh flag set.
        QuoteDetailsActivity.this.view(true);
        return true;
      }
    });
    addPortfolioChangeMenu(menu);

    MenuItem prefsItem =
        menu.add(Menu.NONE, MENU_PREFS, MENU_PREFS, "Settings");
    prefsItem.setIcon(R.drawable.ic_menu_preferences);
    prefsItem.setOnMenuItemClickListener(new LauncherClickListener(this,
        FinancePreferencesActivity.class));

    return true;
  }

  /**
   * Offers add when the company is in no portfolio and remove otherwise. existsInPortfolio is true
   * only when quoteItem is set, so the remove branch can read it. The remove item keys the entry
   * as exchange and ticker joined by a colon, for example "A:B".
   */
  private void addPortfolioChangeMenu(Menu menu) {
    // Called before the membership check on every menu preparation, so the portfolio extra is
    // consumed even when the add item is shown.
    String portfolioName = getPortfolioFromIntent();
    if (!existsInPortfolio()) {
      MenuItem menuItem =
          menu.add(Menu.NONE, MENU_ADD_TO_PORTFOLIO, MENU_ADD_TO_PORTFOLIO,
              R.string.quote_details_view_add_to_portfolio);
      menuItem.setIcon(R.drawable.ic_menu_add);
      menuItem.setAlphabeticShortcut('a');
      menuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
          QuoteDetailsActivity.this.addToPortfolio();
          return true;
        }
      });
    } else {
      MenuItem menuItem =
          menu.add(Menu.NONE, MENU_REMOVE_FROM_PORTFOLIO, MENU_REMOVE_FROM_PORTFOLIO,
              R.string.quote_details_view_remove_from_portfolio);
      menuItem.setIcon(android.R.drawable.ic_menu_delete);
      menuItem.setAlphabeticShortcut('r');
      menuItem.setOnMenuItemClickListener(new DeletePortfolioItemListener(this,
          handler, syncPortfolioManager, portfolioName, quoteItem.exchange
              + ":" + quoteItem.ticker, getCompanyIdFromIntent()));
    }
  }

  /**
   * The exchange is read back from the summary map rather than from quoteItem.
   */
  String getExchange(QuoteResultsHolder resultsHolder) {
    return resultsHolder.getResourceIdMap().get(R.id.exchange);
  }

  /**
   * Produces a title of the form "Name (Exchange)".
   */
  void setWindowTitle(QuoteResultsHolder resultsHolder) {
    setTitle(resultsHolder.getResourceIdMap().get(R.id.name) + " ("
            + getExchange(resultsHolder) + ")");
  }

  void addToPortfolio() {
    // Stores the menu title before the helper runs.
    PreferenceUtils.setPortfolioMenuTitle(this, getString(R.string.menu_context_title_add));
    new PortfolioManagerHelper(this, handler, syncPortfolioManager)
        .addItemToPortfolio(quoteItem);
  }

  /**
   * Starts a new thread on each call. The quote list becomes a map from view ids to display
   * strings plus two down flags, and the caller's notifier receives either that holder or the
   * failure on the fetching thread.
   */
  private void fetchQuoteDetailsAsync(final String ticker,
      final ResultNotifier<QuoteResultsHolder> resultNotifier) {

    new Thread(new Runnable() {

      @Override
      public void run() {
        companyQuoteManager.getCompanyQuotes(ticker, false,
            new ResultNotifier<List<CompanyQuoteItem>>() {

              @Override
              public void invalidResult(Throwable t) {
                resultNotifier.invalidResult(t);
              }

              @Override
              public void resultAvailable(List<CompanyQuoteItem> items) {
                // Any count other than exactly one, including an empty list, is reported as a
                // failure.
                if (items.size() != 1) {
                  invalidResult(null);
                  return;
                }

                final Map<Integer, String> resourceToTextMap =
                    new HashMap<Integer, String>();

                CompanyQuoteItem item = items.get(0);
                // Written off the UI thread; the menu and portfolio code read it later.
                quoteItem = item;

                // A change counts as down if it contains a minus sign anywhere: "-1.25" is down
                // and "+0.40" is up.
                boolean isQuoteDown = item.lastChange.indexOf("-") != -1;

                resourceToTextMap.put(R.id.name, item.name);
                resourceToTextMap.put(R.id.ticker, item.ticker);
                resourceToTextMap.put(R.id.exchange, item.exchange);
                resourceToTextMap.put(R.id.last_tick, item.lastQuote);
                // For example, a change of "-1.25" and a percent of "0.85" become "-1.25 (0.85%)".
                resourceToTextMap.put(R.id.last_tick_change, item.lastChange
                    + " " + formatPercent(item.lastPercChange));
                resourceToTextMap.put(R.id.open_value, item.openPrice);
                resourceToTextMap.put(R.id.high_value, item.highPrice);
                resourceToTextMap.put(R.id.low_value, item.lowPrice);
                resourceToTextMap.put(R.id.mktcap_value, item.marketCap);
                resourceToTextMap.put(R.id.high_52wk_value, item.high52);
                resourceToTextMap.put(R.id.low_52wk_value, item.low52);
                resourceToTextMap.put(R.id.vol_value, item.volume);
                resourceToTextMap.put(R.id.avg_vol_value, item.aveVolume);

                if (CompanyQuoteItem.isExchangeOpen(item)) {
                  resourceToTextMap.put(R.id.time_label, getResources()
                      .getString(R.string.trading));
                  resourceToTextMap.put(R.id.time_message,
                      UpdateTimeFormatter.formatGoogleFinanceDateTime(item.lastQuoteTime));
                } else {
                  // With the market closed, the label is the time text up to its first comma, so
                  // "X, Y" gives "X". The text must contain a comma, or substring(0, -1) throws.
                  resourceToTextMap.put(R.id.time_label,
                      item.lastQuoteTime.substring(0, item.lastQuoteTime
                          .indexOf(',')));
                  resourceToTextMap.put(R.id.time_message, getResources()
                      .getString(R.string.closed));
                }

                boolean isAfterHoursDown = false;
                
                // The after-hours entries are added only when an extended quote exists; otherwise
                // populateView leaves those views as they were.
                if (item.elastQuote.length() > 0) {
                  isAfterHoursDown = item.elastChange.indexOf("-") != -1;
                  String afterHoursQuoteChange =
                      item.elastChange + " " + formatPercent(item.elastPercChange);

                  resourceToTextMap.put(R.id.afterhours_label, getResources()
                      .getString(R.string.after_hours));
                  resourceToTextMap.put(R.id.afterhours_quote, item.elastQuote);
                  resourceToTextMap.put(R.id.afterhours_quote_change, afterHoursQuoteChange);
                  // Only the text after the first comma is formatted. With no comma, indexOf gives
                  // -1, so the whole string is used.
                  resourceToTextMap.put(R.id.afterhours_time,
                      UpdateTimeFormatter
                          .formatGoogleFinanceDateTime(item.elastQuoteTime
                              .substring(item.elastQuoteTime.indexOf(',') + 1)));
                }

                resultNotifier.resultAvailable(new QuoteResultsHolder(
                    resourceToTextMap, isQuoteDown, isAfterHoursDown));
              }

            });

      }
    }).start();

  }

  /**
   * Sets text only on views whose ids appear in the map and skips any view that is not a TextView.
   * The two change fields are coloured red or green from the holder's flags, and the four
   * after-hours fields get a size of 14.
   */
  void populateView(QuoteResultsHolder resultsHolder) {
    for (Map.Entry<Integer, String> entry : resultsHolder.getResourceIdMap()
        .entrySet()) {
      Integer resourceId = entry.getKey();
      String value = entry.getValue();
      View view = findViewById(resourceId);
      if (view instanceof TextView) {
        TextView targetView = (TextView) view;
        targetView.setText(value);
        if (resourceId == R.id.last_tick_change) {
          targetView.setTextColor(getResources().getColor(
              resultsHolder.isDown ? R.drawable.down_red : R.drawable.up_green));
        }
        if (resourceId == R.id.afterhours_quote_change) {
          targetView.setTextColor(getResources().getColor(
              resultsHolder.isAfterHoursDown ? R.drawable.down_red : R.drawable.up_green));
        }

        if (resourceId == R.id.afterhours_label || resourceId == R.id.afterhours_quote 
            || resourceId == R.id.afterhours_quote_change || resourceId == R.id.afterhours_time) {
          targetView.setTextSize(14.0f);
        }
      }
    }
  }

  /**
   * Wraps the value unchanged, with no rounding or sign: "0.85" becomes "(0.85%)".
   */
  public static String formatPercent(String val) {
    return "(" + val + "%)";
  }

  /**
   * Re-reads the company row by the intent's id on every store change. It builds the same map as
   * fetchQuoteDetailsAsync, with column indexes taken from the projection order in
   * createCompanyCursor, and posts it to populateView.
   */
  class CompanyQuoteObserver extends ContentObserver {

    public CompanyQuoteObserver() {
      // Constructed with the handler, so onChange is delivered on the handler's thread.
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      // Each change reads a new cursor, so the one read last time is closed first.
      if (cursor != null) {
        // The activity must stop managing the cursor before it is closed, or the activity would
        // later act on a closed cursor.
        stopManagingCursor(cursor);
        cursor.close();
      }
      cursor = createCompanyCursor(getCompanyIdFromIntent());
      startManagingCursor(cursor);
      // When no row matches, nothing is refreshed.
      if (cursor.moveToFirst()) {
        final Map<Integer, String> resourceToTextMap =
            new HashMap<Integer, String>();
        // Index 5 is the last-change column; a minus sign in it means down.
        boolean isQuoteDown = cursor.getString(5).indexOf("-") != -1;

        resourceToTextMap.put(R.id.name, cursor.getString(1));
        resourceToTextMap.put(R.id.ticker, cursor.getString(2));
        resourceToTextMap.put(R.id.exchange, cursor.getString(3));
        resourceToTextMap.put(R.id.last_tick, cursor.getString(4));
        resourceToTextMap.put(R.id.last_tick_change, cursor.getString(5) + " "
            + formatPercent(cursor.getString(6)));
        resourceToTextMap.put(R.id.open_value, cursor.getString(7));
        resourceToTextMap.put(R.id.high_value, cursor.getString(8));
        resourceToTextMap.put(R.id.low_value, cursor.getString(9));
        resourceToTextMap.put(R.id.mktcap_value, cursor.getString(10));
        resourceToTextMap.put(R.id.high_52wk_value, cursor.getString(11));
        resourceToTextMap.put(R.id.low_52wk_value, cursor.getString(12));
        resourceToTextMap.put(R.id.vol_value, cursor.getString(13));
        resourceToTextMap.put(R.id.avg_vol_value, cursor.getString(14));

        // Index 19 holds the last quote time and index 18 the exchange-open value. The closed
        // branch needs a comma in the time, as in fetchQuoteDetailsAsync.
        String quotetime = cursor.getString(19);

        if (CompanyQuoteItem.isExchangeOpen(cursor
            .getString(18))) {
          resourceToTextMap.put(R.id.time_label,
              getResources().getString(R.string.trading));
          resourceToTextMap.put(R.id.time_message,
              UpdateTimeFormatter.formatGoogleFinanceDateTime(quotetime));
        } else {
          resourceToTextMap.put(R.id.time_label, quotetime.substring(0,
              quotetime.indexOf(',')));
          resourceToTextMap.put(R.id.time_message,
              getResources().getString(R.string.closed));
        }

        boolean isAfterHoursDown = false;
        
        // Indexes 15, 16, 20 and 17 are the extended quote, its change, its percent and its time.
        if (cursor.getString(15).length() > 0) {
          isAfterHoursDown = cursor.getString(16).indexOf("-") != -1; 
          String afterHoursQuoteChange =  cursor.getString(16) + " " + formatPercent(cursor.getString(20));
          resourceToTextMap.put(R.id.afterhours_label, getResources()
              .getString(R.string.after_hours));
          resourceToTextMap.put(R.id.afterhours_quote, cursor.getString(15));
          resourceToTextMap.put(R.id.afterhours_quote_change, afterHoursQuoteChange);
          resourceToTextMap
              .put(
                  R.id.afterhours_time,
                  UpdateTimeFormatter.formatGoogleFinanceDateTime(cursor
                      .getString(17).substring(
                          cursor.getString(17).indexOf(',') + 1)));
        }
        
        final QuoteResultsHolder resultsHolder =
            new QuoteResultsHolder(resourceToTextMap, isQuoteDown, isAfterHoursDown);
        handler.post(new Runnable() {

          @Override
          public void run() {
            populateView(resultsHolder);
          }
        });
      }
    }
  }

  /**
   * Despite the parameter name, callers pass the company id, which is matched against _ID. The
   * projection's order fixes indexes 0 to 20 that the observer reads, so reordering or inserting
   * columns breaks it.
   */
  Cursor createCompanyCursor(String tickerId) {
    return this.getContentResolver().query(
        FinanceDatabaseProvider.URI_COMPANY,
        new String[] {
            FinanceDatabaseProvider.CompanyQuotesTable._ID.toString(),
            FinanceDatabaseProvider.CompanyQuotesTable.COMPANY_NAME.toString(),
            FinanceDatabaseProvider.CompanyQuotesTable.TICKER.toString(),
            FinanceDatabaseProvider.CompanyQuotesTable.EXCHANGE.toString(),
            FinanceDatabaseProvider.CompanyQuotesTable.LAST_QUOTE.toString(),
            FinanceDatabaseProvider.CompanyQuotesTable.LAST_CHANGE.toString(),
            FinanceDatabaseProvider.CompanyQuotesTable.LAST_CHANGE_PERC
                .toString(),
            FinanceDatabaseProvider.CompanyQuotesTable.OPEN_PRICE.toString(),
            FinanceDatabaseProvider.CompanyQuotesTable.HIGH_PRICE.toString(),
            FinanceDatabaseProvider.CompanyQuotesTable.LOW_PRICE.toString(),
            FinanceDatabaseProvider.CompanyQuotesTable.MARKETCAP.toString(),
            FinanceDatabaseProvider.CompanyQuotesTable.HIGH_52.toString(),
            FinanceDatabaseProvider.CompanyQuotesTable.LOW_52.toString(),
            FinanceDatabaseProvider.CompanyQuotesTable.VOLUME.toString(),
            FinanceDatabaseProvider.CompanyQuotesTable.AVE_VOLUME.toString(),
            FinanceDatabaseProvider.CompanyQuotesTable.E_LAST_QUOTE.toString(),
            FinanceDatabaseProvider.CompanyQuotesTable.E_LAST_CHANGE.toString(),            
            FinanceDatabaseProvider.CompanyQuotesTable.E_LAST_QUOTE_TIME.toString(),
            FinanceDatabaseProvider.CompanyQuotesTable.EXCHANGE_OPEN.toString(),
            FinanceDatabaseProvider.CompanyQuotesTable.LAST_QUOTE_TIME.toString(),
            FinanceDatabaseProvider.CompanyQuotesTable.E_LAST_CHANGE_PECC.toString()},
        FinanceDatabaseProvider.CompanyQuotesTable._ID.toString() + "=?",
        new String[] { tickerId }, null);
  }

  private void unregisterContentObserver() {
    // The observer is a field created at construction, so unregistering is tried even when no
    // registration was made.
    if (quoteObserver != null) {
      getContentResolver().unregisterContentObserver(quoteObserver);
    }
  }

  /**
   * Watches the company URI with the id appended, and its descendants too, since the flag is true.
   */
  void registerContentObserver(String companyId) {
    // Registering twice would deliver each change twice.
    unregisterContentObserver();
    getContentResolver().registerContentObserver(
        FinanceDatabaseProvider.URI_COMPANY.buildUpon().appendPath(companyId)
            .build(), true, quoteObserver);

  }

  /**
   * Builds a new dialog on every call, listing the long labels. The chosen row indexes
   * currentPeriods, so both current arrays must line up.
   */
  void showPickChartPeriodDialog() {
    // The periods are known only once a quote has been shown.
    if (currentPeriodsLong == null) {
      return;
    }

    // Select Chart view Period dialog
    ListView displayListView = new ListView(this);
    displayListView.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT));
    displayListView.setAdapter(new ArrayAdapter<CharSequence>(this,
        android.R.layout.simple_list_item_1, currentPeriodsLong));

    final Dialog dialog =
        new AlertDialog.Builder(this).setTitle(R.string.chart_select_title)
            .setView(displayListView).setInverseBackgroundForced(true).create();

    displayListView.setOnItemClickListener(new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> adapterView, View target,
          int position, long itemId) {
        changeChartPeriod(currentPeriods[position]);
        dialog.dismiss();
      }
    });

    dialog.show();
  }

  /**
   * Stores the period first, then highlights it, plays the out animation if a fling started this,
   * shows the spinner and requests the chart. resetSelectedChartPeriod can call back here when the
   * period is unknown.
   */
  void changeChartPeriod(String period) {
    PreferenceUtils.setChartPeriod(getApplicationContext(), isMutualFund,
        period);

    // set selected period
    resetSelectedChartPeriod(period);

    if (lastDirection != 0) {
      Animation animation =
          AnimationUtils.makeOutAnimation(this, lastDirection > 0);
      chartView.startAnimation(animation);
    }
    
    setChartLoading(true);

    // trigger update
    dataManager.getChart(getTickerFromIntent(), chartResultNotifier);
  }

  /**
   * Consumes every touch, including the first down event, so the gesture detector receives whole
   * sequences and can report taps and flings.
   */
  class ChartTouchListener implements View.OnTouchListener {
      
      public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
      }
  }

  /**
   * A menu click applies its own period directly, but a click on a period label only opens the
   * picker and does not use the stored period.
   */
  class ChartPeriodMenuClickedListener
      implements OnMenuItemClickListener, View.OnClickListener {

    private final String period;

    ChartPeriodMenuClickedListener(String period) {
      this.period = period;
    }

    public boolean onMenuItemClick(MenuItem item) {
      changeChartPeriod(period);
      return true;
    }

    public void onClick(View v) {
      showPickChartPeriodDialog();
    }
    
  }

  /**
   * Carries the view-id-to-text map and the two down flags from a fetch or the observer to
   * populateView. The map is kept by reference, not copied.
   */
  private static class QuoteResultsHolder {
    final Map<Integer, String> resourceIdMap;
    final boolean isDown;
    final boolean isAfterHoursDown;

    public QuoteResultsHolder(Map<Integer, String> resourceIdMap,
        boolean isQuoteDown, boolean isAfterHoursDown) {
      this.resourceIdMap = resourceIdMap;
      this.isDown = isQuoteDown;
      this.isAfterHoursDown = isAfterHoursDown;
    }

    public Map<Integer, String> getResourceIdMap() {
      return resourceIdMap;
    }
  }
}
