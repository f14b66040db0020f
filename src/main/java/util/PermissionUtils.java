package util;

import android.content.pm.PackageManager;

/**
 * Reads the answers of a permission request.
 */
public class PermissionUtils {

    /** True when there are answers and every one is a grant. */
    public static boolean allGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
