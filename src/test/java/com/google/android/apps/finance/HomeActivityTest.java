package com.google.android.apps.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class HomeActivityTest extends AppTest {

  @Test
  public void launcherStartShowsEulaTabsAndMarketIndices() {
    HomeActivity activity = launchHome();

    AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(eula.isShowing());
    assertEquals(3, activity.getTabHost().getTabWidget().getTabCount());

    ListView markets = (ListView) activity.findViewById(R.id.MarketSummaryList);
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < markets.getAdapter().getCount(); i++) {
      TextView name = (TextView) row(markets, i).findViewById(R.id.name);
      if (name != null) {
        names.add(name.getText().toString());
      }
    }
    assertEquals("[DOW, S&P 500, Nasdaq]", names.toString());
  }

  @Test
  public void firstResumeQuoteUpdateShowsServerQuotesInTheirColours() {
    HomeActivity activity = launchHome();
    Device.run(3000);

    ListView markets = (ListView) activity.findViewById(R.id.MarketSummaryList);
    android.view.View dow = rowWith(markets, R.id.name, "DOW");
    assertEquals("48114.26", text(dow, R.id.lastQuote));
    assertEquals("-302.30", text(dow, R.id.lastChange));
    assertEquals("(-0.62%)", text(dow, R.id.lastPercChange));
    assertEquals(color(R.drawable.down_red), textColor(dow, R.id.lastChange));
    android.view.View nasdaq = rowWith(markets, R.id.name, "Nasdaq");
    assertEquals("+54.05", text(nasdaq, R.id.lastChange));
    assertEquals(color(R.drawable.up_green), textColor(nasdaq, R.id.lastPercChange));
  }
}
