/*
 * Lists the device's accounts in a single-choice list and lets the user switch the account in use.
 * GetAccountInfoTask loads account names off the main thread, fills the adapter and checks the row
 * that matches the current account. A row click starts PutAccountInfoTask, which confirms
 * credentials in the background. On success it stores the account, broadcasts the change, returns
 * RESULT_OK and closes the screen. On failure it restores the check mark to the current account.
 */
package com.google.android.apps.finance;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Dialog to list Google accounts
 */
public class AccountDialog extends ListActivity {

  private static final String TAG = "finance";

  /**
   * Set only in GetAccountInfoTask.onPostExecute and never null after that. updateItemChecked and
   * updateTitle read it, so they must run only after the load finishes.
   */
  private String[] mAccounts;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.accounts);
    new GetAccountInfoTask().execute();
  }

  @Override
  protected void onListItemClick(ListView list, View view, int position, long id) {
    super.onListItemClick(list, view, position, id);
    String account = (String) list.getItemAtPosition(position);
    new PutAccountInfoTask().execute(account);
  }

  /**
   * Sync the items checked with the currently used account.
   */
  private void updateItemChecked() {
    CompatAccountManager manager = CompatAccountManager.get(this);
    ListView list = getListView();
    list.setItemsCanFocus(false);
    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    String currentAccount = manager.getAccount(this);

    // Compares names with case-sensitive equals. In single-choice mode, checking the matching row
    // clears any other check, including one left by a failed click. If no account is current,
    // nothing is checked here.
    for (int i = 0; i < mAccounts.length; i++) {
      if (mAccounts[i].equals(currentAccount)) {
        list.setItemChecked(i, true);
      }
    }
  }

  private void updateTitle() {
    TextView subtitle = (TextView) findViewById(R.id.subtitle);
    // Example: three accounts give the subtitle "3 account(s)".
    subtitle.setText(mAccounts.length + " account(s)");
  }

  private class GetAccountInfoTask extends AsyncTask<Void, Void, String[]> {
    final CompatAccountManager manager = CompatAccountManager.get(AccountDialog.this);
    final Context context = AccountDialog.this;

    @Override
    protected void onPreExecute() {
      // The empty notice is hidden while loading so that it does not appear together with the
      // progress indicator.
      findViewById(R.id.empty).setVisibility(View.GONE);
      findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    @Override
    protected String[] doInBackground(Void... params) {
      return manager.blockingGetAccounts(context);
    }

    @Override
    protected void onPostExecute(String[] accounts) {
      // The account lookup may fail and return null; show an empty list then.
      AccountDialog.this.mAccounts = accounts != null ? accounts : new String[0];
      // Adapter positions match mAccounts indices, which updateItemChecked and onListItemClick
      // both rely on.
      AccountDialog.this.setListAdapter(new ArrayAdapter<String>(context,
          android.R.layout.simple_list_item_single_choice, mAccounts));
      AccountDialog.this.findViewById(R.id.empty)
          .setVisibility(mAccounts.length > 0 ? View.GONE : View.VISIBLE);
      AccountDialog.this.findViewById(R.id.progress).setVisibility(View.GONE);
      updateItemChecked();
      updateTitle();
    }
  }

  private class PutAccountInfoTask extends AsyncTask<String, Void, String> {
    CompatAccountManager manager = CompatAccountManager.get(AccountDialog.this);
    final Activity activity = AccountDialog.this;

    @Override
    protected String doInBackground(String... params) {
      // Only the first argument is read; onListItemClick passes exactly one account name.
      String account = params[0];
      return manager.blockingConfirmCredentials(activity, account)
          ? account
          : null;
    }

    @Override
    protected void onPostExecute(String account) {
      Log.d(TAG, "AccountDialog onPostExecute account:" + account);
      if (account != null) {
        manager.setAccount(activity, account, true);
        // No data intent is returned. The caller learns of the change through RESULT_OK and
        // through the broadcast that setAccount sends.
        AccountDialog.this.setResult(RESULT_OK, null);
        finish();
      } else {
        updateItemChecked();
      }
    }
  }
}
