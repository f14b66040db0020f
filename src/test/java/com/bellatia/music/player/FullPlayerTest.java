/*
 * Checks the player sheet and its pager pages in PlayerTestSupport.HostActivity. Once a song is
 * queued and played, the sheet collapses into view and expands and collapses on header taps, and
 * the play/pause, skip and stop controls change both the page and the service's state. A page also
 * shows the ID3v2 lyrics of a song's file on demand. Each test gets a fresh PlayerTestSupport and
 * destroys it afterwards, and after each control runServices lets the player service act before
 * the UI is checked.
 */
package com.bellatia.music.player;

import com.bellatia.music.TestProcess;
import static com.bellatia.music.player.PlayerTestSupport.currentPage;
import static com.bellatia.music.player.PlayerTestSupport.iconOf;
import static com.bellatia.music.player.PlayerTestSupport.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.widget.TextView;

import com.bellatia.music.R;
import com.bellatia.music.service.MediaPlayerService;
import com.bellatia.music.ui.view.PlayerPagerItemView;
import com.bellatia.music.utils.Application;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.mpatric.mp3agic.ID3v24Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import playlist.PlaylistManager;

@RunWith(RobolectricTestRunner.class)
public class FullPlayerTest {

    /**
     * Holds the current test's set-up process, including the app whose content resolver the lyrics
     * test updates.
     */
    private PlayerTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new PlayerTestSupport();
    }

    @After
    public void tearDown() {
        support.destroy();
    }

    @Test
    public void miniPlayerExpandsPlaysPausesSkipsAndStops() {
        PlayerTestSupport.HostActivity activity = Robolectric.buildActivity(PlayerTestSupport.HostActivity.class).setup().get();
        PlayerTestSupport.idle();
        // With nothing queued, the player sheet stays hidden.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, activity.getBottomSheetState());
        // ads are on, but the ads stand-in never fills: no ad shows in the player
        assertFalse(visible(activity.findViewById(R.id.adview_full_player)));

        // addToQueue returns true here because the queue was empty, and only then does playNext
        // start from the first queued song.
        if (PlaylistManager.getInstance(activity).addToQueue(TestProcess.songs(1, 2, 3))) {
            activity.playNext();
        }
        // The service commands that playNext sends take effect when runServices runs them.
        support.runServices();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, activity.getBottomSheetState());
        assertEquals("Morning Light", currentPage(activity).getTitle());
        // A pause icon marks a song as playing.
        assertEquals(R.drawable.exo_controls_pause, iconOf(currentPage(activity)));

        // Header taps toggle the sheet between collapsed and expanded.
        currentPage(activity).getHeaderView().performClick();
        PlayerTestSupport.idle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, activity.getBottomSheetState());
        currentPage(activity).getHeaderView().performClick();
        PlayerTestSupport.idle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, activity.getBottomSheetState());

        currentPage(activity).getPlayPauseButton().performClick();
        support.runServices();
        assertEquals(Application.PlaybackState.PAUSED, Application.playbackState);
        assertEquals(R.drawable.exo_controls_play, iconOf(currentPage(activity)));

        // Skip next from a paused song plays song 2, Harbour Road, and the icon returns to pause.
        currentPage(activity).findViewById(R.id.view_player_pager_item_skip_next_button).performClick();
        support.runServices();
        assertEquals("Harbour Road", currentPage(activity).getTitle());
        assertEquals("Harbour Road", MediaPlayerService.playerState.song.songName);
        assertEquals(R.drawable.exo_controls_pause, iconOf(currentPage(activity)));

        currentPage(activity).findViewById(R.id.view_player_pager_item_skip_prev_button).performClick();
        support.runServices();
        assertEquals("Morning Light", currentPage(activity).getTitle());

        // Stopping sets the service's own state to STOPPED and returns the page to the play icon.
        activity.stopAudio();
        support.runServices();
        assertEquals(Application.PlaybackState.STOPPED, MediaPlayerService.playerState.playbackState);
        assertEquals(R.drawable.exo_controls_play, iconOf(currentPage(activity)));
    }

    /** Waits for the page's lyrics load, which runs on its own thread. */
    private static PlayerPagerItemView loaded(PlayerTestSupport.HostActivity activity) throws InterruptedException {
        // Polls up to 200 rounds, about two seconds of real time: each round idles the main looper
        // so a posted result is applied, then sleeps 10 ms to let the loading thread run, and the
        // method fails once the rounds run out.
        for (int i = 0; i < 200; i++) {
            PlayerTestSupport.idle();
            PlayerPagerItemView page = currentPage(activity);
            // The presence of the lyrics text view is taken as the sign that the load has
            // finished.
            if (page != null && page.findViewById(R.id.widget_lyrics_text_view) != null) {
                return page;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("lyrics not loaded");
    }

    @Test
    public void lyricsButtonShowsAndHidesTheSongFilesLyrics() throws Exception {
        // song 1's file carries lyrics in its ID3v2 tag; song 2's file does not exist
        ID3v24Tag tag = new ID3v24Tag();
        tag.setLyrics("Morning light on the water");
        // The temp file holds only the tag's bytes followed by 256 zero bytes.
        File file = File.createTempFile("lyrics", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(tag.toBytes());
            out.write(new byte[256]);
        }
        ContentValues values = new ContentValues();
        // Pointing song 1's DATA column at the temp file makes that file the source its page reads
        // lyrics from.
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        support.app.getContentResolver().update(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), values, null, null);

        PlayerTestSupport.HostActivity activity = Robolectric.buildActivity(PlayerTestSupport.HostActivity.class).setup().get();
        PlaylistManager.getInstance(activity).addToQueue(TestProcess.songs(1, 2));
        activity.playNext();
        support.runServices();

        PlayerPagerItemView page = loaded(activity);
        // With lyrics found, the button shows and the lyrics text stays hidden.
        assertTrue(visible(page.findViewById(R.id.view_player_pager_item_lyrics_btn)));
        assertFalse(visible(page.findViewById(R.id.widget_lyrics_text_scroll)));

        // A tap on the background image opens the lyrics scroll with the tag's text.
        page.getBgImageView().performClick();
        PlayerTestSupport.idle();
        TextView text = page.findViewById(R.id.widget_lyrics_text_view);
        assertTrue(visible(page.findViewById(R.id.widget_lyrics_text_scroll)));
        assertEquals("Morning light on the water", text.getText().toString());

        // A tap on the text closes it and brings the button back.
        text.performClick();
        PlayerTestSupport.idle();
        assertFalse(visible(page.findViewById(R.id.widget_lyrics_text_scroll)));
        assertTrue(visible(page.findViewById(R.id.view_player_pager_item_lyrics_btn)));

        activity.playNext();
        support.runServices();
        page = loaded(activity);
        assertEquals("Harbour Road", page.getTitle());
        // Song 2's file does not exist, so no button shows, yet the scroll view is still in the
        // page.
        assertFalse(visible(page.findViewById(R.id.view_player_pager_item_lyrics_btn)));
        assertNotNull(page.findViewById(R.id.widget_lyrics_text_scroll));
        file.delete();
    }
}
