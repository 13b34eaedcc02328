/*
 * Opens NewsDetailActivity through its createIntent factory with an article URL and checks both
 * places the URL goes. The WebView in the window loads it, and menu item 1 hands it to another app
 * as an ACTION_VIEW intent. The URL is the same one HomeActivityTest finds in the news reader's
 * extra.
 */
package com.google.android.apps.finance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

public class NewsDetailActivityTest extends AppTest {

  @Test
  public void loadsTheArticleAndHandsItToTheBrowser() {
    String url = "https://news.example.com/markets/close";
    NewsDetailActivity reader = Robolectric.buildActivity(NewsDetailActivity.class,
        NewsDetailActivity.createIntent(RuntimeEnvironment.getApplication(), url)).setup().get();
    WebView page = findView(reader.getWindow().getDecorView(), WebView.class);
    assertEquals(url, shadowOf(page).getLastLoadedUrl());

    RoboMenu menu = new RoboMenu(reader);
    reader.onCreateOptionsMenu(menu);
    ((RoboMenuItem) menu.findItem(1)).click();
    // nextStartedActivity returns the intent started by the menu click, since building the reader
    // itself started no other activity.
    Intent browser = nextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(Uri.parse(url), browser.getData());
  }
}
