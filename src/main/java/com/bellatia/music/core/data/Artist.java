/*
 * A Serializable holder for an artist's id, name and counts. headAlbumId is not set by the
 * constructor, stays null until assigned, and is left out of toString.
 */
package com.bellatia.music.core.data;

import java.io.Serializable;

public class Artist implements Serializable {

    public long artistId;
    public String artistName;
    public int songCount;
    public int albumCount;
    public Long headAlbumId;

    public Artist(long artistId, String artistName, int songCount, int albumCount) {
        this.artistId = artistId;
        this.artistName = artistName;
        this.songCount = songCount;
        this.albumCount = albumCount;
    }

    @Override
    public String toString() {
        return String.format("[Artist] id: %d, name: %s, songCount: %d, albumCount: %d",
                artistId, artistName, songCount, albumCount);
    }

}
