package com.google.android.apps.finance.data;

import android.net.Uri;

import com.google.android.apps.finance.NetworkUtils;
import com.google.android.apps.finance.ResultNotifier;
import com.google.android.apps.finance.domain.FinanceUri;
import com.google.android.apps.finance.utils.HtmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves news entries.
 */
class NewsManager {

  // Whether DEBUG logging for this class should be enabled.
  private static final boolean DEBUG = false;
  
  private static final String TAG = NewsManager.class.getSimpleName();
  
  /**
   * A dummy CID which, when used as the parameter for the retrieving of news articles,
   * will cause {@link DataManager} to return market news.
   */
  public static final String MARKET_NEWS_DUMMY_ID = "1";
  
  /** Construct a default instance. */
  public NewsManager() {
  }

  /**
   * Retrieves news items corresponding to the CID specified by cid or the global market news if
   * cid is 1, and notifies listeners of the results.
   * 
   * @param cid
   *          the Company ID, or "1" for global market news, to get the news one.
   * @param listeners
   *          The listeners to be notified of the response.
   */
  public void getNewsItemsJson(
      String cid, List<ResultNotifier<List<NewsItem>>> listeners) {

    List<NewsItem> articles = new ArrayList<NewsItem>();

    try {
      String response;
      // Any cid other than "1" is sent as a company query. "1" selects the market news URI, which
      // takes no cid parameter.
      if (!cid.equals(MARKET_NEWS_DUMMY_ID)) {
        Uri newsUri = FinanceUri.NEWS_QUERY_JSON.toUri().buildUpon()
            .appendQueryParameter("cid", cid)
            .build();

        // Fetch the JSON data
        response = NetworkUtils.fetchUrl(newsUri);
      } else {
        Uri marketNewsUri = FinanceUri.MARKET_NEWS_QUERY_JSON.toUri();
        // Fetch the JSON data
        response = NetworkUtils.fetchUrl(marketNewsUri);
      }
      // If the response is not a JSON object or lacks "clusters", a JSONException is thrown, and
      // every listener gets invalidResult instead of a list.
      JSONObject newsResponse = new JSONObject(response);
      // Pick out the container
      JSONArray clustersContainer = (JSONArray) newsResponse.get("clusters");
      // Number of items to read: "results_per_page" if given, otherwise all clusters, and never
      // more than the clusters sent.
      int total = newsResponse.has("results_per_page") ? Math.min(
          newsResponse.getInt("results_per_page"), clustersContainer.length()) :
          clustersContainer.length();
      for (int x = 0; x < total; x++) {
        // Each cluster contributes only the first article in its "a" array.
        JSONObject clusterItem = (JSONObject) clustersContainer.get(x);
        JSONArray articlesArray = clusterItem.getJSONArray("a");
        JSONObject article = articlesArray.getJSONObject(0);

        String title = HtmlUtils.unescapeHTML((String)article.get("t"));
        String link = (String)article.get("u");
        String summary = HtmlUtils.unescapeHTML((String)article.get("sp"));
        // The "tt" value may be non-string, so it is converted by concatenation instead of a cast.
        String pubDate = "" + article.get("tt");
        String timeDiff = (String)article.get("d");
        String source = HtmlUtils.unescapeHTML((String)article.get("s"));

        NewsItem entry = new NewsItem(cid, title, link, summary, pubDate, timeDiff, source);
        // Invalid items are dropped, so listeners may get fewer items than clusters, or an empty
        // list.
        if (entry.isValid()) {
          articles.add(entry);
        }
      }
      
      // All listeners receive the same list instance.
      for (ResultNotifier<List<NewsItem>> listener : listeners) {
        listener.resultAvailable(articles);
      }
    } catch (IOException e) {
      invalidResult(listeners, e);
    } catch (JSONException e) {
      invalidResult(listeners, e);
    }
  }
  
  /**
   * Each listener is given the same throwable.
   */
  private static void invalidResult(List<ResultNotifier<List<NewsItem>>> listeners, Throwable t) {
    for (ResultNotifier<List<NewsItem>> listener : listeners) {
      listener.invalidResult(t);
    }
  }
}
