package com.google.android.apps.finance.data;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;

import com.google.android.apps.finance.CachedNetworkFetcher;
import com.google.android.apps.finance.CachedResultNotifier;
import com.google.android.apps.finance.PreferenceUtils;
import com.google.android.apps.finance.ResultNotifier;
import com.google.android.apps.finance.client.FinanceDatabaseProvider;
import com.google.android.apps.finance.client.FinanceDatabaseProvider.CompaniesNewsTable;
import com.google.android.apps.finance.utils.CursorUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.List;

/**
 * Manages retrieving, storing and returning news results.
 */
class NewsRunnable extends CachedNetworkFetcher<String, List<NewsItem>> {

  private final Activity activity;
  private final NewsManager newsManager;
  
  /**
   * These are passed to CachedNetworkFetcher as the expiry and refresh intervals: 2 days is
   * 172,800,000 ms and 5 minutes is 300,000 ms.
   */
  private static final long NEWS_CACHE_EXPIRE = 2 * DateUtils.DAY_IN_MILLIS;
  private static final long NEWS_REFRESH = 5 * DateUtils.MINUTE_IN_MILLIS;

  /**
   * @param cid cid to fetch news items for.
   * @param listener Listener for news item result.
   */
  public NewsRunnable(
      Activity activity,
      String cid,
      CachedResultNotifier<List<NewsItem>> listener) {
    super(cid, listener, NEWS_CACHE_EXPIRE, NEWS_REFRESH);
    this.activity = activity;
    newsManager = new NewsManager();
  }

  @Override
  public CachedEntity<List<NewsItem>> fetchCached(String key) {
    @SuppressWarnings("unchecked")
    List<NewsItem> items = null;
    CachedEntity<List<NewsItem>> cachedEntity = null;
    // Skip the cache when a refresh is forced
    if (PreferenceUtils.isForceRefresh(activity)) {
      // With a forced refresh, null is returned without querying the database.
      return null;
    }
    try {
      Cursor cursor = getQueryForNews(key);

      // Only exactly one matching row is used. Zero or several rows return null, just as a missing
      // cache entry would.
      if (cursor != null && cursor.getCount() == 1) {

        cursor.moveToFirst();

        byte[] newsItemsBinary = cursor.getBlob(cursor.getColumnIndexOrThrow(CompaniesNewsTable.NEWSITEMS.toString()));
        long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(CompaniesNewsTable.TIMESTAMP.toString()));

        // The news items are stored as a serialized list
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(newsItemsBinary);
        // The blob must hold a List<NewsItem> serialized by addToCache. If reading fails, null is
        // returned.
        ObjectInputStream in = new ObjectInputStream(byteInputStream);
        items = (List<NewsItem>)in.readObject();

        cachedEntity = new CachedEntity<List<NewsItem>>(items, timestamp);
      }
    } catch (StreamCorruptedException e) {
      // Cached data is corrupted
    } catch (IOException e) {
      // Cached data could not be read
    } catch (ClassNotFoundException e) {
      // Cached data is corrupted
    }
    return cachedEntity;
  }

  private Cursor getQueryForNews(String cid) {
    // create the uri for this company's news
    Uri.Builder builder = FinanceDatabaseProvider.URI_COMPANY_NEWS.buildUpon();
    // cid must be numeric, since Long.parseLong throws NumberFormatException otherwise. The market
    // id "1" maps to row 1.
    Uri uri = ContentUris.appendId(builder, Long.parseLong(cid)).build();

    // query for any existing news for the CID
    Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
    // The activity takes over the cursor's lifecycle, so the cursor is not closed here.
    activity.startManagingCursor(cursor);
    return cursor;
  }

  @Override
  public void addToCache(String key, List<NewsItem> response) {
    // An empty list is never cached. The row id comes from the first item's cid, not from key;
    // NewsManager gives every item the cid it was asked for.
    if (response.size() > 0) {
      String cid = response.get(0).cid;

      try {
        // Serialize the list so it can be stored as a blob
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);

        oos.writeObject(response);
        // Closing the stream flushes it, so toByteArray below holds the complete serialized list.
        oos.close();
        bos.close();

        // save the current time
        long timestamp = System.currentTimeMillis();

        ContentValues cv = new ContentValues();
        cv.put(CompaniesNewsTable._ID.toString(), Long.parseLong(cid));
        cv.put(CompaniesNewsTable.NEWSITEMS.toString(), bos.toByteArray());
        cv.put(CompaniesNewsTable.TIMESTAMP.toString(), timestamp);

        // create the uri for this company's news
        Uri.Builder builder = FinanceDatabaseProvider.URI_COMPANY_NEWS.buildUpon();
        Uri uri = ContentUris.appendId(builder, Long.parseLong(cid)).build();

        // if no news exist for this Company ID then we need to insert otherwise update
        if (CursorUtils.isEmpty(getQueryForNews(cid))) {
          activity.getContentResolver().insert(uri, cv);
        } else {
          activity.getContentResolver().update(uri, cv, null, null);
        }
      } catch (Throwable ignored) {
      }
    }
  }

  @Override
  public void fetchFromNetwork(String param, List<ResultNotifier<List<NewsItem>>> resultListeners) {
    // NewsManager notifies the listeners itself, both with results and on failure.
    newsManager.getNewsItemsJson(param, resultListeners);
  }
}
