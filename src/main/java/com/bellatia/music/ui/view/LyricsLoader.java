/*
 * Reads a song's lyrics off the UI thread, stores them on the player view and posts a
 * LyricsUpdater through that view's handler to apply them.
 */
package com.bellatia.music.ui.view;

import com.bellatia.music.core.data.Song;

import media.LyricsReader;

class LyricsLoader implements Runnable {

    final PlayerPagerItemView playerView;
    final Song song;
    final boolean show;

    @Override
    public void run() {
        playerView.lyrics = LyricsReader.readLyrics(song.path);
        // Empty text is turned into null, so LyricsUpdater treats "no lyrics" and "empty lyrics"
        // the same and hides the lyrics button.
        playerView.lyrics = playerView.lyrics != null && playerView.lyrics.length() > 0 ? playerView.lyrics : null;
        playerView.handler.post(new LyricsUpdater(this));
    }

    LyricsLoader(PlayerPagerItemView view, Song song, boolean show) {
        playerView = view;
        this.song = song;
        this.show = show;
    }
}
