/*
 * Builds and shows the about and license-agreement dialogs with the platform AlertDialog API.
 * setVersionName stores the installed package's version in a static field that showAbout later
 * appends to the dialog title, so it should run before showAbout. showAbout wires three views in
 * the inflated layout to intents through setupEmailIntent, setupUriIntent and setupListener, and
 * each click closes the dialog before launching its intent. showEula either shows a plain
 * acknowledgement or, when not cancelable, forces an accept-or-decline choice.
 */
package com.google.android.apps.finance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.apps.finance.domain.FinanceUri;

/**
 * Handles the displaying of the about and EULA dialogs.
 *
 */
public class AboutManager {

  private static final boolean DEBUG = false;

  private static final String TAG = "AboutManager";

  /**
   * Shared by all callers and empty until setVersionName finds the package, so an unset version
   * leaves the about title ending in a bare V.
   */
  private static String versionName = "";

  /**
   * Looks up the version of packageName. On an unknown package the stored value is reset to the
   * empty string rather than left at its previous value.
   */
  public static void setVersionName(Context context, String packageName) {
    PackageManager pm = context.getPackageManager();
    String name = "";
    try {
      PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
      name = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // Unknown package: keep the empty version name.
    }
    AboutManager.versionName = name;
  }

  public static String getVersionName() {
    return AboutManager.versionName;
  }

  /**
   * Makes a click on view dismiss the dialog and then start intent from activity, so the dialog is
   * already gone when the new screen opens.
   */
  private static void setupListener(final Activity activity,
      final Dialog dialog, View view, final Intent intent) {
    view.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dialog.dismiss();
        activity.startActivity(intent);
      }
    });
  }

  private static void setupEmailIntent(Activity activity, Dialog dialog,
      View view, String email, String subject, String footer) {

    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    emailIntent.putExtra(Intent.EXTRA_TEXT, footer);
    // The message/rfc822 type marks the send as a mail message, so the chooser lists apps that
    // accept that type.
    emailIntent.setType("message/rfc822");

    String chooserPrompt = activity.getText(
        R.string.email_send_chooser).toString();
    // Wrapping the intent in a chooser asks the user to pick an app each time, with the prompt
    // text taken from resources.
    Intent intent = Intent.createChooser(emailIntent, chooserPrompt);

    setupListener(activity, dialog, view, intent);
  }

  private static void setupUriIntent(Activity activity, Dialog dialog,
      View view, Uri uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    setupListener(activity, dialog, view, intent);
  }

  /**
   * Builds a fresh dialog on each call. The dialog object is passed to all three link setups so
   * that any link can dismiss it.
   */
  public static void showAbout(final Activity activity) {

    // Example: with a title resource of "About" and a stored version of "1.2", the title becomes
    // "About V1.2".
    CharSequence title = new StringBuilder()
        .append (activity.getText(R.string.about_dialog_title))
        .append(" V").append(getVersionName());

    LayoutInflater factory = LayoutInflater.from(activity);
    // Inflated without a parent because the builder's setView attaches it. The three link views
    // below are found in this view, not in the activity.
    View view = factory.inflate(R.layout.about_view, null);

    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setIcon(R.drawable.icon)
        .setTitle(title.toString())
        .setView(view)
        .setInverseBackgroundForced(true)
        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
          }
        })
        .create();

    setupEmailIntent(activity, dialog,
                     view.findViewById(R.id.about_dialog_email_feedback),
                     activity.getText(R.string.email_feedback_to).toString(),
                     activity.getText(R.string.email_feedback_subject).toString(),
                     activity.getText(R.string.email_feedback_footer).toString());

    setupUriIntent(activity, dialog,
                   view.findViewById(R.id.about_dialog_disclaimer),
                   FinanceUri.DISCLAIMER.toUri());

    setupUriIntent(activity, dialog,
                   view.findViewById(R.id.about_dialog_tos),
                   FinanceUri.TERMS_OF_SERVICE.toUri());

    // Shown only after all three click listeners have been attached.
    dialog.show();
  }

  /**
   * cancelable selects the mode. True gives an OK button and lets the user dismiss the dialog.
   * False blocks dismissal and offers accept and decline buttons instead.
   */
  public static void showEula(boolean cancelable, final Activity activity) {
    AlertDialog.Builder builder =  new AlertDialog.Builder(activity)
        .setTitle(R.string.eula_title)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setMessage(R.string.eula_text)
        .setCancelable(cancelable);

    if (cancelable) {
      builder.setPositiveButton(R.string.button_ok,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.dismiss();
            }
          }
       );
    } else {
      builder.setPositiveButton(R.string.accept,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Only this path records acceptance in preferences; the dialog is then closed by
              // cancelling it.
              PreferenceUtils.setAcceptedEula(activity, true);
              dialog.cancel();
            }
          }
       )
       .setNegativeButton(R.string.decline,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Declining finishes the calling activity, and no acceptance is recorded.
              activity.finish();
            }
          }
       );
    }

    // show creates the dialog from the builder and displays it in one step.
    builder.show();
  }
}
