/*
 * Writes four play-history figures into the same "settings" preferences file AppSettings reads,
 * through AppSettings.prefs. Each setter stores one key with apply(), so the write lands in memory
 * at once and reaches disk later.
 */
package settings;

import android.content.Context;

/**
 * The play-history figures the history tables store after each change, beside the app's settings.
 */
public class SettingPrefs {

    /**
     * Song ids go in as long values and counts as int values, so a reader must use getLong and
     * getInt to match.
     */
    public static void setRecentPlayedSongId(Context context, long songId) {
        AppSettings.prefs(context).edit().putLong("recent_played_song_id", songId).apply();
    }

    public static void setRecentPlayedSongCount(Context context, int count) {
        AppSettings.prefs(context).edit().putInt("recent_played_song_count", count).apply();
    }

    public static void setMostPlayedSongId(Context context, long songId) {
        AppSettings.prefs(context).edit().putLong("most_played_song_id", songId).apply();
    }

    public static void setMostPlayedSongCount(Context context, int count) {
        AppSettings.prefs(context).edit().putInt("most_played_song_count", count).apply();
    }
}
