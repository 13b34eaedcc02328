/*
 * Holds a chart twice: as the raw bytes that ChartRunnable stores, and as their decoded Bitmap.
 */
package com.google.android.apps.finance.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A chart image, kept both decoded for display and as the bytes the server sent for the cache.
 */
public class ChartItem {

  public final Bitmap bitmap;
  final byte[] image;

  ChartItem(byte[] image) {
    this.image = image;
    // decodeByteArray returns null for bytes it cannot decode, and ChartRunnable checks for that.
    this.bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
  }
}
