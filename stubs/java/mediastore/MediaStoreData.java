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

public class MediaStoreData {

    public static final String DEFAULT_FILE = "stubs/media-store.json";

    /** Inserts every song, genre and playlist of the file; the file's ids are kept. */
    public static void fill(ContentResolver resolver, String file) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        JSONArray songs = data.getJSONArray("songs");
        for (int i = 0; i < songs.length(); i++) {
            resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values(songs.getJSONObject(i)));
        }
        JSONArray genres = data.getJSONArray("genres");
        for (int i = 0; i < genres.length(); i++) {
            JSONObject genre = genres.getJSONObject(i);
            Uri uri = resolver.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, values(genre, "songs"));
            JSONArray members = genre.getJSONArray("songs");
            for (int j = 0; j < members.length(); j++) {
                ContentValues member = new ContentValues();
                member.put("audio_id", members.getLong(j));
                resolver.insert(Uri.withAppendedPath(uri, "members"), member);
            }
        }
        JSONArray playlists = data.getJSONArray("playlists");
        for (int i = 0; i < playlists.length(); i++) {
            JSONObject playlist = playlists.getJSONObject(i);
            Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values(playlist, "songs"));
            JSONArray members = playlist.getJSONArray("songs");
            for (int j = 0; j < members.length(); j++) {
                ContentValues member = new ContentValues();
                member.put("audio_id", members.getLong(j));
                member.put("play_order", j);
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
