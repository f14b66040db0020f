package settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import common.PageType;
import common.TabOrder;
import common.ViewMode;

/**
 * The app's stored settings, one SharedPreferences value per setting.
 */
public class AppSettings {

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** The main screen's tabs in the user's order, each shown or not; new page types come last, shown. */
    public static ArrayList<TabOrder> getTabOrder(Context context) {
        ArrayList<TabOrder> tabOrders = new ArrayList<>();
        Set<PageType> seen = new HashSet<>();
        for (String entry : prefs(context).getString("tab_order", "").split(",")) {
            String[] parts = entry.split(":");
            try {
                PageType pageType = PageType.valueOf(parts[0]);
                if (parts.length == 2 && seen.add(pageType)) {
                    tabOrders.add(new TabOrder(pageType, Boolean.parseBoolean(parts[1])));
                }
            } catch (IllegalArgumentException e) {
                // an empty or unknown entry is skipped
            }
        }
        for (PageType pageType : PageType.values()) {
            if (!seen.contains(pageType)) {
                tabOrders.add(new TabOrder(pageType, true));
            }
        }
        return tabOrders;
    }

    public static void saveTabOrder(Context context, ArrayList<TabOrder> tabOrders) {
        StringBuilder sb = new StringBuilder();
        for (TabOrder tabOrder : tabOrders) {
            if (sb.length() > 0) sb.append(',');
            sb.append(tabOrder.getPageType().name()).append(':').append(tabOrder.isEnabled());
        }
        prefs(context).edit().putString("tab_order", sb.toString()).apply();
    }

    /** The shown tabs, in order. */
    public static ArrayList<PageType> getPageTypes(Context context) {
        ArrayList<PageType> pageTypes = new ArrayList<>();
        for (TabOrder tabOrder : getTabOrder(context)) {
            if (tabOrder.isEnabled()) {
                pageTypes.add(tabOrder.getPageType());
            }
        }
        return pageTypes;
    }

    public static ViewMode getViewMode(Context context, PageType pageType) {
        return ViewMode.valueOf(prefs(context).getString("view_mode_" + pageType.name(), ViewMode.LIST.name()));
    }

    /** Whether the last read of the media store found songs to show. */
    public static boolean hasSongs(Context context) {
        return prefs(context).getBoolean("has_songs", true);
    }

    public static void setHasSongs(Context context, boolean hasSongs) {
        prefs(context).edit().putBoolean("has_songs", hasSongs).apply();
    }

    /** Whether song lists show a "play all" row above the songs. */
    public static boolean hasTopItem(Context context) {
        return prefs(context).getBoolean("top_item", false);
    }

    /** The folders hidden from the lists, as volume + ":" + path. */
    public static Set<String> getHiddenFolders(Context context) {
        return new HashSet<>(prefs(context).getStringSet("hidden_folders", new HashSet<>()));
    }

    public static void saveHiddenFolders(Context context, Set<String> folders) {
        prefs(context).edit().putStringSet("hidden_folders", new HashSet<>(folders)).apply();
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

    /** The no-ads ticket's price as last shown, "" when none is known. */
    public static String getPremiumPrice(Context context) {
        return prefs(context).getString("premium_price", "");
    }

    public static void setPremiumPrice(Context context, String price) {
        prefs(context).edit().putString("premium_price", price).apply();
    }

    /** Rewards earned by watching rewarded ads. */
    public static int getRewardCount(Context context) {
        return prefs(context).getInt("reward_count", 0);
    }

    public static void setRewardCount(Context context, int count) {
        prefs(context).edit().putInt("reward_count", count).apply();
    }

    public static void addReward(Context context) {
        setRewardCount(context, getRewardCount(context) + 1);
    }

    /** Whether a reward has been earned; the reward gives no premium. */
    public static boolean isRewardCompleted(Context context) {
        return getRewardCount(context) > 0;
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

    /** The checked music folders, each as volume + ":" + path. */
    public static Set<String> getSelectedFolders(Context context) {
        return new HashSet<>(prefs(context).getStringSet("selected_folders", new HashSet<>()));
    }

    public static void saveSelectedFolders(Context context, Set<String> folders) {
        prefs(context).edit().putStringSet("selected_folders", new HashSet<>(folders)).apply();
    }

    /** Whether the folder screen shows its folder-choice container. */
    public static boolean isFolderContainerVisible(Context context) {
        return prefs(context).getBoolean("folder_container_visible", true);
    }

    /** Opens the system's folder chooser. */
    public static void openFolderChooser(Context context) {
        context.startActivity(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE));
    }
}
