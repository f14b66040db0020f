package playlist;

import android.content.Context;

import com.bellatia.music.core.data.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * The play queue, held for the process: its songs and the position of the song being (or last)
 * played, -1 while nothing has been played. Songs are queued as copies, so each queue entry has
 * its own uniqueId even when a song is queued twice.
 */
public class PlaylistManager {

    private static PlaylistManager instance;

    private final ArrayList<Song> songs = new ArrayList<>();
    private int currentPosition = -1;

    private PlaylistManager() {
    }

    public static synchronized PlaylistManager getInstance(Context context) {
        if (instance == null) {
            instance = new PlaylistManager();
        }
        return instance;
    }

    private static ArrayList<Song> copies(List<Song> list) {
        ArrayList<Song> result = new ArrayList<>();
        for (Song s : list) {
            Song copy = new Song(s.songId, s.songName, s.artistId, s.artistName, s.albumId, s.albumName,
                    s.duration, s.path, s.trackNo, s.volume);
            copy.playlistMemberId = s.playlistMemberId;
            copy.playedCount = s.playedCount;
            result.add(copy);
        }
        return result;
    }

    /** A copy of the queue. */
    public synchronized ArrayList<Song> getSongs() {
        return new ArrayList<>(songs);
    }

    public synchronized int getCurrentPosition() {
        return currentPosition;
    }

    public synchronized void setCurrentPosition(int position) {
        currentPosition = position;
    }

    /** The song at the current position, or null. */
    public synchronized Song getCurrentSong() {
        return currentPosition >= 0 && currentPosition < songs.size() ? songs.get(currentPosition) : null;
    }

    /** Replaces the queue with these songs, the one at position to be played. */
    public synchronized void setSongs(List<Song> list, int position) {
        songs.clear();
        songs.addAll(copies(list));
        currentPosition = position;
    }

    /**
     * Puts the songs right after the current one, so that they play after it. True when nothing
     * was queued before, so that moving to the next song starts the first of them.
     */
    public synchronized boolean insertNext(List<Song> list) {
        if (songs.isEmpty()) {
            // Into an empty queue, putting the songs next is adding them.
            return addToQueue(list);
        }
        if (list == null || list.isEmpty()) {
            return false;
        }
        songs.addAll(currentPosition + 1, copies(list));
        return false;
    }

    /**
     * Puts the songs at the end of the queue. True when nothing was queued before, so that moving
     * to the next song starts the first of them.
     */
    public synchronized boolean addToQueue(List<Song> list) {
        if (list == null || list.isEmpty()) {
            return false;
        }
        boolean wasEmpty = songs.isEmpty();
        songs.addAll(copies(list));
        if (wasEmpty) {
            currentPosition = -1;
        }
        return wasEmpty;
    }

    /**
     * Takes every entry of these songs (by song id) out of the queue. True when the current song
     * was among them: the position then stands before the song that followed it, so moving to the
     * next song plays that one.
     */
    public synchronized boolean removeSongs(List<Song> list) {
        return remove(list, false);
    }

    /** Takes just these queue entries (by uniqueId) out of the queue; true as for removeSongs. */
    public synchronized boolean removeEntries(List<Song> list) {
        return remove(list, true);
    }

    private boolean remove(List<Song> list, boolean entries) {
        boolean currentRemoved = false;
        int position = currentPosition;
        for (int i = songs.size() - 1; i >= 0; i--) {
            Song queued = songs.get(i);
            for (Song s : list) {
                if (entries ? s.uniqueId == queued.uniqueId : s.songId == queued.songId) {
                    songs.remove(i);
                    if (i == currentPosition) {
                        currentRemoved = true;
                    }
                    if (i <= currentPosition) {
                        position--;
                    }
                    break;
                }
            }
        }
        currentPosition = position;
        return currentRemoved;
    }

    /** Moves one entry, the current position following the current song. */
    public synchronized void moveSong(int from, int to) {
        Song song = songs.remove(from);
        songs.add(to, song);
        if (currentPosition == from) {
            currentPosition = to;
        } else if (from < currentPosition && to >= currentPosition) {
            currentPosition--;
        } else if (from > currentPosition && to <= currentPosition) {
            currentPosition++;
        }
    }

    /** Steps to the next song; false at the end of the queue. */
    public synchronized boolean moveToNext() {
        if (currentPosition + 1 >= songs.size()) {
            return false;
        }
        currentPosition++;
        return true;
    }

    /** Steps to the previous song; false at the start of the queue. */
    public synchronized boolean moveToPrev() {
        if (currentPosition <= 0) {
            return false;
        }
        currentPosition--;
        return true;
    }

    public synchronized void clear() {
        songs.clear();
        currentPosition = -1;
    }
}
