/*
 * Holds two independent string decoders that share the same Matcher loop: find each escape,
 * compute its text, add it with appendReplacement, then add the rest with appendTail. ENTITY
 * covers decimal, hexadecimal and named HTML entities. ESCAPE_SEQUENCE covers backslash-x escapes
 * with exactly two hex digits and a lowercase x.
 */
package com.google.android.apps.finance.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes the escapes that the finance server leaves in names, titles and response bodies.
 */
public class HtmlUtils {

  private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

  private static final Pattern ESCAPE_SEQUENCE = Pattern.compile("\\\\x([0-9a-fA-F]{2})");

  /**
   * Only these six names are decoded, and nbsp becomes a plain space rather than a non-breaking
   * one.
   */
  private static final Map<String, String> NAMED_ENTITIES = new HashMap<String, String>();
  static {
    NAMED_ENTITIES.put("amp", "&");
    NAMED_ENTITIES.put("lt", "<");
    NAMED_ENTITIES.put("gt", ">");
    NAMED_ENTITIES.put("quot", "\"");
    NAMED_ENTITIES.put("apos", "'");
    NAMED_ENTITIES.put("nbsp", " ");
  }

  /**
   * Replaces named (&amp;amp;) and numeric (&amp;#39;, &amp;#x27;) HTML entities with their
   * characters; unknown names are left as they are.
   */
  public static String unescapeHTML(String text) {
    Matcher matcher = ENTITY.matcher(text);
    StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      String entity = matcher.group(1);
      String replacement;
      if (entity.startsWith("#x") || entity.startsWith("#X")) {
        // The digits after "#x" are read as base 16, so "&#x27;" gives code point 0x27, the same
        // character as "&#39;".
        replacement = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
      } else if (entity.startsWith("#")) {
        replacement = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
      } else {
        replacement = NAMED_ENTITIES.containsKey(entity)
            ? NAMED_ENTITIES.get(entity) : matcher.group();
      }
      // quoteReplacement is needed because appendReplacement reads "$" and "\" in its argument as
      // group references and escapes; without it, a decoded dollar sign or backslash would be
      // misread.
      matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
    }
    matcher.appendTail(result);
    return result.toString();
  }

  /**
   * Replaces each \xNN escape with the character of that hexadecimal code.
   */
  public static String unEscapeSequences(String text) {
    Matcher matcher = ESCAPE_SEQUENCE.matcher(text);
    StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      // Two hex digits cap the value at 255, so each escape becomes exactly one char; for example,
      // "\x26" becomes "&".
      char c = (char) Integer.parseInt(matcher.group(1), 16);
      matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(c)));
    }
    matcher.appendTail(result);
    return result.toString();
  }
}
