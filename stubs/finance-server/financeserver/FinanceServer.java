// Stand-in for the quote, search, chart, news and portfolio server that FinanceUri names
// (stubs/finance-server); not the real service. It serves HTTPS on localhost from the state in
// finance-data.json beside it plus what clients post, and computes every answer from that state.
package financeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class FinanceServer {
  public static final String DATA_FILE = "stubs/finance-server/finance-data.json";
  public static final String KEYSTORE = "target/finance-server.jks";
  private static final char[] KEYSTORE_PASSWORD = "finance".toCharArray();
  private static final String TOKEN_PREFIX = "token-";
  /** The articles a news answer holds at most; it states this page size as results_per_page. */
  private static final int NEWS_PER_PAGE = 10;
  private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");
  private static final Map<String, Integer> CHART_POINTS = new HashMap<String, Integer>();
  static {
    String[] periods = { "1d", "5d", "1m", "3m", "6m", "1y", "5y" };
    int[] points = { 2, 5, 6, 7, 8, 8, 8 };
    for (int i = 0; i < periods.length; i++) {
      CHART_POINTS.put(periods[i], points[i]);
    }
  }

  private static FinanceServer running;

  private final HttpsServer server;
  private final String host;
  /** While true, every request is answered 503, as by a server that is down. */
  public volatile boolean down;
  /** When not 0, the server's clock stands at this time (ms since the epoch). */
  public volatile long fixedNow;
  private List<JSONObject> companies;
  private JSONObject news;
  private Map<String, Map<Integer, Portfolio>> accounts;

  /** A portfolio: its name and its positions ("EXCH:SYM") with their transaction numbers. */
  public static class Portfolio {
    public String name;
    public final Map<String, List<Integer>> positions = new LinkedHashMap<String, List<Integer>>();
    int nextTransaction = 1;
  }

  /**
   * Starts the server once for this JVM, points the app at it through the finance.server
   * property, and makes HTTPS connections trust its certificate. Each call resets its state.
   */
  public static synchronized FinanceServer start() throws Exception {
    if (running == null) {
      running = new FinanceServer();
    }
    running.reset();
    return running;
  }

  private FinanceServer() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(KEYSTORE)) {
      keyStore.load(in, KEYSTORE_PASSWORD);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, KEYSTORE_PASSWORD);
    TrustManagerFactory trust =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keyStore);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

    server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread thread = new Thread(r, "finance-server");
      thread.setDaemon(true);
      return thread;
    }));
    server.start();
    host = "localhost:" + server.getAddress().getPort();
    System.setProperty("finance.server", "https://" + host);
  }

  /** Reloads the state from the data file, dropping what clients posted. */
  public synchronized void reset() throws IOException, JSONException {
    JSONObject data = new JSONObject(
        new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
    companies = new ArrayList<JSONObject>();
    JSONArray list = data.getJSONArray("companies");
    for (int i = 0; i < list.length(); i++) {
      companies.add(list.getJSONObject(i));
    }
    news = data.getJSONObject("news");
    accounts = new HashMap<String, Map<Integer, Portfolio>>();
    JSONObject accountData = data.getJSONObject("accounts");
    for (Iterator<String> names = accountData.keys(); names.hasNext(); ) {
      String account = names.next();
      Map<Integer, Portfolio> portfolios = new LinkedHashMap<Integer, Portfolio>();
      JSONArray portfolioData = accountData.getJSONObject(account).getJSONArray("portfolios");
      for (int i = 0; i < portfolioData.length(); i++) {
        Portfolio portfolio = new Portfolio();
        portfolio.name = portfolioData.getJSONObject(i).getString("name");
        JSONArray positions = portfolioData.getJSONObject(i).getJSONArray("positions");
        for (int j = 0; j < positions.length(); j++) {
          addTransaction(portfolio, positions.getString(j));
        }
        portfolios.put(i + 1, portfolio);
      }
      accounts.put(account, portfolios);
    }
    fixedNow = 0;
    down = false;
  }

  /** The portfolios of an account by number, as the server holds them now. */
  public synchronized Map<Integer, Portfolio> portfolios(String account) {
    return accounts.get(account);
  }

  long now() {
    long fixed = fixedNow;
    return fixed != 0 ? fixed : System.currentTimeMillis();
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String type = "application/json";
    byte[] body;
    try {
      String path = exchange.getRequestURI().getPath();
      Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
      synchronized (this) {
        if (down) {
          throw new HttpError(503);
        } else if (path.equals("/finance/match")) {
          body = match(query.get("q"));
        } else if (path.equals("/finance/info")) {
          body = info(query.get("q"));
        } else if (path.equals("/finance/getchart")) {
          type = "image/png";
          body = chart(query.get("q"), query.get("p"));
        } else if (path.equals("/finance/company_news")) {
          body = news(query.get("cid"));
        } else if (path.equals("/finance/market_news")) {
          body = news("market");
        } else if (path.startsWith("/finance/feeds/")) {
          type = "application/atom+xml";
          body = feeds(exchange, path.substring("/finance/feeds/".length()).split("/"));
        } else {
          throw new HttpError(404);
        }
      }
      if (exchange.getResponseHeaders().containsKey("Content-Location")) {
        status = 201;
      }
    } catch (HttpError e) {
      status = e.status;
      type = "text/plain";
      body = ("error " + status).getBytes(StandardCharsets.UTF_8);
    } catch (Exception e) {
      status = 500;
      type = "text/plain";
      body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  static class HttpError extends Exception {
    final int status;

    HttpError(int status) {
      this.status = status;
    }
  }

  private static Map<String, String> parseQuery(String rawQuery) {
    Map<String, String> query = new HashMap<String, String>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        int eq = pair.indexOf('=');
        String key = eq < 0 ? pair : pair.substring(0, eq);
        String value = eq < 0 ? "" : pair.substring(eq + 1);
        query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
            URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
    }
    return query;
  }

  /** JSON bodies carry '&' as the \x26 escape, as the real service's bodies do. */
  private static byte[] json(String text) {
    return text.replace("&", "\\x26").getBytes(StandardCharsets.UTF_8);
  }

  private static String plainName(JSONObject company) throws JSONException {
    return company.getString("n").replace("&amp;", "&");
  }

  private JSONObject find(String term) throws JSONException {
    String[] parts = term.trim().split(":");
    for (JSONObject company : companies) {
      if (parts.length == 2 ? company.getString("e").equals(parts[0])
          && company.getString("t").equals(parts[1]) : company.getString("t").equals(parts[0])) {
        return company;
      }
    }
    return null;
  }

  private byte[] match(String q) throws JSONException {
    String needle = q == null ? "" : q.toLowerCase(Locale.US);
    JSONArray matches = new JSONArray();
    for (JSONObject company : companies) {
      if (!needle.isEmpty() && (company.getString("t").toLowerCase(Locale.US).contains(needle)
          || plainName(company).toLowerCase(Locale.US).contains(needle))) {
        matches.put(new JSONObject().put("t", company.getString("t"))
            .put("n", company.getString("n")).put("e", company.getString("e"))
            .put("id", company.getString("id")).put("ismf", company.optBoolean("ismf")));
      }
    }
    return json(new JSONObject().put("matches", matches).toString());
  }

  private static String price(double value) {
    return String.format(Locale.US, "%.2f", value);
  }

  private static String change(double value) {
    return String.format(Locale.US, "%+.2f", value);
  }

  private static String percent(double change, double base) {
    return String.format(Locale.US, "%.2f", 100 * change / base);
  }

  private static String format(String pattern, long time) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
    format.setTimeZone(NEW_YORK);
    return format.format(new Date(time));
  }

  private Calendar newYork(long time) {
    Calendar calendar = Calendar.getInstance(NEW_YORK, Locale.US);
    calendar.setTimeInMillis(time);
    return calendar;
  }

  private static boolean isWeekday(Calendar c) {
    int day = c.get(Calendar.DAY_OF_WEEK);
    return day != Calendar.SATURDAY && day != Calendar.SUNDAY;
  }

  /** Regular trading: weekdays from 9:30 AM to 4:00 PM in New York. */
  boolean isMarketOpen() {
    Calendar c = newYork(now());
    int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    // Exchange holidays are not counted, so on a weekday holiday this stub reports the market open
    // during trading hours and takes that day's 4:00 PM as a close, unlike the real exchange
    // calendar.
    return isWeekday(c) && minute >= 9 * 60 + 30 && minute < 16 * 60;
  }

  /** The last close: 4:00 PM of the latest weekday whose close has passed. */
  private long lastClose() {
    Calendar c = newYork(now());
    if (c.get(Calendar.HOUR_OF_DAY) < 16) {
      c.add(Calendar.DAY_OF_MONTH, -1);
    }
    while (!isWeekday(c)) {
      c.add(Calendar.DAY_OF_MONTH, -1);
    }
    c.set(Calendar.HOUR_OF_DAY, 16);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    return c.getTimeInMillis();
  }

  private byte[] info(String q) throws JSONException {
    boolean open = isMarketOpen();
    // While the market is open, the last-trade time is simply the server's current clock, not the
    // time of an actual trade.
    long lastTrade = open ? now() : lastClose();
    JSONArray quotes = new JSONArray();
    for (String term : (q == null ? "" : q).split(",")) {
      JSONObject company = term.isEmpty() ? null : find(term);
      if (company == null) {
        continue;
      }
      // Prices come fixed from the data file and do not move during the day, unlike live quotes.
      double last = company.getDouble("l");
      double previous = company.getDouble("pc");
      double high52 = last;
      double low52 = last;
      JSONArray closes = company.getJSONArray("closes");
      for (int i = 0; i < closes.length(); i++) {
        high52 = Math.max(high52, closes.getDouble(i));
        low52 = Math.min(low52, closes.getDouble(i));
      }
      // The day's open ("op") is the previous close, and the day's high and low are only the
      // larger and smaller of the last price and the previous close. The 52-week range is taken
      // from the stored closes plus the last price rather than from traded values.
      JSONObject quote = new JSONObject()
          .put("id", company.getString("id")).put("t", company.getString("t"))
          .put("e", company.getString("e")).put("name", company.getString("n"))
          .put("l", price(last)).put("c", change(last - previous))
          .put("cp", percent(last - previous, previous)).put("op", price(previous))
          .put("hi", price(Math.max(last, previous))).put("lo", price(Math.min(last, previous)))
          .put("hi52", price(high52)).put("lo52", price(low52))
          .put("lt", format("MMM d, h:mma z", lastTrade)).put("ltt", format("h:mma z", lastTrade))
          .put("eo", open ? "1" : "0");
      JSONObject stats = company.getJSONObject("stats");
      for (Iterator<String> keys = stats.keys(); keys.hasNext(); ) {
        String key = keys.next();
        quote.put(key, stats.getString(key));
      }
      if (!open && company.has("ah")) {
        double afterHours = company.getDouble("ah");
        quote.put("el", price(afterHours)).put("elt", format("MMM d, h:mma z", now()))
            .put("ec", change(afterHours - last)).put("ecp", percent(afterHours - last, last));
      }
      quotes.put(quote);
    }
    return json("// " + quotes.toString());
  }

  private byte[] chart(String q, String period) throws Exception {
    if (q == null || period == null || !CHART_POINTS.containsKey(period)) {
      throw new HttpError(400);
    }
    List<double[]> series = new ArrayList<double[]>();
    for (String term : q.split(",")) {
      JSONObject company = find(term);
      if (company == null) {
        throw new HttpError(400);
      }
      JSONArray closes = company.getJSONArray("closes");
      int points = Math.min(CHART_POINTS.get(period), closes.length());
      double[] values = new double[points];
      for (int i = 0; i < points; i++) {
        values[i] = closes.getDouble(closes.length() - points + i);
      }
      series.add(values);
    }
    int width = 320;
    int height = 160;
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    for (double[] values : series) {
      for (double value : values) {
        double change = 100 * (value - values[0]) / values[0];
        min = Math.min(min, change);
        max = Math.max(max, change);
      }
    }
    double range = Math.max(max - min, 0.01);
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, width, height);
    g.setColor(Color.LIGHT_GRAY);
    int zero = (int) (height - 10 - (0 - min) / range * (height - 20));
    g.drawLine(0, zero, width, zero);
    Color[] colors = { new Color(0x1a73e8), new Color(0xf28c00), new Color(0x8e24aa) };
    g.setStroke(new BasicStroke(2));
    for (int s = 0; s < series.size(); s++) {
      double[] values = series.get(s);
      g.setColor(colors[s % colors.length]);
      for (int i = 1; i < values.length; i++) {
        g.drawLine(x(i - 1, values.length, width), y(values[i - 1], values[0], min, range, height),
            x(i, values.length, width), y(values[i], values[0], min, range, height));
      }
    }
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return png.toByteArray();
  }

  private static int x(int i, int count, int width) {
    return 10 + i * (width - 20) / Math.max(count - 1, 1);
  }

  private static int y(double value, double first, double min, double range, int height) {
    return (int) (height - 10 - (100 * (value - first) / first - min) / range * (height - 20));
  }

  /** How long ago a time was, e.g. "3 hours ago". */
  private String age(long seconds) {
    long minutes = (now() / 1000 - seconds) / 60;
    long count = minutes < 60 ? minutes : minutes < 24 * 60 ? minutes / 60 : minutes / (24 * 60);
    String unit = minutes < 60 ? "minute" : minutes < 24 * 60 ? "hour" : "day";
    return count + " " + unit + (count == 1 ? "" : "s") + " ago";
  }

  private byte[] news(String key) throws JSONException {
    List<JSONObject> articles = new ArrayList<JSONObject>();
    JSONArray stored = news.optJSONArray(key == null ? "" : key);
    for (int i = 0; stored != null && i < stored.length(); i++) {
      articles.add(stored.getJSONObject(i));
    }
    articles.sort((a, b) -> Long.compare(b.optLong("tt"), a.optLong("tt")));
    JSONArray clusters = new JSONArray();
    for (JSONObject article : articles.subList(0, Math.min(articles.size(), NEWS_PER_PAGE))) {
      JSONObject item = new JSONObject(article.toString())
          .put("tt", String.valueOf(article.getLong("tt"))).put("d", age(article.getLong("tt")));
      clusters.put(new JSONObject().put("a", new JSONArray().put(item)));
    }
    return json(new JSONObject().put("clusters", clusters)
        .put("results_per_page", NEWS_PER_PAGE).toString());
  }

  private static String xml(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("'", "&apos;");
  }

  private static String feed(String id, StringBuilder entries) {
    return "<?xml version='1.0' encoding='UTF-8'?><feed xmlns='http://www.w3.org/2005/Atom'><id>"
        + xml(id) + "</id>" + entries + "</feed>";
  }

  private static String entry(String id, String title, String edit) {
    return "<entry><id>" + xml(id) + "</id><title type='text'>" + xml(title) + "</title>"
        + (edit == null ? "" : "<link rel='edit' type='application/atom+xml' href='" + xml(edit)
            + "'/>") + "</entry>";
  }

  private static void addTransaction(Portfolio portfolio, String symbol) {
    List<Integer> transactions = portfolio.positions.get(symbol);
    if (transactions == null) {
      transactions = new ArrayList<Integer>();
      portfolio.positions.put(symbol, transactions);
    }
    transactions.add(portfolio.nextTransaction++);
  }

  /** path: account, "portfolios", then optionally n, "positions", "EXCH:SYM", "transactions", t. */
  private byte[] feeds(HttpExchange exchange, String[] path) throws Exception {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String token = authorization == null ? "" : authorization.replaceFirst("^GoogleLogin auth=", "");
    // Any token of the form "token-" plus an account name is taken as that account's sign-in, with
    // nothing checked against the sign-in service, unlike the real service, which accepts only
    // tokens that service issued.
    String account = token.startsWith(TOKEN_PREFIX) ? token.substring(TOKEN_PREFIX.length()) : "";
    Map<Integer, Portfolio> portfolios = accounts.get(account);
    if (portfolios == null || !(path[0].equals("default") || path[0].equals(account))) {
      throw new HttpError(401);
    }
    if (path.length < 2 || !path[1].equals("portfolios")) {
      throw new HttpError(404);
    }
    String method = exchange.getRequestMethod();
    String base = "https://" + host + "/finance/feeds/" + path[0] + "/portfolios";
    if (path.length == 2 && method.equals("GET")) {
      StringBuilder entries = new StringBuilder();
      for (Map.Entry<Integer, Portfolio> p : portfolios.entrySet()) {
        String portfolioUri = base + "/" + p.getKey();
        // Portfolio and position entries carry only an id, a title and an edit link. The real
        // portfolio feeds also carry each portfolio's or position's financial data.
        entries.append(entry(portfolioUri + "/positions", p.getValue().name, portfolioUri));
        for (String symbol : p.getValue().positions.keySet()) {
          entries.append(entry(portfolioUri + "/positions/" + symbol,
              plainName(find(symbol)), null));
        }
      }
      return feed(base, entries).getBytes(StandardCharsets.UTF_8);
    }
    if (path.length == 2 && method.equals("POST")) {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Matcher title = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.DOTALL).matcher(body);
      if (!title.find()) {
        throw new HttpError(400);
      }
      Portfolio portfolio = new Portfolio();
      portfolio.name = title.group(1).replace("&lt;", "<").replace("&gt;", ">")
          .replace("&apos;", "'").replace("&#39;", "'").replace("&quot;", "\"")
          .replace("&amp;", "&");
      int number = 1;
      while (portfolios.containsKey(number)) {
        number++;
      }
      portfolios.put(number, portfolio);
      exchange.getResponseHeaders().set("Content-Location", base + "/" + number);
      return entry(base + "/" + number + "/positions", portfolio.name, base + "/" + number)
          .getBytes(StandardCharsets.UTF_8);
    }
    Portfolio portfolio = path.length > 2 && path[2].matches("[0-9]+")
        ? portfolios.get(Integer.parseInt(path[2])) : null;
    if (portfolio == null || path.length < 6 || !path[3].equals("positions")
        || !path[5].equals("transactions")) {
      throw new HttpError(404);
    }
    String symbol = path[4];
    String positionUri = "http://" + host + "/finance/feeds/default/portfolios/" + path[2]
        + "/positions/" + symbol + "/transactions";
    List<Integer> transactions = portfolio.positions.get(symbol);
    if (path.length == 6 && method.equals("POST")) {
      JSONObject company = find(symbol);
      if (company == null || !symbol.contains(":")) {
        throw new HttpError(404);
      }
      // The posted entry's body is never read here. Each POST adds one bare transaction number,
      // whereas the real service records the posted transaction's data, such as its type, shares
      // and price.
      addTransaction(portfolio, symbol);
      exchange.getResponseHeaders().set("Content-Location",
          positionUri + "/" + (portfolio.nextTransaction - 1));
      return entry(positionUri + "/" + (portfolio.nextTransaction - 1), symbol, null)
          .getBytes(StandardCharsets.UTF_8);
    }
    if (transactions == null) {
      throw new HttpError(404);
    }
    if (path.length == 6 && method.equals("GET")) {
      StringBuilder entries = new StringBuilder();
      for (Integer t : transactions) {
        entries.append(entry(positionUri + "/" + t, symbol, null));
      }
      return feed(positionUri, entries).getBytes(StandardCharsets.UTF_8);
    }
    if (path.length == 7 && method.equals("DELETE")
        && transactions.remove((Object) Integer.valueOf(path[6]))) {
      if (transactions.isEmpty()) {
        portfolio.positions.remove(symbol);
      }
      return new byte[0];
    }
    throw new HttpError(404);
  }
}
