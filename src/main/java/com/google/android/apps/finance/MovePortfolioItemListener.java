package com.google.android.apps.finance;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import com.google.android.apps.finance.client.FinanceDatabaseProvider;
import com.google.android.apps.finance.portfolio.SyncPortfolioManager;

/**
 * Moves a portfolio item by opening the add-item screen and deleting the item from its current
 * portfolio on a background thread.
 */
public class MovePortfolioItemListener implements MenuItem.OnMenuItemClickListener {
  
  // Intent id should someone want to distinguish where an 
  // add/delete request comes from.
  public static final String INTENT_ID = "move_port_listener";
  
  final Activity activity;
  final SyncPortfolioManager syncPortfolioManager;

  final String portfolioid;
  final String ticker;
  final String id;

  public MovePortfolioItemListener(Activity activity,
      SyncPortfolioManager syncPortfolioManager, String portfolioid,
      String ticker, String id) {
    super();
    this.activity = activity;
    this.syncPortfolioManager = syncPortfolioManager;
    this.portfolioid = portfolioid;
    this.ticker = ticker;
    this.id = id;
  }

  public boolean onMenuItemClick(MenuItem item) {
    new Thread(new Runnable() {
      public void run() {
        // Set the portfolio title back to move
        PreferenceUtils.setPortfolioMenuTitle(activity,
            activity.getString(R.string.menu_context_title_move));
        
        // Activity should start addItemToPortfolio intent
        String[] tickers = ticker.split(":");
        // The ticker is read as "exchange:symbol". With no colon, both parts stay empty and the
        // add screen gets blank fields.
        String exchange = "";
        String symbol = "";
        if (tickers != null && tickers.length > 1) {
          exchange = tickers[0];
          symbol = tickers[1];
        }
        
        Intent intent = HomeActivity.createAddItemIntent(activity, exchange, symbol);
        intent.putExtra("calling_intent", INTENT_ID);
        // The add screen is started before the delete, and the delete result is never reported
        // back to the user.
        activity.startActivity(intent);

        // Call delete from portfolio
        if (syncPortfolioManager.deleteItemFromPortfolio(portfolioid,
            ticker)) {
          // Synchronously delete it locally as well, so that when we refresh,
          // we don't bring it back from the dead.
          Uri uri = FinanceDatabaseProvider.URI_PORTFOLIO.buildUpon()
              .appendPath(portfolioid).appendPath(id).build();
          // The local row is removed only after the server confirms the delete.
          activity.getContentResolver().delete(uri, null, null);
        }
      }
    }).start();
    // Returning false leaves the click unconsumed for normal menu handling.
    return false;
  }
}
