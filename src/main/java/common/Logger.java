package common;

import android.util.Log;

/**
 * The app's log calls, written to the Android log.
 */
public class Logger {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
