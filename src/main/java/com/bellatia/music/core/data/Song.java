/*
 * Holds one audio track's MediaStore metadata. Each instance also carries a uniqueId taken from a
 * counter shared by every Song, so two objects for the same songId can still be told apart.
 * getContentUri builds the playback URI in one of two ways, chosen by a feature flag. getStableId
 * derives an int id from the file path, or from the names when no path is set. playlistMemberId
 * and playedCount are assigned after construction.
 */
package com.bellatia.music.core.data;

import android.net.Uri;
import android.provider.MediaStore;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import util.FeatureFlags;

public class Song implements Serializable {

    public long songId;
    public String songName;
    public long artistId;
    public String artistName;
    public long albumId;
    public String albumName;
    public int duration;
    public String path;
    public String volume;
    public long playlistMemberId;
    public int playedCount;
    public int trackNo;
    public long uniqueId;

    /**
     * Static, so it is shared by every instance, not part of the serialized state, and starts at 0
     * in each process.
     */
    private final static AtomicLong counter = new AtomicLong();

    public Song(long songId, String songName,
         long artistId, String artistName,
         long albumId, String albumName,
         int duration,
         String path,
         int trackNo,
         String volume) {
        this.songId = songId;
        this.songName = songName;
        this.artistId = artistId;
        this.artistName = artistName;
        this.albumId = albumId;
        this.albumName = albumName;
        this.duration = duration;
        this.path = path;
        this.trackNo = trackNo;
        this.volume = volume;
        // getAndIncrement returns the value before adding 1, so the first Song created gets
        // uniqueId 0 and the next gets 1.
        this.uniqueId = counter.getAndIncrement();
    }

    public Uri getContentUri() {
        if (FeatureFlags.useExternalContentUri) {
            // Uses the external audio collection followed by the id; for songId 42 this is that
            // collection's URI with "/42" appended.
            return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(songId));
        } else {
            // Lets MediaStore pick the collection URI from the file path, then appends "/" and the
            // songId as text.
            return Uri.parse(MediaStore.Audio.Media.getContentUriForPath(path).toString() + "/" + songId);
        }
    }

    @Override
    public String toString() {
        return String.format("[Song] id: %d, name: %s, artistId: %d, artist: %s, albumId: %d, albumName: %s, duration: %d, volume: %s, path: %s, trackNo: %s, playlistMemberId: %d, uniqueId: %d, playedCount: %d",
                songId, songName, artistId, artistName, albumId, albumName, duration, volume, path, trackNo, playlistMemberId, uniqueId, playedCount);
    }

    public int getStableId() {
        String value = path;
        if (value == null) {
            // Used only when there is no path. Null names are concatenated as the text "null", so
            // songName "A", a null artist and album "B" hash the string "AnullB".
            value = songName + artistName + albumName;
        }
        return value.hashCode();
    }

    /**
     * Draws the next counter value, so this Song no longer shares a uniqueId with any Song created
     * earlier.
     */
    public void applyNewUniqueId() {
        uniqueId = counter.getAndIncrement();
    }

}
