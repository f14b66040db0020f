// Part of the media-store stand-in: fills it, through the content resolver, from the small data
// file stubs/media-store.json (songs, genres and playlists).
package mediastore;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

/**
 * Reads a UTF-8 JSON file and inserts its songs into the audio media table, then each genre and
 * playlist, whose listed song ids go under that row's returned uri plus "members", with playlist
 * positions as play_order. Integer and long values are stored as longs, others as strings.
 */
public class MediaStoreData {

    public static final String DEFAULT_FILE = "stubs/media-store.json";

    /** Inserts every song, genre and playlist of the file; the file's ids are kept. */
    public static void fill(ContentResolver resolver, String file) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        JSONArray songs = data.getJSONArray("songs");
        for (int i = 0; i < songs.length(); i++) {
            resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values(songs.getJSONObject(i)));
        }
        insertWithMembers(resolver, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, data.getJSONArray("genres"), false);
        insertWithMembers(resolver, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, data.getJSONArray("playlists"), true);
    }

    /** Inserts each genre or playlist, then its "songs" as members (with their play_order when ordered). */
    private static void insertWithMembers(ContentResolver resolver, Uri table, JSONArray rows, boolean ordered)
            throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            Uri uri = resolver.insert(table, values(row, "songs"));
            JSONArray members = row.getJSONArray("songs");
            for (int j = 0; j < members.length(); j++) {
                ContentValues member = new ContentValues();
                member.put("audio_id", members.getLong(j));
                if (ordered) {
                    member.put("play_order", j);
                }
                resolver.insert(Uri.withAppendedPath(uri, "members"), member);
            }
        }
    }

    private static ContentValues values(JSONObject object, String... skip) throws JSONException {
        ContentValues values = new ContentValues();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (skip.length > 0 && key.equals(skip[0])) continue;
            Object value = object.get(key);
            if (value instanceof Integer || value instanceof Long) {
                values.put(key, ((Number) value).longValue());
            } else {
                values.put(key, String.valueOf(value));
            }
        }
        return values;
    }
}
