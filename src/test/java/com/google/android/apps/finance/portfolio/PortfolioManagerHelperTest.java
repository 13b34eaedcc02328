/*
 * Checks that asking to add a company to a portfolio that already holds it ends in a toast saying
 * the ticker already exists there. It uses a signed-in home screen and a sync-backed portfolio
 * manager.
 */
package com.google.android.apps.finance.portfolio;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.google.android.apps.finance.AppTest;
import com.google.android.apps.finance.HomeActivity;
import com.google.android.apps.finance.PortfolioSyncTest;
import com.google.android.apps.finance.data.CompanyQuoteItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PortfolioManagerHelperTest extends AppTest {

  @Test
  public void addingACompanyThePortfolioHoldsToastsThatItIsAlreadyThere() throws Exception {
    HomeActivity home = PortfolioSyncTest.signedInHome(ACCOUNT);
    CompanyQuoteItem goog = CompanyQuoteItem.parseCompanyQuoteItem(
        new JSONObject().put("id", "201").put("t", "GOOG").put("e", "NASDAQ"));
    // The token is "token-" followed by the account, which is the form from which the
    // finance-server stub reads the account name.
    PortfolioManagerHelper helper = new PortfolioManagerHelper(home,
        new Handler(Looper.getMainLooper()),
        new SyncPortfolioManager(home, ACCOUNT, "token-" + ACCOUNT));
    // As addItemToPortfolio(CompanyQuoteItem) does before it picks the portfolio.
    helper.quoteItem = goog;
    helper.addItemToPortfolio(goog, "1");
    idle();
    assertEquals("GOOG already exists in portfolio", ShadowToast.getTextOfLatestToast());
  }
}
