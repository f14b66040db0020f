/*
 * Exercises the play queue and the player service from PlayerTestSupport.HostActivity. The tests
 * cover songs inserted after the playing one, the history records and broadcasts each play makes,
 * the move on when a song ends, the stop at the end of the queue, and the position rules of
 * insert, add, remove and move. setUp builds a new support, activity and queue reference for every
 * test, and tearDown destroys the support. Playback steps are followed by runServices, so the
 * service has acted before assertions read its static playerState.
 */
package com.bellatia.music.player;

import com.bellatia.music.TestProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bellatia.music.core.data.Song;
import com.bellatia.music.db.MostPlayHistoryTable;
import com.bellatia.music.db.RecentPlayHistoryTable;
import com.bellatia.music.service.MediaPlayerService;
import com.bellatia.music.utils.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import playlist.PlaylistManager;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private PlayerTestSupport support;
    /**
     * Built after the support in each setUp, so it runs against that test's process.
     */
    private PlayerTestSupport.HostActivity activity;
    /**
     * The PlaylistManager singleton obtained from the activity.
     */
    private PlaylistManager queue;

    @Before
    public void setUp() throws Exception {
        support = new PlayerTestSupport();
        activity = Robolectric.buildActivity(PlayerTestSupport.HostActivity.class).setup().get();
        queue = PlaylistManager.getInstance(activity);
    }

    @After
    public void tearDown() {
        support.destroy();
    }

    private String playing() {
        // Reads the service's static state, so it names the song the service last acted on.
        return MediaPlayerService.playerState.song.songName;
    }

    @Test
    public void playNextAfterInsertNextPlaysThemAndRecordsEachPlay() {
        List<Integer> historyTypes = new ArrayList<>();
        // Collects the type extra of every history broadcast in arrival order, with -1 where the
        // extra is missing.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                historyTypes.add(intent.getIntExtra("com.bellatia.music.PlayHistoryType", -1));
            }
        }, new IntentFilter("com.bellatia.music.PlayHistoryUpdateUi"));

        queue.addToQueue(TestProcess.songs(1, 2));
        activity.playNext();
        support.runServices();
        assertEquals("Morning Light", playing());

        // with a song playing, the songs put in play after it
        assertFalse(queue.insertNext(TestProcess.songs(5, 4)));
        assertEquals("Morning Light", playing());
        activity.playNext();
        support.runServices();
        assertEquals("Cold Engine", playing());
        activity.playNext();
        support.runServices();
        assertEquals("Paper Boats", playing());
        activity.playNext();
        support.runServices();
        assertEquals("Harbour Road", playing());

        // Four plays (Morning Light, Cold Engine, Paper Boats, Harbour Road) are counted once each
        // in both history tables and both stored counters.
        List<Song> recent = RecentPlayHistoryTable.getInstance(activity).getRecentPlayedSongList(activity, 7);
        assertEquals(4, recent.size());
        assertEquals(4, MostPlayHistoryTable.getInstance(activity).getMostPlayedSongList(activity, 30).size());
        assertEquals(4, activity.getSharedPreferences("settings", 0).getInt("most_played_song_count", 0));
        assertEquals(4, activity.getSharedPreferences("settings", 0).getInt("recent_played_song_count", 0));
        // Each play sends two broadcasts, type 0 then type 1, so four plays give eight.
        assertEquals(List.of(0, 1, 0, 1, 0, 1, 0, 1), historyTypes);
    }

    @Test
    public void endOfQueueStopsAndEndedSongMovesOn() {
        queue.addToQueue(TestProcess.songs(1, 2));
        activity.playNext();
        support.runServices();
        // the song ends (200 s): the next one starts by itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201));
        assertEquals("Harbour Road", playing());
        // playNext on the last song stops playback and leaves the position on that last index, 1.
        activity.playNext();
        support.runServices();
        assertEquals(Application.PlaybackState.STOPPED, Application.playbackState);
        assertEquals(1, queue.getCurrentPosition());
    }

    @Test
    public void queueRules() {
        // An empty list changes nothing and returns false.
        assertFalse(queue.insertNext(new ArrayList<>()));
        // into an empty queue the songs start
        assertTrue(queue.insertNext(TestProcess.songs(1, 2)));
        // The queue now holds songs 1, 2, 3, 4; adding to a queue that is not empty returns false.
        assertFalse(queue.addToQueue(TestProcess.songs(3, 4)));
        queue.setCurrentPosition(1);
        // the playing song and one before it go: the position stands before the song that followed
        assertTrue(queue.removeSongs(TestProcess.songs(1, 2)));
        assertEquals(-1, queue.getCurrentPosition());
        assertTrue(queue.moveToNext());
        assertEquals("Blue Hours", queue.getCurrentSong().songName);
        // Removing a song other than the current one returns false, and the current song keeps
        // index 0.
        assertFalse(queue.removeSongs(TestProcess.songs(4)));
        assertEquals(0, queue.getCurrentPosition());
        // The queue is now 3, 5, 1; moving index 0 to index 2 carries the current position along
        // to 2.
        queue.addToQueue(TestProcess.songs(5, 1));
        queue.moveSong(0, 2);
        assertEquals(2, queue.getCurrentPosition());
        assertEquals("Blue Hours", queue.getCurrentSong().songName);
    }
}
