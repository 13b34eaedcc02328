/*
 * Shows one news article in a full-screen WebView with JavaScript on, loading the URL passed in
 * the launching intent's extra. The title-bar spinner runs while each page loads. A menu item
 * sends the same URL to whatever activity handles it outside the app, and the WebView cache is
 * cleared when the activity is destroyed.
 */
package com.google.android.apps.finance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

/**
 * Displays news detail {@link WebView} activity.
 */
public class NewsDetailActivity extends Activity {
  private static final String URL = "newsUrl";
  private static final int MENU_OPEN_IN_BROWSER = 1;

  private WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    // Window features must be requested before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setContentView(webView);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The URL is read and loaded again on each resume, so the page reloads whenever the activity
    // comes back to the front.
    String url = getUrlFromIntent();
    setProgressBarIndeterminate(true);
    // With a WebViewClient set, links are opened inside this WebView instead of being handed to
    // another app, and the callbacks drive the spinner.
    webView.setWebViewClient(new WebViewClient(){
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        setProgressBarIndeterminateVisibility(true);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        setProgressBarIndeterminateVisibility(false);
      }
    });
    webView.loadUrl(url);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuItem item = menu.add(Menu.NONE, MENU_OPEN_IN_BROWSER,
        Menu.FIRST, R.string.menu_open_in_browser);

    // set icon
    item.setIcon(android.R.drawable.ic_menu_info_details);
    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

      public boolean onMenuItemClick(MenuItem menuItem) {
        try {
          // Intent.getIntent parses the URL string into a view intent for it. If parsing fails the
          // trace is printed and the click still counts as handled.
          startActivity(Intent.getIntent(getUrlFromIntent()));
        } catch (URISyntaxException e) {
          e.printStackTrace();
        }
        return true;
      }
    });
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Clean up disk usage
    webView.clearCache(true);
  }

  /**
   * Creates an explicit intent for NewsDetailActivity.
   */
  public static Intent createIntent(Context context, String newsUrl) {
    Intent intent = new Intent(context, NewsDetailActivity.class);
    // Stored under the same key that getUrlFromIntent reads back.
    intent.putExtra(URL, newsUrl);
    return intent;
  }

  // Returns the news URL passed in the launching intent
  String getUrlFromIntent() {
    return getIntent().getStringExtra(URL);
  }
}
