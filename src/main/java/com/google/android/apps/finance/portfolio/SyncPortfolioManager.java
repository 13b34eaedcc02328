package com.google.android.apps.finance.portfolio;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import com.google.android.apps.finance.NetworkUtils;
import com.google.android.apps.finance.PreferenceUtils;
import com.google.android.apps.finance.QuoteUpdater;
import com.google.android.apps.finance.ResultNotifier;
import com.google.android.apps.finance.client.FinanceDatabaseProvider;
import com.google.android.apps.finance.data.CompanyQuoteItem;
import com.google.android.apps.finance.data.CompanyQuoteManager;
import com.google.android.apps.finance.domain.FinanceUri;
import com.google.android.apps.finance.utils.HtmlUtils;
import com.google.wireless.gdata.data.Entry;
import com.google.wireless.gdata.parser.ParseException;
import com.google.wireless.gdata.parser.xml.XmlGDataParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

/**
 * Main Sync Engine, syncing portfolios with the Google Finance GData feeds.
 */
public class SyncPortfolioManager {
  private static final String TAG = "SyncPortfolioManager";

  private static final String CONTENT_TYPE_STR = "Content-Type";

  private static final String RETURNS_PARAM = "returns";

  private static final String POSITIONS_PARAM = "positions";

  private static final String METHOD_DELETE = "DELETE";

  private static final String METHOD_POST = "POST";

  private static final String CONTENT_ATOM_XML = "application/atom+xml";

  /**
   * Marks that no HTTP response code was read.
   */
  private static final int INVALID_RESPONSECODE = -1;

  private static final boolean DEBUG = false;

  Context context;

  private String accountName;
  private String authToken;

  /**
   * Newest portfolio first. Filled by parsing, then read by updatePhoneDatabase and the quote
   * callback.
   */
  protected List<Portfolio> portfolios = new LinkedList<Portfolio>();
  private CompanyQuoteManager companyQuoteManager;

  protected enum RequestType {
    PORTFOLIO_SYNC, ADD, DELETE, CREATE_PORTFOLIO, RETREIVE_POSITIONS
  }

  /**
   * PORTFOLIO_TITLE is replaced by the name in createPortfolio. The currency is always USD.
   */
  private static final String FINANCE_NEW_PORTFOLIO =
      "<entry xmlns='http://www.w3.org/2005/Atom' "
      + "xmlns:gf='http://schemas.google.com/finance/2007' "
      + "xmlns:gd='http://schemas.google.com/g/2005'>" 
          + "<title type='text'>PORTFOLIO_TITLE</title>" 
          + "<gf:portfolioData currencyCode='USD'/></entry>";

  /**
   * Sent as the body of every add: one Buy transaction with no other data.
   */
  private static final String FINANCE_NEW_TRANSACATION =
      "<entry xmlns='http://www.w3.org/2005/Atom' "
      + "xmlns:gf='http://schemas.google.com/finance/2007' "
      + "xmlns:gd='http://schemas.google.com/g/2005'>" 
          + "<gf:transactionData type='Buy'/></entry>";

  public SyncPortfolioManager(Context context, String accountName, String authToken) {
    this.context = context;
    this.accountName = accountName;
    this.authToken = authToken;
    this.companyQuoteManager = new CompanyQuoteManager();
  }

  /**
   * Adds an item identified by {@literal symbol} to a specifid
   * {@literal portfolio}. If the user wants to add the same stock to more
   * than one portfolio, this method needs to be called once for each
   * portfolio
   *
   * @param portfolioId the target portfolio ID
   * @param symbol the symbol in form ["Exchange:Ticker"]
   *
   * @return true if the item was added
   */
  public boolean addItemToPortfolio(String portfolioId, String symbol) {
    boolean success = false;

    Uri URI = FinanceUri.FINANCE_PORTFOLIO.toUri().buildUpon().appendPath(portfolioId)
        .appendEncodedPath("positions").appendPath(symbol).appendEncodedPath("transactions")
        .build();
    try {
      // Opening the output stream connects the request, so the body is written before the response
      // code is read.
      final HttpURLConnection connection = getRequestConnection(RequestType.ADD, URI);
      DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
      wr.writeBytes(FINANCE_NEW_TRANSACATION);
      wr.flush();
      wr.close();
      connection.connect();
      // Only 201 Created counts as success; exceptions also return false.
      if (HttpURLConnection.HTTP_CREATED == connection.getResponseCode()) {
        success = true;
      }

    } catch (MalformedURLException e) {
    } catch (IOException e) {
    }
    return success;
  }

  /**
   * Delete all transactions from a specified position I.e: For example, if
   * was added stock BRK.A twice to the 'AAA' {@literal portfolio}:
   *
   * <p> Then calling <code>deleteItemFromPortfolio("AAA", 
   * "NYSE:BRK.A")</code>
   * will remove both stock 'additions' transactions.
   *
   * @param portfolioId the target portfolio ID
   * @param symbol the symbol in form ["Exchange:Ticker"]
   *
   * @return true if clean up was 100% successful
   */
  public boolean deleteItemFromPortfolio(String portfolioId, String symbol) {
    boolean success = false;

    Uri URI = FinanceUri.FINANCE_PORTFOLIO.toUri().buildUpon().appendPath(portfolioId)
        .appendEncodedPath("positions").appendPath(symbol).appendEncodedPath("transactions")
        .build();
    try {
      XmlPullParser parser = Xml.newPullParser();
      HttpURLConnection connection = getRequestConnection(RequestType.RETREIVE_POSITIONS, URI);
      connection.connect();
      // 404 means there is no such position to clear.
      if (HttpURLConnection.HTTP_NOT_FOUND == connection.getResponseCode()) {
        return false;
      }

      InputStream feed = connection.getInputStream();
      XmlGDataParser gdataParser = new XmlGDataParser(feed, parser);

      gdataParser.init();

      Entry theEntry = new Entry();
      boolean allDeletionsSucceeded = true;

      // Each transaction entry is deleted by its own request. An empty feed leaves the result
      // true.
      while (gdataParser.hasMoreData()) {
        theEntry = gdataParser.readNextEntry(theEntry);
        try {
          // Note: This fetched URI was getting prefix http but the real key is
          // https
          String newURI = theEntry.getId().replaceFirst("http://", "https://");
          connection = getRequestConnection(RequestType.DELETE, Uri.parse(newURI));

          connection.connect();
          // A delete counts as successful only on 200.
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            allDeletionsSucceeded = false;
          }
          connection.disconnect();
        } catch (MalformedURLException e) {
          allDeletionsSucceeded = false;
        } catch (IOException e) {
          allDeletionsSucceeded = false;
        }
      }
      feed.close();
      success = allDeletionsSucceeded;
    } catch (ParseException e) {
    } catch (IOException e) {
    }
    return success;
  }

  /**
   * Creates a new portfolio with the specified name
   *
   * @return the new portfolio ID. Returns null if an error happened.
   */
  public String createPortfolio(String portfolioName) {
    String newPortfolioId = null;

    try {
      final HttpURLConnection connection = 
          getRequestConnection(RequestType.CREATE_PORTFOLIO, FinanceUri.FINANCE_PORTFOLIO.toUri());
      // The name is escaped for the Atom template and the body is sent as UTF-8.
      String sendParameters =
          FINANCE_NEW_PORTFOLIO.replace("PORTFOLIO_TITLE", TextUtils.htmlEncode(portfolioName));

      DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
      wr.write(sendParameters.getBytes("UTF-8"));
      wr.flush();
      wr.close();
      connection.connect();

      // The local row is inserted only on 201, so an id is returned only when it is also stored.
      if (HttpURLConnection.HTTP_CREATED == connection.getResponseCode()) {
        String location = connection.getHeaderField("content-location");
        // The new id is the last segment of content-location, e.g. ".../portfolios/5" gives "5".
        newPortfolioId = location.substring(location.lastIndexOf('/') + 1);
        // Insert a new row in database to correlate this remote portfolio row
        PortfolioProvider.insertPortfolio(context, Long.parseLong(newPortfolioId), portfolioName);
      }
    } catch (MalformedURLException e) {
    } catch (IOException e) {
    }
    return newPortfolioId;
  }

  /**
   * The main sync transaction between phone DB and Google Finance DB
   *
   * <li>Fetch portfolios from the Finance Cloud using a send REST GET request
   * <li>Dump reply data into local DB
   * <li>Delete all local rows missing on the server
   *
   */
  public void fetchPortfolioData() throws SyncException {
    Uri.Builder builder = FinanceUri.FINANCE_FEED_BASE_URL.toUri().buildUpon()
        .appendEncodedPath(getAccountName()).appendEncodedPath("portfolios")
        .appendQueryParameter(POSITIONS_PARAM, "true")
        .appendQueryParameter(RETURNS_PARAM, "false");
    parseFinanceGData(builder.build());
    updatePhoneDatabase();
    // Now that all the data has been correctly fetched, we update the
    // cache
    PreferenceUtils.getSharedPrefs(context).edit()
        .putLong("sync.lastTime", System.currentTimeMillis()).commit();
  }

  private void updatePhoneDatabase() {
    Set<String> companies = new HashSet<String>();
    List<Portfolio> emptyPortfolios = new ArrayList<Portfolio>();
    Set<Long> portfolioIds = new HashSet<Long>();
    for (Portfolio p : portfolios) {
      portfolioIds.add(p.id);
      if (p.companies.size() == 0) {
        emptyPortfolios.add(p);
      }
      for (Company c : p.companies) {
        companies.add(c.exchange + ":" + c.symbol);
      }
    }

    // Local external portfolios whose ids the server no longer returns are removed. Long ids
    // compare by equals in the HashSet.
    for (Long portfolioId : PortfolioProvider.getExternalPortfoliosIdList(context)) {
      if (!portfolioIds.contains(portfolioId)) {
        PortfolioProvider.deletePortfolio(context, portfolioId);
      }
    }

    ArrayList<String> companyList = new ArrayList<String>(companies);
    // Quote rows and portfolio-company links are written in the result callback, not here.
    companyQuoteManager.getCompanyQuotes(companyList, createResultHandler());
    // Only portfolios with no positions are rewritten here; addCompaniesToPortfolios handles only
    // those with positions.
    handleEmptyPortfolio(emptyPortfolios);
  }

  private void handleEmptyPortfolio(List<Portfolio> emptyPortfolios) {
    // But empty portfolio should also be in the table. They should be deleted
    // and re-inserted to sync their name change.
    for (Portfolio p : emptyPortfolios) {
      PortfolioProvider.deletePortfolio(context, p.id);
      PortfolioProvider.insertPortfolio(context, p.id, p.name);
    }
  }

  private ResultNotifier<List<CompanyQuoteItem>> createResultHandler() {
    return new ResultNotifier<List<CompanyQuoteItem>>() {
      @Override
      public void resultAvailable(List<CompanyQuoteItem> result) {
        Map<String, Long> companyMap = new HashMap<String, Long>();
        for (CompanyQuoteItem cqi : result) { 
          // Gather all the companies for each portfolio
          Long companyId = Long.parseLong(cqi.id);
          Uri uri = 
              ContentUris.appendId(FinanceDatabaseProvider.URI_COMPANY.buildUpon(), companyId)
                  .build();
          // The key must match the exchange + ":" + symbol keys built from the feed, or the
          // portfolio lookup later finds nothing.
          companyMap.put(cqi.exchange + ":" + cqi.ticker, companyId);

          ContentValues values = CompanyQuoteManager.convertCompanyQuoteItemToContentValues(cqi);
          // Update when the company row exists, insert otherwise, so a rerun does not duplicate
          // rows.
          if (existsInProvider(uri)) {
            context.getContentResolver().update(uri, values, null, null);
          } else {
            context.getContentResolver().insert(uri, values);
          }
        }
        addCompaniesToPortfolios(companyMap);
      }

      @Override
      public void invalidResult(Throwable t) {
      }
    };
  }

  void addCompaniesToPortfolios(Map<String, Long> companyMap) {
    List<Long> externalPortfolioIds = PortfolioProvider.getExternalPortfoliosIdList(context);
    for (Portfolio p : portfolios) {
      if (p.companies.size() > 0) {
        // p.id is a Long, so this removes by value, not by index. Ids left in the list are deleted
        // below.
        externalPortfolioIds.remove(p.id);
        Long[] companyCloudIds = new Long[p.companies.size()];
        for (int i = 0; i < p.companies.size(); i++) {
          Company c = p.companies.get(i);
          Long cloudId = companyMap.get(c.exchange + ":" + c.symbol);
          // Null when the quote result had no match for this exchange:symbol.
          companyCloudIds[i] = cloudId;
        }
        PortfolioProvider.insertOrUpdatePortfolio(context, p.id, p.name, companyCloudIds);
      }
    }

    for (Long longId : externalPortfolioIds) {
      PortfolioProvider.deletePortfolio(context, longId);
    }
  }

  boolean existsInProvider(Uri uri) {
    Cursor result = null;
    try {
      result = context.getContentResolver().query(
          uri, new String[] {FinanceDatabaseProvider.Fields._ID.toString()}, null, null, null);
      // The cursor is closed in finally whether or not this returns.
      return result.getCount() > 0;
    } finally {
      if(result != null) {
        result.close();
      }
    }
  }

  /**
   * Main worker method this downloads and parses the XML data from the server
   * (using Google Finance REST API) and dumps lightly parsed data into an
   * internal list<portfolio>
   *
   */
  private void parseFinanceGData(Uri uri) throws SyncException {

    int normalResponse = INVALID_RESPONSECODE;
    HttpURLConnection connection = null;
    try {
      connection = getRequestConnection(RequestType.PORTFOLIO_SYNC, uri);
      connection.connect();
      normalResponse = connection.getResponseCode();
      // On 401 no entries are parsed and the sync fails, so the local portfolios stay as they are.
      if (normalResponse != HttpURLConnection.HTTP_UNAUTHORIZED) {
        processGDataEntries(uri, connection.getInputStream());
      } else {
        throw new SyncException();
      }
    } catch (ParseException e) {
      throw new SyncException();
    } catch (IOException e) {
      throw new SyncException();
    } finally {
      // The status broadcast goes out when no response code was read (the connection or read
      // threw) or on 401. Being in finally, it is sent before any SyncException leaves.
      if (normalResponse == INVALID_RESPONSECODE 
          || normalResponse == HttpURLConnection.HTTP_UNAUTHORIZED) {
        Intent syncCompleteIntent = new Intent(
            "com.google.android.apps.finance.ACTION_SYNC_COMPLETE");
        syncCompleteIntent.setPackage(context.getPackageName());
        syncCompleteIntent.putExtra("SyncStatusKey", QuoteUpdater.SYNC_STATUS_INVALID_TOKEN);
        syncCompleteIntent.putExtra("syncAuthToken",
            authToken);
        context.sendBroadcast(syncCompleteIntent);
      }
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  protected void processGDataEntries(Uri uri, InputStream data) throws 
      ParseException, IOException {
    XmlPullParser parser = Xml.newPullParser();

    XmlGDataParser gdataParser = new XmlGDataParser(data, parser);

    gdataParser.init();
    Entry newEntry = new Entry();
    while (gdataParser.hasMoreData()) {
      newEntry = gdataParser.readNextEntry(newEntry);
      handleEntry(newEntry);
    }
  }

  private Portfolio getPortfolioFromEntry(Entry entry) {
    // Fetch the portfolio ID using the edit-uri
    String editUri = entry.getEditUri();
    if (editUri == null) {
      editUri = "";
    }
    try {
      // The id is the last edit-URI segment, e.g. ".../portfolios/3" gives 3. A missing edit URI
      // becomes "", which fails parseLong and skips the entry.
      Long portfolioID = Long.parseLong(editUri.substring(editUri.lastIndexOf('/') + 1));
      String portfolioName = HtmlUtils.unescapeHTML(entry.getTitle());
      return new Portfolio(portfolioID, portfolioName);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private Company getCompanyFromEntry(Entry entry) {
    String id = entry.getId();
    // The last id segment is "exchange:ticker", e.g. "NASDAQ:GOOG" gives exchange NASDAQ and
    // symbol GOOG. Any other part count returns null.
    String[] ids = id.substring(id.lastIndexOf("/") + 1).split(":");
    if (ids.length == 2) {
      String exchange = ids[0];
      String symbol = ids[1];
      String name = entry.getTitle();
      if (exchange != null && symbol != null) {
        return new Company(symbol, exchange, name);
      }
    }
    return null;
  }

  private void handleEntry(Entry newEntry) {
    // portfolios are added to top of the list. symbols are then added to
    // this one
    if (newEntry.getId().endsWith("/positions")) {
      handlePortfolioEntry(newEntry);
    } else {
      handlePositionEntry(newEntry);
    }
  }

  private void handlePositionEntry(Entry newEntry) {
    // Relies on feed order: each portfolio entry comes before its positions, and
    // handlePortfolioEntry puts the newest portfolio at index 0, so positions attach to the
    // portfolio read last. A position before any portfolio makes get(0) throw on the empty list.
    Portfolio currentPortfolio = portfolios.get(0);
    Company company = getCompanyFromEntry(newEntry);
    if (company != null && CompanyQuoteItem.isExchangeAllowed(company.exchange)) {
      currentPortfolio.companies.add(company);
    }
  }

  private void handlePortfolioEntry(Entry newEntry) {
    Portfolio newPortfolio = getPortfolioFromEntry(newEntry);
    if (newPortfolio != null) {
      portfolios.add(0, newPortfolio);
    }
  }

  // ---------------------------------------------------------------------
  // Below is the getters setters of the top level engine.
  // Note: Authkey is not a persistent key, so no one should keep track of it
  // but the engine caller..
  // ---------------------------------------------------------------------
  public String getAccountName() {
    return accountName;
  }

  public void setAccountName(String accountName) {
    this.accountName = accountName;
  }

  public String getAuthToken() {
    return authToken;
  }

  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  public List<Portfolio> getPortfolios() {
    return portfolios;
  }

  /**
   * On top of the internally created connection, it adds an Authorization
   * header and sets the method and content type for the request type
   *
   * @param type the kind of request
   * @param uri the https uri to connect to
   * @return the main connection object
   * @throws IOException
   */
  protected HttpURLConnection getRequestConnection(RequestType type, Uri uri) throws IOException {
    // Only https is accepted. UnsupportedOperationException is unchecked, so callers' IOException
    // handlers do not catch it.
    if (!uri.getScheme().startsWith("https")) {
      throw new UnsupportedOperationException("Unsupported scheme:" + uri.getScheme());
    }
    uri = NetworkUtils.addClient(uri);

    URL url = new URL(uri.toString());

    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    NetworkUtils.addUserAgent(connection);
    connection.setUseCaches(false);
    connection.setInstanceFollowRedirects(true);
    connection.setRequestProperty("Authorization", "GoogleLogin auth=" + getAuthToken());
    switch (type) {
      // These stay as the default GET with no body.
      case PORTFOLIO_SYNC:
      case RETREIVE_POSITIONS:
        break;
      case ADD:
        // setDoOutput lets the caller write the Atom body before connecting.
        connection.setRequestMethod(METHOD_POST); // Google Finance uses POST
                                                  // for new transactions
        connection.setDoOutput(true);
        connection.setRequestProperty(CONTENT_TYPE_STR, CONTENT_ATOM_XML);
        break;
      case DELETE:
        connection.setRequestMethod(METHOD_DELETE);
        break;
      case CREATE_PORTFOLIO:
        connection.setRequestProperty(CONTENT_TYPE_STR, CONTENT_ATOM_XML);
        connection.setRequestMethod(METHOD_POST);
        connection.setDoOutput(true);
        break;
      // Unreachable while every RequestType has a case above.
      default:
        throw new RuntimeException("Unknow Type!");
    }

    return connection;
  }
    
  protected static class Portfolio {

    public Portfolio(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long id;
    public String name;

    // attach a list of the companies stock user owns
    public List<Company> companies = new ArrayList<Company>();

  }

  protected static class Company {

    public Company(String symbol, String exchange, String name) {
        this.symbol = symbol;
        this.exchange = exchange;
        this.name = name;
    }

    public String symbol;
    public String exchange;
    public String name;
  }
}
