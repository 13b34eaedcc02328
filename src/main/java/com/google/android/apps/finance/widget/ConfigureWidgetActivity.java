/*
 * Lets the user pick the company that a newly placed widget will show. onCreate reads the widget
 * id from the launching intent and records a canceled result first. If the id is invalid it
 * finishes at once; otherwise it fills an expandable list whose groups are portfolios and whose
 * children are each portfolio's companies, ordered by ticker. Each child row keeps its company id
 * as the view tag. Tapping a row passes that id to FinanceWidget.createTickerWidget, replaces the
 * result with RESULT_OK carrying the widget id, and finishes.
 */
package com.google.android.apps.finance.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.apps.finance.R;
import com.google.android.apps.finance.client.FinanceDatabaseProvider;
import com.google.android.apps.finance.utils.TickerUtils;

/**
 * Shows a widget configuration dialog
 */
public class ConfigureWidgetActivity extends Activity {

  public static final String TAG = "ConfigureWidgetActivity";

  /**
   * setConfigureResult sends whatever value this holds, so it must be read from the intent before
   * any result is set.
   */
  private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

  /**
   * A single listener serves every child row; it keeps no per-row state and reads the company id
   * from the tapped view's tag.
   */
  private QuoteDetailsLauncher COMPANY_DETAILS_LAUNCHER =
    new QuoteDetailsLauncher();

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.widget_configuration);

    Intent i = getIntent();
    if (i != null) {
      // A missing extra falls back to INVALID_APPWIDGET_ID, which ends the activity below.
      appWidgetId = i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
        appWidgetId);

      // Any exit other than a tapped row, such as pressing back, leaves this canceled result in
      // place.
      setConfigureResult(Activity.RESULT_CANCELED);

      if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
        finish();
        return;
      }

      showTickers();

    }
  }

  private void showTickers() {
    final ExpandableListView tickerList =
      (ExpandableListView) findViewById(R.id.ticker_list);

    String[] columns = new String[] {
      FinanceDatabaseProvider.Fields._ID.toString(),
      FinanceDatabaseProvider.Fields.PORTFOLIO_NAME.toString() };
    // Group rows depend on this column order: bindGroupView reads the name at index 1 and
    // getChildrenCursor reads the id at index 0.
    Cursor c =
      (getContentResolver().query(FinanceDatabaseProvider.URI_PORTFOLIO_INFO,
        columns, null, null, null));
    startManagingCursor(c);

    tickerList.setAdapter(new CursorTreeAdapter(c, this, true) {
      // Child cursor columns follow the projection in getChildrenCursor: 0 company full id, 1
      // company name, 2 ticker.
      @Override
      protected void bindChildView(View view, Context context, Cursor cursor,
          boolean isLastChild) {
        // child columns: company full id, company name, ticker
        final String niceName =
          TickerUtils.getNiceName(cursor.getString(2));

        TextView nameView =
          ((TextView) view.findViewById(R.id.widget_ticker_list_item));
        nameView.setText(niceName);

        final TextView fullNameView =
          ((TextView) view.findViewById(R.id.widget_ticker_name));
        fullNameView.setText(cursor.getString(1));

        // Stored as a boxed Long because QuoteDetailsLauncher casts the tag back to Long.
        view.setTag(cursor.getLong(0));
      }

      @Override
      public void onGroupCollapsed(int groupPosition) {
        // Re-expanding on collapse keeps every portfolio open, so a tap on a header cannot hide
        // its companies.
        tickerList.expandGroup(groupPosition);
      }

      @Override
      protected void bindGroupView(View view, Context context,
          Cursor cursor, boolean isExpanded) {
        ((TextView) view.findViewById(R.id.portfolio_name)).setText(cursor
          .getString(1));

        // Groups are expanded as they are first bound, so the list opens with all companies
        // visible.
        if (!isExpanded) {
          tickerList.expandGroup(cursor.getPosition());
        }
      }

      @Override
      protected Cursor getChildrenCursor(Cursor cursor) {
        Uri uri = FinanceDatabaseProvider.URI_PORTFOLIO_COMPANY;

        Long portfolioId = cursor.getLong(0);
        // The id is concatenated into the filter, so portfolio 7 yields the field name followed by
        // "=7".
        String whereClause =
          FinanceDatabaseProvider.Fields.PORTFOLIO_ID.toString()
            + "=" + portfolioId;

        String[] projection = new String[] {
          FinanceDatabaseProvider.Fields.COMPANY_FULL_ID.toString(),
          FinanceDatabaseProvider.Fields.COMPANY_NAME.toString(),
          FinanceDatabaseProvider.Fields.TICKER.toString(), };

        String orderBy =
          FinanceDatabaseProvider.Fields.TICKER.toString();

        Cursor c =
          getContentResolver().query(uri, projection, whereClause, null,
            orderBy);
        startManagingCursor(c);
        return c;
      }

      @Override
      protected View newChildView(Context context, Cursor cursor,
          boolean isLastChild, ViewGroup parent) {
        final LayoutInflater inflater =
          LayoutInflater.from(getApplicationContext());
        View view = inflater.inflate(R.layout.widget_ticker_list, null);

        view.setBackgroundResource(android.R.drawable.menuitem_background);
        // Clickable and focusable so the row takes taps and key focus, with the menu-item
        // highlight as feedback.
        view.setClickable(true);
        view.setFocusable(true);

        view.setOnClickListener(COMPANY_DETAILS_LAUNCHER);
        return view;
      }

      @Override
      protected View newGroupView(Context context, Cursor cursor,
          boolean isExpanded, ViewGroup parent) {
        return LayoutInflater.from(getApplicationContext()).inflate(
          R.layout.portfolio_header, null);
      }

    });

  }

  private void showWidget(Long companyId) {
    // The company id is passed as text, so 42 becomes "42"; the widget service later matches it
    // against the company _ID.
    FinanceWidget.createTickerWidget(getApplicationContext(), "" + companyId,
      appWidgetId);

    setConfigureResult(RESULT_OK);
    finish();
  }

  // sets the configure result code for the widget.
  public void setConfigureResult(int resultCode) {
    // The result intent must name the widget id so the caller can tell which widget was
    // configured.
    Intent resultValue = new Intent();
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    setResult(resultCode, resultValue);
  }

  class QuoteDetailsLauncher implements View.OnClickListener {

    @Override
    public void onClick(View view) {

      // Rows that were never bound carry no tag and are ignored.
      if (view.getTag() != null) {
        showWidget((Long) view.getTag());
      }
    }
  }

}
