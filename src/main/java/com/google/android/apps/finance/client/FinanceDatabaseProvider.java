package com.google.android.apps.finance.client;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.apps.finance.PreferenceUtils;
import com.google.android.apps.finance.client.TableConfig.Column;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opens its database once, in onCreate, and every operation below uses that handle; the helper
 * that opened it is not kept.
 */
public class FinanceDatabaseProvider extends ContentProvider {
    private static final String TAG = "FinanceDatabaseProvider";
    private static final boolean DEBUG = false;

    /**
     * SQLiteOpenHelper compares this number with the one stored in the file, and onUpgrade does no
     * migration. Raising it therefore drops every table and clears preferences on the next start,
     * so a device stored at 48 loses all portfolios when it first opens version 49.
     */
    private static final int DATABASE_VERSION = 49;
    private static final String DATABASE_NAME = "finance.db";

    /**
     * Assigned in onCreate and read by every query and write; the nested helper's methods receive
     * their own db parameter instead of using this field.
     */
    private SQLiteDatabase db;

    // Codes returned by URL_MATCHER.
    private static final int COMPANIES = 1;
    private static final int COMPANY_BY_ID = 2;
    private static final int PORTFOLIO = 4;
    private static final int PORTFOLIO_COMPANY = 5;
    private static final int PORTFOLIO_BY_ID = 6;
    private static final int PORTFOLIO_TICKER_BY_ID = 7;
    private static final int COMPANY_NEWS_BY_ID = 8;
    private static final int CHART_BY_TICKERS = 9;
    /**
     * In query this code returns the ten newest search rows. In insert it adds a search row, or
     * updates the row that already has the same ticker.
     */
    private static final int MOST_RECENT_SEARH_CODE = 11;
    private static final int RECENT_SEARCH_BY_TICKER_CODE = 12;
    /**
     * Matched by portfolio/list/<companyId>; query returns the portfolios that do not yet hold
     * that company.
     */
    private static final int PORTFOLIO_LIST = 13;

    /**
     * These constants serve both as request URIs for clients and as the targets passed to
     * notifyChange after writes; ContentUris.withAppendedId adds a numeric id, as in company/5.
     */
    public static final Uri URI_PORTFOLIO_COMPANY = Uri.parse("content://finance/portfolio/company");
    public static final Uri URI_COMPANY = Uri.parse("content://finance/company");
    public static final Uri URI_COMPANY_NEWS = Uri.parse("content://finance/companynews/id/");
    public static final Uri URI_CHART_BY_TICKERS = Uri.parse("content://finance/chart/tickers/");
    public static final Uri URI_MOST_RECENT_SEARCH = Uri.parse("content://finance/search/recent");
    public static final Uri URI_RECENT_SEARCH_BY_TICKER =
        Uri.parse("content://finance/search/ticker");
    public static final Uri URI_PORTFOLIO_LIST =
        Uri.parse("content://finance/portfolio/list");

    @Deprecated
    public static final Uri URI_COMPANY_BY_NAME = Uri.parse("content://finance/company/ticker/");

    public static final Uri URI_PORTFOLIO = Uri.parse("content://finance/portfolio/");
    /**
     * Matches the PORTFOLIO code, which queries the Portfolios table alone; it is notified when a
     * portfolio is inserted, deleted, created or renamed.
     */
    public static final Uri URI_PORTFOLIO_INFO = Uri.parse("content://finance/portfolio/info");

    private static final UriMatcher URL_MATCHER;

    static {
        // An unregistered URI gives UriMatcher.NO_MATCH, so it reaches each switch's default branch
        // and throws there, except in bulkInsert, which returns 0. Registration order matters: for
        // each segment UriMatcher tries child nodes in the order they were added. The literal
        // segments list, info and company are added before the portfolio wildcard, so they win
        // over it. Because list has its own node, a bare portfolio/list matches nothing rather
        // than PORTFOLIO_BY_ID.
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URL_MATCHER.addURI("finance", "company", COMPANIES);
        URL_MATCHER.addURI("finance", "company/*", COMPANY_BY_ID);
        URL_MATCHER.addURI("finance", "portfolio/list/*", PORTFOLIO_LIST);
        // A bare portfolio path and portfolio/company both give PORTFOLIO_COMPANY, so they return
        // the same three-table join.
        URL_MATCHER.addURI("finance", "portfolio", PORTFOLIO_COMPANY);
        URL_MATCHER.addURI("finance", "portfolio/info", PORTFOLIO);
        URL_MATCHER.addURI("finance", "portfolio/company", PORTFOLIO_COMPANY);
        // portfolio/<id>: segment 1 is the portfolio id, read by ContentUris.parseId in query and
        // from getPathSegments in delete and update.
        URL_MATCHER.addURI("finance", "portfolio/*", PORTFOLIO_BY_ID);
        // portfolio/<portfolioId>/<companyId>: for portfolio/3/42, insert and delete read 3 and 42
        // from path segments 1 and 2.
        URL_MATCHER.addURI("finance", "portfolio/*/*", PORTFOLIO_TICKER_BY_ID);
        URL_MATCHER.addURI("finance", "companynews/id/*", COMPANY_NEWS_BY_ID);
        URL_MATCHER.addURI("finance", "chart/tickers/*", CHART_BY_TICKERS);
        URL_MATCHER.addURI("finance", "search/recent/*", MOST_RECENT_SEARH_CODE);
        URL_MATCHER.addURI("finance", "search/ticker/*", RECENT_SEARCH_BY_TICKER_CODE);
    }

    /**
     * Holds one row per company, keyed by _id. insert and bulkInsert always write that key
     * explicitly from the URI or the values. The quote figures are stored as TEXT under the short
     * column names given here.
     */
    public static class CompanyQuotesTable {
        public final static Column _ID =
            new Column("_id", "INTEGER PRIMARY KEY");
        public static final Column TICKER =
            new Column("ticker", "TEXT");
        public static final Column EXCHANGE =
            new Column("exchange", "TEXT");
        public static final Column EXCHANGE_OPEN =
            new Column("eo", "TEXT");
        public static final Column COMPANY_NAME =
            new Column("companyName", "TEXT");
        public static final Column LAST_QUOTE =
            new Column("l", "TEXT");
        public static final Column LAST_QUOTE_TIME =
            new Column("lt", "INTERGER");
        public static final Column LAST_TRADE_TIME =
            new Column("ltt", "TEXT");
        public static final Column LAST_CHANGE =
            new Column("lc", "TEXT");
        public static final Column LAST_CHANGE_PERC =
            new Column("lcp", "TEXT");
        public static final Column OPEN_PRICE =
            new Column("open", "TEXT");
        public static final Column HIGH_PRICE =
            new Column("high", "TEXT");
        public static final Column LOW_PRICE =
            new Column("low", "TEXT");
        public static final Column VOLUME =
            new Column("vol", "TEXT");
        public static final Column MARKETCAP =
            new Column("mc", "TEXT");
        public static final Column HIGH_52 =
            new Column("high52", "TEXT");
        public static final Column LOW_52 =
            new Column("low52", "TEXT");
        public static final Column AVE_VOLUME =
            new Column("avevol", "TEXT");
        public static final Column PE =
            new Column("pe", "TEXT");
        public static final Column FW_PE =
            new Column("fwpe", "TEXT");
        public static final Column EPS =
            new Column("eps", "TEXT");
        public static final Column E_LAST_QUOTE =
            new Column("el", "TEXT");
        public static final Column E_LAST_QUOTE_TIME =
            new Column("elt", "TEXT");
        public static final Column E_LAST_CHANGE =
            new Column("elc", "TEXT");
        public static final Column E_LAST_CHANGE_PECC =
            new Column("elcp", "TEXT");

        /**
         * DatabaseHelper runs this TableConfig's createSql in onCreate and its dropTableSql in
         * onUpgrade, so a column added here only reaches existing installs through a version bump.
         */
        static final TableConfig schema = new TableConfig("CompanyQuotes")
            .addColumn(_ID)
            .addColumn(TICKER)
            .addColumn(EXCHANGE)
            .addColumn(EXCHANGE_OPEN)
            .addColumn(COMPANY_NAME)
            .addColumn(LAST_QUOTE)
            .addColumn(LAST_QUOTE_TIME)
            .addColumn(LAST_TRADE_TIME)
            .addColumn(LAST_CHANGE)
            .addColumn(LAST_CHANGE_PERC)
            .addColumn(OPEN_PRICE)
            .addColumn(HIGH_PRICE)
            .addColumn(LOW_PRICE)
            .addColumn(VOLUME)
            .addColumn(MARKETCAP)
            .addColumn(HIGH_52)
            .addColumn(LOW_52)
            .addColumn(AVE_VOLUME)
            .addColumn(PE)
            .addColumn(FW_PE)
            .addColumn(EPS)
            .addColumn(E_LAST_QUOTE)
            .addColumn(E_LAST_QUOTE_TIME)
            .addColumn(E_LAST_CHANGE)
            .addColumn(E_LAST_CHANGE_PECC);
    }

    /**
     * One row per portfolio. Its _id has no AUTOINCREMENT, so the id comes from the caller when
     * one is supplied; insertOrUpdateHelper always puts it explicitly.
     */
    public static class PortfoliosTable {
        public final static Column _ID =
            new Column("_id", "INTEGER PRIMARY KEY");
        public final static Column PORTFOLIO_NAME =
            new Column("portfolioName");
        /**
         * Set to System.currentTimeMillis() only when a portfolio row is created; a rename through
         * insertOrUpdateHelper leaves it unchanged.
         */
        public final static Column TIMESTAMP =
            new Column("lastUpdateTime", "INTEGER");

        public static final TableConfig schema = new TableConfig("Portfolios")
            .addColumn(_ID)
            .addColumn(PORTFOLIO_NAME)
            .addColumn(TIMESTAMP);
    }

    /**
     * Link table with one row per portfolio and company pairing; the joins connect portfolioId to
     * Portfolios._id and companyId to CompanyQuotes._id.
     */
    static class PortfolioItems {
        static final Column _ID =
            new Column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        static final Column PORTFOLIO_ID =
            new Column("portfolioId", "INTEGER");
        static final Column COMPANY_ID =
            new Column("companyId", "INTEGER");

        static final TableConfig schema = new TableConfig("PortfolioItems")
            .addColumn(_ID)
            .addColumn(PORTFOLIO_ID)
            .addColumn(COMPANY_ID);
    }

    /**
     * The key column is named id rather than _id, and every where clause for COMPANY_NEWS_BY_ID is
     * built on that name.
     */
    public static class CompaniesNewsTable {
        public final static Column _ID =
            new Column("id", "INTEGER PRIMARY KEY");
        public final static Column TIMESTAMP =
            new Column("lastUpdateTime", "INTERGER");
        public final static Column NEWSITEMS =
            new Column("newsitems", "BLOB");

        static final TableConfig schema = new TableConfig("CompanyNews")
            .addColumn(_ID)
            .addColumn(TIMESTAMP)
            .addColumn(NEWSITEMS);
    }

    /**
     * Keyed by the tickers text taken from the URI's last segment. Because that key is a PRIMARY
     * KEY, a second insert with the same tickers fails, and an existing row has to change through
     * update.
     */
    public static class ChartsTable {
        public final static Column TICKERS =
            new Column("tickers", "TEXT PRIMARY KEY");
        public final static Column CHART =
            new Column("chart", "BLOB");
        public final static Column TIMESTAMP =
            new Column("lastUpdateTime", "INTERGER");
        public final static Column PERIOD =
            new Column("period", "TEXT");
            
        static final TableConfig schema = new TableConfig("Charts")
            .addColumn(TICKERS)
            .addColumn(CHART)
            .addColumn(TIMESTAMP)
            .addColumn(PERIOD);
    }

    /**
     * Recent company searches. The *_LABEL strings repeat the column names so callers can fill
     * ContentValues without the Column objects, which means each label must stay equal to its
     * Column's name.
     */
    public static class SearchCompanyTable {
        static final Column ID =
            new Column("_id", "INTEGER PRIMARY KEY");
        static final Column JSON_ID =
            new Column("companyId");
        static final Column TICKER =
            new Column("ticker");
        static final Column COMPANY_NAME =
            new Column("company");
        static final Column EXCHANGE =
            new Column("exchange");
        static final Column TIMESTAMP =
            new Column("timestamp", "INTEGER");
        
        public static final String COMPANY_ID_LABEL = "companyId";
        public static final String TIMESTAMP_LABEL = "timestamp";
        public static final String TICKER_LABEL = "ticker";
        public static final String COMPANY_NAME_LABEL = "company";
        public static final String EXCHANGE_LABEL = "exchange";

        static final TableConfig schema =
            new TableConfig("SearchCompany")
                .addColumn(ID)
                .addColumn(JSON_ID)
                .addColumn(TICKER)
                .addColumn(COMPANY_NAME)
                .addColumn(EXCHANGE)
                .addColumn(TIMESTAMP);
    }

    /**
     * Supported column names for the database data.
     */
    public enum Fields {
        _ID("_id"),
        QUOTE_JSON("quoteJson"),
        COMPANY_ID(PortfolioItems.COMPANY_ID.toString()),
        /**
         * Qualified as CompanyQuotes._id because all three tables in the portfolio join have an
         * _id column; a bare _id in a projection over that join would be ambiguous.
         */
        COMPANY_FULL_ID(CompanyQuotesTable.schema.name + "." +
                CompanyQuotesTable._ID.toString()),
        COMPANY_NAME(CompanyQuotesTable.COMPANY_NAME.toString()),
        TICKER(CompanyQuotesTable.TICKER.toString()),
        EXCHANGE(CompanyQuotesTable.EXCHANGE.toString()),
        LAST_QUOTE(CompanyQuotesTable.LAST_QUOTE.toString()),
        LAST_CHANGE(CompanyQuotesTable.LAST_CHANGE.toString()),
        LAST_CHANGE_PERC(CompanyQuotesTable.LAST_CHANGE_PERC.toString()),
        PORTFOLIO_ID(PortfolioItems.PORTFOLIO_ID.toString()),
        PORTFOLIO_NAME(PortfoliosTable.PORTFOLIO_NAME.toString())
        ;

        /**
         * The SQL column text returned by toString and used when these constants are put in
         * projections or ContentValues.
         */
        private String id;
        private Fields(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /**
     * Non-static so that onUpgrade can reach the provider's getContext() to clear preferences.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * onCreate creates the tables in this order and onUpgrade drops them in the same order.
         */
        private List<TableConfig> tables = new ArrayList<TableConfig>();

        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                int version) {
            super(context, name, factory, version);
            // Fills the table list once per helper; a second call would add each schema again, and
            // onCreate would then issue every CREATE twice.
            addTables();
        }

        public void addTables() {
            tables.add(CompanyQuotesTable.schema);
            tables.add(PortfoliosTable.schema);
            tables.add(PortfolioItems.schema);
            tables.add(CompaniesNewsTable.schema);
            tables.add(ChartsTable.schema);
            tables.add(SearchCompanyTable.schema);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper calls this only when the file has no stored version yet, and again
            // from onUpgrade after the drops, so seeding runs on each fresh build of the tables.
            for (TableConfig schema : tables) {
                db.execSQL(schema.createSql());
            }

            // Insert DJI and other indexes to be tracked by default.
            new InitialDatabasePopulator(db).addMarketIndices();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // SQLiteOpenHelper calls this when the stored version is below DATABASE_VERSION. Each
            // table is dropped before onCreate rebuilds and reseeds, so all cached quotes, news,
            // charts, searches and portfolios are lost.
            for (TableConfig table : tables) {
                db.execSQL(table.dropTableSql());
            }
            // Create a clean new database
            onCreate(db);

            // Also, reset all preferences.
            PreferenceUtils.getSharedPrefs(getContext()).edit().clear().commit();
        }
    }

    /**
     * getWritableDatabase creates or upgrades the database right here, during provider startup, so
     * helper.onCreate or onUpgrade run before any request is served.
     */
    public boolean onCreate() {
        DatabaseHelper helper = new DatabaseHelper(getContext(), DATABASE_NAME, null,
                DATABASE_VERSION);

        db = helper.getWritableDatabase();
        return db == null ? false : true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        // The builder collects the table or join and any URI-derived where text. Caller selection,
        // projection and sort are then applied by the single qb.query call at the end.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Empty groupBy and having strings add no clause to the built SQL, and a null limit means
        // no LIMIT; only the recent-search case sets one.
        String groupBy = "";
        boolean isDistinct = false;
        String limit = null;

        // A null array is replaced so Arrays.asList works. The copy into a mutable list lets a
        // case add a bound value of its own, such as the chart tickers.
        if (selectionArgs == null) {
            selectionArgs = new String[0];
        }
        List<String> selectArgsArray = new ArrayList<String>(Arrays.asList(selectionArgs));

        switch (URL_MATCHER.match(uri)) {
            case COMPANIES:
                qb.setTables(CompanyQuotesTable.schema.name);
                break;
            case COMPANY_BY_ID:
                // parseId reads the last segment as a long, so company/42 gives the condition
                // _id=42; a non-numeric segment throws NumberFormatException.
                long id = ContentUris.parseId(uri);
                qb.setTables(CompanyQuotesTable.schema.name);
                qb.appendWhere(CompanyQuotesTable._ID + "=" + id);
                break;
            case PORTFOLIO:
                qb.setTables(PortfoliosTable.schema.name);
                break;
            // Inner joins drop portfolios that have no items and companies that are in no
            // portfolio, so each row is one membership with its company's quote.
            case PORTFOLIO_COMPANY:
                qb.setTables(joinPortfolioAndPortfolioItemsAndCompanyQuotesTable());
                break;
            case PORTFOLIO_BY_ID:
                qb.setTables(joinPortfolioAndPortfolioItemsAndCompanyQuotesTable());
                id = ContentUris.parseId(uri);
                // portfolioId exists only in PortfolioItems, so the unqualified name is
                // unambiguous in the join; portfolio/3 yields portfolioId=3.
                qb.appendWhere(PortfolioItems.PORTFOLIO_ID.toString() + "=" + id);
                break;
            case COMPANY_NEWS_BY_ID:
                qb.setTables(CompaniesNewsTable.schema.name);
                id = ContentUris.parseId(uri);
                qb.appendWhere(CompaniesNewsTable._ID + "=" + id);
                break;
            case CHART_BY_TICKERS:
                qb.setTables(ChartsTable.schema.name);
                // The tickers text goes in as a bound argument rather than being spliced into the
                // SQL, so commas or quotes in it need no escaping.
                qb.appendWhere(ChartsTable.TICKERS + "= ?");
                selectArgsArray.add(uri.getLastPathSegment());
                break;
            case MOST_RECENT_SEARH_CODE:
                // Grab the latest search suggestions - return only 10
                qb.setTables(SearchCompanyTable.schema.name);
                // Replaces any sort the caller passed, and the URI's last segment is not read, so
                // every search/recent/<x> request returns the same ten newest rows.
                orderBy = SearchCompanyTable.TIMESTAMP_LABEL + " DESC";
                limit = "10";
                break;
            case PORTFOLIO_LIST:
                // For portfolio/list/7, companyId is 7. The result is every portfolio whose _id is
                // not 0 and that has no item row with companyId 7; a non-numeric segment throws
                // NumberFormatException.
                Long companyId = Long.parseLong(uri.getLastPathSegment());
                qb.setTables(joinPortfolioAndPortfolioItemsTable());

                qb.appendWhere(PortfoliosTable.schema.name + "."
                        + PortfoliosTable._ID + " !=0");

                // Exclude the portfolios that already contain this company.
                qb.appendWhere(" AND ");
                qb.appendWhere(PortfoliosTable.schema.name + '.' + PortfoliosTable._ID
                                + " NOT IN (select " + PortfolioItems.PORTFOLIO_ID
                                + " from " + PortfolioItems.schema.name
                                + " where " + PortfolioItems.COMPANY_ID + " = "
                                + companyId + ")");
                // Since joinPortfolioAndPortfolioItemsTable()
                // is a LEFT OUTER JOIN, we need to use distinct
                // here when querying for this URI, otherwise there could be
                // duplicates.
                isDistinct = true;
                break;
            default:
                throw new IllegalArgumentException("Unknown content URI " + uri);
        }
        qb.setDistinct(isDistinct);
        // The list goes back into an array in its current order: the caller's arguments first,
        // then any value a case appended.
        Cursor c = qb.query(db, projection, selection, selectArgsArray
                .toArray(new String[selectArgsArray.size()]), groupBy, "", orderBy, limit);
        // Registers the cursor for changes on the request URI, which is what the notifyChange
        // calls in the write methods trigger.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Returns a join of Portfolio, Portfolio Items, and Company Quote.
     */
    private String joinPortfolioAndPortfolioItemsAndCompanyQuotesTable() {
        String portfolioTable = PortfoliosTable.schema.name;
        // Produces text such as Portfolios INNER JOIN PortfolioItems ON
        // (Portfolios._id=PortfolioItems.portfolioId) INNER JOIN CompanyQuotes ON
        // (PortfolioItems.companyId=CompanyQuotes._id), which is used for setTables.
        return portfolioTable
            + " INNER JOIN " + joinOn(PortfoliosTable.schema, PortfoliosTable._ID, PortfolioItems.schema, PortfolioItems.PORTFOLIO_ID)
            + " INNER JOIN " + joinOn(PortfolioItems.schema, PortfolioItems.COMPANY_ID, CompanyQuotesTable.schema, CompanyQuotesTable._ID);
    }

    /**
     * With a left outer join, a portfolio with no items still appears once with null item columns,
     * and a portfolio with three items appears three times.
     */
    private String joinPortfolioAndPortfolioItemsTable() {
        String portfolioTable = PortfoliosTable.schema.name;

        return portfolioTable
            + " LEFT OUTER JOIN " + joinOn(PortfoliosTable.schema, PortfoliosTable._ID, PortfolioItems.schema, PortfolioItems.PORTFOLIO_ID);
    }

    /**
     * Returns the right-hand table followed by its ON clause; joinOn(Portfolios, _id,
     * PortfolioItems, portfolioId) gives "PortfolioItems ON
     * (Portfolios._id=PortfolioItems.portfolioId) " with a trailing space.
     */
    private static String joinOn(TableConfig tableA, TableConfig.Column clmA,
            TableConfig tableB, TableConfig.Column clmB) {
        String onValue = tableB.name;
        String leftOn = tableA.name + '.' + clmA.toString();
        String rightOn = tableB.name + '.' + clmB.toString();

        onValue += " ON (" + leftOn + '=' + rightOn + ") ";
        return onValue;
    }

    @Override
    public String getType(Uri uri) {
        // Only these three codes have a MIME type; any other matched URI, such as company/5,
        // throws here just as an unmatched one does.
        switch (URL_MATCHER.match(uri)) {
            case PORTFOLIO_COMPANY:
                return "vnd.android.cursor.item/portfolio";
            case CHART_BY_TICKERS:
                return "vnd.android.cursor.item/chart";
            case COMPANY_NEWS_BY_ID:
                return "vnd.android.cursor.item/news";
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int numInserted = 0;
        // Only the company URI writes anything; for any other URI the switch has no branch, so the
        // method returns 0 without touching the database.
        switch (URL_MATCHER.match(uri)) {
            case COMPANIES:
                db.beginTransaction();
                // The count goes up in the loop header for every row processed, so three values
                // return 3 whether each row was updated or newly inserted.
                for (int i = 0; i < values.length; i++, numInserted++) {
                    ContentValues val = values[i];
                    Long id = val.getAsLong(Fields._ID.toString());
                    // _id is removed from the values so the update never rewrites the key, and put
                    // back for an insert so the new row keeps it. A row with no _id yields the
                    // clause "_id=null", which matches nothing, so that row takes the insert branch.
                    val.remove(Fields._ID.toString());
                    // A value with _id 12 gives the condition _id=12, which is used for both the
                    // existence check and the update.
                    String where = Fields._ID.toString() + "=" + id;

                    // If the company exists in the database, update the entry with these values.
                    Cursor companyWithId = null;
                    try {
                        companyWithId = db.query(CompanyQuotesTable.schema.name,
                                new String[]{ Fields._ID.toString() },
                                where, null, null, null, null);

                        // A row count above zero means the company is cached already, so only its
                        // quote columns are overwritten.
                        if (companyWithId.getCount() > 0) {
                            db.update(CompanyQuotesTable.schema.name, val, where, null);
                        } else {
                            val.put(Fields._ID.toString(), id);
                            db.insert(CompanyQuotesTable.schema.name, "", val);
                        }
                        // Notify the world that this company can have its value updated.
                        getContext().getContentResolver().notifyChange(
                                URI_COMPANY.buildUpon().appendPath(String.valueOf(id)).build(), null, false);
                    } finally {
                        if (companyWithId != null) {
                            companyWithId.close();
                        }
                    }
                }
                // Every row in the batch commits together here, rather than one transaction per
                // row.
                db.setTransactionSuccessful();
                db.endTransaction();

                // Notify the world of a change in portfolios.
                getContext().getContentResolver().notifyChange(URI_PORTFOLIO_COMPANY, null, false);
                break;
        }
        return numInserted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Get a ref to the ContentResolver in order to throw the uris that
        // have now changed.
        ContentResolver cr = getContext().getContentResolver();
        // A null argument becomes empty values so the put calls in the cases below have a map to
        // write into.
        if (values == null) {
            values = new ContentValues();
        }
        // The returned URI is company/<id> for a company, companynews/id/<rowid> for news and
        // search/recent/<ticker> for a search. The portfolio and chart cases return the request
        // URI unchanged.
        switch (URL_MATCHER.match(uri)) {
            case COMPANY_BY_ID:
                long id = ContentUris.parseId(uri);
                // The id from the URI replaces any _id in the values. insertOrThrow then throws
                // SQLException if a company with that id already exists, so existing rows must
                // change through update.
                values.put(CompanyQuotesTable._ID.toString(), id);
                db.insertOrThrow(CompanyQuotesTable.schema.name, "", values);
                // Notify the rest of the world that this company information
                // has changed.
                uri = ContentUris.withAppendedId(URI_COMPANY, id);
                // Both the company URI and the portfolio/company URI for the same id are notified,
                // so company views and portfolio views refresh.
                Uri uri2 = ContentUris.withAppendedId(URI_PORTFOLIO_COMPANY, id);

                // When inserting into this table, notify that all clients should
                // re-query with the given URI.
                cr.notifyChange(uri, null, false);
                cr.notifyChange(uri2, null, false);
                break;
            case PORTFOLIO_BY_ID:
                // Only the timestamp is added. The URI's id segment is not read, so the row's _id
                // comes from the values or, if they have none, from SQLite's own rowid.
                values.put(PortfoliosTable.TIMESTAMP.toString(), System.currentTimeMillis());
                db.insertOrThrow(PortfoliosTable.schema.name, "", values);
                cr.notifyChange(URI_PORTFOLIO_INFO, null, false);
                break;
            case PORTFOLIO_TICKER_BY_ID:
                // portfolio/3/42 gives the segments portfolio, 3 and 42. The assert statements run
                // only when Java assertions are enabled.
                List<String> rowInfo = uri.getPathSegments();
                assert rowInfo.size() == 3;
                Long portfolioId = Long.parseLong(rowInfo.get(1));
                Long companyId = Long.parseLong(rowInfo.get(2));

                String name = values.getAsString(PortfoliosTable.PORTFOLIO_NAME.toString());
                assert !TextUtils.isEmpty(name);
                Long[] companyIds = new Long[] { companyId };

                // With replaceCompanies false, an existing portfolio keeps its name and items and
                // gains one item row; a missing portfolio is first created under the given name.
                insertOrUpdateHelper(portfolioId, name, companyIds, false);
                break;
            case COMPANY_NEWS_BY_ID:
                // insertOrThrow returns the new rowid, which is the id column because an INTEGER
                // PRIMARY KEY aliases it; the id in the request URI is not used.
                long newId = db.insertOrThrow(CompaniesNewsTable.schema.name, "", values);
                uri = ContentUris.withAppendedId(URI_COMPANY_NEWS, newId);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CHART_BY_TICKERS:
                // Fails with SQLException when the tickers key is already present.
                db.insertOrThrow(ChartsTable.schema.name, "", values);
                break;
            case MOST_RECENT_SEARH_CODE:
                Cursor c = null;
                try {
                    // See if the ticker search exists.  If it does, just update it.
                    // The ticker is passed as a where-arg to ensure correct escaping.
                    String ticker = values.getAsString(SearchCompanyTable.TICKER_LABEL);

                    String selection = SearchCompanyTable.TICKER_LABEL + "=?";
                    c = db.query(SearchCompanyTable.schema.name, new String[]{SearchCompanyTable.TICKER_LABEL},
                        selection, new String[]{ String.valueOf(ticker) }, null,
                        null, null, null);

                    // The search table keeps one row per ticker: a new ticker is inserted, and a
                    // repeated one has its row overwritten with the new values, such as a fresh
                    // timestamp.
                    if (c.getCount() < 1) {
                        db.insertOrThrow(SearchCompanyTable.schema.name, "", values);                        
                    } else {
                        c.moveToFirst();
                        ticker = c.getString(0);
                        String where = SearchCompanyTable.TICKER_LABEL + "=?";
                        db.update(SearchCompanyTable.schema.name, values, where,
                                new String[]{ String.valueOf(ticker) });
                    }
                    uri = URI_MOST_RECENT_SEARCH.buildUpon().appendPath(values.getAsString(SearchCompanyTable.TICKER_LABEL)).build();
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unable to match uri " + uri);
        }
        return uri;
    }

    /**
     * Builds a condition such as _id=3 from the id text and reports whether any Portfolios row
     * matches; the cursor is closed in finally even when the query throws.
     */
    private boolean doesPortfolioExist(SQLiteDatabase db, String portfolioId) {
        boolean exists = false;
        Cursor c = null;
        try {
            String selectionId = PortfoliosTable._ID.toString() + "=" + portfolioId;
            c = (db.query(PortfoliosTable.schema.name,
                    new String[] { PortfoliosTable._ID.toString() },
                    selectionId, null, null, null, null, null));
            exists = c.getCount() > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return exists;
    }

    public int delete(Uri uri, String where, String[] whereArgs) {
        int result;
        long id;
        // In every case the caller's where string is replaced by one built from the URI.
        switch(URL_MATCHER.match(uri)) {
            case COMPANY_BY_ID:
                id = ContentUris.parseId(uri);
                where = CompanyQuotesTable._ID.toString() + "=" + id;
                result = db.delete(CompanyQuotesTable.schema.name, where, whereArgs);

                // TODO: pass in a second Uri to notify, so we can also update the portfolio content
                // provider.
                getContext().getContentResolver().notifyChange(uri, null, false);
                break;
            case PORTFOLIO_BY_ID:
                // portfolio/3 gives the segments portfolio and 3; the id text 3 is bound to both
                // deletes as an argument.
                List<String> ids = uri.getPathSegments();
                assert ids.size() == 2;
                String portfolioId = ids.get(1);
                String[] portfolioIdArgs = new String[] { portfolioId };

                // First, remove all the portfolio items that relate to the portfolios.
                where = PortfolioItems.PORTFOLIO_ID.toString() + "=?";
                // The items and the portfolio row are removed in one transaction, so a failure
                // between the two deletes leaves neither removed.
                db.beginTransaction();
                try {
                    // The result counts only the deleted item rows: a portfolio with four items
                    // returns 4, and an empty portfolio returns 0 even though its row is removed.
                    result = db.delete(PortfolioItems.schema.name, where, portfolioIdArgs);
                    // Second, delete the portfolio itself.
                    where = PortfoliosTable._ID.toString() + "=?";
                    db.delete(PortfoliosTable.schema.name, where, portfolioIdArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null, false);
                getContext().getContentResolver().notifyChange(URI_PORTFOLIO_INFO, null, false);
                break;
            case PORTFOLIO_TICKER_BY_ID:
                // delete a portfolioItem by its portfolio and company id
                List<String> rowInfo = uri.getPathSegments();
                assert rowInfo.size() == 3;
                long portfolioId2 = Long.parseLong(rowInfo.get(1));
                // Removes only the membership rows for this pair, for example portfolio 3 and
                // company 42; the company's quote row stays in CompanyQuotes.
                long companyId = Long.parseLong(rowInfo.get(2));

                where = PortfolioItems.PORTFOLIO_ID.toString() + "=" + portfolioId2 + " AND "
                    + PortfolioItems.COMPANY_ID.toString() + "=" + companyId;

                result = db.delete(PortfolioItems.schema.name, where, null);

                getContext().getContentResolver().notifyChange(uri, null, false);
                getContext().getContentResolver().notifyChange(URI_PORTFOLIO_COMPANY, null, false);
                break;
            case COMPANY_NEWS_BY_ID:
                id = ContentUris.parseId(uri);
                where = CompaniesNewsTable._ID.toString() + "=" + id;
                result = db.delete(CompaniesNewsTable.schema.name, where, whereArgs);
                getContext().getContentResolver().notifyChange(uri, null, false);
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }

        return result;
    }

    /**
     * It's safe to use a complext uri for portfolio co items.
     * But company item should be only the id of the company.
     */
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Stays 0 for the portfolio case, because insertOrUpdateHelper reports no row count.
        int count = 0;
        ContentResolver cr = getContext().getContentResolver();
        switch (URL_MATCHER.match(uri)) {
            case COMPANY_BY_ID:
                long id = ContentUris.parseId(uri);
                where = CompanyQuotesTable._ID.toString() + "=" + id;
                count = db.update(CompanyQuotesTable.schema.name, values, where, whereArgs);
                uri = ContentUris.withAppendedId(URI_COMPANY, id);
                Uri uri2 = ContentUris.withAppendedId(URI_PORTFOLIO_COMPANY, id);

                // Notify that all clients should re-query with the given URI.
                cr.notifyChange(uri, null, false);
                cr.notifyChange(uri2, null, false);
                break;
            case PORTFOLIO_BY_ID:
                // Insert or update the portfolios.
                List<String> updatePathIds = uri.getPathSegments();
                assert updatePathIds.size() == 2;
                Long portfolioId = Long.parseLong(updatePathIds.get(1));
                String name = values.getAsString(PortfoliosTable.PORTFOLIO_NAME.toString());
                assert name != null && !name.equals("");
                // values must hold companyId as comma-joined text, for example 5,9,12. If the key
                // is absent, the text is null and the split call throws.
                String joinedCompanyIds = values.getAsString(PortfolioItems.COMPANY_ID.toString());
                String[] companyIdParts = joinedCompanyIds.split(",");
                // Splitting an empty string yields one empty part, so empty text is forced to zero
                // ids and leaves the portfolio with no items; 5,9,12 gives length 3.
                int length = joinedCompanyIds.length() > 0 ? companyIdParts.length : 0;
                Long[] companyIds = new Long[length];

                for (int i = 0; i < length; i++) {
                    // Each part must be a bare number; 5, 9 fails here because of the space before
                    // 9.
                    companyIds[i] = Long.parseLong(companyIdParts[i]);
                }
                insertOrUpdateHelper(portfolioId, name, companyIds, true);
                break;
            case COMPANY_NEWS_BY_ID:
                id = ContentUris.parseId(uri);
                where = CompaniesNewsTable._ID.toString() + "=" + id;
                count = db.update(CompaniesNewsTable.schema.name, values, where, whereArgs);
                break;
            case CHART_BY_TICKERS:
                // The tickers text from the last segment becomes the first bound argument, and any
                // caller arguments follow it.
                String tickers = uri.getLastPathSegment();
                where = ChartsTable.TICKERS + "= ?";
                List<String> chartArgs = new ArrayList<String>();
                chartArgs.add(tickers);
                if (whereArgs != null) {
                    chartArgs.addAll(Arrays.asList(whereArgs));
                }
                count = db.update(ChartsTable.schema.name, values, where,
                        chartArgs.toArray(new String[chartArgs.size()]));
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return count;
    }

    /**
     * @param name The portfolio name.
     * @param companyIds The companyIds - a ton of them, passed in.
     * @param replaceCompanies If this is true, this completely replaces (blows away) all the
     * companies already tracked in the portfolio. This should be done if this portfolio already exists
     * and some add/remove company actions have been taken. If this portfolio is brand new, it
     * doesn't matter.
     */
    private void insertOrUpdateHelper(Long portfolioId, String name, Long[] companyIds,
            boolean replaceCompanies) {
        // The existence check, deletes, rename or creation, and item inserts all run in this one
        // transaction, so an insertOrThrow failure undoes every change.
        db.beginTransaction();
        try {
            // Check if we have an existing portfolio with this id, because if
            // we do, we need to both update the name of the portfolio & replace
            // the portfolioItems with the current ones. If we don't have an
            // existing portfolioId with this name, we need to insert a new one.
            if (doesPortfolioExist(db, portfolioId.toString())) {
                // When replaceCompanies is false and the portfolio exists, the name argument is
                // ignored and the existing items stay; the loop below then adds the given ids to
                // them.
                if (replaceCompanies) {
                    // Delete all previous companies related to this portfolio.
                    String where = PortfolioItems.PORTFOLIO_ID + " = " + portfolioId;
                    // Clearing the old items first means that after the loop the portfolio holds
                    // exactly the ids passed in.
                    db.delete(PortfolioItems.schema.name, where, null);

                    // Since the data from the URI has the name already attached
                    // to it, we'll want to add that to our portfolio table.
                    ContentValues portfolioName = new ContentValues(1);
                    portfolioName.put(PortfoliosTable.PORTFOLIO_NAME.toString(), name);
                    where = PortfoliosTable._ID + " = " + portfolioId;
                    // Only the name changes on a rename; lastUpdateTime keeps the value from
                    // creation.
                    db.update(PortfoliosTable.schema.name, portfolioName, where, null);
                }
            } else {
                // Insert a new entry into the Portfolio table.
                // Since the data from the URI has the name already attached
                // to it, we'll want to add that to our portfolio table.
                ContentValues portfolioName = new ContentValues(3);
                portfolioName.put(PortfoliosTable.PORTFOLIO_NAME.toString(), name);
                // The id is put explicitly, so portfolio/3 creates the row with _id 3 instead of
                // letting SQLite pick one.
                portfolioName.put(PortfoliosTable._ID.toString(), portfolioId);
                portfolioName.put(PortfoliosTable.TIMESTAMP.toString(), System.currentTimeMillis());
                db.insertOrThrow(PortfoliosTable.schema.name, "", portfolioName);
            }

            // We always need to add the companyIds that the user wants into our portfolio.
            // TODO: do a bulk insert here?
            for (Long cId : companyIds) {
                // One PortfolioItems row is inserted per id, each with its own autoincrement _id;
                // an empty array adds none.
                ContentValues companyId = new ContentValues(2);
                companyId.put(PortfolioItems.PORTFOLIO_ID.toString(), portfolioId);
                companyId.put(PortfolioItems.COMPANY_ID.toString(), cId);
                db.insertOrThrow(PortfolioItems.schema.name, "", companyId);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Notify that the portfolios have now changed.
        getContext().getContentResolver().notifyChange(URI_PORTFOLIO, null);
        // The notifications are sent only after endTransaction, so observers that re-query see the
        // committed rows.
        getContext().getContentResolver().notifyChange(URI_PORTFOLIO_INFO , null);
    }
}
