/*
 * Holds one news article as public strings; it is serializable so cached article lists can be
 * stored as a blob, and isValid decides which parsed articles are kept.
 */
package com.google.android.apps.finance.data;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Provides a POJO to store the data for new articles.
 */
public class NewsItem implements Serializable {
  public String cid, title, link, pubDate, time, source, description;

  /**
   * Description comes before pubDate here, unlike the field order.
   */
  public NewsItem(String cid, String title, String link, String description, String pubDate,
      String time, String source) {
    this.cid = cid;
    this.title = title;
    this.link = link;
    this.pubDate = pubDate;
    this.time = time;
    this.source = source;
    this.description = description;
  }

  @Override
  public String toString() {
    return this.title;
  }
  
  /**
   * Checks only title, link, source and description for null or empty; cid, pubDate and time may
   * be blank.
   */
  public boolean isValid() {
    return !TextUtils.isEmpty(title) &&
        !TextUtils.isEmpty(link) &&
        !TextUtils.isEmpty(source) &&
        !TextUtils.isEmpty(description);
  }
}
