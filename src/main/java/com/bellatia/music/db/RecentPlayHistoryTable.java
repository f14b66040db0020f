/*
 * Keeps a log of song plays in the RecentPlayHistory table and answers which songs were played
 * lately within a period of days. Each query or change locks the DatabaseHelper instance and opens
 * and closes the database inside that lock. Changes end in updatePreferences, which stores the
 * latest song id and a distinct-song count in SettingPrefs. Recency is judged by row id, not
 * timestamp: insert gives each new row the highest id plus one, so the largest id is the last play
 * recorded, whatever timestamp it carries.
 */
package com.bellatia.music.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.bellatia.music.core.data.Song;

import common.Logger;

import loader.SongLoader;

import database.DatabaseHelper;

import settings.AppSettings;
import settings.SettingPrefs;

import java.util.ArrayList;

public class RecentPlayHistoryTable {
    private static RecentPlayHistoryTable instance;

    /*
     * RecentPlayHistoryRow
     */

    public static class RecentPlayHistoryRow implements Parcelable {
        /**
         * Key assigned by insert when -1; larger ids mean later inserts, which the recency queries
         * rely on.
         */
        public int id;
        public long songId;
        /**
         * Milliseconds on the System.currentTimeMillis() scale; used only to filter by period and
         * for cleanup, never to order results.
         */
        public long timestamp;

        public RecentPlayHistoryRow(int id,
                                    long songId,
                                    long timestamp) {
            this.id = id;
            this.songId = songId;
            this.timestamp = timestamp;
        }

        /**
         * Reads fields in the order writeToParcel wrote them.
         */
        public RecentPlayHistoryRow(Parcel in) {
            readFromParcel(in);
        }

        @Override
        public RecentPlayHistoryRow clone() {
            return new RecentPlayHistoryRow(this.id,
                    this.songId,
                    this.timestamp);
        }


        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes int id, long songId, long timestamp; readFromParcel must read in this same order.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(this.id);
            parcel.writeLong(songId);
            parcel.writeLong(timestamp);
        }

        public void readFromParcel(Parcel parcel) {
            this.id = parcel.readInt();
            this.songId = parcel.readLong();
            this.timestamp = parcel.readLong();
        }

        /**
         * Used by Android to rebuild rows, and arrays of them, from a parcel.
         */
        public static final Parcelable.Creator<RecentPlayHistoryRow> CREATOR
                = new Parcelable.Creator<RecentPlayHistoryRow>() {
            @Override
            public RecentPlayHistoryRow createFromParcel(Parcel in) {
                return new RecentPlayHistoryRow(in);
            }

            @Override
            public RecentPlayHistoryRow[] newArray(int size) {
                return new RecentPlayHistoryRow[size];
            }
        };

        @Override
        public String toString() {
            StringBuilder str = new StringBuilder();
            str.append("[RecentPlayHistoryRow] ");
            str.append(this.id).append(", ");
            str.append(this.songId).append(", ");
            str.append(this.timestamp);
            return str.toString();
        }
    }

    /*
     * Table
     */

    RecentPlayHistoryTable() { }

    /**
     * Lazily creates the single shared instance; the context is not used here.
     */
    public static RecentPlayHistoryTable getInstance(Context context) {
        if (instance == null) {
            instance = new RecentPlayHistoryTable();
        }
        return instance;
    }

    /**
     * Empties the table and then refreshes SettingPrefs, which for an empty table leaves the song
     * id at -1 and the count at 0.
     */
    public boolean deleteAll(Context context) {
        Logger.d("RecentPlayHistoryTable", "deleteAll");

        int count;
        synchronized (DatabaseHelper.getInstance(context)) {
            SQLiteDatabase db = DatabaseHelper.getDatabase();
            count = db.delete("RecentPlayHistory", null, null);
            DatabaseHelper.closeDatabase();
        }

        updatePreferences(context);

        return count > 0;
    }

    /**
     * Deletes every play of songId and returns true when any row was removed. Preferences are
     * recomputed either way, since the latest play may have been one of the removed rows.
     */
    public boolean deleteBySongId(Context context, long songId) {
        int count;
        synchronized (DatabaseHelper.getInstance(context)) {
            SQLiteDatabase db = DatabaseHelper.getDatabase();
            count = db.delete("RecentPlayHistory",
                    "song_id=?",
                    new String[]{String.valueOf(songId)});
            DatabaseHelper.closeDatabase();
        }

        updatePreferences(context);

        return count > 0;
    }

    /**
     * Deletes the plays older than the longest period offered, 365 days.
     */
    public boolean deleteOldEntries(Context context) {
        // 365*24*60*60*1000 = 31,536,000,000 ms before now; rows with earlier timestamps are
        // removed.
        long baseTime = System.currentTimeMillis() - (365 * 24 * 60 * 60 * 1000L);
        int count;
        synchronized (DatabaseHelper.getInstance(context)) {
            SQLiteDatabase db = DatabaseHelper.getDatabase();
            count = db.delete("RecentPlayHistory",
                    "timestamp<?",
                    new String[]{String.valueOf(baseTime)});
            DatabaseHelper.closeDatabase();
        }

        updatePreferences(context);

        return count > 0;
    }

    /**
     * Highest id in the table, or 0 if it is empty; insert adds one to it.
     */
    public int getLastId(Context context) {
        int id = 0;

        synchronized (DatabaseHelper.getInstance(context)) {
            SQLiteDatabase db = DatabaseHelper.getDatabase();

            String[] columns = new String[]{"id"};
            String selection = null;
            String[] selectionArgs = null;
            String groupBy = null;
            String having = null;
            String orderBy = "id desc";
            // Offset 0, one row: the top of the id-descending order.
            String limit = "0, 1";
            Cursor c = db.query("RecentPlayHistory", columns,
                    selection,
                    selectionArgs,
                    groupBy,
                    having,
                    orderBy,
                    limit);
            if (c.moveToFirst()) {
                id = c.getInt(0);
            }
            DatabaseHelper.closeDatabase();
            c.close();
        }

        return id;
    }

    /**
     * Records a play with id -1 so that insert numbers it.
     */
    public static void recordPlay(final Context context, final long songId, final long timestamp) {
        RecentPlayHistoryRow row = new RecentPlayHistoryRow(-1,
                songId,
                timestamp);
        getInstance(context).insert(context, row);
    }

    /**
     * Number of distinct songs played after now minus period days.
     */
    public int getRecentPlayedSongCount(Context context, int period) {
        long baseTime = System.currentTimeMillis() - (period * 24 * 60 * 60 * 1000L);

        int count = 0;
        synchronized (DatabaseHelper.getInstance(context)) {
            SQLiteDatabase db = DatabaseHelper.getDatabase();
            if (db == null) {
                return count;
            }

            // GROUP BY song_id leaves one row per song, so getCount is the distinct-song count.
            Cursor c = db.query(true,
                    "RecentPlayHistory",
                    new String[]{ "id" },
                    "timestamp>?",
                    new String[]{ String.valueOf(baseTime) },
                    "song_id",
                    null, null, null);
            count = c.getCount();
            DatabaseHelper.closeDatabase();
            c.close();
        }

        return count;
    }

    /**
     * Song of the last recorded play inside the period, or -1 if there is none or no database.
     */
    public long getRecentPlayedSongId(Context context, int period) {
        long baseTime = System.currentTimeMillis() - (period * 24 * 60 * 60 * 1000L);

        long songId = -1;
        synchronized (DatabaseHelper.getInstance(context)) {
            SQLiteDatabase db = DatabaseHelper.getDatabase();
            if (db == null) {
                return songId;
            }

            // No grouping here: id DESC with limit 1 picks the single newest row, so a song played
            // once just now wins over one played many times earlier.
            Cursor c = db.query("RecentPlayHistory",
                    new String[]{"song_id"},
                    "timestamp>?",
                    new String[]{ String.valueOf(baseTime) },
                    null,
                    null,
                    "id DESC",
                    "1");
            if (c.getCount() > 0) {
                c.moveToFirst();
                songId = c.getLong(0);
            }
            DatabaseHelper.closeDatabase();
            c.close();
        }

        return songId;
    }

    /**
     * Returns each song played in the period once, newest first, skipping ids the SongLoader
     * cannot resolve.
     */
    public ArrayList<Song> getRecentPlayedSongList(Context context, int period) {
        long startTime = System.currentTimeMillis();
        long baseTime = startTime - (period * 24 * 60 * 60 * 1000L);

        ArrayList<Song> songList = new ArrayList<Song>();
        SongLoader songLoader = new SongLoader(context.getContentResolver());

        synchronized (DatabaseHelper.getInstance(context)) {
            SQLiteDatabase db = DatabaseHelper.getDatabase();
            if (db == null) {
                return songList;
            }

            // DISTINCT with GROUP BY gives one row per song, ordered by each song's latest play.
            Cursor c = db.query(true,
                    "RecentPlayHistory",
                    new String[]{"song_id"},
                    "timestamp>?",
                    new String[]{ String.valueOf(baseTime) },
                    "song_id",
                    null,
                    "max(id) DESC",
                    null);
            while (c.moveToNext()) {
                long songId = c.getLong(0);
                Song song = songLoader.getSongById(songId);
                // A null from the loader drops the entry, so the list may be shorter than
                // getRecentPlayedSongCount.
                if (song != null) {
                    songList.add(song);
                }
            }
            DatabaseHelper.closeDatabase();
            c.close();
        }

        long endTime = System.currentTimeMillis();
        Logger.d("RecentPlayHistoryTable", "getRecentPlayedSongList, process time: " + (endTime - startTime) + "(ms)");
        return songList;
    }

    /**
     * Assigns an id when it is -1, writing it back into the passed row, then inserts; e.g. with
     * ids 1 to 10 stored, the new row gets 11.
     */
    public void insert(Context context, RecentPlayHistoryRow row) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        long rowId = -1;

        if (row.id == -1) {
            row.id = getLastId(context) + 1;
        }

        synchronized (dbHelper) {
            SQLiteDatabase db = DatabaseHelper.getDatabase();
            rowId = db.insert("RecentPlayHistory", null, toContentValues(row));
            DatabaseHelper.closeDatabase();
        }

        // Preferences are refreshed only when the insert succeeded, since SQLiteDatabase.insert
        // returns -1 on error.
        if (rowId != -1) {
            updatePreferences(context);
        }
    }

    /**
     * These column names must match the ones filtered, grouped and ordered on in the queries
     * above.
     */
    public ContentValues toContentValues(RecentPlayHistoryRow row) {
        ContentValues values = new ContentValues();
        values.put("id", row.id);
        values.put("song_id", row.songId);
        values.put("timestamp", row.timestamp);
        return values;
    }

    /**
     * Uses the history length from AppSettings as the period, then stores the last played song id
     * and the distinct-song count in SettingPrefs.
     */
    public void updatePreferences(Context context) {
        int period = AppSettings.getHistoryDays(context);
        long recentPlayedSongId = getRecentPlayedSongId(context, period);
        int count = getRecentPlayedSongCount(context, period);

        SettingPrefs.setRecentPlayedSongId(context, recentPlayedSongId);
        SettingPrefs.setRecentPlayedSongCount(context, count);
    }
}
