/*
 * Fetches HTTP resources, either as a raw stream or as one unescaped string. Each public Uri
 * method adds a client query parameter first, and each connection carries a User-Agent header
 * built from the app's version name. Responses other than 200 are retried after a one-second
 * pause.
 */
package com.google.android.apps.finance;

import android.net.Uri;
import android.os.SystemClock;

import com.google.android.apps.finance.utils.HtmlUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Commonly used network utilities
 */
public class NetworkUtils {
  public static final int MAX_TRIES = 2;
  private static final String USER_AGENT_NAME = "FinanceAndroid";
  private static final String CLIENT_NAME = "android-finance-app";
  private static final boolean DEBUG = false;
  private static final String TAG = "NetworkUtils";

  public static String fetchUrl(Uri uri)
      throws MalformedURLException, IOException {
    // Appends client=android-finance-app to whatever query the uri already has.
    uri = addClient(uri);
    return fetchUrl(uri.toString());
  }
  
  public static InputStream fetchStream(Uri uri) 
      throws MalformedURLException, IOException {
    uri = addClient(uri);
    return fetchStream(uri.toString());
  }

  private static String fetchUrl(String urlString)
      throws MalformedURLException, IOException {
    BufferedReader br = null;
    try {
      InputStream inputStream = fetchStream(urlString);
      br = new BufferedReader(
          new InputStreamReader(inputStream), 8096);
      String nextLine;
      StringBuilder sb = new StringBuilder();

      while ((nextLine = br.readLine()) != null) {
        sb.append(nextLine);
      }
      return HtmlUtils.unEscapeSequences(sb.toString());
    } finally {
      if (br != null) {
        br.close();
      }
    }
  }

  public static Uri addClient(Uri uri) {
    return uri.buildUpon()
        .appendQueryParameter("client", CLIENT_NAME)
        .build();
  }

  private static InputStream fetchStream(String urlString)
      throws MalformedURLException, IOException {
    URL url = new URL(urlString);
    HttpURLConnection conn = null;
    int tries = 0;
    int responseCode = -1;
    // Because tries starts at 0 and the test is tries <= MAX_TRIES, there are up to three requests
    // and two one-second sleeps. The sleep blocks the thread, so callers must not be on the UI
    // thread.
    while (responseCode != HttpURLConnection.HTTP_OK && tries <= MAX_TRIES) {
      if (tries != 0) {
        conn.disconnect(); // the refused connection is not read
        SystemClock.sleep(1000); // sleep a second before retrying
      }
      conn = openConnection(url);
      responseCode = conn.getResponseCode();
      tries++;
    }

    if (conn == null) {
      throw new IOException("Retries exceeded, response code was "
          + responseCode);
    }

    // Only reached with a connection; the caller owns the stream, and fetchUrl closes it through
    // its reader.
    return conn.getInputStream();
  }

  private static HttpURLConnection openConnection(URL url) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    addUserAgent(conn);
    return conn;
  }

  public static void addUserAgent(HttpURLConnection conn) {
    conn.setRequestProperty("User-Agent", USER_AGENT_NAME + "/" +
        AboutManager.getVersionName());
  }
}
