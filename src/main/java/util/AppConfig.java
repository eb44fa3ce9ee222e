/*
 * Holds the app's constants and a few static fields the screens set. Many names are bound to the
 * same value: the array names share one array object, so a change made through any of them is seen
 * through all. Integer names give rows of QUOTE_COLUMNS, where column 0 is the bundle key and
 * column 1 the display label. For example, row COL_PRICE = 2 has key "l", so the price of stock 0
 * is stored under "0_l".
 */
package util;

import android.app.Activity;

/**
 * The app's fixed settings: quote keys, limits, result codes, server URLs and feature flags. The
 * same setting may be read under several names by different screens; those names share one value.
 */
public class AppConfig {

    // ---- Quote keys ----
    // Every quote parser writes bundle keys "<row>_<key>" and every screen reads them back through
    // column 0 of this one table, so a reader's key always equals the writer's key.
    public static final String[][] QUOTE_COLUMNS = {
            {"t", "symbol"}, {"e", "placeholder"}, {"l", "last price"}, {"c", "change"},
            {"cp", "change percent"}, {"lt", "time"}, {"lo", "day low"}, {"hi", "day high"},
            {"p", "previous close"}, {"op", "open"}, {"vo", "volume"}, {"hi52", "52 week high"},
            {"lo52", "52 week low"}, {"pe", "P/E"}, {"eps", "EPS"}, {"mc", "market cap"},
            {"beta", "beta"}, {"dr", "day range"}, {"fpe", "forward P/E"}};
    /**
     * All five names are the QUOTE_COLUMNS object itself, not copies.
     */
    public static final String[][] MULTI_COLUMNS = QUOTE_COLUMNS, SINGLE_COLUMNS = QUOTE_COLUMNS,
            QUOTE_FIELD_KEYS = QUOTE_COLUMNS, stockFields = QUOTE_COLUMNS, quoteFieldKeys = QUOTE_COLUMNS;

    // Rows of QUOTE_COLUMNS under the names each parser and screen uses.
    public static final int COL_SYMBOL = 0, COL_PRICE = 2, COL_CHANGE = 3, COL_CHANGE_PERCENT = 4,
            COL_TIME = 5, COL_DAY_LOW = 6, COL_DAY_HIGH = 7, COL_PREV_CLOSE = 8, COL_OPEN = 9,
            COL_VOLUME = 10, COL_WEEK_HIGH = 11, COL_WEEK_LOW = 12, COL_PE = 13, COL_EPS = 14,
            COL_MARKET_CAP = 15, COL_BETA = 16;
    /**
     * Row 1, MULTI_PLACEHOLDER, holds key "e".
     */
    public static final int MULTI_SYMBOL = 0, MULTI_PLACEHOLDER = 1, MULTI_PRICE = 2, MULTI_CHANGE = 3,
            MULTI_CHANGE_PERCENT = 4, MULTI_TIME = 5, MULTI_DAY_LOW = 6, MULTI_DAY_HIGH = 7,
            MULTI_PREVIOUS_CLOSE = 8, MULTI_OPEN = 9, MULTI_VOLUME = 10;
    /**
     * For example, SINGLE_52_WEEK_LOW = 12 selects {"lo52", "52 week low"}.
     */
    public static final int SINGLE_SYMBOL = 0, SINGLE_PRICE = 2, SINGLE_CHANGE = 3,
            SINGLE_CHANGE_PERCENT = 4, SINGLE_TIME = 5, SINGLE_DAY_LOW = 6, SINGLE_DAY_HIGH = 7,
            SINGLE_PREVIOUS_CLOSE = 8, SINGLE_OPEN = 9, SINGLE_VOLUME = 10, SINGLE_52_WEEK_HIGH = 11,
            SINGLE_52_WEEK_LOW = 12, SINGLE_PE = 13, SINGLE_EPS = 14, SINGLE_MARKET_CAP = 15,
            SINGLE_BETA = 16;
    /**
     * FIELD_CHANGE and FIELD_CHANGE_DETAIL are both 3 and so read the same key, "c".
     */
    public static final int FIELD_SYMBOL = 0, FIELD_PRICE = 2, FIELD_CHANGE = 3, FIELD_CHANGE_DETAIL = 3,
            FIELD_CHANGE_PERCENT = 4, FIELD_TIME = 5;
    /**
     * numberRow = 0 is the symbol row, key "t".
     */
    public static final int numberRow = 0, priceRow = 2, changeRow = 3, changePercentRow = 4,
            timeRow = 5, dayLowRow = 6, dayHighRow = 7, openRow = 9;
    /**
     * The only names for rows 17 ("dr") and 18 ("fpe").
     */
    public static final int priceIndex = 2, changeIndex = 3, changePercentIndex = 4, rangeLowIndex = 6,
            rangeHighIndex = 7, prevCloseIndex = 8, openIndex = 9, volumeIndex = 10, yearHighIndex = 11,
            yearLowIndex = 12, peRatioIndex = 13, epsIndex = 14, marketCapIndex = 15,
            dayRangeIndex = 17, forwardPeIndex = 18;
    // Column 0 holds the key (also the symbol column of the screens' own [n][2] stock tables);
    // column 1 of those tables holds the name.
    public static final int numberColumn = 0, SYMBOL_COLUMN = 0, quoteKeyColumn = 0, nameColumn = 1;

    // Keys SymbolSearchTask writes for each search result.
    public static final String[][] STOCK_DATA_KEYS = {{"t"}, {"nq"}, {"x"}, {"exchDisp"}};
    /**
     * Rows of STOCK_DATA_KEYS: INDEX_STOCK_TYPE = 2 reads key "x", and INDEX_STOCK_EXCHANGE = 3
     * reads "exchDisp".
     */
    public static final int INDEX_STOCK_NUMBER = 0, INDEX_STOCK_NAME = 1, INDEX_STOCK_TYPE = 2,
            INDEX_STOCK_EXCHANGE = 3;

    // ---- Quote requests ----
    // One mode for both quote tasks: the batch task parses "spark" data, the fallback task the
    // multi-symbol quote. The single-quote parser is picked by any other value.
    public static final int QUERY_MODE_MULTI = 1, MODE_CHART = QUERY_MODE_MULTI,
            quoteMode = QUERY_MODE_MULTI, QUOTE_REQUEST_MODE = QUERY_MODE_MULTI, QUERY_MODE_SINGLE = 0;
    /**
     * Two distinct values, 1 and 2, of one setting.
     */
    public static final int quoteQueryType = 1, QUERY_TYPE_INDICES = 2;
    /**
     * A fixed true setting for the symbol queries.
     */
    public static final boolean PLAIN_SYMBOL_QUERY = true;

    /**
     * Sent as the User-Agent header on every PageReader request.
     */
    public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    /**
     * The page that PageReader-style reads use as the crumb page.
     */
    public static final String CRUMB_PAGE_URL = "https://finance.yahoo.com/";
    // Formatted with the host number (1 or 2) and the crumb; the symbols are appended first.
    public static final String quoteUrlPrefix =
            "https://query%d.finance.yahoo.com/v7/finance/quote?formatted=true&crumb=%s&symbols=";
    /**
     * The same string as quoteUrlPrefix, with both a host and a crumb placeholder.
     */
    public static final String QUOTE_URL = quoteUrlPrefix;
    // Formatted with the host number only; the symbols are appended first.
    public static final String QUOTE_URL_FORMAT = "https://query%d.finance.yahoo.com/v7/finance/spark"
            + "?range=1d&interval=1d&indicators=close&includeTimestamps=false&includePrePost=false&symbols=";
    /**
     * Formatted with the host number and then the query. For example, host 2 and query "apple"
     * give a URL on query2 ending "search?q=apple".
     */
    public static final String SEARCH_URL_FORMAT = "https://query%d.finance.yahoo.com/v1/finance/search?q=%s";
    /**
     * Both names hold the quote page prefix, to which a symbol is appended.
     */
    public static final String yahooFinanceUrl = "https://finance.yahoo.com/quote/",
            yahooSearchUrl = yahooFinanceUrl;
    // Labels handed to the quote tasks with a request (not fetched).
    public static final String quoteLabelPrefix = yahooFinanceUrl, BACKUP_QUOTE_URL = yahooFinanceUrl,
            financeUrlPrefix = yahooFinanceUrl;

    // ---- Symbol search filter ----
    public static final boolean acceptAllExchanges = false, filterByExchangeList = true;
    // Yahoo exchange code, Google Finance exchange.
    public static final String[][] STRICT_EXCHANGES = {
            {"NMS", "NASDAQ"}, {"NGM", "NASDAQ"}, {"NCM", "NASDAQ"}, {"NYQ", "NYSE"},
            {"ASE", "NYSEAMERICAN"}, {"PCX", "NYSEARCA"}, {"BTS", "BATS"}, {"TAI", "TPE"},
            {"DJI", "INDEXDJX"}, {"SNP", "INDEXSP"}, {"NIM", "INDEXNASDAQ"}};
    /**
     * The strict list plus one more pair, {"PNK", "OTCMKTS"}.
     */
    public static final String[][] RELAXED_EXCHANGES = {
            {"NMS", "NASDAQ"}, {"NGM", "NASDAQ"}, {"NCM", "NASDAQ"}, {"NYQ", "NYSE"},
            {"ASE", "NYSEAMERICAN"}, {"PCX", "NYSEARCA"}, {"BTS", "BATS"}, {"TAI", "TPE"},
            {"DJI", "INDEXDJX"}, {"SNP", "INDEXSP"}, {"NIM", "INDEXNASDAQ"}, {"PNK", "OTCMKTS"}};
    // Yahoo symbol, Google Finance symbol of the default indices the search admits; the list
    // view's edit turns any other "^X" into ".X".
    public static final String[][] GOOGLE_INDEX_SYMBOLS = {
            {"^DJI", ".DJI"}, {"^IXIC", ".IXIC"}, {"^GSPC", ".INX"}, {"^SOX", "SOX"}, {"^TWII", "TAIEX"}};
    // Symbol suffixes accepted by the search and dropped for display; "" ends the list.
    public static final String[] SYMBOL_SUFFIXES = {".TW", ".TWO", ""};
    // Google Finance exchanges whose detail screen fetches no quote table.
    public static final String[] excludedStockTypes = {};

    // ---- Limits ----
    public static final int MAX_STOCKS = 50, maxStocks = MAX_STOCKS, MAX_STOCK_COUNT = 50;

    // ---- Result codes ----
    // Only an edit that changed the list returns RESULT_OK; the back codes are not RESULT_OK.
    public static final int RESULT_CHANGED = Activity.RESULT_OK, resultOk = Activity.RESULT_OK;
    /**
     * RESULT_FIRST_USER is 1, which differs from both RESULT_OK (-1) and RESULT_CANCELED (0), so a
     * caller can tell a saved result apart from the other two.
     */
    public static final int RESULT_SAVED = Activity.RESULT_FIRST_USER, RESULT_STOCK_ADDED = RESULT_SAVED;
    /**
     * All five names equal RESULT_CANCELED, which is 0.
     */
    public static final int RESULT_BACK = Activity.RESULT_CANCELED, RESULT_CODE = RESULT_BACK,
            resultBack = RESULT_BACK, singleStockResult = RESULT_BACK, RESULT_UNCHANGED = RESULT_BACK;

    // ---- Settings values (StockDataStore) ----
    public static final int themeLight = 0, THEME_DARK = 1;
    /**
     * The default layout that StockDataStore.getLayoutMode returns when none is stored.
     */
    public static final int LAYOUT_SIMPLE = 0;

    // ---- Feature flags ----
    public static final boolean ADS_ENABLED = true, adsDefault = ADS_ENABLED, adsEnabled = ADS_ENABLED,
            adsEnabledByDefault = ADS_ENABLED, ADMOB_DEFAULT = ADS_ENABLED, ENABLE_ADMOB = ADS_ENABLED;
    /**
     * A fixed false flag, separate from ADS_ENABLED.
     */
    public static final boolean AD_LAYOUT_VISIBLE = false;
    // Web pages open in the app's own browser screen.
    public static final boolean USE_IN_APP_BROWSER = true, useInAppBrowser = USE_IN_APP_BROWSER,
            USE_INTERNAL_WEBVIEW = USE_IN_APP_BROWSER, USE_INTERNAL_WEB_VIEW = USE_IN_APP_BROWSER,
            embeddedWebView = USE_IN_APP_BROWSER;
    /**
     * Another fixed false flag.
     */
    public static final boolean EMPTY_TIME_BLANK = false;
    /**
     * Also fixed false.
     */
    public static final boolean altTitles = false;

    // ---- Set by the screens ----
    // MainLargeActivity's web links: in-app browser when true (set false in its onCreate).
    public static boolean useWebView = false;
    // 10 dp in pixels, set by the main screens.
    public static int dp;
    /**
     * 0 until a screen sets it, so any read before that gives 0.
     */
    public static int dp10Px;
}
