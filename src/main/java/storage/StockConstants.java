/*
 * Fixed settings for the list view: the quote server, the result keys it reads, the page limit and
 * flags. Row constants index both fieldKeys and fieldNames, which share one order, and column 0
 * holds the key.
 */
package storage;

import util.AppConfig;

/**
 * Settings of the list view (YStockMainActivity): its quote server, the keys it reads from a quote
 * result, its page limit and flags.
 */
public class StockConstants {
    // The list view's quote server; the ids joined by "|" are appended.
    public static final String quoteUrl = "https://www.google.com/finance/info?client=ig&q=";

    // Keys of a quote result: "<i>_<key>" per stock, column 0.
    public static final String[][] fieldKeys = {{"l"}, {"c"}, {"cp"}, {"lt"}};
    /**
     * Same order as fieldKeys: fieldNames[priceRow] names fieldKeys[priceRow][0], which is "l".
     */
    public static final String[] fieldNames = {"price", "change", "change percent", "time"};
    /**
     * For example, fieldKeys[changePercentRow][keyColumn] is "cp", read back as "<i>_cp" for stock
     * i.
     */
    public static final int keyColumn = 0, priceRow = 0, changeRow = 1, changePercentRow = 2, timeRow = 3;

    /**
     * Matches AppConfig.MAX_STOCKS, which is also 50.
     */
    public static final int maxStockCount = 50;
    /**
     * Theme value 0 in AppConfig, the light theme and the default of the theme setting.
     */
    public static final int themeDay = AppConfig.themeLight;
    public static final boolean showAds = AppConfig.ADS_ENABLED;
    // In-app browser for web links when true (set false in YStockMainActivity.onCreate).
    public static boolean useWebView = false;
}
