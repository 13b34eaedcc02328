/*
 * Menu click handler that launches one fixed Intent through the stored Context. The Intent is
 * either passed in or built for an Activity class.
 */
package com.google.android.apps.finance.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

/**
 * Starts the corresponding activity when a menu item is clicked
 * 
 */
public class LauncherClickListener implements MenuItem.OnMenuItemClickListener {

  private Context context;
  private Intent intent;

  public LauncherClickListener(Context context, Intent i) {
    this.context = context;
    this.intent = i;
  }

  public LauncherClickListener(Context context, Class<? extends Activity> cls) {
    this.context = context;
    this.intent = new Intent(context, cls);
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    this.context.startActivity(intent);
    // Returning true marks the click as handled, so no further menu processing runs.
    return true;
  }
}
