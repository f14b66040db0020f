package compat;

import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * View calls for the shared-element transitions between lists and the toolbar.
 */
public class ToolbarUtils {

    public static void setTransitionName(View view, String name) {
        ViewCompat.setTransitionName(view, name);
    }
}
