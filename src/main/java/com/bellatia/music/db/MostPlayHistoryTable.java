/*
 * Records each song play as a row in the MostPlayHistory table and answers which songs were played
 * most within a period of days. Every query or change takes the lock on the DatabaseHelper
 * instance, gets the database from DatabaseHelper.getDatabase and closes it again before leaving
 * the block. Each delete, and each insert that succeeds, ends in updatePreferences. That method
 * reruns the most-played queries over the period set in AppSettings and stores the top song id and
 * the distinct-song count in SettingPrefs. New rows get an id one above the current highest id, so
 * ids grow in insert order.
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

public class MostPlayHistoryTable {
    private static MostPlayHistoryTable instance;

    /*
     * MostPlayHistoryRow
     */

    public static class MostPlayHistoryRow implements Parcelable {
        /**
         * Row key; -1 marks a row whose id insert should assign.
         */
        public int id;
        public long songId;
        /**
         * Play time in milliseconds, compared against System.currentTimeMillis() minus a period,
         * so it must be on that same scale for the period filters to work.
         */
        public long timestamp;

        public MostPlayHistoryRow(int id,
                                  long songId,
                                  long timestamp) {
            this.id = id;
            this.songId = songId;
            this.timestamp = timestamp;
        }

        /**
         * Rebuilds a row from a parcel written by writeToParcel.
         */
        public MostPlayHistoryRow(Parcel in) {
            readFromParcel(in);
        }

        @Override
        public MostPlayHistoryRow clone() {
            return new MostPlayHistoryRow(this.id,
                    this.songId,
                    this.timestamp);
        }


        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Fields are written as int, long, long and must stay in step with readFromParcel, since a
         * parcel carries no field names.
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
         * Lets Android recreate rows, and arrays of rows, from a parcel through the Parcel
         * constructor.
         */
        public static final Parcelable.Creator<MostPlayHistoryRow> CREATOR
            = new Parcelable.Creator<MostPlayHistoryRow>() {
            @Override
            public MostPlayHistoryRow createFromParcel(Parcel in) {
                return new MostPlayHistoryRow(in);
            }

            @Override
            public MostPlayHistoryRow[] newArray(int size) {
                return new MostPlayHistoryRow[size];
            }
        };

        @Override
        public String toString() {
            StringBuilder str = new StringBuilder();
            str.append("[MostPlayHistoryRow] ");
            str.append(this.id).append(", ");
            str.append(this.songId).append(", ");
            str.append(this.timestamp);
            return str.toString();
        }
    }

    /*
     * Table
     */

    MostPlayHistoryTable() { }

    /**
     * Returns one shared table object, created on the first call; the context is not stored here.
     */
    public static MostPlayHistoryTable getInstance(Context context) {
        if (instance == null) {
            instance = new MostPlayHistoryTable();
        }
        return instance;
    }

    /**
     * Removes every play row, then refreshes SettingPrefs, which for an empty table leaves the
     * song id at -1 and the count at 0.
     */
    public boolean deleteAll(Context context) {
        Logger.d("MostPlayHistoryTable", "deleteAll");

        int count;
        synchronized (DatabaseHelper.getInstance(context)) {
            SQLiteDatabase db = DatabaseHelper.getDatabase();
            count = db.delete("MostPlayHistory", null, null);
            DatabaseHelper.closeDatabase();
        }

        updatePreferences(context);

        return count > 0;
    }

    /**
     * Removes every play of songId and recomputes the cached top song and count; returns true when
     * at least one row was removed.
     */
    public boolean deleteBySongId(Context context, long songId) {
        int count;
        synchronized (DatabaseHelper.getInstance(context)) {
            SQLiteDatabase db = DatabaseHelper.getDatabase();
            count = db.delete("MostPlayHistory",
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
    public boolean cleanUp(Context context) {
        // 365*24*60*60*1000 = 31,536,000,000 ms; the L on the last factor makes that
        // multiplication long. Preferences are refreshed even when nothing is deleted.
        long baseTime = System.currentTimeMillis() - (365 * 24 * 60 * 60 * 1000L);
        int count;
        synchronized (DatabaseHelper.getInstance(context)) {
            SQLiteDatabase db = DatabaseHelper.getDatabase();
            count = db.delete("MostPlayHistory",
                    "timestamp<?",
                    new String[]{String.valueOf(baseTime)});
            DatabaseHelper.closeDatabase();
        }

        updatePreferences(context);

        return count > 0;
    }

    /**
     * Returns the largest id in the table, or 0 when it is empty, which makes the first assigned
     * id 1.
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
            // Offset 0, count 1: only the top row of the descending order, i.e. the highest id.
            String limit = "0, 1";
            Cursor c = db.query("MostPlayHistory", columns,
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
     * Stores one play; the -1 id makes insert assign the next id.
     */
    public static void recordPlay(final Context context, final long songId, final long timestamp) {
        MostPlayHistoryRow row = new MostPlayHistoryRow(-1,
                songId,
                timestamp);
        getInstance(context).insert(context, row);
    }

    /**
     * Counts distinct songs with at least one play after now minus period days.
     */
    public int getMostPlayedSongCount(Context context, int period) {
        // For period 7 the window reaches 7*24*60*60*1000 = 604,800,000 ms back from now.
        long baseTime = System.currentTimeMillis() - (period * 24 * 60 * 60 * 1000L);
        Logger.d("MostPlayHistoryTable", "getMostPlayedSongCount, periodDays: " + period + ", baseTime: " + baseTime);
        Logger.d("MostPlayHistoryTable", "getMostPlayedSongCount, System.currentTimeMillis(): " + System.currentTimeMillis() + ", periodDays * 24 * 60 * 60 * 1000L: " + (period * 24 * 60 * 60 * 1000L));

        int count = 0;
        synchronized (DatabaseHelper.getInstance(context)) {
            SQLiteDatabase db = DatabaseHelper.getDatabase();
            // Returns 0 without querying when no database is available.
            if (db == null) {
                return count;
            }

            // Grouping by song_id gives one row per song, so the cursor's row count is the number
            // of distinct songs; a play exactly at baseTime falls outside because of the strict >.
            Cursor c = db.query(true,
                    "MostPlayHistory",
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
     * Returns the song with the most plays after the period start, or -1 when there are none or
     * there is no database.
     */
    public long getMostPlayedSongId(Context context, int period) {
        long baseTime = System.currentTimeMillis() - (period * 24 * 60 * 60 * 1000L);

        long songId = -1;
        synchronized (DatabaseHelper.getInstance(context)) {
            SQLiteDatabase db = DatabaseHelper.getDatabase();
            if (db == null) {
                return songId;
            }

            // Groups are ordered by play count, with ties ordered by the group's timestamp
            // descending, and limit 1 keeps the first; e.g. song 5 with 3 plays beats song 9 with
            // 2.
            Cursor c = db.query("MostPlayHistory",
                    new String[]{"song_id", "count(*)"},
                    "timestamp>?",
                    new String[]{ String.valueOf(baseTime) },
                    "song_id",
                    null,
                    "count(*) DESC, timestamp DESC",
                    "1");
            // moveToFirst is only reached for a non-empty result; an empty window keeps -1.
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
     * Builds Song objects for every song played in the period, most-played first, each carrying
     * its play count in playedCount.
     */
    public ArrayList<Song> getMostPlayedSongList(Context context, int period) {
        long startTime = System.currentTimeMillis();
        long baseTime = startTime - (period * 24 * 60 * 60 * 1000L);

        ArrayList<Song> songList = new ArrayList<Song>();
        SongLoader songLoader = new SongLoader(context.getContentResolver());

        synchronized (DatabaseHelper.getInstance(context)) {
            SQLiteDatabase db = DatabaseHelper.getDatabase();
            if (db == null) {
                return songList;
            }

            Cursor c = db.query("MostPlayHistory",
                    new String[]{"song_id", "count(*)"},
                    "timestamp>?",
                    new String[]{ String.valueOf(baseTime) },
                    "song_id",
                    null,
                    "count(*) DESC, timestamp DESC");
            while (c.moveToNext()) {
                long songId = c.getLong(0);
                Song song = songLoader.getSongById(songId);
                // Songs the loader cannot find are skipped, so the list can be shorter than
                // getMostPlayedSongCount.
                if (song != null) {
                    song.playedCount = c.getInt(1);
                    songList.add(song);
                }
            }
            DatabaseHelper.closeDatabase();
            c.close();
        }

        long endTime = System.currentTimeMillis();
        Logger.d("MostPlayHistoryTable", "getMostPlayedSongList, process time: " + (endTime - startTime) + "(ms)");
        return songList;
    }

    /**
     * Adds a row. If its id is -1, the id is set on the passed row to the highest id plus one, so
     * a table whose top id is 41 gives 42, and the caller's row object is changed.
     */
    public void insert(Context context, MostPlayHistoryRow row) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        long rowId = -1;

        if (row.id == -1) {
            row.id = getLastId(context) + 1;
        }

        synchronized (dbHelper) {
            SQLiteDatabase db = DatabaseHelper.getDatabase();
            rowId = db.insert("MostPlayHistory", null, toContentValues(row));
            DatabaseHelper.closeDatabase();
        }

        // SQLiteDatabase.insert returns -1 on failure, so the cached preferences are refreshed
        // only when a row was stored.
        if (rowId != -1) {
            updatePreferences(context);
        }
    }

    /**
     * Maps the row fields to the id, song_id and timestamp columns that every query in this class
     * reads.
     */
    public ContentValues toContentValues(MostPlayHistoryRow row) {
        ContentValues values = new ContentValues();
        values.put("id", row.id);
        values.put("song_id", row.songId);
        values.put("timestamp", row.timestamp);
        return values;
    }

    /**
     * Runs two queries, each taking the lock and opening and closing the database, then writes the
     * top song id and the distinct-song count to SettingPrefs.
     */
    public void updatePreferences(Context context) {
        int period = AppSettings.getMostPlayPeriod(context);
        long mostPlayedSongId = getMostPlayedSongId(context, period);
        int count = getMostPlayedSongCount(context, period);

        SettingPrefs.setMostPlayedSongId(context, mostPlayedSongId);
        SettingPrefs.setMostPlayedSongCount(context, count);
    }
}
