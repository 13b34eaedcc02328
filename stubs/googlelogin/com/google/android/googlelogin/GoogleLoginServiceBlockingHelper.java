// Stand-in for the sign-in service client (stubs/googlelogin), not the real service: it lists the
// device's com.google accounts and hands out tokens that name the account.
package com.google.android.googlelogin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class GoogleLoginServiceBlockingHelper {
  private static final String ACCOUNT_TYPE = "com.google";

  /** The token this stand-in gives is this prefix followed by the account name. */
  public static final String TOKEN_PREFIX = "token-";

  public static class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
      super(message);
    }
  }

  /**
   * Unlike the real helper, this stub never throws GoogleLoginServiceNotFoundException, and it
   * gives an empty array when the device has no com.google account.
   */
  public static String[] getAccounts(Context context) throws GoogleLoginServiceNotFoundException {
    Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
    String[] names = new String[accounts.length];
    for (int i = 0; i < accounts.length; i++) {
      names[i] = accounts[i].name;
    }
    return names;
  }

  /**
   * The service argument is ignored, so every service gets the same token.
   */
  public static String getAuthToken(Context context, String account, String service)
      throws GoogleLoginServiceNotFoundException, AuthenticationException {
    for (String name : getAccounts(context)) {
      if (name.equals(account)) {
        return TOKEN_PREFIX + account;
      }
    }
    throw new AuthenticationException("No such account: " + account);
  }

  public static void invalidateAuthToken(Context context, String authToken)
      throws GoogleLoginServiceNotFoundException {
    // Tokens are made anew from the account on each request, so there is nothing to forget.
  }
}
