/*
 * Exercises FinancePreferencesActivity. Each test builds the screen, finds preferences by key and
 * fires their change or click listeners, either directly or through list clicks. It then checks
 * the resulting alarms, summaries, dialogs and started activities. Alarm state comes from the
 * shadow alarm manager, and widget presence from the shadow widget manager.
 */
package com.google.android.apps.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.google.android.apps.finance.domain.FinanceUri;
import com.google.android.apps.finance.widget.FinanceWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTest {

  /**
   * setup() takes the activity through create, start and resume, so the preference hierarchy and
   * its listeners already exist.
   */
  private static FinancePreferencesActivity settings() {
    return Robolectric.buildActivity(FinancePreferencesActivity.class).setup().get();
  }

  /**
   * The deprecated PreferenceActivity manager is the way these preferences are looked up, hence
   * the suppressed warning.
   */
  @SuppressWarnings("deprecation")
  private static Preference pref(FinancePreferencesActivity settings, String key) {
    return settings.getPreferenceManager().findPreference(key);
  }

  /**
   * Counts the alarms recorded on the application's alarm manager.
   */
  private static int alarmCount() {
    return shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
  }

  @Test
  public void autoRefreshSwitchStopsAndStartsUpdates() {
    FinancePreferencesActivity settings = settings();
    Preference auto = pref(settings, "quotes.autorefresh");
    // Calling the listener directly with true starts updates without toggling the box, giving two
    // alarms: the immediate run and the 15-second repeat.
    auto.getOnPreferenceChangeListener().onPreferenceChange(auto, true);
    assertEquals(2, alarmCount());
    ListView list = settings.getListView();
    int position = 0;
    // Finds the list position whose item is the auto-refresh preference itself, so the clicks
    // below toggle it as the UI would.
    while (list.getItemAtPosition(position) != auto) {
      position++;
    }
    // The first click unchecks the box, which cancels the repeating alarm at index 1.
    shadowOf(list).performItemClick(position);
    ShadowAlarmManager alarms =
        shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));
    assertTrue(shadowOf(alarms.getScheduledAlarms().get(1).operation).isCanceled());

    // The second click checks the box again. All alarms are then scanned for a 15000 ms one whose
    // PendingIntent is not cancelled, since its index is not fixed.
    shadowOf(list).performItemClick(position);
    assertTrue(((CheckBoxPreference) auto).isChecked());
    boolean repeating = false;
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      repeating |= alarm.interval == 15000 && !shadowOf(alarm.operation).isCanceled();
    }
    assertTrue(repeating);
  }

  @Test
  public void intervalIsDisabledWithoutWidgetsAndSummariesFollowTheChoices() {
    ActivityController<FinancePreferencesActivity> controller =
        Robolectric.buildActivity(FinancePreferencesActivity.class).setup();
    FinancePreferencesActivity settings = controller.get();
    ListPreference interval = (ListPreference) pref(settings, "background.refresh.interval");
    // With no widgets the interval setting is disabled, and its summary says so.
    assertFalse(interval.isEnabled());
    assertEquals(settings.getString(R.string.no_widgets), interval.getSummary());
    ListPreference period = (ListPreference) pref(settings, "chart.period");
    assertEquals("1 day", period.getSummary());
    // The summary follows the chosen value, so "3m" is shown as "3 months".
    period.getOnPreferenceChangeListener().onPreferenceChange(period, "3m");
    assertEquals("3 months", period.getSummary());

    // After a widget exists, pause and resume make the screen check again, which enables the
    // interval preference with its default summary "4 hours".
    shadowOf(AppWidgetManager.getInstance(settings)).createWidget(FinanceWidget.class,
        R.layout.widget_message);
    controller.pause().resume();
    assertTrue(interval.isEnabled());
    assertEquals("4 hours", interval.getSummary());
    // "3600" seconds is shown as "1 hour".
    interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "3600");
    assertEquals("1 hour", interval.getSummary());
  }

  @Test
  public void aboutShowsTheVersionAndItsLinks() {
    launchHome();
    FinancePreferencesActivity settings = settings();
    Preference about = pref(settings, "preferences.about");
    about.getOnPreferenceClickListener().onPreferenceClick(about);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Finance V1.0", shadowOf(dialog).getTitle().toString());

    // The feedback link starts a chooser that wraps a mail intent of type message/rfc822.
    dialog.findViewById(R.id.about_dialog_email_feedback).performClick();
    Intent chooser = nextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("message/rfc822", mail.getType());

    // Each link is clicked on a freshly opened dialog, reached through the latest dialog shown.
    about.getOnPreferenceClickListener().onPreferenceClick(about);
    ShadowDialog.getLatestDialog().findViewById(R.id.about_dialog_disclaimer).performClick();
    assertEquals(FinanceUri.DISCLAIMER.toUri(), nextStartedActivity().getData());
    about.getOnPreferenceClickListener().onPreferenceClick(about);
    ShadowDialog.getLatestDialog().findViewById(R.id.about_dialog_tos).performClick();
    assertEquals(FinanceUri.TERMS_OF_SERVICE.toUri(), nextStartedActivity().getData());
  }

  @Test
  public void eulaIsShownReadOnlyAndTheAccountOpensTheChooser() {
    PreferenceUtils.setAccountName(RuntimeEnvironment.getApplication(), ACCOUNT);
    FinancePreferencesActivity settings = settings();
    Preference eula = pref(settings, "preferences.eula");
    eula.getOnPreferenceClickListener().onPreferenceClick(eula);
    // The EULA opened from settings has only an OK button, and pressing it does not record
    // acceptance.
    AlertDialog dialog = dialogWithMessage(settings.getString(R.string.eula_text));
    assertEquals(settings.getString(R.string.button_ok),
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Lets posted work run before the preference is read.
    idle();
    assertFalse(PreferenceUtils.getAcceptedEula(settings));

    Preference account = pref(settings, "finance.accountname");
    // The account preference shows the stored account name as its summary, and clicking it starts
    // AccountDialog.
    assertEquals(ACCOUNT, account.getSummary());
    account.getOnPreferenceClickListener().onPreferenceClick(account);
    assertEquals(AccountDialog.class.getName(),
        nextStartedActivity().getComponent().getClassName());
  }
}
