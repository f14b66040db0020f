/*
 * Robolectric tests of the playlist song list screen: renaming, deleting, drag reordering,
 * removing selected songs, and which options each playlist id offers. Each test gets its app from
 * TestProcess.setUp(true) and builds a PlaylistStore over the same content resolver, so whatever
 * the screen writes can be read back through the store or through SongLoader. The screen is opened
 * either with a "playlist_id" long extra or with a "playlist" Playlist extra, so both ways in are
 * covered.
 */
package com.bellatia.music.ui.activity;

import com.bellatia.music.TestProcess;
import static com.bellatia.music.ListScreensTestSupport.answer;
import static com.bellatia.music.ListScreensTestSupport.dialog;
import static com.bellatia.music.ListScreensTestSupport.drag;
import static com.bellatia.music.TestProcess.ids;
import static com.bellatia.music.ListScreensTestSupport.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import com.bellatia.music.R;
import com.bellatia.music.core.data.Playlist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import loader.SongLoader;
import playlist.PlaylistStore;

@RunWith(RobolectricTestRunner.class)
public class PlaylistSongListActivityTest {
    private Application app;
    /**
     * Reads playlist rows through the same resolver the activity writes to, so the assertions see
     * the activity's changes.
     */
    private PlaylistStore store;

    @Before
    public void setUp() throws Exception {
        app = TestProcess.setUp(true);
        store = new PlaylistStore(app.getContentResolver());
    }

    private PlaylistSongListActivity start(String extra, java.io.Serializable value) {
        Intent intent = new Intent(app, PlaylistSongListActivity.class);
        // The cast unboxes the value so the long overload of putExtra is picked rather than the
        // Serializable one; Playlist objects take the Serializable path.
        if (value instanceof Long) {
            intent.putExtra(extra, (long) (Long) value);
        } else {
            intent.putExtra(extra, value);
        }
        // setup() runs the activity through create, start and resume, so its menu and list exist
        // before the test acts.
        return Robolectric.buildActivity(PlaylistSongListActivity.class, intent).setup().get();
    }

    /**
     * Always reads playlist 10, so it only checks tests that opened that playlist.
     */
    private long[] stored() {
        return ids(new SongLoader(app.getContentResolver()).loadPlaylistSongs(10));
    }

    @Test
    public void renameShowsTheErrorAndAsksAgainWhenTheNameIsTaken() {
        // A second playlist named "Gym" gives the rename below a name that clashes.
        ContentValues gym = new ContentValues();
        gym.put(MediaStore.Audio.Playlists.NAME, "Gym");
        app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, gym);
        PlaylistSongListActivity activity = start("playlist_id", 10L);
        // The title is the playlist name followed by its song count.
        assertEquals("Road Trip (2 songs)", activity.getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_rename);
        // The first dialog is kept so the test can show that a fresh one is opened after the
        // clash.
        AlertDialog first = dialog();
        answer("Gym");
        assertEquals(app.getString(R.string.playlist_error_already_exists), ShadowToast.getTextOfLatestToast());
        assertNotSame(first, dialog());
        // The refused rename leaves the stored name as it was.
        assertEquals("Road Trip", store.getPlaylist(10).playlistName);

        // The second answer goes to the new dialog, and the rename is stored and shown in the
        // title.
        answer("Drive");
        assertEquals("Drive", store.getPlaylist(10).playlistName);
        assertEquals("Drive (2 songs)", activity.getTitle().toString());
    }

    @Test
    public void deleteAsksThenDeletesThePlaylistAndCloses() {
        PlaylistSongListActivity activity = start("playlist", new Playlist(10, "Road Trip"));
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        answer(null);
        // getPlaylist gives null once the row is gone.
        assertNull(store.getPlaylist(10));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dragReordersTheSongsButNotInPlaylistZero() throws Exception {
        // Dragging row 0 onto row 1 in playlist 10 stores the new order, read back as songs 1 then
        // 5.
        assertTrue(drag(start("playlist_id", 10L), 0, 1));
        assertArrayEquals(new long[]{1, 5}, stored());

        ContentValues zero = new ContentValues();
        // The playlist row is given id 0 explicitly so the screen can be opened on playlist zero.
        zero.put(MediaStore.Audio.Playlists._ID, 0);
        app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, zero);
        for (long song : new long[]{2, 3}) {
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, song);
            app.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", 0), member);
        }
        // On playlist zero the same drag is reported as not handled.
        assertFalse(drag(start("playlist", new Playlist(0, "Last added")), 0, 1));
    }

    @Test
    public void removeSelectedTakesThemOutOfThePlaylist() throws Exception {
        PlaylistSongListActivity activity = start("playlist_id", 10L);
        // The action is run on the menu returned for a selection of row 0 and must report that it
        // was handled.
        assertTrue(select(activity, 0).getMenu().performIdentifierAction(R.id.menu_remove_from_playlist, 0));
        // Only song 1 remains, so row 0 held song 5.
        assertArrayEquals(new long[]{1}, stored());
        // The count reads "1 song" in the singular.
        assertEquals("Road Trip (1 song)", activity.getTitle().toString());
    }

    @Test
    public void playlistsZeroAndOneOfferNoRenameOrDelete() {
        for (long id : new long[]{0, 1, 10}) {
            RoboMenu menu = new RoboMenu(app);
            // onCreateOptionsMenu is called on a fresh RoboMenu, so only what this call adds is
            // checked.
            start("playlist", new Playlist(id, "List")).onCreateOptionsMenu(menu);
            // Only playlist 10 gets rename and delete, while share appears for ids 0, 1 and 10
            // alike.
            assertEquals(id == 10, menu.findItem(R.id.menu_rename) != null);
            assertEquals(id == 10, menu.findItem(R.id.menu_delete) != null);
            assertNotNull(menu.findItem(R.id.menu_share));
        }
    }
}
