package loader;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.bellatia.music.core.data.Song;

/**
 * Reads songs, and the albums, artists, genres, folders and playlists they form, from the media
 * store.
 */
public class SongLoader {

    private static final String[] SONG_COLUMNS = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.VOLUME_NAME };

    private final ContentResolver resolver;

    public SongLoader(ContentResolver resolver) {
        this.resolver = resolver;
    }

    private static Song toSong(Cursor c) {
        return new Song(c.getLong(0), c.getString(1), c.getLong(2), c.getString(3), c.getLong(4),
                c.getString(5), c.getInt(6), c.getString(7), c.getInt(8), c.getString(9));
    }

    /** The song with this media-store id, or null when the store has none. */
    public Song getSongById(long songId) {
        Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONG_COLUMNS,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(songId)}, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? toSong(c) : null;
        } finally {
            c.close();
        }
    }
}
