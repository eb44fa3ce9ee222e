/*
 * Wraps the app's preferences file with typed getters and setters. The page lists sit under
 * "stocks_<page>" and the indices list under "indices", alongside the settings and the rating
 * prompt state. Several methods are other names for one accessor and share its key. Writes use
 * apply, so a later read sees the new value at once.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file: the main screen's page lists, the indices list, the settings
 * and the rating prompt state. A page list holds entries "type;symbol;name;price;change", each
 * ended by "@@".
 */
public class StockDataStore {
    /**
     * StockStore opens this same file.
     */
    public static final String PREFS_NAME = "yourstock";
    /**
     * Shared with StockStore.getThemeMode, so both read the one theme setting.
     */
    public static final String KEY_THEME_MODE = "themeMode";

    // Page "1" before the user has saved one.
    private static final String DEFAULT_PAGE_1 = "NMS;AAPL;Apple Inc.;-;-@@NMS;MSFT;Microsoft Corporation;-;-@@"
            + "NMS;GOOG;Alphabet Inc.;-;-@@NYQ;IBM;International Business Machines Corporation;-;-@@";
    // How long "later" holds the rating prompt back: three days.
    private static final long REMIND_DELAY = 3L * 24 * 60 * 60 * 1000;

    /**
     * Every method reads and writes through this one handle.
     */
    private final SharedPreferences prefs;

    /**
     * Opened in private mode, so it is visible only to this app.
     */
    public StockDataStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Number of "@@"-ended entries in a stored list. */
    public static int countEntries(String list) {
        // Used by both StockStore and this class, for their two list formats.
        int count = 0;
        // split drops trailing empty strings: "a@@b@@" gives ["a","b"], so the count is 2. ""
        // gives [""], and the length test makes that 0.
        for (String entry : list.split("@@")) {
            if (entry.length() > 0) count++;
        }
        return count;
    }

    // ---- Stock lists ----

    /**
     * The page's list. StockIndicesMainActivity passes its default list instead of a page name:
     * it gets the stored indices list, or that default when none is stored.
     */
    public String getStockList(String page) {
        // Any argument containing "@@" is treated as a default list, not a page name, and the list
        // is read from "indices".
        if (page.contains("@@")) return prefs.getString("indices", page);
        // Only page "1" has a default; any other page that was never saved returns "".
        return prefs.getString("stocks_" + page, "1".equals(page) ? DEFAULT_PAGE_1 : "");
    }

    /**
     * Same as getStockList.
     */
    public String getStockData(String page) {
        return getStockList(page);
    }

    public String getStocks(String page) {
        return getStockList(page);
    }

    /**
     * Writes page lists only; the indices list is stored through putStockList.
     */
    public void setStockList(String page, String list) {
        prefs.edit().putString("stocks_" + page, list).apply();
    }

    public void saveStockData(String page, String list) {
        setStockList(page, list);
    }

    public void putStocks(String page, String list) {
        setStockList(page, list);
    }

    /** Stores the indices list (StockIndicesMainActivity). */
    public void putStockList(String list) {
        // The key that getStockList reads when given a "@@" argument.
        prefs.edit().putString("indices", list).apply();
    }

    /**
     * Counts the list exactly as getStockList returns it, defaults included.
     */
    public int getStockCount(String page) {
        return countEntries(getStockList(page));
    }

    public int countStocks(String page) {
        return getStockCount(page);
    }

    /** True when the page holds an entry whose symbol equals symbol. */
    public boolean hasStock(String symbol, String page) {
        // Scans the same list getStockList returns, so page "1" can match its default entries
        // before any save.
        for (String entry : getStockList(page).split("@@")) {
            // Entry format is "type;symbol;...", so index 1 is the symbol.
            String[] fields = entry.split(";");
            // An entry with fewer than two fields is skipped; the comparison is exact and
            // case-sensitive.
            if (fields.length > 1 && fields[1].equals(symbol)) return true;
        }
        return false;
    }

    // ---- Settings ----

    public int getThemeMode() {
        // The default is the light theme.
        return prefs.getInt(KEY_THEME_MODE, AppConfig.themeLight);
    }

    public void setThemeMode(int mode) {
        prefs.edit().putInt(KEY_THEME_MODE, mode).apply();
    }

    /**
     * Same as getThemeMode.
     */
    public int getDisplayMode() {
        return getThemeMode();
    }

    public int getLayoutMode() {
        // LAYOUT_SIMPLE when unset.
        return prefs.getInt("layoutMode", AppConfig.LAYOUT_SIMPLE);
    }

    public void setLayoutMode(int mode) {
        prefs.edit().putInt("layoutMode", mode).apply();
    }

    public boolean isFinancialDataEnabled() {
        // False unless something has stored the flag.
        return prefs.getBoolean("financialData", false);
    }

    /** Accent colour for titles: dark blue on the light theme, light blue on the dark one. */
    public int getAccentColor() {
        // Decided only by the theme setting, so it follows a theme change on the next call.
        return getThemeMode() == AppConfig.THEME_DARK ? 0xFF64B5F6 : 0xFF0D47A1;
    }

    /** 1: MainLargeActivity, 2: YStockMainActivity. */
    public int getAppMode() {
        // 1 by default, so a fresh install opens MainLargeActivity.
        return prefs.getInt("appMode", 1);
    }

    public void setAppMode(int mode) {
        prefs.edit().putInt("appMode", mode).apply();
    }

    public void setMainLayout(int mode) {
        setAppMode(mode);
    }

    public int getLastPage() {
        // 0 until set.
        return prefs.getInt("lastPage", 0);
    }

    public void setLastPage(int page) {
        prefs.edit().putInt("lastPage", page).apply();
    }

    // ---- Rating prompt ----

    public int getRateState() {
        // 0 until set; getReminderCount reads the same key.
        return prefs.getInt("rateState", 0);
    }

    public void setRateState(int state) {
        prefs.edit().putInt("rateState", state).apply();
    }

    /**
     * Same key as getRateState.
     */
    public int getReminderCount() {
        return getRateState();
    }

    public void setReminderCount(int count) {
        setRateState(count);
    }

    public void remindLater() {
        // 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms from now, so canShowRate stays false for three
        // days.
        prefs.edit().putLong("rateAfter", System.currentTimeMillis() + REMIND_DELAY).apply();
    }

    /** Set when "never" or "rate" was chosen. */
    public void setDontShowAgain(boolean dontShow) {
        // Once true, canShowRate is false no matter the time.
        prefs.edit().putBoolean("rateNever", dontShow).apply();
    }

    public boolean canShowRate() {
        // On a fresh install "rateAfter" defaults to 0, so the prompt may show at once until
        // "later" pushes it back.
        return !prefs.getBoolean("rateNever", false)
                && System.currentTimeMillis() >= prefs.getLong("rateAfter", 0);
    }

    /**
     * Same as canShowRate.
     */
    public boolean shouldShowRating() {
        return canShowRate();
    }
}
