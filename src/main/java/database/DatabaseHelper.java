package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database with the two play-history tables. Callers lock on the instance, take the
 * database with getDatabase and give it back with closeDatabase; it closes when the last user
 * gives it back.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance;

    private static SQLiteDatabase database;

    private static int openCount;

    private DatabaseHelper(Context context) {
        super(context, "music.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE RecentPlayHistory (id INTEGER PRIMARY KEY, song_id INTEGER, timestamp INTEGER)");
        db.execSQL("CREATE TABLE MostPlayHistory (id INTEGER PRIMARY KEY, song_id INTEGER, timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (openCount++ == 0) {
            database = instance.getWritableDatabase();
        }
        return database;
    }

    public static synchronized void closeDatabase() {
        if (--openCount == 0) {
            database.close();
        }
    }
}
