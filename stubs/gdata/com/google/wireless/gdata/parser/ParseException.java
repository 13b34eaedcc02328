// Stand-in for the Atom feed parser library (stubs/gdata): only what SyncPortfolioManager calls.
package com.google.wireless.gdata.parser;

/**
 * Thrown when a feed is not well-formed Atom.
 */
public class ParseException extends Exception {
  public ParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
