/*
 * Holds a single auth token that all callers share through this Application object; the getter and
 * setter are synchronized, so threads always see the latest value.
 */
package com.google.android.apps.finance;

import android.app.Application;

/**
 * Finance Application
 */
public class FinanceApplication extends Application {
  public static final String HOSTED_DOMAIN = "google.com";
  public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

  private String cachedAuthToken;

  public synchronized String getCachedAuthToken() {
    return cachedAuthToken;
  }

  public synchronized void setCachedAuthToken(String cachedAuthToken) {
    this.cachedAuthToken = cachedAuthToken;
  }

}
