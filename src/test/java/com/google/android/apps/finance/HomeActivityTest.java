package com.google.android.apps.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

  @Test
  public void launcherStartShowsEulaTabsAndMarketIndices() {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.google.android.apps.finance", "com.google.android.apps.finance.HomeActivity");
    ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, launch);
    HomeActivity activity = controller.setup().get();

    AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(eula.isShowing());

    TabHost tabs = activity.getTabHost();
    assertEquals(3, tabs.getTabWidget().getTabCount());

    ListView markets = (ListView) activity.findViewById(R.id.MarketSummaryList);
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < markets.getAdapter().getCount(); i++) {
      android.view.View row = markets.getAdapter().getView(i, null, markets);
      TextView name = (TextView) row.findViewById(R.id.name);
      if (name != null) {
        names.add(name.getText().toString());
      }
    }
    assertEquals("[DOW, S&P 500, Nasdaq]", names.toString());
  }
}
