/*
 * Maps string keys to bitmaps in an unbounded HashMap. A later put with the same key replaces the
 * earlier bitmap, and get returns null for an unknown key.
 */
package com.google.android.apps.finance;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Basic Bitmap cache implementation.
 * 
 */
public class BitmapCache {

  private Map<String, Bitmap> cache;

  public BitmapCache() {
    this.cache = new HashMap<String, Bitmap>();
  }

  public void put(String indexName, Bitmap bm) {
    this.cache.put(indexName, bm);
  }

  public Bitmap get(String indexName) {
    return this.cache.get(indexName);
  }

}
