package util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bellatia.libjee.utils.PApplication;

/**
 * Switches that follow the platform version, and the screen helpers the views share.
 */
public class FeatureFlags {

    /** TimePicker's getHour / setHour family exists from API 23. */
    public static boolean useNewTimePickerApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /** From API 29 the media store takes no file path: a ringtone row is inserted by its id. */
    public static boolean scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    /** Content URIs are built on the external audio URI rather than from the file's volume. */
    public static boolean useExternalContentUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    /** Several storage volumes are told apart from API 29 on. */
    public static boolean storageVolumesEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    /** Before API 23 permissions are granted at install, so no request is needed. */
    public static boolean audioPermissionNotRequired = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

    public static boolean skipPermissionCheck = audioPermissionNotRequired;

    /** When set, the folder page's selection menu offers no hiding of folders. */
    public static boolean hideMenuDisabled = false;

    private static Context context() {
        return PApplication.getContext();
    }

    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context().getResources().getDisplayMetrics());
    }

    public static boolean isLargeScreen() {
        int size = context().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isPortrait() {
        return context().getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        view.clearFocus();
    }
}
