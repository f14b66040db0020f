package analytics;

import common.Logger;

/**
 * The values the screens report (such as the last screen shown), written to the log.
 */
public class Analytics {

    public static void putValue(String key, String value) {
        Logger.d("Analytics", key + "=" + value);
    }
}
