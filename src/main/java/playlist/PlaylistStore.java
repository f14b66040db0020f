package playlist;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.bellatia.music.core.data.Playlist;

/**
 * The playlists of the media store: looks one up by id, renames it and deletes it.
 */
@SuppressWarnings("deprecation") // MediaStore.Audio.Playlists is the store the app's playlists live in
public class PlaylistStore {

    private static final Uri PLAYLISTS = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

    private final ContentResolver resolver;

    public PlaylistStore(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /** The playlist with this id, or null when the store has none. */
    public Playlist getPlaylist(long playlistId) {
        Cursor c = resolver.query(ContentUris.withAppendedId(PLAYLISTS, playlistId),
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? new Playlist(c.getLong(0), c.getString(1)) : null;
        } finally {
            c.close();
        }
    }

    /** Deletes the playlist (the store drops its members with it); returns the rows deleted. */
    public int deletePlaylist(long playlistId) {
        return resolver.delete(ContentUris.withAppendedId(PLAYLISTS, playlistId), null, null);
    }

    /** Returns -1 when another playlist already has the name, else the rows renamed. */
    public int renamePlaylist(long playlistId, String name) {
        Cursor c = resolver.query(PLAYLISTS, new String[]{MediaStore.Audio.Playlists._ID},
                MediaStore.Audio.Playlists.NAME + "=? AND " + MediaStore.Audio.Playlists._ID + "<>?",
                new String[]{name, String.valueOf(playlistId)}, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    return -1;
                }
            } finally {
                c.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        return resolver.update(ContentUris.withAppendedId(PLAYLISTS, playlistId), values, null, null);
    }
}
