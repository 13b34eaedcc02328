/*
 * Turns a search request into quote matches and routes the chosen match. Both onCreate and
 * onNewIntent call handleSearchAction, which dispatches on the current intent's action. Search and
 * view actions fetch matches through getMatchingQuoteList, then either show them as a list or
 * select the only one directly. The suggestion action instead decodes a slash-joined data string.
 * Each selection is recorded by cacheSelectedItem and then passed to itemSelected, which uses the
 * routing field set at the start of handleSearchAction.
 */
package com.google.android.apps.finance;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.finance.client.FinanceDatabaseProvider;
import com.google.android.apps.finance.data.CompanyQuoteItem;
import com.google.android.apps.finance.domain.FinanceUri;
import com.google.android.apps.finance.utils.HtmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity will display the search results for a given query.
 * 
 */
public class SearchResultActivity extends ListActivity {

  // When results are used to pass key value pairs
  public static final String INTENT = "intent";
  public static final String RESOURCE_ID = "resourceId";

  /**
   * Holds the routing read from preferences for the current intent; itemSelected compares it to
   * decide where a selection goes.
   */
  private String routing;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handleSearchAction();
  }

  private void handleSearchAction() {
    String intentAction = getIntent().getAction();
    routing = PreferenceUtils.getSearchRouting(this);
    if (Intent.ACTION_SEARCH.equals(intentAction)) {
      onSearchIntent();
    } else if (Intent.ACTION_VIEW.equals(intentAction)) {
      // A view action discards the stored routing, so its selection always opens quote details
      // rather than adding to the portfolio.
      routing = "";
      onSearchIntent();
    } else if ("android.finance.action.suggest.view".equals(intentAction)) {
      Bundle intentBundle =
          SearchUtils.getIntentBundleFromDataString(getIntent().getDataString());
      PreferenceUtils.setSuggestionUsed(this);
      cacheSelectedItem(intentBundle);
      itemSelected(intentBundle);
      finish();
    } else {
      // Any other action, including a missing one, ends the activity with an exception.
      throw new RuntimeException("The search results cannot be invoked " +
          "without a search or suggest view action");
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // handleSearchAction reads getIntent(), so the new query must be set first.
    setIntent(intent);
    handleSearchAction();
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Adapter items are the Bundles built by getMatchingQuoteList, keyed "id", "s" (ticker), "n"
    // (name) and "e" (exchange).
    Bundle intent = (Bundle) getListAdapter().getItem(position);
    cacheSelectedItem(intent);
    itemSelected(intent);
  }

  private void itemSelected(Bundle intent) {
    // Only this exact routing value adds to the portfolio; any other value, including the empty
    // string set for view actions, shows quote details.
    if (routing.equals("homeactivity.portfolio.add")) {
      addItemToPortfolio(intent);
    } else {
      viewTickerDetails(intent);
    }
    // The routing preference is cleared after the next screen is started, so a later search falls
    // back to quote details unless routing is set again.
    PreferenceUtils.setSearchRouting(this, "");
    finish();
  }

  private void addItemToPortfolio(Bundle intent) {
    Intent addItem = HomeActivity.createAddItemIntent(
        this, intent.getString("e"), intent.getString("s"));
    startActivity(addItem);
  }

  private void viewTickerDetails(Bundle intent) {
    Intent ourIntent = QuoteDetailsActivity.createViewIntent(this,
        intent.getString("id"),
        intent.getString("e") + ":" + intent.getString("s"));
    startActivity(ourIntent);
  }

  private void onSearchIntent() {
    String query = getIntent().getStringExtra("query");
    List<Bundle> quoteList = null;
    try {
      // An IOException shows the network toast and finishes, while a JSONException leaves
      // quoteList null so it is handled as no results below.
      quoteList = getMatchingQuoteList(FinanceUri.MATCH, query);
    } catch (IOException e) {
      Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
      finish();
      return;
    } catch (JSONException e) {
      // okay, quoteList will remain null
    }
    // A null or empty list shows the no-results toast, marks the search as failed in preferences
    // and closes the activity.
    if (quoteList == null || quoteList.size() == 0) {
      Toast.makeText(this, R.string.no_results_found, Toast.LENGTH_LONG).show();
      PreferenceUtils.setLastSearchFailed(this);
      finish();
    } else if (quoteList.size() == 1) {
      // A single match skips the list and is handled at once, though unlike a list click it is not
      // cached.
      itemSelected(quoteList.get(0));
    } else {
      ArrayAdapter<Bundle> adapter = new ArrayAdapter<Bundle>(
          this, R.layout.search_list_item, quoteList) {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          // A recycled row is reused, and a new row is inflated only when none is supplied.
          if (convertView == null) {
            convertView = LayoutInflater.from(SearchResultActivity.this)
              .inflate(R.layout.search_list_item, null);
          }
          Bundle dataIntent = getItem(position);
          TextView label = (TextView) convertView.findViewById(R.id.ticker);
          label.setText(dataIntent.getString("s"));
          label = (TextView) convertView.findViewById(R.id.name);
          label.setText(dataIntent.getString("n"));
          label = (TextView) convertView.findViewById(R.id.exchange);
          label.setText("(" + dataIntent.getString("e") + ")");
          return convertView;
        }
      };
      setListAdapter(adapter);
      ListView listView = getListView();
      listView.setDivider(getResources().getDrawable(
          android.R.drawable.divider_horizontal_bright));
      listView.setBackgroundDrawable(getResources().getDrawable(
          R.drawable.solid_white));
    }
  }

  private List<Bundle> getMatchingQuoteList(
      FinanceUri urlBase, String query) throws IOException, JSONException {
    List<Bundle> quoteList = new ArrayList<Bundle>();
    Uri requestUri = urlBase.toUri().
                             buildUpon().
                             appendQueryParameter("q", query).
                             build();
    // The response must be a JSON object whose "matches" array is required; getJSONArray throws
    // JSONException when it is absent.
    String json = NetworkUtils.fetchUrl(requestUri);
    JSONObject data = new JSONObject(json);
    JSONArray matchArray = data.getJSONArray("matches");
    for (int i = 0; i < matchArray.length(); i++) {
      JSONObject obj = matchArray.getJSONObject(i);
      String exchange = obj.getString("e");
      // If mutual fund, display with MUTF exchange
      if (obj.has("ismf") && obj.getBoolean("ismf")) {
        // Mutual funds are shown under the exchange "MUTF" whatever exchange the response gave,
        // and that value is also what gets filtered below.
        exchange = "MUTF";
      }
      Bundle quote = new Bundle();
      quote.putString("id", obj.getString("id"));
      quote.putString("s", obj.getString("t"));
      quote.putString("n", HtmlUtils.unescapeHTML(obj.getString("n")));
      quote.putString("e", exchange);
      // Matches on disallowed exchanges are dropped, so a non-empty "matches" array can still
      // produce an empty list and the no-results path.
      if (CompanyQuoteItem.isExchangeAllowed(exchange)) {
        quoteList.add(quote);
      }
    }
    return quoteList;
  }

  private void cacheSelectedItem(Bundle intent) {
    Uri.Builder builder =
        FinanceDatabaseProvider.URI_MOST_RECENT_SEARCH.buildUpon();
    // The insert targets the provider's most-recent-search URI with an "all" segment appended.
    Uri uri = builder.appendPath("all").build();
    // cache the intent in our data base.
    ContentValues map = new ContentValues();
    map.put("companyId", intent.getString("id"));
    map.put("ticker", intent.getString("s"));
    map.put("company", intent.getString("n"));
    map.put("exchange", intent.getString("e"));
    // The timestamp is wall-clock milliseconds at selection time.
    map.put("timestamp", System.currentTimeMillis());
    this.getBaseContext().getContentResolver().insert(uri, map);
  }
}
