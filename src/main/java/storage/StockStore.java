/*
 * Reads and writes the list view's pages in the same preferences file that StockDataStore uses.
 * Its keys carry the "gooStocks_" and "gooPage" prefixes, so they never collide with
 * StockDataStore's "stocks_" pages. Only the theme setting is shared, read through
 * StockDataStore.KEY_THEME_MODE. Writes go through apply, so a read right after a save already
 * sees the new value in memory.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import util.AppConfig;
import util.StockDataStore;

/**
 * The list view's pages "1".."3" in the app's preferences file. A page holds entries
 * "id;type;number;name;price;change;percent;time", each ended by "@@": id is the quote id sent to
 * the quote server, type the exchange and number the symbol as Google Finance names them.
 */
public class StockStore {
    // Page "1" before the user has saved one.
    private static final String DEFAULT_PAGE_1 = "NASDAQ:AAPL;NASDAQ;AAPL;Apple Inc.;-;-;-;-@@"
            + "NASDAQ:MSFT;NASDAQ;MSFT;Microsoft Corporation;-;-;-;-@@"
            + "NASDAQ:GOOG;NASDAQ;GOOG;Alphabet Inc.;-;-;-;-@@"
            + "NYSE:IBM;NYSE;IBM;International Business Machines Corporation;-;-;-;-@@";

    /**
     * Opened once per instance; several instances see the same file.
     */
    private final SharedPreferences prefs;

    public StockStore(Context context) {
        prefs = context.getSharedPreferences(StockDataStore.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getStockList(String page) {
        // Only page "1" has a default list; any other unsaved page reads as "", which countEntries
        // counts as 0.
        return prefs.getString("gooStocks_" + page, "1".equals(page) ? DEFAULT_PAGE_1 : "");
    }

    public int getStockCount(String page) {
        // The four-entry default gives 4 until page "1" is first saved.
        return StockDataStore.countEntries(getStockList(page));
    }

    /**
     * The list is stored as given; callers must end each entry with "@@" for the count and parsing
     * to hold.
     */
    public void saveStockList(String page, String list) {
        prefs.edit().putString("gooStocks_" + page, list).apply();
    }

    public String getCurrentPage() {
        // Defaults to "1", the one page that has a default list.
        return prefs.getString("gooPage", "1");
    }

    public void setCurrentPage(String page) {
        prefs.edit().putString("gooPage", page).apply();
    }

    /** The theme setting StockDataStore keeps. */
    public int getThemeMode() {
        // Falls back to the light theme when nothing has been stored.
        return prefs.getInt(StockDataStore.KEY_THEME_MODE, AppConfig.themeLight);
    }
}
