/*
 * Applies lyrics loaded by a LyricsLoader to its player view; it runs through the view's handler
 * and writes that view's lyrics widgets directly.
 */
package com.bellatia.music.ui.view;

import android.view.LayoutInflater;
import android.view.View;

import com.bellatia.music.R;

class LyricsUpdater implements Runnable {

    private final LyricsLoader loader;

    @Override
    public void run() {
        // The panel is built lazily on the first update; inflating with the container as root
        // attaches it, so the lookups below search the container.
        if (loader.playerView.lyricsText == null) {
            LayoutInflater inflater = LayoutInflater.from(loader.playerView.getContext());
            View view = inflater.inflate(R.layout.widget_lyrics_text, loader.playerView.container);
            loader.playerView.lyricsScrollView = view.findViewById(R.id.widget_lyrics_text_scroll);
            loader.playerView.lyricsText = view.findViewById(R.id.widget_lyrics_text_view);
            loader.playerView.lyricsText.setOnClickListener(loader.playerView);
        }

        // No children means releaseLyricsViews emptied and detached the panel, so the text view
        // and scroll view are attached again.
        if (loader.playerView.lyricsScrollView.getChildCount() == 0) {
            loader.playerView.lyricsScrollView.addView(loader.playerView.lyricsText);
            loader.playerView.container.addView(loader.playerView.lyricsScrollView);
        }

        // With null lyrics the button is GONE, and showLyrics then returns early, so a show
        // request does nothing.
        loader.playerView.lyricsButton.setVisibility(loader.playerView.lyrics != null ? View.VISIBLE : View.GONE);

        loader.playerView.lyricsText.setText(loader.playerView.lyrics);
        if (loader.show) {
            loader.playerView.showLyrics();
        } else {
            loader.playerView.hideLyrics();
        }
    }

    LyricsUpdater(LyricsLoader lyricsLoader) {
        loader = lyricsLoader;
    }
}
