/*
 * Shared base for the Robolectric tests. Before each test it starts a fresh FinanceServer and
 * nulls the app's static fields. After each test it keeps driving the device until no other thread
 * is running app code. Subclasses use the static helpers to add accounts, launch HomeActivity,
 * read rows and text out of lists, step the main looper, and find started activities, shown
 * dialogs and views. Helpers that look up a view by id cast it to TextView, so they expect that id
 * to exist in the given tree.
 */
package com.google.android.apps.finance;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import financeserver.FinanceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Base of the app's tests: the stand-in server runs and the app points at it, and the process
 * state that the app keeps in static fields starts empty, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected static final String ACCOUNT = "investor@gmail.com";

  protected FinanceServer server;

  @Before
  public void startServerAndNewProcess() throws Exception {
    server = FinanceServer.start();
    // Fields are found by name through reflection, so renaming one makes every test fail here with
    // NoSuchFieldException. Each field must be static, non-final and of a reference type for
    // set(null, null) to work.
    clearStatics(CompatAccountManager.class, "authManager", "authToken", "authAccount");
    clearStatics(HomeActivity.class, "syncPortfolioManager", "portfolioManager");
  }

  /** Lets the app's background work end, as it would before its process goes away. */
  @After
  public void letBackgroundWorkFinish() {
    // Checks after each 100 ms device step whether any other thread has a frame from the app's
    // package on its stack, for up to 20000 ms of app time. The result is ignored, so work still
    // running after that does not fail the test.
    Device.runUntil(() -> {
      for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
        for (StackTraceElement frame : thread.getValue()) {
          if (thread.getKey() != Thread.currentThread()
              && frame.getClassName().startsWith("com.google.android.apps.finance.")) {
            return false;
          }
        }
      }
      return true;
    }, 20000);
  }

  private static void clearStatics(Class<?> type, String... names) throws Exception {
    for (String name : names) {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      // A null receiver is what makes set write the static field.
      field.set(null, null);
    }
  }

  /** Adds a Google account to the device; Robolectric lists it by features only once they are set. */
  protected static Account addDeviceAccount(String name) {
    Account account = new Account(name, "com.google");
    shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
    shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
        .setFeatures(account, new String[0]);
    return account;
  }

  /** Starts the activity that the manifest names for the launcher, as the launcher would. */
  protected static HomeActivity launchHome() {
    return launchHomeController().get();
  }

  protected static ActivityController<HomeActivity> launchHomeController() {
    // The manifest's launch intent supplies the action and categories the activity sees, and
    // setup() takes it through create, start and resume until it is visible.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.google.android.apps.finance");
    return Robolectric.buildActivity(HomeActivity.class, launch).setup();
  }

  /** The row views of a list, bound by its adapter, headers and footers included. */
  protected static View row(ListView list, int position) {
    // No view is passed for reuse, so the adapter builds the row from its data on each call.
    return list.getAdapter().getView(position, null, list);
  }

  protected static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  protected static int textColor(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getCurrentTextColor();
  }

  protected static int color(int resource) {
    return RuntimeEnvironment.getApplication().getResources().getColor(resource);
  }

  protected static void idle() {
    // Runs whatever the main looper has due now without moving its clock; Device advances the
    // clock instead.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The activity most recently started through the app's context or an activity. */
  protected static Intent nextStartedActivity() {
    // Each call removes and returns the oldest activity start not yet read, or null when none
    // remains.
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /** The last shown dialog whose message is the given text, or null. */
  protected static AlertDialog dialogWithMessage(String message) {
    // Scans every dialog shown so far, skips dismissed ones and keeps the last match.
    // String.valueOf turns a null message into "null", so such a dialog never matches real text.
    AlertDialog found = null;
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog instanceof AlertDialog && dialog.isShowing()
          && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
        found = (AlertDialog) dialog;
      }
    }
    return found;
  }

  /** The first view of the given type in a view tree, or null. */
  protected static <T extends View> T findView(View view, Class<T> type) {
    // Searches depth first, children in index order. The starting view counts too, so a matching
    // root is returned as it is.
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = findView(group.getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The list in a dialog's or window's view tree. */
  protected static ListView findList(View view) {
    return findView(view, ListView.class);
  }

  /** Finds the first row of a list whose view holds the given text in the given view. */
  protected static View rowWith(ListView list, int id, String value) {
    // Throws an AssertionError instead of returning null, so a missing row fails the test with the
    // text that was sought.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = row(list, i);
      View field = row.findViewById(id);
      if (field instanceof TextView && value.equals(((TextView) field).getText().toString())) {
        return row;
      }
    }
    throw new AssertionError("No row with " + value);
  }
}
