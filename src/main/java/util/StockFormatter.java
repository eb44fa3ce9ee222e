/*
 * Turns a stored symbol into its display form.
 */
package util;

/**
 * Display form of a stock symbol.
 */
public class StockFormatter {

    /**
     * Drops a leading "^" and a suffix listed in AppConfig.SYMBOL_SUFFIXES: "^DJI" gives "DJI",
     * "2330.TW" gives "2330". type is not needed for this.
     */
    public static String format(String symbol, String type) {
        // Only one leading "^" is removed.
        if (symbol.startsWith("^")) symbol = symbol.substring(1);
        // Suffixes are tried in array order and the first match wins, so ".TW" is tested before
        // ".TWO".
        for (String suffix : AppConfig.SYMBOL_SUFFIXES) {
            // An empty string ends the list.
            if (suffix.equals("")) break;
            // "6488.TWO" does not end with ".TW", so it reaches ".TWO" and gives "6488".
            if (symbol.endsWith(suffix)) return symbol.substring(0, symbol.length() - suffix.length());
        }
        // A symbol with no listed suffix is returned with only the caret removed.
        return symbol;
    }
}
