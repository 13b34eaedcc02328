package com.google.android.apps.finance.utils;

import android.database.Cursor;

/**
 * Various utility methods related to cursors
 *
 */
public class CursorUtils {

  /** Returns true if the cursor is null or if it contains no rows */
  public static boolean isEmpty(Cursor cursor) {
    // The null check comes first, so getCount is never called on null.
    return cursor == null || cursor.getCount() == 0;
  }
}
