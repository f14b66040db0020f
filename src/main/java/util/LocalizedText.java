/*
 * Maps each tab page type to its title from the string resources, in the current locale of the
 * given context.
 */
package util;

import android.content.Context;

import com.bellatia.music.R;

import common.PageType;

/**
 * The shown names of the tab pages.
 */
public class LocalizedText {

    public static String getTitle(Context context, PageType pageType) {
        // Any page type not named below, and any added later, falls through to the songs title.
        switch (pageType) {
            case ALBUM: return context.getString(R.string.tab_albums);
            case ARTIST: return context.getString(R.string.tab_artists);
            case GENRE: return context.getString(R.string.tab_genres);
            case FOLDER: return context.getString(R.string.tab_folders);
            case PLAYLIST: return context.getString(R.string.tab_playlists);
            default: return context.getString(R.string.tab_songs);
        }
    }
}
