/*
 * A Serializable holder for one album's ids, names, song count and year. All fields are public and
 * mutable, and every field is set by the constructor.
 */
package com.bellatia.music.core.data;

import java.io.Serializable;

public class Album implements Serializable {

    public long albumId;
    public String albumName;
    public long artistId;
    public String artistName;
    public int songCount;
    public int year;

    public Album(long albumId, String albumName, long artistId, String artistName, int songCount, int year) {
        this.albumId = albumId;
        this.albumName = albumName;
        this.artistId = artistId;
        this.artistName = artistName;
        this.songCount = songCount;
        this.year = year;
    }

    @Override
    public String toString() {
        // Lists all six fields in constructor order, for logging.
        return String.format("[Album] albumId: %d, albumName: %s, artistId: %d, artist: %s, songCount: %d, albumYear: %d",
                albumId, albumName, artistId, artistName, songCount, year);
    }

}
