package com.bellatia.music.db;

import com.bellatia.music.TestProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.MediaStore;

import com.bellatia.music.core.data.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import database.DatabaseHelper;
import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class PlayHistoryTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Context context;
    private RecentPlayHistoryTable recent;
    private MostPlayHistoryTable most;
    /**
     * Captured once, so every offset in a test is measured from the same instant and the offsets
     * alone fix the order of plays.
     */
    private long now;

    @Before
    public void setUp() throws Exception {
        context = TestProcess.mediaStore(true);
        recent = RecentPlayHistoryTable.getInstance(context);
        most = MostPlayHistoryTable.getInstance(context);
        now = System.currentTimeMillis();
    }

    private void play(long songId, long ago) {
        RecentPlayHistoryTable.recordPlay(context, songId, now - ago);
        MostPlayHistoryTable.recordPlay(context, songId, now - ago);
    }

    private static List<Long> ids(List<Song> songs) {
        List<Long> ids = new ArrayList<>();
        for (Song song : songs) ids.add(song.songId);
        return ids;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Missing keys read as 0, so an expected -1 shows the table wrote -1 rather than nothing.
     */
    private void assertFigures(long recentId, int recentCount, long mostId, int mostCount) {
        assertEquals(recentId, prefs().getLong("recent_played_song_id", 0));
        assertEquals(recentCount, prefs().getInt("recent_played_song_count", 0));
        assertEquals(mostId, prefs().getLong("most_played_song_id", 0));
        assertEquals(mostCount, prefs().getInt("most_played_song_count", 0));
    }

    @Test
    public void playsRecordedInBothTablesWithFiguresInSettings() {
        play(3, 5000);
        play(1, 4000);
        play(3, 3000);
        play(1, 2000);
        play(3, 1000);
        play(2, 500);

        // Recent order is by latest play: song 2 at 500 ms ago, song 3 at 1000, song 1 at 2000.
        // Repeats show once, so the count is 3 and the top id is 2.
        assertEquals(List.of(2L, 3L, 1L), ids(recent.getRecentPlayedSongList(context, 7)));
        assertEquals(3, recent.getRecentPlayedSongCount(context, 7));
        assertEquals(2, recent.getRecentPlayedSongId(context, 7));

        ArrayList<Song> mostPlayed = most.getMostPlayedSongList(context, 30);
        // Most played orders by play count: song 3 played 3 times, song 1 twice, song 2 once, so
        // song 3 is the top id.
        assertEquals(List.of(3L, 1L, 2L), ids(mostPlayed));
        assertEquals(3, mostPlayed.get(0).playedCount);
        assertEquals(2, mostPlayed.get(1).playedCount);
        assertEquals(3, most.getMostPlayedSongCount(context, 30));
        assertEquals(3, most.getMostPlayedSongId(context, 30));
        assertFigures(2, 3, 3, 3);
    }

    @Test
    public void periodsComeFromSettings() {
        AppSettings.setHistoryDays(context, 7);
        AppSettings.setMostPlayPeriod(context, 7);
        // With both periods set to 7 days, song 4's plays at 8 and 9 days fall outside and song 5
        // at 6 days is inside. The figures follow the settings, giving song 5 with one song. An
        // explicit 30-day window still sees song 4, which leads with two plays. A 1-day window
        // finds nothing and returns -1.
        play(4, 8 * DAY);
        play(4, 9 * DAY);
        play(5, 6 * DAY);

        assertEquals(List.of(5L), ids(recent.getRecentPlayedSongList(context, 7)));
        assertEquals(List.of(5L, 4L), ids(recent.getRecentPlayedSongList(context, 30)));
        assertEquals(List.of(5L), ids(most.getMostPlayedSongList(context, 7)));
        assertEquals(4, most.getMostPlayedSongId(context, 30));
        assertFigures(5, 1, 5, 1);
        assertEquals(-1, recent.getRecentPlayedSongId(context, 1));
        assertEquals(-1, most.getMostPlayedSongId(context, 1));
    }

    @Test
    public void deletesUpdateFigures() {
        play(1, 3000);
        play(2, 2000);
        play(1, 1000);

        // The second delete of song 1 returns false, as does deleteAll on an emptied table, so the
        // results track whether rows were removed.
        assertTrue(recent.deleteBySongId(context, 1));
        assertTrue(most.deleteBySongId(context, 1));
        assertFalse(recent.deleteBySongId(context, 1));
        assertEquals(List.of(2L), ids(recent.getRecentPlayedSongList(context, 7)));
        assertFigures(2, 1, 2, 1);

        assertTrue(recent.deleteAll(context));
        assertTrue(most.deleteAll(context));
        assertFalse(most.deleteAll(context));
        assertEquals(0, recent.getRecentPlayedSongList(context, 365).size());
        // Emptied tables leave -1 as the top id and 0 as the count.
        assertFigures(-1, 0, -1, 0);
    }

    @Test
    public void cleanUpDropsPlaysOlderThan365Days() {
        AppSettings.setHistoryDays(context, 365);
        AppSettings.setMostPlayPeriod(context, 365);
        // 365 days plus a minute is just past the cutoff while 364 days stays, so each cleanup
        // removes only song 1 and a second cleanup returns false.
        play(1, 365 * DAY + 60_000);
        play(2, 364 * DAY);

        assertTrue(recent.deleteOldEntries(context));
        assertTrue(most.cleanUp(context));
        assertFalse(most.cleanUp(context));
        assertEquals(1, recent.getRecentPlayedSongCount(context, 3650));
        assertEquals(List.of(2L), ids(most.getMostPlayedSongList(context, 3650)));
        assertFigures(2, 1, 2, 1);
    }

    @Test
    public void songGoneFromMediaStoreIsDropped() {
        play(1, 2000);
        play(4, 1000);
        // Only the media-store row goes; the history rows stay, yet both lists skip song 4.
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=?",
                new String[]{"4"});

        assertEquals(List.of(1L), ids(recent.getRecentPlayedSongList(context, 7)));
        assertEquals(List.of(1L), ids(most.getMostPlayedSongList(context, 7)));
    }
}
