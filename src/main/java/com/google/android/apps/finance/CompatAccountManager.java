/*
 * Puts two ways of listing device accounts and getting auth tokens for the "finance" token type
 * behind one abstract class. get builds one process-wide instance on its first call:
 * AmAccountManager, built on the platform AccountManager, when the auth-reader check passes, and
 * otherwise GlsAccountManager, built on the login-service helper. Both share the static
 * authAccount and authToken fields. The account name is loaded lazily from preferences, and the
 * token is cached until it is invalidated or until setAccount picks a new account. The blocking
 * methods wait for results, so callers such as AccountDialog run them in background tasks.
 */
package com.google.android.apps.finance;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.googlelogin.GoogleLoginServiceBlockingHelper;
import com.google.android.googlelogin.GoogleLoginServiceNotFoundException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Compatibility class for retreiving user accounts between platform versions.
 *
 */
public abstract class CompatAccountManager {

  /**
   * The auth token type of the Finance service.
   */
  static final String AUTH_SERVICE_FINANCE = "finance";

  private static final String FINANCE_ACCOUNT_TYPE = "com.google";

  private static final String TAG = "Finance";

  /**
   * Build.VERSION.SDK holds the API level as a string; it is parsed once, when the class loads.
   */
  private static final int SDK_INT = Integer.parseInt(Build.VERSION.SDK);

  /**
   * Set by the first get call and reused afterwards, so the Context passed to later get calls does
   * not affect which implementation is used.
   */
  private static CompatAccountManager authManager = null;

  /**
   * Cached token for authAccount. Null means the next blockingGetAuthToken call must fetch a new
   * one.
   */
  private static String authToken = null;

  /**
   * Null until getAccount reads it from preferences or setAccount assigns it.
   */
  private static String authAccount = null;

  /**
   * The private constructor limits subclasses to the two nested classes.
   */
  private CompatAccountManager() {
  }

  /**
   * Returns true for builds with the listed ID prefix, or when the package named below is
   * installed. A missing package gives false, which selects the GLS implementation.
   */
  private static boolean hasGoogleAuthReader(Context context) {
    // Builds whose ID starts with "FRE" always use the AccountManager.
    if (android.os.Build.ID.startsWith("FRE")) {
      return true;
    }

    PackageManager pm = context.getPackageManager();
    try {
      pm.getPackageInfo("com.google.android.gsf", PackageManager.GET_PERMISSIONS);
    } catch (PackageManager.NameNotFoundException ex) {
      return false;
    }

    return true;
  }

  /**
   * Creates an account manager to authenticate with the Finance service.
   * @return the account manager.  The same instance is returned by subsequent calls to this method.
   */
  public static CompatAccountManager get(Context context) {
    if (authManager == null) {
      Log.d(TAG, "version: " + SDK_INT
          + " eclair:7"
          + " id:" + Build.ID
          + " display:" + Build.DISPLAY);
      // Example: on a build whose ID lacks the prefix and without that package installed, the
      // check returns false and a GlsAccountManager is created.
      authManager = hasGoogleAuthReader(context)
          ? new AmAccountManager(context) : new GlsAccountManager(context);
    }
    return authManager;
  }

  /**
   * True from API level 7 (ECLAIR) onward, and false on earlier levels.
   */
  protected static boolean showAccountsDialog() {
    return SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR;
  }

  /**
   * Changing the account always drops the cached token, so the next token request is made for the
   * new account. With notify true, the name is also saved to preferences and an account-change
   * broadcast is sent. With notify false, the change exists only in memory.
   */
  public void setAccount(Context context, String account, boolean notify) {
    Log.d(TAG, "setAccount:" + account);
    authAccount = account;
    authToken = null;
    if (notify) {
      PreferenceUtils.setAccountName(context, account);
      Intent intent = new Intent();
      intent.setAction("com.google.android.apps.finance.ACTON_ACCOUNT_CHANGE");
      context.sendBroadcast(intent);
    }
  }

  /**
   * Reads preferences only while authAccount is null. If that lookup also yields null, the field
   * stays null and is read again on the next call.
   */
  String getAccount(Context context) {
    if (authAccount == null) {
      authAccount = PreferenceUtils.getAccountName(context);
      Log.d(TAG, "getAccount " + authAccount);
    }
    return authAccount;
  }

  /**
   * Returns the names of the Google accounts on the device.
   * If anything goes wrong, logs the exception and returns a zero-length array or null.
   */
  abstract String[] blockingGetAccounts(Context context);

  /**
   * Blocks until an authorization token has been retrieved for the current user.  If
   * forceRefresh is true, this clears any cached AuthToken.
   *
   * @return the auth token (for the current user), or null if anything went wrong.
   */
  abstract String blockingGetAuthToken(Context context, boolean forceRefresh);

  /**
   * Clears the current auth token, if it exists.  This is useful if an auth token was
   * rejected by the server, but still appears locally valid.
   */
  abstract void invalidateAuthToken(Context context);

  /**
   * Blocks until an attempt to confirm credentials has been made.  For implementations
   * that don't support credential confirmation, this always returns true.
   * @return true if credentials are valid and confirmed
   */
  abstract boolean blockingConfirmCredentials(Activity activity, String account);

  /**
   * Used when the auth-reader check fails. The context argument is not kept.
   */
  private static class GlsAccountManager extends CompatAccountManager {

    private GlsAccountManager(Context context) {
      Log.d(TAG, "GlsAccountManager");
    }

    @Override
    String[] blockingGetAccounts(Context context) {
      try {
        Log.d(TAG, "CompatAccountManager.blockingGetAccounts");
        String[] accounts = GoogleLoginServiceBlockingHelper.getAccounts(context);
        ArrayList<String> results = new ArrayList<String>();
        // Matching uses the lowercased name, but the original string is added, so its case is
        // preserved. Names in any other domain are dropped.
        for (int i = 0; i < accounts.length; i++) {
          String loweredAccount = accounts[i].toLowerCase();
          if (loweredAccount.endsWith("@gmail.com") ||
              loweredAccount.endsWith("@google.com") ||
              loweredAccount.endsWith("@googlemail.com")) {
            results.add(accounts[i]);
          }
        }
        Log.d(TAG, "CompatAccountManager.blockingGetAccounts done");
        return results.toArray(new String[results.size()]);
      } catch (GoogleLoginServiceNotFoundException e) {
        Log.e(TAG, "CompatAccountManager.blockingGetAccounts", e);
        // When the login service is missing, an empty array is returned, never null.
        return new String[0];
      }
    }

    @Override
    String blockingGetAuthToken(Context context, boolean forceRefresh) {
      // With forceRefresh and a cached token, the old token is invalidated first so that a new one
      // is requested.
      if (forceRefresh && authToken != null) {
        invalidateAuthToken(context);
      }

      // Both failure paths only log and leave authToken null. The method then returns null, and
      // the next call tries again.
      if (authToken == null) {
        try {
          authToken = GoogleLoginServiceBlockingHelper.getAuthToken(context,
              getAccount(context), AUTH_SERVICE_FINANCE);
          Log.i(TAG, "blockingGetAuthToken success");
        } catch (GoogleLoginServiceNotFoundException e) {
          Log.e(TAG, "blockingGetAuthToken failed " + e);
        } catch (GoogleLoginServiceBlockingHelper.AuthenticationException e) {
          Log.e(TAG, "auth failed " + e);
        }
      }

      return authToken;
    }

    @Override
    void invalidateAuthToken(Context context) {
      try {
        // The local token is cleared below even when this service call fails.
        GoogleLoginServiceBlockingHelper.invalidateAuthToken(context, authToken);
      } catch (GoogleLoginServiceNotFoundException e) {
        Log.w(TAG, "invalidateAuthToken failed - " + e);
      }
      authToken = null;
    }

    @Override
    public boolean blockingConfirmCredentials(Activity activity, String accountType) {
      // GLS does not support -- just reports success
      return true;
    }
  }

  /**
   * Used when the auth-reader check passes. It wraps the platform AccountManager for the context
   * that was passed to get.
   */
  private static class AmAccountManager extends CompatAccountManager {

    private AccountManager manager;

    private AmAccountManager(final Context context) {
      manager = AccountManager.get(context);
    }

    /**
     * Passing activity to getAuthToken lets the platform show any prompt it needs in that
     * activity. On success the returned token replaces the shared cache and true is returned. Any
     * of the three caught exceptions gives false and leaves authToken unchanged.
     */
    @Override
    public boolean blockingConfirmCredentials(Activity activity, String account) {
      Account acct = new Account(account, FINANCE_ACCOUNT_TYPE);
      try {
        AccountManagerFuture<Bundle> result =
            manager.getAuthToken(acct, AUTH_SERVICE_FINANCE, null, activity, null, null);
        authToken = result.getResult().getString(AccountManager.KEY_AUTHTOKEN);
        Log.d(TAG, "blockingConfirmCredientials account:" + account);
        return true;
      } catch (OperationCanceledException e) {
        Log.e(TAG, "blockingConfirmCredientials OperationCanceledException");
      } catch (IOException e) {
        Log.e(TAG, "blockingConfirmCredientials IOException");
      } catch (AuthenticatorException e) {
        Log.e(TAG, "blockingConfirmCredientials AuthenticationException");
      }
      return false;
    }

    /**
     * Requests every account of the finance account type, with no required features. Returns null
     * on any of the three caught exceptions, and blockingGetAccounts passes that null on.
     */
    private Account[] blockingGetAmAccounts(Context context) {
      String[] emptyArray = new String[0];
      AccountManagerFuture<Account[]> future =
          manager.getAccountsByTypeAndFeatures(FINANCE_ACCOUNT_TYPE, emptyArray, null, null);
      try {
        return future.getResult();
      } catch (AuthenticatorException e) {
        Log.e(TAG, "AuthenticatorException");
      } catch (OperationCanceledException e) {
        Log.e(TAG, "OperationCanceledException");
      } catch (IOException e) {
        Log.e(TAG, "IOException");
      }

      return null;
    }

    @Override
    String[] blockingGetAccounts(Context context) {
      Account[] rawAccounts = blockingGetAmAccounts(context);
      // Unlike the GLS variant, a failure here yields null; AccountDialog turns that null into an
      // empty list.
      if (rawAccounts == null) return null;

      // Example: two platform accounts give a two-element array of their names, in the order the
      // platform returned them.
      String[] accounts = new String[rawAccounts.length];
      for (int i = 0; i < rawAccounts.length; i++) {
        accounts[i] = rawAccounts[i].name;
      }

      return accounts;
    }

    @Override
    String blockingGetAuthToken(Context context, boolean forceRefresh) {
      if (forceRefresh && authToken != null) {
        invalidateAuthToken(context);
      }

      if (authToken == null) {
        try {
          Account account = new Account(getAccount(context), FINANCE_ACCOUNT_TYPE);
          AccountManagerFuture<Bundle> future =
              manager.getAuthToken(account, AUTH_SERVICE_FINANCE, false, null, null);
          Bundle result = future.getResult();
          // When re-authorization is needed, the returned intent is started and no token is
          // stored. authToken stays null, so null is returned.
          if (result.containsKey(AccountManager.KEY_INTENT )) {
            // The account requires re-authorization.
            Intent intent = (Intent) result.get(AccountManager.KEY_INTENT);
            context.startActivity(intent);
          } else {
            authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
            Log.d(TAG, "blockingGetAuthToken account:" + account
                + " service:" + AUTH_SERVICE_FINANCE);
          }
        } catch (OperationCanceledException e) {
          Log.e(TAG, "blockingGetAuthToken OperationCanceledException");
          return null;
        } catch (IOException e) {
          Log.e(TAG, "blockingGetAuthToken IOException");
          return null;
        } catch (AuthenticatorException e) {
          Log.e(TAG, "blockingGetAuthToken AuthenticationException");
          return null;
        }
      }

      return authToken;
    }

    @Override
    void invalidateAuthToken(Context context) {
      // Removes the token from the platform cache for this account type, then clears the local
      // copy so that the next request fetches a fresh token.
      manager.invalidateAuthToken(FINANCE_ACCOUNT_TYPE, authToken);
      authToken = null;
    }
  }
}
