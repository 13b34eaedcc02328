/*
 * Tests FinanceWidget app widgets through Robolectric's shadow widget manager, which creates
 * widget ids and renders each widget's current views. It covers the configure screen that binds a
 * widget to a company, the message shown without an account, refreshing every widget through
 * QuoteUpdaterManager.runOnce, and cancelling configuration. Quotes come from the test server and
 * widgets render asynchronously, so tests wait with Device.run or Device.runUntil.
 */
package com.google.android.apps.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.google.android.apps.finance.widget.ConfigureWidgetActivity;
import com.google.android.apps.finance.widget.FinanceWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTest {

  private static ShadowAppWidgetManager widgets() {
    return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
  }

  /**
   * Starts the configure screen with ACTION_APPWIDGET_CONFIGURE for the given widget id.
   */
  private static ConfigureWidgetActivity configure(int widgetId) {
    return Robolectric.buildActivity(ConfigureWidgetActivity.class,
        new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
  }

  @Test
  public void configureListsPortfoliosAndAPickShowsTheCompanyWhichOpensItsDetails() {
    // Fixes the server clock to HomeActivityTest.EVENING and signs in through PortfolioSyncTest's
    // helper, so the configure list shows the synced portfolios.
    server.fixedNow = HomeActivityTest.EVENING;
    PortfolioSyncTest.signedInHome(ACCOUNT);
    int id = widgets().createWidget(FinanceWidget.class, R.layout.widget_message);
    ConfigureWidgetActivity configure = configure(id);
    ExpandableListView list = (ExpandableListView) configure.findViewById(R.id.ticker_list);
    ExpandableListAdapter adapter = list.getExpandableListAdapter();
    // There are three groups: group 0 holds DOW, and group 1 is "Tech & Telecom" with AT&T as its
    // second child.
    assertEquals(3, adapter.getGroupCount());
    assertEquals("Tech & Telecom",
        text(adapter.getGroupView(1, true, null, list), R.id.portfolio_name));
    View dow = adapter.getChildView(0, 0, false, null, list);
    assertEquals("DOW", text(dow, R.id.widget_ticker_list_item));
    assertEquals("Dow Jones Industrial Average", text(dow, R.id.widget_ticker_name));
    View att = adapter.getChildView(1, 1, false, null, list);
    assertEquals("T", text(att, R.id.widget_ticker_list_item));
    assertEquals("AT&T Inc.", text(att, R.id.widget_ticker_name));

    // Clicking AT&T saves company id 203 for the widget and returns RESULT_OK. The widget is drawn
    // once its quote arrives, which is what the poll waits for.
    att.performClick();
    Device.runUntil(() -> widgets().getViewFor(id).findViewById(R.id.ticker) != null, 15000);
    assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
    assertEquals("203", PreferenceUtils.getWidgetTicker(configure, id));
    View widget = widgets().getViewFor(id);
    assertEquals("T", text(widget, R.id.ticker));
    assertEquals("24.64", text(widget, R.id.last_tick));
    assertEquals("-0.24", text(widget, R.id.last_tick_change));
    // A fall of -0.24 is shown as -0.96% in the down_red color.
    assertEquals("-0.96%", text(widget, R.id.last_tick_percentage_change));
    assertEquals(color(R.drawable.down_red), textColor(widget, R.id.last_tick_percentage_change));
    assertTrue(text(widget, R.id.last_updated).endsWith(" hours ago"));

    // Tapping the widget opens details for the same company id.
    widget.findViewById(R.id.widget_finance).performClick();
    Intent details = nextStartedActivity();
    assertEquals(QuoteDetailsActivity.class.getName(), details.getComponent().getClassName());
    assertEquals("203", details.getStringExtra("id"));
  }

  @Test
  public void withoutAnAccountTheWidgetAsksToOpenTheAppAndATapOpensIt() {
    int id = widgets().createWidget(FinanceWidget.class, R.layout.widget_message);
    // With no account stored, binding company 101 shows the please-open message, and tapping it
    // opens HomeActivity.
    FinanceWidget.createTickerWidget(RuntimeEnvironment.getApplication(), "101", id);
    Device.run(300);
    View widget = widgets().getViewFor(id);
    assertEquals(RuntimeEnvironment.getApplication().getString(
        R.string.widget_please_open_finance), text(widget, R.id.message));
    widget.findViewById(R.id.message).performClick();
    assertEquals(HomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void quoteUpdatesRefreshEveryWidget() {
    // Storing an account name makes the widgets wait for quotes instead of showing the message, so
    // last_tick starts empty.
    PreferenceUtils.setAccountName(RuntimeEnvironment.getApplication(), ACCOUNT);
    int[] ids = widgets().createWidgets(FinanceWidget.class, R.layout.widget_message, 2);
    FinanceWidget.createTickerWidget(RuntimeEnvironment.getApplication(), "101", ids[0]);
    FinanceWidget.createTickerWidget(RuntimeEnvironment.getApplication(), "103", ids[1]);
    Device.run(300);
    assertEquals("", text(widgets().getViewFor(ids[0]), R.id.last_tick));

    // A single refresh updates both widgets: 101 shows DOW at 48114.26 and 103 shows 6800.26.
    new QuoteUpdaterManager(RuntimeEnvironment.getApplication(),
        PreferenceUtils.getSharedPrefs(RuntimeEnvironment.getApplication())).runOnce();
    Device.runUntil(() -> !"".equals(text(widgets().getViewFor(ids[1]), R.id.last_tick)), 10000);
    assertEquals("DOW", text(widgets().getViewFor(ids[0]), R.id.ticker));
    assertEquals("48114.26", text(widgets().getViewFor(ids[0]), R.id.last_tick));
    assertEquals("6800.26", text(widgets().getViewFor(ids[1]), R.id.last_tick));
  }

  @Test
  public void anInvalidIdOrACancelLeavesNoWidget() {
    // An invalid id finishes at once with RESULT_CANCELED.
    ConfigureWidgetActivity invalid = configure(AppWidgetManager.INVALID_APPWIDGET_ID);
    assertTrue(invalid.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(invalid).getResultCode());

    ConfigureWidgetActivity cancelled = configure(widgets().createWidget(FinanceWidget.class,
        R.layout.widget_message));
    // Pressing back on a valid id also cancels.
    cancelled.onBackPressed();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
  }
}
