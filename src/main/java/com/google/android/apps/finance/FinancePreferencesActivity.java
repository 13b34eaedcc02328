/*
 * Preference screen that loads its entries from XML and, on every resume, attaches their listeners
 * again. The quote updater is created in onStart from the default shared preferences, and the
 * auto-refresh listener set up in onResume uses it, so onStart must run first. List preferences
 * show their chosen entry as a summary, and the summary is updated by hand whenever the value
 * changes. The background refresh interval can only be changed while at least one home screen
 * widget of this app exists. The about, EULA and account items open dialogs or activities when
 * clicked.
 */
package com.google.android.apps.finance;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.android.apps.finance.widget.FinanceWidget;

public class FinancePreferencesActivity extends PreferenceActivity {
  private static final String PREF_ABOUT = "preferences.about";
  private static final String PREF_EULA = "preferences.eula";

  /**
   * Replaced by a new instance on each onStart, so the toggle listener always calls the current
   * one.
   */
  QuoteUpdaterManager quoteManager;
  Handler handler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    handler = new Handler();

    // Load preferences from XML
    addPreferencesFromResource(R.xml.finance_prefs);

  }

  @Override
  protected void onStart() {
    super.onStart();
    quoteManager = new QuoteUpdaterManager(this, getPreferences());
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Start or stop quote updates when auto refresh is toggled
    getPreferenceManager().findPreference("quotes.autorefresh")
        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          public boolean onPreferenceChange(Preference preference,
              Object newValue) {
            // Stored first, since startForeground reads it to schedule the repeating updates.
            getPreferences().edit().putBoolean(preference.getKey(), (Boolean) newValue).commit();
            // Returning true below lets the preference framework store the value too, on top of
            // the explicit commit above.
            if ((Boolean) newValue) {
              quoteManager.startForeground();
            } else {
              quoteManager.stop();
            }
            return true;
          }
        });

    // Set refresh interval summary text to selected choice
    final ListPreference backgroundRefreshInterval = (ListPreference) getPreferenceManager()
        .findPreference("background.refresh.interval");
    
    // getEntry is null when the stored value matches none of the entry values, for example before
    // any choice is made; the summary then falls back to element 2 of refresh_intervals.
    if (backgroundRefreshInterval.getEntry() != null) {
      backgroundRefreshInterval.setSummary(backgroundRefreshInterval.getEntry());
    } else {
      backgroundRefreshInterval.setSummary(
          getResources().getStringArray(R.array.refresh_intervals)[2]);
    }
    backgroundRefreshInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference,
            Object newValue) {
          // Finds the position of the new value among the entry values and uses the same position
          // in refresh_intervals, so both arrays must list their items in the same order. For
          // example, a value found at index 2 shows refresh_intervals[2].
          int index = ((ListPreference)preference).findIndexOfValue(newValue.toString());
          backgroundRefreshInterval.setSummary(
              getResources().getStringArray(R.array.refresh_intervals)[index]);
          return true;
        }
    });
    // Disable if no home screen widgets installed
    boolean widgetsInstalled = areWidgetsInstalled();
    // This runs after the summary code above, so when no widgets exist the no_widgets text
    // replaces the interval summary.
    backgroundRefreshInterval.setEnabled(widgetsInstalled);
    if (!widgetsInstalled) {
      backgroundRefreshInterval.setSummary(
          getResources().getString(R.string.no_widgets));
    }

    // Set summary text for default chart period
    final ListPreference defaultChartPeriod = (ListPreference) getPreferenceManager()
        .findPreference("chart.period");
    defaultChartPeriod.setSummary(defaultChartPeriod.getEntry());
    defaultChartPeriod.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      public boolean onPreferenceChange(Preference preference,
          Object newValue) {
        int index = ((ListPreference)preference).findIndexOfValue(newValue.toString());
        // The summary comes from intervals_long, so that array must follow the same order as this
        // preference's entry values.
        defaultChartPeriod.setSummary(
            getResources().getStringArray(R.array.intervals_long)[index]);
        return true;
      }
    });

    // When "about" is clicked, display about dialog
    getPreferenceManager().findPreference(PREF_ABOUT).setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
          public boolean onPreferenceClick(Preference preference) {
            AboutManager.showAbout(FinancePreferencesActivity.this);
            return true;
          }
        });
    
    getPreferenceManager().findPreference(PREF_EULA).setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
          public boolean onPreferenceClick(Preference preference) {
            AboutManager.showEula(true, FinancePreferencesActivity.this);
            return true;
          }
        });

    Preference accountPref = getPreferenceManager().findPreference(
        "finance.accountname");
    // Shows the stored account name; the summary is refreshed on each resume, so it picks up a
    // change made in AccountDialog once this screen returns.
    accountPref.setSummary(PreferenceUtils.getAccountName(this));

    // The account item is only clickable when showAccountsDialog allows it; otherwise no click
    // listener is attached here.
    if (CompatAccountManager.showAccountsDialog()) {
      accountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
          startActivity(
              new Intent(FinancePreferencesActivity.this, AccountDialog.class));
          return true;
        }
      });
    }
  }

  /**
   * Returns true if there are any widgets from this app installed.
   */
  private boolean areWidgetsInstalled() {
    AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
    // Asks for the ids of every widget bound to the FinanceWidget provider; an empty array means
    // none are on the home screen.
    int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this, FinanceWidget.class));
    return ids.length > 0;
  }

  private SharedPreferences getPreferences() {
    // The same default store that this preference screen reads and writes, so values committed
    // here and values saved by the screen match.
    return PreferenceManager.getDefaultSharedPreferences(this);
  }

}
