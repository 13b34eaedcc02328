/*
 * Covers sign-in as HomeActivity starts: choosing among the device accounts added by
 * addDeviceAccount, fetching and caching the token, the account chooser, the no-account dialog and
 * token expiry. This work finishes asynchronously, so tests poll with Device.runUntil under a
 * 15-second limit. They then use Device.run to let the following UI updates settle.
 */
package com.google.android.apps.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class SignInTest extends AppTest {
  /**
   * A googlemail.com address, which the Google-mail filter tested below keeps.
   */
  private static final String OTHER = "other@googlemail.com";
  private static final String NO_ACCOUNT =
      "Please set up at least one Google Account to use with Finance";

  @Test
  public void oneAccountIsTakenAndItsTokenHandedOn() {
    addDeviceAccount(ACCOUNT);
    HomeActivity home = launchHome();
    // Waits for a stored token, then runs 500 ms more so the UI can react to it.
    Device.runUntil(() -> !PreferenceUtils.getAccountToken(home).isEmpty(), 15000);
    Device.run(500);

    assertEquals(ACCOUNT, PreferenceUtils.getAccountName(home));
    // The same token is stored in preferences and cached on FinanceApplication.
    assertEquals("token-" + ACCOUNT, PreferenceUtils.getAccountToken(home));
    assertEquals("token-" + ACCOUNT,
        ((FinanceApplication) home.getApplication()).getCachedAuthToken());
    // When signed in, the button shows the plain add-ticker label rather than the sign-in variant
    // seen at the end of the expiry test.
    assertEquals(home.getString(R.string.edit_portfolio_add_ticker), addTickerText(home));
  }

  /**
   * Package-private so other tests can read the same label.
   */
  static String addTickerText(HomeActivity home) {
    return ((Button) home.findViewById(R.id.add_ticker_btn)).getText().toString();
  }

  @Test
  public void severalAccountsOpenTheChooserWhosePickIsConfirmedSavedAndBroadcast() {
    addDeviceAccount(ACCOUNT);
    addDeviceAccount(OTHER);
    HomeActivity home = launchHome();
    // With two accounts, startup launches the chooser instead of picking one, so the test waits
    // for that launch.
    Device.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication())
        .peekNextStartedActivity() != null, 15000);
    Intent chooser = nextStartedActivity();
    assertEquals(AccountDialog.class.getName(), chooser.getComponent().getClassName());

    // Makes OTHER the current account before the dialog opens, so it appears checked at position
    // 1.
    CompatAccountManager.get(home).setAccount(home, OTHER, false);
    ActivityController<AccountDialog> controller =
        Robolectric.buildActivity(AccountDialog.class, chooser).setup();
    AccountDialog dialog = controller.get();
    // The dialog fills its list asynchronously, so the test waits for both rows.
    Device.runUntil(() -> dialog.getListView().getCount() == 2, 15000);
    ListView list = dialog.getListView();
    assertEquals(2, list.getCount());
    assertEquals("2 account(s)", text(dialog.getWindow().getDecorView(), R.id.subtitle));
    assertEquals(1, list.getCheckedItemPosition());

    // Picking ACCOUNT at row 0 is saved and returns RESULT_OK. All sent broadcasts are scanned for
    // ACTION_ACCOUNT_CHANGE.
    shadowOf(list).performItemClick(0);
    Device.runUntil(dialog::isFinishing, 15000);
    assertEquals(ACCOUNT, PreferenceUtils.getAccountName(home));
    assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
    assertTrue(dialog.isFinishing());
    boolean broadcast = false;
    for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      broadcast |= QuoteUpdater.ACTION_ACCOUNT_CHANGE.equals(sent.getAction());
    }
    assertTrue(broadcast);
  }

  @Test
  public void noAccountShowsTheSetUpDialogWhoseOkClosesTheApp() {
    HomeActivity home = launchHome();
    Device.run(500);
    // OK on the no-account dialog finishes HomeActivity.
    dialogWithMessage(NO_ACCOUNT).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(home.isFinishing());
  }

  @Test
  public void loginServicePathKeepsOnlyGoogleMailAccounts() {
    // Only Google mail domains pass, matched without regard to case, so "GMAIL.com" is kept,
    // example.com is dropped, and order is preserved.
    addDeviceAccount("Someone@GMAIL.com");
    addDeviceAccount("worker@example.com");
    addDeviceAccount(OTHER);
    String[] accounts =
        CompatAccountManager.get(RuntimeEnvironment.getApplication()).blockingGetAccounts(
            RuntimeEnvironment.getApplication());
    assertEquals("[Someone@GMAIL.com, other@googlemail.com]", Arrays.toString(accounts));
  }

  @Test
  public void platformAccountManagerPathSignsInAndAFailedConfirmationKeepsTheOldChoice() {
    // With this package installed, the token comes from the platform AccountManager, where
    // "am-token" is stored under the "finance" type.
    PackageInfo gsf = new PackageInfo();
    gsf.packageName = "com.google.android.gsf";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gsf);
    AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
    manager.setAuthToken(addDeviceAccount(ACCOUNT), "finance", "am-token");
    HomeActivity home = launchHome();
    Device.runUntil(() -> !PreferenceUtils.getAccountToken(home).isEmpty(), 15000);
    assertEquals("am-token", PreferenceUtils.getAccountToken(home));

    // Picking the second account at row 1 is not confirmed. The check returns to row 0, the stored
    // account stays ACCOUNT, and the dialog stays open.
    addDeviceAccount("blocked@gmail.com");
    AccountDialog dialog = Robolectric.buildActivity(AccountDialog.class).setup().get();
    Device.runUntil(() -> dialog.getListView().getCount() == 2, 15000);
    shadowOf(dialog.getListView()).performItemClick(1);
    Device.run(1000);
    assertEquals(0, dialog.getListView().getCheckedItemPosition());
    assertEquals(ACCOUNT, PreferenceUtils.getAccountName(home));
    assertFalse(dialog.isFinishing());
  }

  @Test
  public void aTokenOlderThanSevenDaysIsInvalidatedAtMostOnceADay() {
    addDeviceAccount(ACCOUNT);
    long now = System.currentTimeMillis();
    // Dates the last token 8 * 24 * 3600 * 1000 = 691,200,000 ms back, which is more than seven
    // days.
    PreferenceUtils.setLastAuthTokenTime(RuntimeEnvironment.getApplication(),
        now - 8 * 24 * 3600 * 1000L);
    HomeActivity home = launchHome();
    Device.runUntil(() -> PreferenceUtils.getLastInvalidAuthTokenTime(home) > 0, 15000);
    Device.run(500);
    // After the token is invalidated, the button asks the user to sign in.
    assertEquals(home.getString(R.string.edit_portfolio_add_ticker_sign_in), addTickerText(home));
    long invalidated = PreferenceUtils.getLastInvalidAuthTokenTime(home);
    assertTrue(invalidated >= now);

    // Aging the token again and setting the account within the same day leaves the recorded
    // invalidation time unchanged, so the token is not invalidated a second time.
    PreferenceUtils.setLastAuthTokenTime(home, now - 8 * 24 * 3600 * 1000L);
    CompatAccountManager.get(home).setAccount(home, ACCOUNT, true);
    Device.run(1000);
    assertEquals(invalidated, PreferenceUtils.getLastInvalidAuthTokenTime(home));
    assertNotNull(home.findViewById(R.id.add_ticker_btn));
  }
}
