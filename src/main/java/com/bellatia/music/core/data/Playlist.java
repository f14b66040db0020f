/*
 * A Serializable holder for a playlist's id and name, plus a song count and head album id filled
 * in later. The constants number four built-in playlist kinds from 0 to 3.
 */
package com.bellatia.music.core.data;

import java.io.Serializable;

public class Playlist implements Serializable {

    /**
     * Nothing in this class reads these constants; they are only shared numbering for the playlist
     * kinds.
     */
    public static final int PLAYLIST_TYPE_LAST_ADDED = 0;
    public static final int PLAYLIST_TYPE_MY_FAVORITES = 1;
    public static final int PLAYLIST_TYPE_RECENT_PLAYED = 2;
    public static final int PLAYLIST_TYPE_MOST_PLAYED = 3;

    public long playlistId;
    public String playlistName;
    public int songCount;
    public Long headAlbumId;

    public Playlist(long playlistId, String playlistName) {
        this.playlistId = playlistId;
        this.playlistName = playlistName;
    }

    @Override
    public String toString() {
        // headAlbumId is a Long, so a null value prints as "null" instead of causing an error.
        return String.format("[Playlist] id: %d, name: %s, headAlbumId: %d, songCount: %d",
                playlistId, playlistName, headAlbumId, songCount);
    }

}
