package com.google.android.apps.finance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * This is a search activity for Finance. It does nothing more than get the
 * query that was sent here, and send that query to SearchResultActivity.
 * 
 */
public class SearchActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent result;
    // The "q" parameter holds either typed text or a picked suggestion; with no query the home
    // screen opens instead.
    String query = getIntent().getData().getQueryParameter("q");

    // If query was invalid, just start up activity
    if (query == null) {
      result = new Intent(this, HomeActivity.class);
    } else {
      // If it's a suggestion, just parse out the ticker
      if (query.contains(":")) {
        // Keeps only the text after the first colon, so "EXCH:TICK" becomes "TICK".
        query = query.substring(query.indexOf(":") + 1);
      }

      result = new Intent(SearchActivity.this, SearchResultActivity.class);
      result.setAction(Intent.ACTION_VIEW);
      result.putExtra("query", query);
    }

    startActivity(result);
    // Finishing keeps this forwarding screen off the back stack.
    finish();
  }
}
