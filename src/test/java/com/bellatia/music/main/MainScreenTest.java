/*
 * Drives the app's main screen under Robolectric on a 1200dp-tall screen, since row titles are
 * read only from rows that are laid out. It checks each tab page against the songs, albums,
 * artists, genres, folders and playlists that TestProcess.setUp puts in the media store. Each test
 * builds a fresh MainActivity and moves to a page with MainTestSupport.page. It then reads the row
 * titles, or selects rows and picks items from the selection-mode menu, and checks the result in
 * the queue, started services and activities, toasts, dialogs or the store. The app field holds
 * the current test's Application, so the queue singleton and the shadow's services and permissions
 * come from the same instance the activity used.
 */
package com.bellatia.music.main;

import com.bellatia.music.TestProcess;
import static com.bellatia.music.main.MainTestSupport.act;
import static com.bellatia.music.TestProcess.actionMode;
import static com.bellatia.music.main.MainTestSupport.list;
import static com.bellatia.music.main.MainTestSupport.page;
import static com.bellatia.music.main.MainTestSupport.select;
import static com.bellatia.music.main.MainTestSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bellatia.music.R;
import com.bellatia.music.core.data.Genre;
import com.bellatia.music.core.data.Playlist;
import com.bellatia.music.service.MediaPlayerService;
import com.bellatia.music.ui.activity.ChoosePlaylistActivity;
import com.bellatia.music.ui.activity.MainActivity;
import com.bellatia.music.ui.view.MusicListPageView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import common.PageType;
import common.TabOrder;
import common.ViewMode;
import loader.SongLoader;
import playlist.PlaylistManager;
import settings.AppSettings;

import static org.robolectric.Shadows.shadowOf;

/** The main screen's tab pages on the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MainScreenTest {

    /**
     * Set by each test, through start or directly, before any activity is built; later assertions
     * read the queue singleton and the shadow's started services and permissions from it.
     */
    private Application app;

    /**
     * Sets up the process with or without stored media (fill) and builds MainActivity through
     * create, start and resume, then idles the main looper so the pages' loads and layout finish
     * before a test reads any row.
     */
    private MainActivity start(boolean fill) throws Exception {
        app = TestProcess.setUp(fill);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainTestSupport.idle();
        return activity;
    }

    @Test
    public void eachTabListsWhatTheStoreHolds() throws Exception {
        MainActivity activity = start(true);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Six page types with no saved tab order hiding any give six tabs, and the fourth is the
        // genre page.
        assertEquals(6, tabs.getTabCount());
        assertEquals("Genres", tabs.getTabAt(3).getText().toString());

        // Rows come sorted by title on every page except playlists, for example Blue Hours before
        // Cold Engine.
        assertEquals(Arrays.asList("Blue Hours", "Cold Engine", "Harbour Road", "Morning Light", "Paper Boats"),
                titles(page(activity, PageType.SONG)));
        assertEquals(Arrays.asList("First Light", "Night Songs", "Steel"), titles(page(activity, PageType.ALBUM)));
        assertEquals(Arrays.asList("Mira Stone", "Rust Valley", "The Lanterns"), titles(page(activity, PageType.ARTIST)));
        assertEquals(Arrays.asList("Pop", "Rock"), titles(page(activity, PageType.GENRE)));
        assertEquals(Arrays.asList("Download", "Lanterns", "Mira"), titles(page(activity, PageType.FOLDER)));
        // The two built-in playlists come first, in this fixed order, ahead of the stored
        // playlist.
        assertEquals(Arrays.asList("Recently played", "Most played", "Road Trip"), titles(page(activity, PageType.PLAYLIST)));
    }

    @Test
    public void pagesFollowTheSavedTabOrderAndViewModes() throws Exception {
        app = TestProcess.setUp(true);
        // Album and playlist are enabled and song is disabled; enabled entries lead in saved
        // order, and the types the list leaves out still get pages, so five of the six types
        // remain.
        AppSettings.saveTabOrder(app, new ArrayList<>(Arrays.asList(new TabOrder(PageType.ALBUM, true),
                new TabOrder(PageType.SONG, false), new TabOrder(PageType.PLAYLIST, true))));
        // the stored view mode of the albums page (nothing in the app writes it yet)
        app.getSharedPreferences("settings", 0).edit().putString("view_mode_ALBUM", ViewMode.GRID.name()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainTestSupport.idle();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals("Albums", tabs.getTabAt(0).getText().toString());
        assertEquals("Playlists", tabs.getTabAt(1).getText().toString());
        // The stored GRID mode gives the albums page a grid, while the artist page, with no stored
        // mode, keeps a linear list.
        assertTrue(list(page(activity, PageType.ALBUM)).getLayoutManager() instanceof GridLayoutManager);
        assertFalse(list(page(activity, PageType.ARTIST)).getLayoutManager() instanceof GridLayoutManager);
        MusicListPageView genres = page(activity, PageType.GENRE);
        // With genres stored and the permission granted, neither the empty view nor the permission
        // prompt shows.
        assertEquals(View.GONE, genres.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, genres.findViewById(R.id.permission_layout).getVisibility());
    }

    @Test
    public void anEmptyStoreWithoutPermissionShowsTheEmptyAndPermissionViews() throws Exception {
        app = TestProcess.setUp(false);
        // Denied after setUp but before the activity is built, so the pages load with an empty
        // store and no permission.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainTestSupport.idle();
        MusicListPageView songs = page(activity, PageType.SONG);
        assertEquals(View.VISIBLE, songs.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, list(songs).getVisibility());
        assertEquals(View.VISIBLE, songs.findViewById(R.id.permission_layout).getVisibility());
    }

    @Test
    public void selectingRowsCountsThemAndPlayNextOrAddToQueueChangeTheQueue() throws Exception {
        MainActivity activity = start(true);
        MusicListPageView songs = page(activity, PageType.SONG);
        // The long-press on row 0 starts selection mode and the tap on row 1 adds that row; the
        // action mode's title is the selected count.
        select(songs, 0, 1);
        assertEquals("2", actionMode(songs).getTitle());
        // Play next closes selection mode, puts both songs at the head of the queue and starts the
        // player service with ACTION_NEXT.
        act(songs, R.id.menu_play_next);
        assertNull(actionMode(songs));
        PlaylistManager queue = PlaylistManager.getInstance(app);
        assertEquals("Blue Hours", queue.getSongs().get(0).songName);
        assertEquals(MediaPlayerService.ACTION_NEXT, shadowOf(app).getNextStartedService().getAction());

        // Row 3, added to the queue in a second selection, lands after the two earlier songs at
        // index 2.
        select(songs, 3);
        act(songs, R.id.menu_add_queue);
        assertEquals(3, queue.getSongs().size());
        assertEquals("Morning Light", queue.getSongs().get(2).songName);
    }

    @Test
    public void selectAllTogglesAndShareSendsTheSelectedSongs() throws Exception {
        MainActivity activity = start(true);
        MusicListPageView albums = page(activity, PageType.ALBUM);
        select(albums, 0);
        // Sharing one album sends all its songs: the chooser's EXTRA_INTENT is a SEND_MULTIPLE
        // carrying two stream URIs.
        act(albums, R.id.menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(2, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Select all with one album chosen selects all three; picking it again deselects
        // everything, which ends selection mode.
        act(albums, R.id.menu_select_all);
        assertEquals("3", actionMode(albums).getTitle());
        act(albums, R.id.menu_select_all);
        assertNull(actionMode(albums));

        // the first playlist cannot be deleted: select all, which takes it in, hides delete
        MusicListPageView playlists = page(activity, PageType.PLAYLIST);
        // Row 2 is the stored playlist, which may be deleted.
        select(playlists, 2);
        assertTrue(actionMode(playlists).getMenu().findItem(R.id.menu_delete).isVisible());
        act(playlists, R.id.menu_select_all);
        assertFalse(actionMode(playlists).getMenu().findItem(R.id.menu_delete).isVisible());
    }

    @Test
    public void deleteAsksThenRemovesTheSongsAndWithoutPermissionKeepsThem() throws Exception {
        MainActivity activity = start(true);
        MusicListPageView songs = page(activity, PageType.SONG);
        // Row 1 is Cold Engine; confirming the dialog removes it from the store and the list and
        // ends selection mode.
        select(songs, 1);
        act(songs, R.id.menu_delete);
        MainTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(actionMode(songs));
        assertEquals(Arrays.asList("Blue Hours", "Harbour Road", "Morning Light", "Paper Boats"), titles(songs));

        // With the permission withdrawn, a confirmed delete only shows a toast, and the store
        // keeps its four songs.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        select(songs, 0);
        act(songs, R.id.menu_delete);
        MainTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("No permission to delete these songs.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, new SongLoader(app.getContentResolver()).loadSongs().size());
    }

    @Test
    public void hideOnTheFolderPageHidesTheFolderAndItsSongs() throws Exception {
        MainActivity activity = start(true);
        MusicListPageView folders = page(activity, PageType.FOLDER);
        // Row 0 is the Download folder; hiding it drops the folder from the page and its song from
        // what SongLoader loads, leaving four songs.
        select(folders, 0);
        act(folders, R.id.menu_hide);
        assertEquals(Arrays.asList("Lanterns", "Mira"), titles(folders));
        assertEquals(4, new SongLoader(app.getContentResolver()).loadSongs().size());

        MusicListPageView songs = page(activity, PageType.SONG);
        // Only the folder page's menu has the hide item; on the song page findItem returns null.
        select(songs, 0);
        assertNull(actionMode(songs).getMenu().findItem(R.id.menu_hide));
    }

    @Test
    public void addToPlaylistOpensTheChooserWhichAddsToAPlaylistOrANewOne() throws Exception {
        MainActivity activity = start(true);
        MusicListPageView genres = page(activity, PageType.GENRE);
        // Row 1 is the Rock genre; its song ids reach ChoosePlaylistActivity in the audio_ids
        // extra, and the first id is 5.
        select(genres, 1);
        act(genres, R.id.menu_add_playlist);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChoosePlaylistActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(5L, intent.getLongArrayExtra("audio_ids")[0]);

        // The chooser is built from the intent the main screen started, so it receives the same
        // ids.
        ChoosePlaylistActivity chooser = Robolectric.buildActivity(ChoosePlaylistActivity.class, intent).setup().get();
        MainTestSupport.idle();
        RecyclerView playlists = chooser.findViewById(R.id.recycler_view);
        // Tapping the first playlist row adds the songs to that playlist and finishes the chooser;
        // playlist 10 then holds three songs.
        playlists.getChildAt(0).findViewById(R.id.card_view).performClick();
        assertTrue(chooser.isFinishing());
        SongLoader store = new SongLoader(app.getContentResolver());
        assertEquals(3, store.loadPlaylistSongs(10).size());

        chooser = Robolectric.buildActivity(ChoosePlaylistActivity.class, intent).setup().get();
        // The first name matches a stored playlist and is refused with a toast; the second creates
        // a playlist holding the chosen songs and finishes the chooser.
        for (String name : new String[]{"Road Trip", "Workout"}) {
            chooser.findViewById(R.id.new_playlist_btn).performClick();
            MainTestSupport.idle();
            // The name is typed into the EditText found in the new-playlist dialog's view tree
            // before its positive button is clicked.
            TestProcess.editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(name);
            MainTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            if (name.equals("Road Trip")) {
                assertEquals("A playlist with this name already exists.", ShadowToast.getTextOfLatestToast());
            }
        }
        assertTrue(chooser.isFinishing());
        assertEquals(Arrays.asList("Road Trip", "Workout"),
                store.loadPlaylists().stream().map(p -> p.playlistName).collect(Collectors.toList()));
        // The new playlist, second in load order, holds one song.
        assertEquals(1, store.loadPlaylistSongs(store.loadPlaylists().get(1).playlistId).size());
    }

    @Test
    public void rowTapsPlayTheSongOrOpenTheGenreAndPlaylistScreens() throws Exception {
        MainActivity activity = start(true);
        // Tapping song child 2, Harbour Road, makes it the current song and starts the service
        // with ACTION_PLAY.
        list(page(activity, PageType.SONG)).getChildAt(2).findViewById(R.id.card_view).performClick();
        PlaylistManager queue = PlaylistManager.getInstance(app);
        assertEquals("Harbour Road", queue.getCurrentSong().songName);
        assertEquals(MediaPlayerService.ACTION_PLAY, shadowOf(app).getNextStartedService().getAction());

        // A genre tap opens that genre's song list and passes the Genre object as the serializable
        // extra genre.
        list(page(activity, PageType.GENRE)).getChildAt(0).findViewById(R.id.card_view).performClick();
        Intent genre = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.bellatia.music.ui.activity.GenreSongListActivity", genre.getComponent().getClassName());
        assertEquals("Pop", ((Genre) genre.getSerializableExtra("genre")).genreName);

        RecyclerView playlists = list(page(activity, PageType.PLAYLIST));
        // Child 1 is Most played, which opens its own screen; child 2 is the stored playlist,
        // passed whole with id 10.
        playlists.getChildAt(1).findViewById(R.id.card_view).performClick();
        assertEquals("com.bellatia.music.ui.activity.MostPlaylistSongListActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        playlists.getChildAt(2).findViewById(R.id.card_view).performClick();
        assertEquals(10L, ((Playlist) shadowOf(activity).getNextStartedActivity().getSerializableExtra("playlist")).playlistId);
    }
}
