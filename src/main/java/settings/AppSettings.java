package settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's stored settings, one SharedPreferences value per setting.
 */
public class AppSettings {

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Days the recently played list reaches back (7, 30, 90, 180 or 365). */
    public static int getHistoryDays(Context context) {
        return prefs(context).getInt("history_days", 30);
    }

    public static void setHistoryDays(Context context, int days) {
        prefs(context).edit().putInt("history_days", days).apply();
    }

    /** Days the most played list reaches back. */
    public static int getMostPlayPeriod(Context context) {
        return prefs(context).getInt("most_play_period", 30);
    }

    public static void setMostPlayPeriod(Context context, int period) {
        prefs(context).edit().putInt("most_play_period", period).apply();
    }

    /** The style of list rows (0 normal, 1 compact). */
    public static int getListStyle(Context context) {
        return prefs(context).getInt("list_style", 0);
    }

    public static boolean isPremium(Context context) {
        return isPremium(context, false);
    }

    public static boolean isPremium(Context context, boolean defaultValue) {
        return prefs(context).getBoolean("premium", defaultValue);
    }

    public static void setPremium(Context context, boolean premium) {
        prefs(context).edit().putBoolean("premium", premium).apply();
    }

    /** Counts the app's launches. */
    public static void recordAppLaunch(Context context) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt("launch_count", prefs.getInt("launch_count", 0) + 1).apply();
    }

    public static boolean isFirstPermissionRequest(Context context) {
        return !prefs(context).getBoolean("permission_requested", false);
    }

    public static void setPermissionRequested(Context context) {
        prefs(context).edit().putBoolean("permission_requested", true).apply();
    }

    /** The checked music folders, by path. */
    public static Set<String> getSelectedFolders(Context context) {
        return new HashSet<>(prefs(context).getStringSet("selected_folders", new HashSet<>()));
    }

    public static void saveSelectedFolders(Context context, Set<String> folders) {
        prefs(context).edit().putStringSet("selected_folders", new HashSet<>(folders)).apply();
    }
}
