package com.google.android.apps.finance.portfolio;

/**
 * Thrown when the portfolios could not be fetched or read from the server.
 */
public class SyncException extends Exception {
}
