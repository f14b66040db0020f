/*
 * Drives the recently played and most played screens through real activity lifecycles. History is
 * written either directly into the tables or by playing songs through the media player service.
 * Each test builds a new PlayerTestSupport, grants audio access and uses the playlist manager
 * singleton as the play queue. Helpers read the visible rows, pick a range from the toolbar
 * dialog, long-press a row into selection mode and inspect started activities and share choosers.
 * The screens reload when the service plays a song and when a range changes, and both offer the
 * same queue, playlist, share and search actions.
 */
package com.bellatia.music.history;

import com.bellatia.music.TestProcess;
import static com.bellatia.music.TestProcess.actionMode;
import static com.bellatia.music.TestProcess.ids;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.bellatia.music.R;
import com.bellatia.music.db.MostPlayHistoryTable;
import com.bellatia.music.db.RecentPlayHistoryTable;
import com.bellatia.music.player.PlayerTestSupport;
import com.bellatia.music.service.MediaPlayerService;
import com.bellatia.music.ui.activity.ChoosePlaylistActivity;
import com.bellatia.music.ui.activity.MostPlaylistSongListActivity;
import com.bellatia.music.ui.activity.RecentPlaylistSongListActivity;
import com.bellatia.music.ui.activity.SearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.LongStream;

import playlist.PlaylistManager;
import settings.AppSettings;

/** The recently played and most played screens, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class HistoryScreensTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    private PlayerTestSupport support;
    private PlaylistManager queue;

    @Before
    public void setUp() throws Exception {
        support = new PlayerTestSupport();
        TestProcess.grantAudio();
        queue = PlaylistManager.getInstance(support.app);
    }

    @After
    public void tearDown() {
        support.destroy();
    }

    /** Plays the songs one after another through the playback service. */
    private void play(long... ids) {
        // The queue starts at index 0 and each next moves one song on; runServices lets the
        // service handle each command before the next is sent, so every listed id is recorded as
        // one play.
        queue.setSongs(TestProcess.songs(ids), 0);
        MediaPlayerService.play(support.app);
        support.runServices();
        for (int i = 1; i < ids.length; i++) {
            MediaPlayerService.next(support.app);
            support.runServices();
        }
    }

    /** The shown rows: a song's title, or a section header's text. */
    private static List<String> rows(RecyclerView list) {
        // Pending list updates are laid out first; a header row has no title view, so its section
        // text is read instead.
        PlayerTestSupport.idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title_tv);
            rows.add((title != null ? title : (TextView) list.getChildAt(i).findViewById(R.id.section_text_tv))
                    .getText().toString());
        }
        return rows;
    }

    /** Opens the range dialog from the toolbar menu, checks its checked entry and picks one. */
    private static void choose(Activity activity, int menuId, int checked, int which) {
        shadowOf(activity).clickMenuItem(menuId);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The checked position reflects the stored setting before the choice; performItemClick
        // passes which as both position and id.
        assertEquals(checked, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().performItemClick(null, which, which);
        PlayerTestSupport.idle();
    }

    private static ActionMode longPress(Activity activity, RecyclerView list, int row) throws Exception {
        PlayerTestSupport.idle();
        // Long-pressing the card starts selection; the helper returns the activity's actionMode
        // field, null if none started.
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.card_view).performLongClick();
        return actionMode(activity);
    }

    private Intent nextActivity(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A share chooser for the songs' store URIs. */
    private void assertShared(Activity activity, long... songIds) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // One song is sent as a single EXTRA_STREAM Uri and several as a Uri list, so the expected
        // list is compared against the form that matches the count.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> expected = new ArrayList<>();
        for (long id : songIds) {
            expected.add(TestProcess.song(id).getContentUri());
        }
        assertEquals(expected, songIds.length == 1 ? asList((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))
                : send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void recentListsPlaysInRangeLatestFirstFollowsRangeBroadcastAndRemoval() throws Exception {
        long now = System.currentTimeMillis();
        // Song 4 at 20 days is inside the starting range but not 7 days; song 5 at 100 days shows
        // only after the range at position 4 is picked.
        RecentPlayHistoryTable.recordPlay(support.app, 5, now - 100 * DAY);
        RecentPlayHistoryTable.recordPlay(support.app, 4, now - 20 * DAY);
        // Song 1 is played last, so it heads the list and appears once despite two plays.
        play(1, 2, 1);
        RecentPlaylistSongListActivity activity = Robolectric.buildActivity(RecentPlaylistSongListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        assertEquals(asList("Morning Light", "Harbour Road", "Paper Boats"), rows(list));
        assertEquals("Recently played (3 songs)", activity.getTitle().toString());

        // Picking position 0 sets 7 days, which drops song 4.
        choose(activity, R.id.menu_history_range, 1, 0);
        assertEquals(7, AppSettings.getHistoryDays(support.app));
        assertEquals(asList("Morning Light", "Harbour Road"), rows(list));
        assertEquals("Recently played (2 songs)", activity.getTitle().toString());

        // Played while shown: the service's history broadcast reloads the list.
        play(3);
        assertEquals(asList("Blue Hours", "Morning Light", "Harbour Road"), rows(list));

        // Row 1 is Morning Light; the mode's title counts the selected songs.
        ActionMode mode = longPress(activity, list, 1);
        assertEquals("1", mode.getTitle());
        // Removing ends the selection and deletes the song's history, so the wider range chosen
        // next does not bring Morning Light back.
        mode.getMenu().performIdentifierAction(R.id.menu_remove, 0);
        assertEquals(asList("Blue Hours", "Harbour Road"), rows(list));
        assertNull(actionMode(activity));
        choose(activity, R.id.menu_history_range, 0, 4);
        assertEquals(asList("Blue Hours", "Harbour Road", "Paper Boats", "Cold Engine"), rows(list));
    }

    @Test
    public void mostPlayedGroupsByCountFollowsPeriodCleansUpAndReloadsOnItsBroadcast() throws Exception {
        long now = System.currentTimeMillis();
        MostPlayHistoryTable table = MostPlayHistoryTable.getInstance(support.app);
        // Song 5's play is over a year old and song 4's is 100 days old; neither is inside the
        // starting period.
        MostPlayHistoryTable.recordPlay(support.app, 5, now - 400 * DAY);
        MostPlayHistoryTable.recordPlay(support.app, 4, now - 100 * DAY);
        play(1, 2, 1);
        MostPlaylistSongListActivity activity = Robolectric.buildActivity(MostPlaylistSongListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.vertical_recycler_view);

        // One header per play count, most plays first, with its songs below, so the rows mix
        // headers and titles.
        assertEquals(asList("Played 2 times", "Morning Light", "Played 1 times", "Harbour Road"), rows(list));
        assertEquals("Most played (2 songs)", activity.getTitle().toString());
        // The start's cleanup drops the play older than a year.
        for (int i = 0; i < 100 && table.getMostPlayedSongCount(support.app, 1000) != 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, table.getMostPlayedSongCount(support.app, 1000));

        // Position 3 sets 180 days, which brings in song 4's play from 100 days ago.
        choose(activity, R.id.menu_set_period, 1, 3);
        assertEquals(180, AppSettings.getMostPlayPeriod(support.app));
        assertEquals(asList("Played 2 times", "Morning Light", "Played 1 times", "Harbour Road", "Paper Boats"),
                rows(list));

        // A second play of song 2 moves Harbour Road under the two-play header, listed before
        // Morning Light, and raises the count to 3 songs.
        play(2);
        assertEquals(asList("Played 2 times", "Harbour Road", "Morning Light", "Played 1 times", "Paper Boats"),
                rows(list));
        assertEquals("Most played (3 songs)", activity.getTitle().toString());

        // A row under the second header selects its own song, and removing drops its plays.
        ActionMode mode = longPress(activity, list, 4);
        mode.getMenu().performIdentifierAction(R.id.menu_share, 0);
        assertShared(activity, 4);
        mode.getMenu().performIdentifierAction(R.id.menu_delete_items, 0);
        assertEquals(asList("Played 2 times", "Harbour Road", "Morning Light"), rows(list));
        assertEquals(0, table.getMostPlayedSongList(support.app, 1000).stream().filter(s -> s.songId == 4).count());
    }

    /** The toolbar's actions on all listed songs, then the selection's on the selected ones. */
    private void checkActions(Activity activity, RecyclerView list, long[] songIds, int playNext, int addToQueue,
                              int addToPlaylist) throws Exception {
        // With the queue empty beforehand, play next leaves exactly the listed songs and sends
        // ACTION_NEXT to the service; add to queue appends them again, doubling the size.
        shadowOf(activity).clickMenuItem(playNext);
        assertArrayEquals(songIds, ids(queue.getSongs()));
        assertEquals(MediaPlayerService.ACTION_NEXT, shadowOf(support.app).getNextStartedService().getAction());
        shadowOf(activity).clickMenuItem(addToQueue);
        assertEquals(2 * songIds.length, queue.getSongs().size());
        shadowOf(activity).clickMenuItem(addToPlaylist);
        assertArrayEquals(songIds, nextActivity(activity, ChoosePlaylistActivity.class).getLongArrayExtra("audio_ids"));
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        assertShared(activity, songIds);
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        nextActivity(activity, SearchActivity.class);

        queue.clear();
        // Each pass starts a new selection from the last visible row, selects all and runs one
        // action, and every action must end the selection. Share and add to playlist leave the
        // queue alone, so after the clear only play next and add to queue fill it, giving the ids
        // twice.
        for (int action : new int[]{R.id.menu_share, addToPlaylist, playNext, addToQueue}) {
            ActionMode mode = longPress(activity, list, list.getChildCount() - 1);
            mode.getMenu().performIdentifierAction(R.id.menu_select_all, 0);
            assertEquals(String.valueOf(songIds.length), mode.getTitle());
            mode.getMenu().performIdentifierAction(action, 0);
            if (action == R.id.menu_share) {
                assertShared(activity, songIds);
                // Select all on an all-selected list ends the selection.
                mode.getMenu().performIdentifierAction(R.id.menu_select_all, 0);
            } else if (action == addToPlaylist) {
                assertArrayEquals(songIds, nextActivity(activity, ChoosePlaylistActivity.class).getLongArrayExtra("audio_ids"));
            }
            assertNull(actionMode(activity));
        }
        assertArrayEquals(LongStream.concat(LongStream.of(songIds), LongStream.of(songIds)).toArray(),
                ids(queue.getSongs()));
    }

    @Test
    public void bothScreensRunTheirToolbarAndSelectionActions() throws Exception {
        long now = System.currentTimeMillis();
        // Songs 1 and 3 are recorded at the same instant, song 1 last and twice, and both screens
        // list 1 before 3.
        for (long id : new long[]{3, 1, 1}) {
            RecentPlayHistoryTable.recordPlay(support.app, id, now);
            MostPlayHistoryTable.recordPlay(support.app, id, now);
        }
        RecentPlaylistSongListActivity recent = Robolectric.buildActivity(RecentPlaylistSongListActivity.class).setup().get();
        checkActions(recent, recent.findViewById(R.id.recycler_view), new long[]{1, 3},
                R.id.menu_play_next, R.id.menu_add_to_queue, R.id.menu_add_to_playlist);
        // The queue singleton outlives the first screen, so it is emptied before the second
        // screen's checks count its songs.
        queue.clear();
        MostPlaylistSongListActivity most = Robolectric.buildActivity(MostPlaylistSongListActivity.class).setup().get();
        checkActions(most, most.findViewById(R.id.vertical_recycler_view), new long[]{1, 3},
                R.id.menu_play_next_items, R.id.menu_add_to_queue_items, R.id.menu_add_to_playlist_items);
    }
}
