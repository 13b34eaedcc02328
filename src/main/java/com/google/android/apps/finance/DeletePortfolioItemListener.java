package com.google.android.apps.finance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.apps.finance.client.FinanceDatabaseProvider;
import com.google.android.apps.finance.portfolio.SyncPortfolioManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu handler that removes one company from a portfolio, on the server first and then in the
 * local database. Results reach the UI only as runnables posted to the handler, and each runnable
 * clears the progress spinner that onMenuItemClick turns on.
 */
public class DeletePortfolioItemListener implements MenuItem.OnMenuItemClickListener {

  final Activity activity;
  final Handler handler;
  final SyncPortfolioManager syncPortfolioManager;

  final String portfolioid;
  final String ticker;
  final String companyId;

  public DeletePortfolioItemListener(Activity activity, Handler handler,
      SyncPortfolioManager syncPortfolioManager, String portfolioid,
      String ticker, String id) {
    super();
    this.activity = activity;
    this.handler = handler;
    this.syncPortfolioManager = syncPortfolioManager;
    this.portfolioid = portfolioid;
    this.ticker = ticker;
    // The constructor's id argument is the company id, used as the last path segment of the local
    // delete URI.
    this.companyId = id;
  }

  final Runnable DELETE_PORTFOLIO_COMPLETED = new Runnable() {
    public void run() {
      activity.setProgressBarIndeterminateVisibility(false);
      Toast.makeText(activity.getApplicationContext(),
          ticker + " removed from portfolio", Toast.LENGTH_SHORT).show();
    }
  };

  final Runnable DELETE_PORTFOLIO_FAILED = new Runnable() {
    public void run() {
      activity.setProgressBarIndeterminateVisibility(false);
      Toast.makeText(activity.getApplicationContext(),
          "Network error trying to remove " + ticker + " from portfolio",
          Toast.LENGTH_SHORT).show();
    }
  };

  final Runnable DELETE_PORTFOLIO_INVALID = new Runnable() {
    public void run() {
      activity.setProgressBarIndeterminateVisibility(false);
      Toast.makeText(activity.getApplicationContext(),
          ticker + " does not belong to a portfolio", Toast.LENGTH_SHORT)
          .show();
    }
  };

  /**
   * Makes the server call on a new thread, so the UI thread never waits on the network. The local
   * row at URI_PORTFOLIO/portfolio/companyId is deleted only after the server reports success, so
   * a failed request leaves local data untouched.
   */
  void deleteItemFromPortfolio(final String portfolio) {
    new Thread(new Runnable() {
      public void run() {
        if (syncPortfolioManager.deleteItemFromPortfolio(portfolio, ticker)) {
          // Synchronously delete it locally as well, so that when we refresh,
          // we don't bring it back from the dead.
          Uri uri = FinanceDatabaseProvider.URI_PORTFOLIO.buildUpon()
              .appendPath(portfolio).appendPath(companyId).build();
          activity.getContentResolver().delete(uri, null, null);
          // Notify our handler that everything went well
          handler.post(DELETE_PORTFOLIO_COMPLETED);
        } else {
          handler.post(DELETE_PORTFOLIO_FAILED);
        }
      }
    }).start();
  }

  /**
   * Finds every portfolio holding this company. No rows posts the "does not belong" toast, one row
   * deletes at once, and several rows ask the user which portfolio to use.
   */
  public void deleteItemFromPortfolio() {
    // For instances when company is being added to more than one portfolio
    Cursor cursor = activity.getContentResolver().query(
        FinanceDatabaseProvider.URI_PORTFOLIO_COMPANY,
        new String[] { FinanceDatabaseProvider.Fields.PORTFOLIO_ID.toString(),
            FinanceDatabaseProvider.Fields.PORTFOLIO_NAME.toString(),
            FinanceDatabaseProvider.Fields.COMPANY_ID.toString() },
        // selection
        FinanceDatabaseProvider.Fields.COMPANY_ID + "=" + companyId,
        null, null);

    // The activity now owns the cursor and handles it through its own lifecycle.
    activity.startManagingCursor(cursor);

    if (cursor.getCount() == 0) {
      handler.post(DELETE_PORTFOLIO_INVALID);
    } else if (cursor.getCount() == 1) {
      // Only one item in the database, delete it
      cursor.moveToFirst();
      // Column 0 is PORTFOLIO_ID, following the projection order above.
      deleteItemFromPortfolio(String.valueOf(cursor.getInt(0)));
    } else {
      // Multiple portfolio entries, let user select which portfolio
      // to delete the company from
      final List<PortfolioIdName> portfolios = new ArrayList<PortfolioIdName>();
      // A fresh cursor sits before the first row, so this loop reads every row, including the
      // first.
      while (cursor.moveToNext()) {
        portfolios.add(new PortfolioIdName(String.valueOf(cursor.getInt(0)),
            cursor.getString(1)));
      }

      // The chooser dialog is built inside a runnable posted to the handler, so its views are
      // created on the handler's thread rather than the caller's.
      handler.post(new Runnable() {
        public void run() {
          // Build a dialog to let user specify portfolio
          ListView view = new ListView(activity);
          view.setLayoutParams(new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.FILL_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT));
          view.setAdapter(new ArrayAdapter<Object>(activity,
              android.R.layout.simple_list_item_1, portfolios.toArray()));

          final AlertDialog dialog = new AlertDialog.Builder(activity)
              .setTitle("Select portfolio to delete from").setView(view)
              .create();
          // Cancelling the chooser deletes nothing, so the spinner goes off here.
          dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface cancelled) {
              activity.setProgressBarIndeterminateVisibility(false);
            }
          });

          view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View v,
                int position, long id) {
              // Save the portfolio menu name to Prefs, user's selection
              // should reflect going forward.
              PreferenceUtils.setPortfolioMenuName(activity, portfolios.get(
                  position).name);

              // The stored menu name is set before the delete, so it follows the user's choice
              // even if the network call fails.
              deleteItemFromPortfolio(portfolios.get(position).id);
              dialog.dismiss();
            }
          });

          dialog.show();

        }
      });
    }
  }

  public boolean onMenuItemClick(MenuItem item) {
    activity.setProgressBarIndeterminateVisibility(true);
    // With a known portfolio id, the delete runs on a new thread. Without one, it goes through the
    // lookup path and marks the portfolio as needing a sync.
    if (portfolioid != null) {
      deleteItemFromPortfolio(portfolioid);
    } else {
      deleteItemFromPortfolio();
      // Must sync to delete off server
      PreferenceUtils.setPortfolioSyncNeeded(activity, true);
    }
    // Returning false leaves the click unconsumed, so normal menu item handling still runs.
    return false;
  }

  /**
   * ArrayAdapter shows each item's toString(), so the dialog lists portfolio names while the id
   * stays attached to each item.
   */
  private static class PortfolioIdName {
    public PortfolioIdName(String id, String name) {
      this.id = id;
      this.name = name;
    }

    final String id;
    final String name;

    @Override
    public String toString() {
      return name;
    }
  }
}
