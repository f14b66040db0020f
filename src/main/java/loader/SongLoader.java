/*
 * Reads songs from the media store and builds albums, artists, folders and search results from
 * them. It also reads genres and playlists, and writes deletions and playlist membership. The
 * private query method does most of the reading. It adds the music filter and title order, appends
 * a folder column and drops songs whose volume:path key is in the hidden-folder set from
 * AppSettings. It can also fill a folder list in step with the songs. Albums, artists and folders
 * are grouped in memory from those song lists, and each call reads the store again. Playlist
 * members carry their member-row id, which removal and reordering later need.
 */
package loader;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.bellatia.libjee.utils.PApplication;
import com.bellatia.music.core.data.Album;
import com.bellatia.music.core.data.Artist;
import com.bellatia.music.core.data.Folder;
import com.bellatia.music.core.data.Genre;
import com.bellatia.music.core.data.Playlist;
import com.bellatia.music.core.data.Song;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import settings.AppSettings;
import util.FeatureFlags;

/**
 * Reads songs, and the albums, artists, genres, folders and playlists they form, from the media
 * store, and writes the changes the lists make (delete songs, playlist members).
 */
public class SongLoader {

    /**
     * toSong reads by position 0 to 9, so this order is fixed. query appends the folder column at
     * index 10, and loadPlaylistSongs replaces index 0 and appends the member id at index 10.
     */
    private static final String[] SONG_COLUMNS = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.VOLUME_NAME };

    /**
     * Every song query starts from this filter, so only rows flagged as music are read.
     */
    private static final String MUSIC = MediaStore.Audio.Media.IS_MUSIC + "!=0";

    /**
     * Case-insensitive title order, so "abba" and "Abba" sort together.
     */
    private static final String BY_TITLE = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE";

    private final ContentResolver resolver;

    public SongLoader(ContentResolver resolver) {
        this.resolver = resolver;
    }

    private static Song toSong(Cursor c) {
        // Indices follow SONG_COLUMNS one for one.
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
            // A null cursor and an empty one both give null; the finally block closes the cursor
            // either way.
            return c.moveToFirst() ? toSong(c) : null;
        } finally {
            c.close();
        }
    }

    /** The column a song's folder is read from: its relative path, or its file before API 29. */
    private static String folderColumn() {
        // The flag decides the column, and folderPath must treat its value to match.
        return FeatureFlags.storageVolumesEnabled ? MediaStore.Audio.Media.RELATIVE_PATH : MediaStore.Audio.Media.DATA;
    }

    private static String folderPath(String value) {
        if (value == null || FeatureFlags.storageVolumesEnabled) {
            return value;
        }
        // The file path is cut at its last slash: "/music/a.mp3" gives "/music", and a value with
        // no slash gives "" because max(-1, 0) is 0.
        return value.substring(0, Math.max(value.lastIndexOf('/'), 0));
    }

    private static String folderKey(String volume, String path) {
        // The same path on two volumes gives two keys, so hiding one leaves the other shown.
        return volume + ":" + path;
    }

    /**
     * Songs of the store's table at `from` matching the selection, by title. Songs in hidden folders
     * are left out unless includeHidden. Each song's folder goes into folders when that is given.
     */
    private ArrayList<Song> query(Uri from, String selection, String[] args, boolean includeHidden,
                                  List<Folder> folders) {
        ArrayList<Song> songs = new ArrayList<>();
        // The copy leaves the shared SONG_COLUMNS array untouched.
        String[] columns = Arrays.copyOf(SONG_COLUMNS, SONG_COLUMNS.length + 1);
        columns[SONG_COLUMNS.length] = folderColumn();
        Set<String> hidden = AppSettings.getHiddenFolders(PApplication.getContext());
        // A caller's selection is joined after the music filter with AND, so it narrows the result
        // and never widens it.
        Cursor c = resolver.query(from, columns, selection == null ? MUSIC : MUSIC + " AND " + selection,
                args, BY_TITLE);
        if (c == null) {
            return songs;
        }
        try {
            while (c.moveToNext()) {
                Song song = toSong(c);
                String path = folderPath(c.getString(SONG_COLUMNS.length));
                // A folder is added only when its song is kept, so index i of folders always
                // belongs to index i of the returned songs; loadSongs(volume, path) and
                // loadFolders rely on this.
                if (includeHidden || !hidden.contains(folderKey(song.volume, path))) {
                    songs.add(song);
                    if (folders != null) folders.add(new Folder(path, song.volume));
                }
            }
        } finally {
            c.close();
        }
        return songs;
    }

    /**
     * The songs shown in the lists: the music of the external store outside hidden folders. The
     * settings keep whether there are any.
     */
    public ArrayList<Song> loadSongs() {
        ArrayList<Song> songs = loadSongs(false, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        // The flag records the list after hidden folders are removed, so a store holding only
        // hidden songs counts as having none.
        AppSettings.setHasSongs(PApplication.getContext(), !songs.isEmpty());
        return songs;
    }

    /** All songs of the store's table at `from`. */
    public ArrayList<Song> loadSongs(boolean includeHidden, Uri from) {
        return query(from, null, null, includeHidden, null);
    }

    /** The songs of one folder. */
    public ArrayList<Song> loadSongs(String volume, String path) {
        ArrayList<Song> songs = new ArrayList<>();
        ArrayList<Folder> folders = new ArrayList<>();
        // Hidden songs are included so a folder opened by path still lists its songs. The volume
        // is narrowed in SQL and the path in Java, because the path only exists after folderPath.
        ArrayList<Song> all = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.VOLUME_NAME + "=?", new String[]{volume}, true, folders);
        for (int i = 0; i < all.size(); i++) {
            // Exact string equality, so path must come in the form folderPath gives, for example
            // "/music" without a trailing slash when the file column is used.
            if (folders.get(i).path.equals(path)) {
                songs.add(all.get(i));
            }
        }
        return songs;
    }

    public ArrayList<Song> loadAlbumSongs(long albumId) {
        return query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.ALBUM_ID + "=?",
                new String[]{String.valueOf(albumId)}, false, null);
    }

    public ArrayList<Song> loadArtistSongs(long artistId) {
        return query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.ARTIST_ID + "=?",
                new String[]{String.valueOf(artistId)}, false, null);
    }

    /** The albums of the shown songs, by name, with their song counts. */
    public ArrayList<Album> loadAlbums() {
        Map<Long, Album> albums = new LinkedHashMap<>();
        for (Song song : loadSongs()) {
            Album album = albums.get(song.albumId);
            if (album == null) {
                // The album's name and artist come from its first song in title order, and both
                // counts start at 0.
                album = new Album(song.albumId, song.albumName, song.artistId, song.artistName, 0, 0);
                albums.put(song.albumId, album);
            }
            album.songCount++;
        }
        ArrayList<Album> list = new ArrayList<>(albums.values());
        // String.valueOf turns a null name into "null", so the comparator never meets null.
        list.sort((a, b) -> String.valueOf(a.albumName).compareToIgnoreCase(String.valueOf(b.albumName)));
        return list;
    }

    /** The artists of the shown songs, by name, with their song and album counts. */
    public ArrayList<Artist> loadArtists() {
        Map<Long, Artist> artists = new LinkedHashMap<>();
        Map<Long, List<Long>> albumIds = new LinkedHashMap<>();
        for (Song song : loadSongs()) {
            Artist artist = artists.get(song.artistId);
            if (artist == null) {
                artist = new Artist(song.artistId, song.artistName, 0, 0);
                // headAlbumId is the album of the artist's first song in title order.
                artist.headAlbumId = song.albumId;
                artists.put(song.artistId, artist);
                albumIds.put(song.artistId, new ArrayList<>());
            }
            artist.songCount++;
            // Counts distinct albums: two songs of album 5 and one of album 9 give songCount 3 and
            // albumCount 2.
            if (!albumIds.get(song.artistId).contains(song.albumId)) {
                albumIds.get(song.artistId).add(song.albumId);
                artist.albumCount++;
            }
        }
        ArrayList<Artist> list = new ArrayList<>(artists.values());
        list.sort((a, b) -> String.valueOf(a.artistName).compareToIgnoreCase(String.valueOf(b.artistName)));
        return list;
    }

    // ---- search: the shown songs, albums and artists whose title or name holds the query, ignoring case

    private static boolean holds(String name, String query) {
        // The query is trimmed and both sides are lower-cased in the root locale: "  rock "
        // matches "Hard Rock Live". A null name never matches.
        return name != null && name.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT));
    }

    public ArrayList<Song> searchSongs(String query) {
        // Same songs as loadSongs(), but without updating the stored has-songs flag.
        ArrayList<Song> songs = loadSongs(false, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        songs.removeIf(song -> !holds(song.songName, query));
        return songs;
    }

    public ArrayList<Album> searchAlbums(String query) {
        ArrayList<Album> albums = loadAlbums();
        albums.removeIf(album -> !holds(album.albumName, query));
        return albums;
    }

    public ArrayList<Artist> searchArtists(String query) {
        ArrayList<Artist> artists = loadArtists();
        artists.removeIf(artist -> !holds(artist.artistName, query));
        return artists;
    }

    /** The folders holding music, by path, each with its song count and first song's album. */
    public ArrayList<Folder> loadFolders(boolean includeHidden) {
        ArrayList<Folder> songFolders = new ArrayList<>();
        ArrayList<Song> songs = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
                includeHidden, songFolders);
        Map<String, Folder> folders = new LinkedHashMap<>();
        for (int i = 0; i < songs.size(); i++) {
            Folder folder = songFolders.get(i);
            String key = folderKey(folder.volume, folder.path);
            // The first song of each folder in title order supplies headAlbumId, and its Folder
            // object is kept; later songs of that folder only raise the count.
            if (!folders.containsKey(key)) {
                folder.headAlbumId = songs.get(i).albumId;
                folders.put(key, folder);
            }
            folders.get(key).songCount++;
        }
        ArrayList<Folder> list = new ArrayList<>(folders.values());
        // String.valueOf makes a null path sort as the text "null" rather than throw.
        list.sort((a, b) -> String.valueOf(a.path).compareToIgnoreCase(String.valueOf(b.path)));
        return list;
    }

    /** Hides these folders from the lists. */
    public void hideFolders(List<Folder> folders) {
        Context context = PApplication.getContext();
        Set<String> hidden = AppSettings.getHiddenFolders(context);
        for (Folder folder : folders) {
            // Keys are built the same way query checks them, so hidden folders drop out of every
            // later load that leaves out hidden songs.
            hidden.add(folderKey(folder.volume, folder.path));
        }
        AppSettings.saveHiddenFolders(context, hidden);
    }

    private Genre toGenre(Cursor c) {
        Genre genre = new Genre(c.getLong(0), c.getString(1));
        // Each genre costs one more query for its members, so loadGenres runs 1 + n queries for n
        // genres.
        ArrayList<Song> songs = loadGenreSongs(genre.genreId);
        genre.songCount = songs.size();
        // An empty genre has null headAlbumId.
        genre.headAlbumId = songs.isEmpty() ? null : songs.get(0).albumId;
        return genre;
    }

    /** The genres, by name, with their song counts. */
    public ArrayList<Genre> loadGenres() {
        ArrayList<Genre> genres = new ArrayList<>();
        Cursor c = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null, null,
                MediaStore.Audio.Genres.NAME + " COLLATE NOCASE");
        if (c == null) {
            return genres;
        }
        try {
            while (c.moveToNext()) {
                genres.add(toGenre(c));
            }
        } finally {
            c.close();
        }
        return genres;
    }

    /** The genre with this id, or null when the store has none. */
    public Genre getGenre(long genreId) {
        Cursor c = resolver.query(ContentUris.withAppendedId(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genreId),
                new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? toGenre(c) : null;
        } finally {
            c.close();
        }
    }

    public ArrayList<Song> loadGenreSongs(long genreId) {
        // Genre members include songs in hidden folders.
        return query(MediaStore.Audio.Genres.Members.getContentUri("external", genreId), null, null, true, null);
    }

    /** The stored playlists, by name, with their song counts. */
    public ArrayList<Playlist> loadPlaylists() {
        ArrayList<Playlist> playlists = new ArrayList<>();
        Cursor c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null,
                MediaStore.Audio.Playlists.NAME + " COLLATE NOCASE");
        if (c == null) {
            return playlists;
        }
        try {
            while (c.moveToNext()) {
                Playlist playlist = new Playlist(c.getLong(0), c.getString(1));
                // Like genres, each playlist reads its members to get the count and the first
                // song's album.
                ArrayList<Song> songs = loadPlaylistSongs(playlist.playlistId);
                playlist.songCount = songs.size();
                playlist.headAlbumId = songs.isEmpty() ? null : songs.get(0).albumId;
                playlists.add(playlist);
            }
        } finally {
            c.close();
        }
        return playlists;
    }

    /** A stored playlist's songs in play order, each with its member id. */
    public ArrayList<Song> loadPlaylistSongs(long playlistId) {
        ArrayList<Song> songs = new ArrayList<>();
        String[] columns = Arrays.copyOf(SONG_COLUMNS, SONG_COLUMNS.length + 1);
        // In the members table the song's id is in AUDIO_ID, so it takes index 0 where toSong
        // expects the song id. The member row's own _ID is appended at index 10.
        columns[0] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
        columns[SONG_COLUMNS.length] = MediaStore.Audio.Playlists.Members._ID;
        Cursor c = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                columns, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        if (c == null) {
            return songs;
        }
        try {
            while (c.moveToNext()) {
                Song song = toSong(c);
                song.playlistMemberId = c.getLong(SONG_COLUMNS.length);
                songs.add(song);
            }
        } finally {
            c.close();
        }
        return songs;
    }

    /** Makes an empty playlist; its id, or -1 when the name is taken. */
    public long createPlaylist(String name) {
        Cursor c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + "=?",
                new String[]{name}, null);
        if (c != null) {
            try {
                // An exact name match means the name is taken, and the method answers -1 without
                // inserting.
                if (c.moveToFirst()) return -1;
            } finally {
                c.close();
            }
        }
        // Dates are stored in seconds, so the milliseconds are divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        values.put(MediaStore.Audio.Playlists.DATE_ADDED, now);
        values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, now);
        Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        // A failed insert also gives -1, the same answer as a taken name.
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    /** Appends the songs to the playlist; the number added. */
    public int addToPlaylist(long playlistId, long[] songIds) {
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // New members continue after the existing ones: with 3 members the songs get play orders
        // 3, 4 and so on. A failed insert uses up no order.
        int order = loadPlaylistSongs(playlistId).size();
        int added = 0;
        for (long songId : songIds) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order + added);
            if (resolver.insert(members, values) != null) added++;
        }
        return added;
    }

    /** Removes these members (songs read with loadPlaylistSongs) from the playlist. */
    public void removeFromPlaylist(long playlistId, List<Song> songs) {
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        for (Song song : songs) {
            // Deleting by member id removes only that row, so one of two copies of the same song
            // can be removed alone.
            resolver.delete(ContentUris.withAppendedId(members, song.playlistMemberId), null, null);
        }
    }

    /** Stores the members' order as the list gives it. */
    public void savePlaylistOrder(long playlistId, List<Song> songs) {
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        for (int i = 0; i < songs.size(); i++) {
            ContentValues values = new ContentValues();
            // Each member's list position becomes its play order: 0, 1, 2 and so on.
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            resolver.update(ContentUris.withAppendedId(members, songs.get(i).playlistMemberId), values, null, null);
        }
    }

    /** Deletes the songs from the store: 1 when done, -1 without the permission to. */
    public int deleteSongs(Context context, List<Song> songs) {
        // The permission check is skipped when the flag says audio permission is not needed.
        if (!FeatureFlags.audioPermissionNotRequired && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }
        try {
            // A SecurityException part way through leaves the earlier deletions done and still
            // answers -1.
            for (Song song : songs) {
                resolver.delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.songId),
                        null, null);
            }
        } catch (SecurityException e) {
            return -1;
        }
        return 1;
    }
}
