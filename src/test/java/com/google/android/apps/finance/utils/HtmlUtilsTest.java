/*
 * Checks HtmlUtils decoding: named, decimal and hex entities become characters, while unknown
 * entities and bare ampersands stay. A \x26 escape becomes "&" without further entity decoding,
 * and a literal \n is left as it is.
 */
package com.google.android.apps.finance.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HtmlUtilsTest {

  @Test
  public void unescapesNamedAndNumericEntitiesAndLeavesUnknownOnes() {
    assertEquals("AT&T <\"Q4\"> it's é €x", HtmlUtils.unescapeHTML(
        "AT&amp;T &lt;&quot;Q4&quot;&gt; it&#39;s &#xe9; &#8364;x"));
    assertEquals("&bogus; & plain", HtmlUtils.unescapeHTML("&bogus; & plain"));
  }

  @Test
  public void decodesHexEscapeSequences() {
    assertEquals("{\"n\":\"AT&amp;T\"} \\n", HtmlUtils.unEscapeSequences(
        "{\"n\":\"AT\\x26amp;T\"} \\n"));
  }
}
