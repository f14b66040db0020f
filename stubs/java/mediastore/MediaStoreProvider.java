// Stand-in for the device's media store (authority "media"), which only a device has: a
// ContentProvider over SQLite with the audio media, genres and playlists tables and the columns
// the app reads. Queries, inserts, updates and deletes run for real on what was put in.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private static final int MEDIA = 1, MEDIA_ID = 2, GENRES = 3, GENRE_ID = 4, GENRE_MEMBERS = 5,
            PLAYLISTS = 6, PLAYLIST_ID = 7, PLAYLIST_MEMBERS = 8, PLAYLIST_MEMBER_ID = 9;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "*" is the volume: external, external_primary, internal, ...
        matcher.addURI("media", "*/audio/media", MEDIA);
        matcher.addURI("media", "*/audio/media/#", MEDIA_ID);
        matcher.addURI("media", "*/audio/genres", GENRES);
        matcher.addURI("media", "*/audio/genres/#", GENRE_ID);
        matcher.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
        matcher.addURI("media", "*/audio/playlists", PLAYLISTS);
        matcher.addURI("media", "*/audio/playlists/#", PLAYLIST_ID);
        matcher.addURI("media", "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        matcher.addURI("media", "*/audio/playlists/#/members/#", PLAYLIST_MEMBER_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name gives an in-memory database, so the data lasts only for the life of the
        // provider, unlike the device's store, which is kept on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " artist_id INTEGER, artist TEXT, album_id INTEGER, album TEXT,"
                        + " duration INTEGER, _data TEXT, track INTEGER, volume_name TEXT DEFAULT 'external_primary',"
                        + " relative_path TEXT,"
                        + " mime_type TEXT, is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0,"
                        + " date_added INTEGER)");
                db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
                db.execSQL("CREATE TABLE genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " audio_id INTEGER, genre_id INTEGER)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " _data TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " audio_id INTEGER, playlist_id INTEGER, play_order INTEGER)");
                // A genre's members are its songs, with the audio id as _id.
                db.execSQL("CREATE VIEW genre_members AS SELECT audio.*, genres_map.genre_id AS genre_id"
                        + " FROM genres_map JOIN audio ON audio._id = genres_map.audio_id");
                // A playlist's members carry the member row's _id beside the song's columns.
                db.execSQL("CREATE VIEW playlist_members AS SELECT playlists_map._id AS _id,"
                        + " playlists_map.audio_id AS audio_id, playlists_map.playlist_id AS playlist_id,"
                        + " playlists_map.play_order AS play_order, audio.title, audio.artist_id, audio.artist,"
                        + " audio.album_id, audio.album, audio.duration, audio._data, audio.track,"
                        + " audio.volume_name, audio.mime_type, audio.is_music"
                        + " FROM playlists_map JOIN audio ON audio._id = playlists_map.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table a URI reads or writes, and the row condition its path adds. */
    private static final class Target {
        String table;
        String where;
        String[] args = new String[0];
    }

    private Target target(Uri uri, boolean forWrite) {
        List<String> seg = uri.getPathSegments();
        Target t = new Target();
        switch (matcher.match(uri)) {
            case MEDIA: t.table = "audio"; break;
            case MEDIA_ID: t.table = "audio"; t.where = "_id=?"; t.args = new String[]{seg.get(3)}; break;
            case GENRES: t.table = "genres"; break;
            case GENRE_ID: t.table = "genres"; t.where = "_id=?"; t.args = new String[]{seg.get(3)}; break;
            case GENRE_MEMBERS:
                t.table = forWrite ? "genres_map" : "genre_members";
                t.where = "genre_id=?"; t.args = new String[]{seg.get(3)};
                break;
            case PLAYLISTS: t.table = "playlists"; break;
            case PLAYLIST_ID: t.table = "playlists"; t.where = "_id=?"; t.args = new String[]{seg.get(3)}; break;
            case PLAYLIST_MEMBERS:
                t.table = forWrite ? "playlists_map" : "playlist_members";
                t.where = "playlist_id=?"; t.args = new String[]{seg.get(3)};
                break;
            case PLAYLIST_MEMBER_ID:
                t.table = forWrite ? "playlists_map" : "playlist_members";
                t.where = "playlist_id=? AND _id=?"; t.args = new String[]{seg.get(3), seg.get(5)};
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return t;
    }

    private static String where(Target t, String selection) {
        if (TextUtils.isEmpty(t.where)) return selection;
        if (TextUtils.isEmpty(selection)) return t.where;
        return t.where + " AND (" + selection + ")";
    }

    private static String[] args(Target t, String[] selectionArgs) {
        if (selectionArgs == null) return t.args;
        String[] all = new String[t.args.length + selectionArgs.length];
        System.arraycopy(t.args, 0, all, 0, t.args.length);
        System.arraycopy(selectionArgs, 0, all, t.args.length, selectionArgs.length);
        return all;
    }

    /**
     * No caller permission is checked here, unlike the device's media store, which checks storage
     * or audio read permissions.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Target t = target(uri, false);
        Cursor c = helper.getReadableDatabase().query(t.table, projection, where(t, selection),
                args(t, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri, true);
        ContentValues row = new ContentValues(values);
        int match = matcher.match(uri);
        if (match == GENRE_MEMBERS) row.put("genre_id", t.args[0]);
        if (match == PLAYLIST_MEMBERS) row.put("playlist_id", t.args[0]);
        if (match == MEDIA && !row.containsKey("relative_path") && row.getAsString("_data") != null) {
            // As the real store does: the folder below the volume root, "Music/Lanterns/".
            String dir = row.getAsString("_data").replaceFirst("^/storage/(emulated/[0-9]+|[^/]+)/", "");
            row.put("relative_path", dir.substring(0, dir.lastIndexOf('/') + 1));
        }
        long id = helper.getWritableDatabase().insert(t.table, null, row);
        if (id < 0) return null;
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri, true);
        int count = helper.getWritableDatabase().update(t.table, values, where(t, selection),
                args(t, selectionArgs));
        if (count > 0) notifyChange(uri);
        return count;
    }

    /**
     * Only rows are deleted here, whereas the device's media store also deletes the file that a
     * deleted media row points to.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri, true);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (t.table.equals("audio")) {
            // A deleted song leaves its genres and playlists too.
            String songs = "SELECT _id FROM audio" + (where(t, selection) == null ? "" : " WHERE " + where(t, selection));
            db.delete("genres_map", "audio_id IN (" + songs + ")", args(t, selectionArgs));
            db.delete("playlists_map", "audio_id IN (" + songs + ")", args(t, selectionArgs));
        } else if (t.table.equals("playlists")) {
            String lists = "SELECT _id FROM playlists" + (where(t, selection) == null ? "" : " WHERE " + where(t, selection));
            db.delete("playlists_map", "playlist_id IN (" + lists + ")", args(t, selectionArgs));
        }
        int count = db.delete(t.table, where(t, selection), args(t, selectionArgs));
        if (count > 0) notifyChange(uri);
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, whereas the device's media store returns a MIME type for its
        // audio URIs.
        return null;
    }
}
