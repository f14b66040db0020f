/*
 * Tests GenreSongListActivity under Robolectric on the media store set up by TestProcess.setUp,
 * where genre 1 is Pop with songs 3, 2, 1 and genre 2 is Rock with song 5. The screen takes its
 * genre either as an id extra or as a Genre object, titles itself with the genre's name and lists
 * its songs. Toolbar actions are driven with clickMenuItem and checked through the intents the
 * screen starts and the PlaylistManager queue; delete asks first, removes the songs from the store
 * and queue, then closes. A missing or unknown genre closes the screen.
 */
package com.bellatia.music.ui.activity;

import com.bellatia.music.TestProcess;
import static com.bellatia.music.ListScreensTestSupport.answer;
import static com.bellatia.music.ListScreensTestSupport.dialog;
import static com.bellatia.music.TestProcess.ids;
import static com.bellatia.music.TestProcess.songs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.bellatia.music.ListScreensTestSupport;
import com.bellatia.music.R;
import com.bellatia.music.core.data.Genre;
import com.bellatia.music.service.MediaPlayerService;
import com.bellatia.music.ui.adapter.SongListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import loader.SongLoader;
import playlist.PlaylistManager;

@RunWith(RobolectricTestRunner.class)
public class GenreSongListActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestProcess.setUp(true);
    }

    private Intent intent() {
        return new Intent(app, GenreSongListActivity.class);
    }

    private static long[] shown(GenreSongListActivity activity) {
        // Reads the adapter's song list rather than the laid-out rows, so off-screen songs count
        // as well.
        return ids(((SongListAdapter) ListScreensTestSupport.list(activity).getAdapter()).getSongs());
    }

    @Test
    public void listsTheGenresSongsUnderItsName() {
        GenreSongListActivity pop = Robolectric.buildActivity(GenreSongListActivity.class,
                intent().putExtra("genre_id", 1L)).setup().get();
        assertEquals("Pop", pop.getTitle().toString());
        assertArrayEquals(new long[]{3, 2, 1}, shown(pop));

        GenreSongListActivity rock = Robolectric.buildActivity(GenreSongListActivity.class,
                intent().putExtra("genre", new Genre(2, "Rock"))).setup().get();
        assertEquals("Rock", rock.getTitle().toString());
        assertArrayEquals(new long[]{5}, shown(rock));
    }

    @Test
    public void toolbarActsOnAllTheGenresSongs() {
        GenreSongListActivity activity = Robolectric.buildActivity(GenreSongListActivity.class,
                intent().putExtra("genre_id", 1L)).setup().get();
        ShadowActivity screen = shadowOf(activity);

        screen.clickMenuItem(R.id.menu_add_playlist);
        Intent choose = screen.getNextStartedActivity();
        assertEquals(ChoosePlaylistActivity.class.getName(), choose.getComponent().getClassName());
        assertArrayEquals(new long[]{3, 2, 1}, choose.getLongArrayExtra("audio_ids"));

        screen.clickMenuItem(R.id.menu_add_play_queue);
        // Add to play queue sends the service an ACTION_NEXT start intent, which is read and
        // removed here.
        assertEquals(MediaPlayerService.ACTION_NEXT, shadowOf(app).getNextStartedService().getAction());
        PlaylistManager.getInstance(app).setCurrentPosition(0);
        screen.clickMenuItem(R.id.menu_play_next);
        // Add to play queue left the queue as 3, 2, 1. With position 0 current, play next inserts
        // 3, 2, 1 right after it, giving 3, 3, 2, 1, 2, 1.
        assertArrayEquals(new long[]{3, 3, 2, 1, 2, 1}, ids(PlaylistManager.getInstance(app).getSongs()));
        // the playing song plays on; they follow it
        assertNull(shadowOf(app).getNextStartedService());

        screen.clickMenuItem(R.id.menu_share);
        Intent share = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Share sends all three genre songs in one ACTION_SEND_MULTIPLE intent.
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        screen.clickMenuItem(R.id.menu_search);
        assertEquals(SearchActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteAllAsksThenDeletesTheSongsAndCloses() {
        // The queue holds songs 4 and 2, with song 2 current, so the delete has to pull a queued
        // song out.
        PlaylistManager.getInstance(app).setSongs(songs(4, 2), 1);
        GenreSongListActivity activity = Robolectric.buildActivity(GenreSongListActivity.class,
                intent().putExtra("genre_id", 1L)).setup().get();

        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        // The confirmation message names the genre being deleted.
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("Pop"));
        answer(null);

        SongLoader store = new SongLoader(app.getContentResolver());
        assertNull(store.getSongById(2));
        assertEquals("Paper Boats", store.getSongById(4).songName);
        // Song 2 was in Pop and leaves the queue; song 4 is outside the genre and stays.
        assertArrayEquals(new long[]{4}, ids(PlaylistManager.getInstance(app).getSongs()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingOrUnknownGenreClosesTheScreen() {
        // Only create is run; the screen finishes before reaching start or resume.
        assertTrue(Robolectric.buildActivity(GenreSongListActivity.class, intent()).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(GenreSongListActivity.class,
                intent().putExtra("genre_id", 99L)).create().get().isFinishing());
    }
}
