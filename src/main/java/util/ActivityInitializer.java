package util;

import android.app.Activity;

import common.Logger;

/**
 * Called from a screen's constructor, before anything of it is set up: notes in the log which
 * screen is being made.
 */
public class ActivityInitializer {

    public static void init(Activity activity) {
        Logger.d("ActivityInitializer", "init " + activity.getClass().getSimpleName());
    }
}
