/*
 * Adds a company quote to one of the user's portfolios. It picks the target portfolio from the
 * content provider's portfolio list and asks the user to choose when there is more than one.
 * addItemToPortfolio(String) fetches quotes on a new thread and passes the first match to
 * addItemToPortfolio(CompanyQuoteItem). That method either creates a default portfolio when no
 * rows come back, uses the only row directly, or posts a chooser dialog to the handler. The
 * three-argument method asks the SyncPortfolioManager to add "exchange:ticker", then records the
 * company and the portfolio link in the local provider and posts a toast Runnable. Those Runnables
 * read the quoteItem field, so it must hold the current item before they run.
 */
package com.google.android.apps.finance.portfolio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.apps.finance.PreferenceUtils;
import com.google.android.apps.finance.R;
import com.google.android.apps.finance.ResultNotifier;
import com.google.android.apps.finance.client.FinanceDatabaseProvider;
import com.google.android.apps.finance.data.CompanyQuoteItem;
import com.google.android.apps.finance.data.CompanyQuoteManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for PortfolioManager.
 *
 */
public class PortfolioManagerHelper {
  
  /**
   * Name used for the portfolio that is created automatically when the portfolio query returns no
   * rows.
   */
  private static final String DEFAULT_PORTFOLO_NAME = "My Mobile Portfolio";
  final Activity activity;
  /**
   * Work that shows dialogs, toasts or the progress spinner is posted here instead of being run
   * directly by the caller.
   */
  private final Handler handler;
  private final SyncPortfolioManager portfolioManager;

  public PortfolioManagerHelper(Activity activity, Handler handler, SyncPortfolioManager portfolioManager) {
    this.activity = activity;
    this.handler = handler;
    this.portfolioManager = portfolioManager;
  }

  /**
   * Gets the current number of porfolios besides the one indicated by companyID.
   */
  public int getPortfolioCountExcludingCompany(String companyID) {
    // Counts the rows the provider returns for the portfolio-list URI with companyID appended as a
    // path segment. Which portfolios that result leaves out is decided by the provider, not here.
    Cursor cursor = 
      activity.getContentResolver().query(FinanceDatabaseProvider.URI_PORTFOLIO_LIST.buildUpon()
                                          .appendPath(companyID).build(),
                                          new String [] {FinanceDatabaseProvider.PortfoliosTable.schema.name 
                                                         + "." + FinanceDatabaseProvider.Fields._ID, 
                                                         FinanceDatabaseProvider.Fields.PORTFOLIO_NAME.toString()},
                                                         null, null, null);
    int count = cursor.getCount();
    cursor.close();
    return count;
  }
 
  
  /**
   * List entry for the chooser dialog. toString returns only the name, so the ArrayAdapter shows
   * names, while the id string is kept for the row the user picks.
   */
  private static class PortfolioIdName {
    public PortfolioIdName(String id, String name) {
      this.id = id;
      this.name = name;
    }

    final String id;
    final String name;

    @Override public String toString() {
      return name;
    }

  }

  // Used for adding different portfolios to it. 
  CompanyQuoteItem quoteItem;
  
  /** Adds to a portfolio. */
  public void addItemToPortfolio(final CompanyQuoteItem quoteItem) {
    // If it has not been added to this portfolio, then add it to the portfolio.
    this.quoteItem = quoteItem;
    // Same query as getPortfolioCountExcludingCompany. Column 0 is the portfolio id and column 1
    // its name, and the branches below read them by index.
    Cursor cursor = 
      activity.getContentResolver().query(FinanceDatabaseProvider.URI_PORTFOLIO_LIST.buildUpon()
                                          .appendPath(quoteItem.id).build(),
                                          new String [] {FinanceDatabaseProvider.PortfoliosTable.schema.name 
                                                         + "." + FinanceDatabaseProvider.Fields._ID, 
                                                         FinanceDatabaseProvider.Fields.PORTFOLIO_NAME.toString()},
                                                         null, null, null);
    // With no rows, a portfolio with the default name is created first; a null id from
    // createPortfolio means creation failed.
    if (cursor.getCount() == 0) {
      // No portfolio so far
      String newPortfolioId = portfolioManager.createPortfolio(DEFAULT_PORTFOLO_NAME);
      if (newPortfolioId != null) {
        PreferenceUtils.setPortfolioMenuName(activity, DEFAULT_PORTFOLO_NAME);
        addItemToPortfolio(quoteItem, newPortfolioId);
      } else {
        // ADD_FAILED reads the quoteItem field, which was set at the top of this method.
        handler.post(ADD_FAILED);
      }
    } else if (cursor.getCount() == 1) {
      // There is only one portfolio and we'll add to it, but we need to make the list
      cursor.moveToFirst();
      PreferenceUtils.setPortfolioMenuName(activity, cursor.getString(1));
      // The id is read as an int and turned back into a string because the three-argument method
      // parses it again with Long.parseLong.
      addItemToPortfolio(quoteItem, String.valueOf(cursor.getInt(0)));
    } else {
      // There are two or more
      final List<PortfolioIdName> portfolios = new ArrayList<PortfolioIdName>();
      // The cursor starts before the first row, so moveToNext visits every row. After the loop an
      // entry with an empty id is appended as the "new portfolio" choice.
      while (cursor.moveToNext()) {
        portfolios.add(new PortfolioIdName(String.valueOf(cursor.getInt(0)), cursor.getString(1)));
      }
      // We make the last option "new portfolio"
      portfolios.add(new PortfolioIdName("", 
          activity.getResources().getString(R.string.new_portfolio)));
      // Prompts the user to pick a portfolio
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The list and the dialog are built inside the posted Runnable, so they are created on
          // the handler's thread rather than the caller's.
          final ListView listView = new ListView(activity);
          listView.setLayoutParams(
              new LayoutParams(
                  LayoutParams.FILL_PARENT,
                  LayoutParams.WRAP_CONTENT
              ));
          listView.setAdapter(
              new ArrayAdapter<Object>(activity, android.R.layout.simple_list_item_1,
                  portfolios.toArray()));

          // Kept in a final local so the item click listener below can dismiss the chooser once a
          // row is picked.
          final AlertDialog dialog =
            new AlertDialog.Builder(activity)
            .setTitle(PreferenceUtils.getPortfolioMenuTitle(activity))
            .setView(listView)
            .setInverseBackgroundForced(true)
            .create();
          listView.setOnItemClickListener(new OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int pos,
                long id) {
              final EditText nameEdit = new EditText(activity);
              nameEdit.setLayoutParams(
                  new LayoutParams(
                      LayoutParams.FILL_PARENT,
                      LayoutParams.WRAP_CONTENT
                  ));
              // The last position is always the appended "new portfolio" entry. For example, with
              // 3 stored portfolios the list has 4 rows, and pos 3 opens the name prompt instead
              // of adding.
              if (pos == portfolios.size() - 1) {
                // Last button adds new portfolio
                new AlertDialog.Builder(activity)
                .setTitle(R.string.portfolio_name)
                .setView(nameEdit)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    String newName = nameEdit.getText().toString();
                    // An empty name, or a null id from createPortfolio, ends here with no toast
                    // and no add.
                    if (newName != null && newName.length() > 0) {
                      String newPortfolioId = portfolioManager.createPortfolio(newName);
                      if (newPortfolioId != null) {
                        PreferenceUtils.setPortfolioMenuName(activity,newName);
                        addItemToPortfolio(quoteItem, newPortfolioId);
                      }
                    }
                  }
                }).create().show();
              } else {
                PreferenceUtils.setPortfolioMenuName(activity, portfolios.get(pos).name);
                // Passes the quoteItem captured by this method's parameter, not the field,
                // together with the chosen row's id string.
                addItemToPortfolio(quoteItem, portfolios.get(pos).id);
              }
              // The chooser closes in both branches; the name prompt is a separate dialog that
              // stays open on its own.
              dialog.dismiss();
            }
          });
          dialog.show();
        }
      });
    }
    cursor.close();
  }
  
  /** Adds to a portfolio. */
  public void addItemToPortfolio(final String contextMenuTicker) {
    // The spinner is turned on here; the toast Runnables for failure, success and duplicates turn
    // it off again.
    activity.setProgressBarIndeterminateVisibility(true);
    // The field is cleared until a lookup result arrives, so the failure toast below uses the
    // ticker string instead of quoteItem.
    quoteItem = null;
    // The quote lookup runs on a new thread; UI work from its callbacks goes through handler.post.
    new Thread(new Runnable() {
      public void run() {
        new CompanyQuoteManager().getCompanyQuotes(contextMenuTicker,
            new ResultNotifier<List<CompanyQuoteItem>>() {
              @Override public void invalidResult(Throwable e) {
                handler.post(new Runnable() {
                  @Override public void run() {
                    Toast.makeText(activity.getApplicationContext(), "Failed to add "
                        + contextMenuTicker + " to portfolio", Toast.LENGTH_SHORT).show();
                    activity.setProgressBarIndeterminateVisibility(false);
                  }
                });
              }
              @Override public void resultAvailable(List<CompanyQuoteItem> result) {
                // Only the first match is added. An empty result adds nothing and fails as above.
                if (result.size() > 0) {
                  addItemToPortfolio(result.get(0));
                } else {
                  // An empty result is treated as a failure; the null throwable is not read by
                  // invalidResult.
                  invalidResult(null);
                }
              }
            });
      }
    }).start();
  }
  
  /** Actually adds to a portfolio. */
  void addItemToPortfolio(CompanyQuoteItem quoteItem, String porfolio) {
    // Both ids must parse as longs; a non-numeric id would throw NumberFormatException here before
    // any remote call is made.
    Long id = Long.parseLong(quoteItem.id);
    Long portfolioID = Long.parseLong(porfolio);
    // The remote add identifies the company as "exchange:ticker", for example "NYSE:XYZ" for
    // ticker XYZ on NYSE.
    if (portfolioManager.addItemToPortfolio(porfolio, quoteItem.exchange + ":" + quoteItem.ticker)) {
      // succeeded, update
      Uri uri =
        ContentUris.appendId(FinanceDatabaseProvider.URI_COMPANY.buildUpon(),id).build();
      ContentValues values = CompanyQuoteManager.convertCompanyQuoteItemToContentValues(quoteItem);
      // The company row is inserted only if it is absent, so adding the same company again does
      // not insert it twice.
      if (!existsInProvider(uri)) {
        activity.getContentResolver().insert(uri, values);
      }
      // The portfolio-company link is inserted only when it is missing; otherwise the user sees
      // the "already exists" toast.
      if (!companyExistsInPortfolio(portfolioID, id)) {
        // For the provider's sake we save the original input to the PortfolioProvider
        PortfolioProvider.insertPortfolioQuoteItem(activity.getApplicationContext(), portfolioID, id);
        handler.post(ADD_PORTFOLIO_COMPLETED);
      } else {
        handler.post(ADD_ALREADY_EXIST);      
      }      
    } else {
      // The call failed but we may have inserted the company into the database already. 
      if (!companyExistsInPortfolio(portfolioID, id)) {
        handler.post(ADD_FAILED);
      } else {
        handler.post(ADD_ALREADY_EXIST); 
      }
    }
  }

  /**
   * These Runnables read the quoteItem field when they run, not when they are posted, so the
   * ticker shown is whatever the field holds at that moment.
   */
  final Runnable ADD_FAILED = new Runnable() {
    @Override public void run() {
      Toast.makeText(activity.getApplicationContext(),
          "Failed to add " + quoteItem.ticker + " to portfolio", Toast.LENGTH_SHORT).show();
      activity.setProgressBarIndeterminateVisibility(false);
    }
  };

  final Runnable ADD_PORTFOLIO_COMPLETED = new Runnable() {
    @Override public void run() {
      String porfolioName = PreferenceUtils.getPortfolioName(activity);
      activity.setProgressBarIndeterminateVisibility(false);
      // the string: portfolio_announce_action will depend on which menu item was clicked.  
      // If it was "Add to" then the string will be "added"
      // If it was "Copy to" then the string will be "copied"
      // If it was "Move to" then the string will be "moved"
      String action;
      // The menu title is compared case-insensitively with fixed English texts. Any other title
      // falls through to the "added" wording below.
      boolean addToMenuItemSelected = PreferenceUtils.getPortfolioMenuTitle(activity)
                                              .equalsIgnoreCase("Pick portfolio to add to");
      boolean copyMenuItemSelected = PreferenceUtils.getPortfolioMenuTitle(activity)
                                              .equalsIgnoreCase("Pick portfolio to copy to");
      boolean moveMenuItemSelected = PreferenceUtils.getPortfolioMenuTitle(activity)
                                              .equalsIgnoreCase("Pick portfolio to move to");
      if (addToMenuItemSelected) {
        action = activity.getString(R.string.portfolio_announce_action_add);
      } else if (copyMenuItemSelected) {
        action = activity.getString(R.string.portfolio_announce_action_copied);
      } else if (moveMenuItemSelected) {
        action = activity.getString(R.string.portfolio_announce_action_moved);
      } else {
        // handle the case where none of the 3 menu item strings match
        action = activity.getString(R.string.portfolio_announce_action_add);
      }
      Toast.makeText(activity.getApplicationContext(),
          quoteItem.ticker + " " + action + " " +  porfolioName, Toast.LENGTH_SHORT) .show();
    }
  };

  final Runnable ADD_ALREADY_EXIST = new Runnable() {
    @Override public void run() {
      Toast.makeText(activity.getApplicationContext(),
          quoteItem.ticker + " already exists in portfolio", Toast.LENGTH_SHORT).show();
      activity.setProgressBarIndeterminateVisibility(false);
    }
  };

  /**
   * Any row returned for the company URI counts as existing.
   */
  private boolean existsInProvider(Uri uri) {
    Cursor cursor = activity.getContentResolver()
        .query(uri, new String[] {FinanceDatabaseProvider.Fields._ID.toString() }, null, null, null);
    boolean exists = cursor.getCount() > 0;
    cursor.close();
    return exists;
  }

  /**
   * The selection is built by concatenating the numeric ids. For portfolio 2 and company 15 it
   * reads PORTFOLIO_ID=2 AND COMPANY_FULL_ID=15, using the two fields' string forms.
   */
  private boolean companyExistsInPortfolio(long portfolioId, Long companyId) {
    final Cursor cursor = activity.getContentResolver().query(
        FinanceDatabaseProvider.URI_PORTFOLIO_COMPANY,
        new String[] { FinanceDatabaseProvider.Fields.COMPANY_FULL_ID.toString() },
        FinanceDatabaseProvider.Fields.PORTFOLIO_ID + "=" + portfolioId
          + " AND "
          + FinanceDatabaseProvider.Fields.COMPANY_FULL_ID + "=" + companyId,
        null,
        FinanceDatabaseProvider.Fields.TICKER.toString());

    // Lets the Activity manage the cursor when the screen rotates.
    activity.startManagingCursor(cursor);
    // The cursor is not closed here; the activity owns it after startManagingCursor.
    return cursor.getCount() > 0;
  }
}
