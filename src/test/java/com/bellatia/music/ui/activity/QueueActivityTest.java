/*
 * Robolectric tests of the play queue screen, driven through the PlaylistManager instance that
 * setUp fills with songs 1 to 5, with entry 1 (song 2) as the current one. The tests cover the
 * title count and scroll position, dragging, removing, playing next, saving as a playlist and
 * clearing. Queue changes are read back from the manager, and playback effects are observed as
 * service intents started on the application.
 */
package com.bellatia.music.ui.activity;

import com.bellatia.music.TestProcess;
import static com.bellatia.music.ListScreensTestSupport.drag;
import static com.bellatia.music.TestProcess.ids;
import static com.bellatia.music.ListScreensTestSupport.list;
import static com.bellatia.music.ListScreensTestSupport.select;
import static com.bellatia.music.TestProcess.songs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.bellatia.music.R;
import com.bellatia.music.core.data.Song;
import com.bellatia.music.service.MediaPlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import playlist.PlaylistManager;

@RunWith(RobolectricTestRunner.class)
public class QueueActivityTest {
    private Application app;
    private PlaylistManager queue;

    @Before
    public void setUp() throws Exception {
        app = TestProcess.setUp(true);
        // getInstance hands the activity this same manager, so whatever is set here before start
        // is what the screen lists.
        queue = PlaylistManager.getInstance(app);
        queue.setSongs(songs(1, 2, 3, 4, 5), 1);
    }

    private QueueActivity start() {
        return Robolectric.buildActivity(QueueActivity.class, new Intent(app, QueueActivity.class)).setup().get();
    }

    @Test
    public void listsTheQueueWithItsCountScrolledToTheCurrentSong() {
        // Eight copies of songs 1 to 5 make 40 entries, with entry 20 as the current one.
        ArrayList<Song> many = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            many.addAll(songs(1, 2, 3, 4, 5));
        }
        queue.setSongs(many, 20);
        QueueActivity activity = start();
        assertEquals("Play queue (40 songs)", activity.getTitle().toString());
        LinearLayoutManager rows = (LinearLayoutManager) list(activity).getLayoutManager();
        // findViewByPosition gives null for rows that are not laid out, so this also fails if the
        // list was not scrolled near row 20.
        assertEquals(64, rows.findViewByPosition(20).getTop());
    }

    @Test
    public void dragReordersTheQueue() throws Exception {
        assertTrue(drag(start(), 0, 1));
        // Songs 1 and 2 swap places, and the current position follows the playing song 2 from 1 to
        // 0.
        assertArrayEquals(new long[]{2, 1, 3, 4, 5}, ids(queue.getSongs()));
        assertEquals(0, queue.getCurrentPosition());
    }

    @Test
    public void removeSelectedTakesOutJustThoseEntries() throws Exception {
        // song 2 plays and is queued again after song 3
        queue.setSongs(songs(1, 2, 3, 2, 5), 1);
        QueueActivity activity = start();
        // Rows 0 and 3 hold song 1 and the second copy of song 2.
        assertTrue(select(activity, 0, 3).getMenu().performIdentifierAction(R.id.menu_remove_from_queue, 0));
        // Entries are removed by row, not by song id: the playing song 2 at row 1 stays, leaving
        // 2, 3, 5.
        assertArrayEquals(new long[]{2, 3, 5}, ids(queue.getSongs()));
        // One entry before the current one went, so the position drops from 1 to 0.
        assertEquals(0, queue.getCurrentPosition());
        // No service was started, since the playing entry stayed; getNextStartedService also takes
        // the intent it returns off the queue.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Play queue (3 songs)", activity.getTitle().toString());
        // the playing entry goes: the player moves on
        assertTrue(select(activity, 0).getMenu().performIdentifierAction(R.id.menu_remove_from_queue, 0));
        // Row 0 is now the playing entry, so removing it starts the service with ACTION_NEXT.
        assertEquals(MediaPlayerService.ACTION_NEXT, shadowOf(app).getNextStartedService().getAction());
        assertArrayEquals(new long[]{3, 5}, ids(queue.getSongs()));
    }

    @Test
    public void playNextSelectedMovesThemAfterTheCurrentSong() throws Exception {
        QueueActivity activity = start();
        assertTrue(select(activity, 0, 3).getMenu().performIdentifierAction(R.id.menu_play_next, 0));
        // Songs 1 and 4 are taken out (leaving 2, 3, 5 with song 2 at 0) and put back, in row
        // order, right after the current song: 2, 1, 4, 3, 5.
        assertArrayEquals(new long[]{2, 1, 4, 3, 5}, ids(queue.getSongs()));
        assertEquals(0, queue.getCurrentPosition());
    }

    @Test
    public void saveAsPlaylistOpensChoosePlaylist() {
        QueueActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_create_playlist);
        Intent choose = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChoosePlaylistActivity.class.getName(), choose.getComponent().getClassName());
        // The chooser gets the ids of the whole queue, in queue order.
        assertArrayEquals(new long[]{1, 2, 3, 4, 5}, choose.getLongArrayExtra("audio_ids"));
    }

    @Test
    public void clearEmptiesTheQueueStopsPlaybackAndCloses() {
        QueueActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_clear_queue);
        assertTrue(queue.getSongs().isEmpty());
        // Clearing starts the service with ACTION_STOP and closes the screen.
        assertEquals(MediaPlayerService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertTrue(activity.isFinishing());
    }
}
