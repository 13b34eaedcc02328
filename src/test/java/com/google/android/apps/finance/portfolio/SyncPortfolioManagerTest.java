/*
 * Feeds a hand-written Atom feed straight into processGDataEntries and checks how the entries are
 * grouped. An entry whose id ends in /positions and that has an edit link becomes a portfolio, and
 * the position entries after it join that portfolio. A portfolio entry without an edit link is
 * dropped, so its positions fall to the portfolio kept before it.
 */
package com.google.android.apps.finance.portfolio;

import static org.junit.Assert.assertEquals;

import com.google.android.apps.finance.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class SyncPortfolioManagerTest extends AppTest {

  @Test
  public void aPortfolioEntryWithoutAnEditLinkIsSkippedWithItsPositionsGoingToTheOneBefore()
      throws Exception {
    String feed = "<feed xmlns='http://www.w3.org/2005/Atom'>"
        + "<entry><id>https://h/portfolios/4/positions</id><title>Kept</title>"
        + "<link rel='edit' href='https://h/portfolios/4'/></entry>"
        + "<entry><id>https://h/portfolios/4/positions/NYSE:IBM</id><title>IBM</title></entry>"
        + "<entry><id>https://h/portfolios/5/positions</id><title>No link</title></entry>"
        + "<entry><id>https://h/portfolios/5/positions/NASDAQ:GOOG</id><title>G</title></entry>"
        + "<entry><id>https://h/portfolios/4/positions/ETR:SIE</id><title>S</title></entry>"
        + "</feed>";
    SyncPortfolioManager manager =
        new SyncPortfolioManager(RuntimeEnvironment.getApplication(), ACCOUNT, "token");
    manager.processGDataEntries(null,
        new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));

    assertEquals(1, manager.getPortfolios().size());
    SyncPortfolioManager.Portfolio kept = manager.getPortfolios().get(0);
    assertEquals(Long.valueOf(4), kept.id);
    assertEquals("Kept", kept.name);
    assertEquals(2, kept.companies.size());
    // Trace: portfolio 4 is kept and IBM joins it, then portfolio 5 is dropped. GOOG, though its
    // id names portfolio 5, becomes portfolio 4's second company.
    assertEquals("GOOG", kept.companies.get(1).symbol);
  }
}
