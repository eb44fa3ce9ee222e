/*
 * Turns display price text into a float, returning a sentinel value when the text holds no number.
 */
package util;

/**
 * Reads a display price such as "1,234.56".
 */
public class PriceParser {
    /** Text that holds no price ("-", "", null) gives -100000, which callers test for. */
    public static float parse(String text) {
        // Any exception counts as no price: a null text throws on replace and is caught below.
        try {
            // Thousands commas are removed before parsing: "1,234.56" becomes 1234.56.
            return Float.parseFloat(text.replace(",", "").trim());
        } catch (Exception e) {
            // The caller must compare against -100000f, since a failed parse returns this and not
            // NaN.
            return -100000f;
        }
    }
}
