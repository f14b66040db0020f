package helper;

import java.text.NumberFormat;

/**
 * Number parsing and display.
 */
public class NumberUtil {

    /** The number in text, or defaultValue when text holds none. */
    public static int parseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The number in text with the locale's grouping ("2500" gives "2,500"); other text as it is. */
    public static String formatNumber(String text) {
        try {
            return NumberFormat.getIntegerInstance().format(Long.parseLong(text.trim()));
        } catch (NullPointerException | NumberFormatException e) {
            return text;
        }
    }
}
