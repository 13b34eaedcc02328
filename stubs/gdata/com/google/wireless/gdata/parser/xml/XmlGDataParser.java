// Stand-in for the Atom feed parser library (stubs/gdata): only what SyncPortfolioManager calls.
package com.google.wireless.gdata.parser.xml;

import com.google.wireless.gdata.data.Entry;
import com.google.wireless.gdata.parser.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the entries of an Atom feed one at a time with a pull parser.
 */
public class XmlGDataParser {
  private final InputStream in;
  private final XmlPullParser parser;

  public XmlGDataParser(InputStream in, XmlPullParser parser) {
    this.in = in;
    this.parser = parser;
  }

  /** Starts reading the feed and stops before its first entry. */
  public void init() throws ParseException {
    try {
      parser.setInput(in, null);
      skipToNextEntry();
    } catch (XmlPullParserException e) {
      throw new ParseException("Unable to read the feed", e);
    } catch (IOException e) {
      throw new ParseException("Unable to read the feed", e);
    }
  }

  public boolean hasMoreData() {
    try {
      return parser.getEventType() == XmlPullParser.START_TAG && "entry".equals(parser.getName());
    } catch (XmlPullParserException e) {
      return false;
    }
  }

  /** Fills entry from the current entry element and moves on to the next one. */
  public Entry readNextEntry(Entry entry) throws ParseException, IOException {
    // Only the id, title and edit link of each entry are read here, unlike the library's parser,
    // which also fills in the entry's content, author, categories and dates.
    entry.clear();
    try {
      int depth = parser.getDepth();
      while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
        if (parser.getEventType() != XmlPullParser.START_TAG || parser.getDepth() != depth + 1) {
          continue;
        }
        String name = parser.getName();
        if ("id".equals(name)) {
          entry.setId(parser.nextText().trim());
        } else if ("title".equals(name)) {
          entry.setTitle(parser.nextText());
        } else if ("link".equals(name) && "edit".equals(parser.getAttributeValue(null, "rel"))) {
          entry.setEditUri(parser.getAttributeValue(null, "href"));
        }
      }
      skipToNextEntry();
    } catch (XmlPullParserException e) {
      throw new ParseException("Unable to read an entry", e);
    }
    return entry;
  }

  private void skipToNextEntry() throws XmlPullParserException, IOException {
    int event = parser.next();
    while (event != XmlPullParser.END_DOCUMENT
        && !(event == XmlPullParser.START_TAG && "entry".equals(parser.getName()))) {
      event = parser.next();
    }
  }
}
