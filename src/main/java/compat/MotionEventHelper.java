package compat;

import android.view.MotionEvent;

/**
 * MotionEvent calls the views share.
 */
public class MotionEventHelper {

    public static int getActionMasked(MotionEvent event) {
        return event.getActionMasked();
    }
}
