/*
 * Wraps a raw string so it can be read as a JSON object or array. Parse failures are swallowed and
 * returned as null, so callers must check the result instead of catching JSONException.
 */
package com.google.android.apps.finance.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides useful operations on JSON objects
 *
 */
public class JSONString {

  private String str;

  public JSONString(String str) {
    this.str = str;
  }

  @Override
  public String toString() {
    return str;
  }

  public JSONObject toJSONObject() {
    JSONObject object = null;
    try {
      object = new JSONObject(toString());
    } catch (JSONException e) {
      // Will be set to null
    }
    return object;
  }

  public JSONArray toJSONArray() {
    JSONArray arr = null;
    try {
      arr = new JSONArray(toString());
    } catch (JSONException e) {
      // Will be set to null
    }
    return arr;
  }

  public boolean isJSONArray() {
    // Only the first character is checked, so leading whitespace gives false.
    return toString().startsWith("[");
  }

  public boolean isEmpty() {
    return toString().length() == 0;
  }
}
