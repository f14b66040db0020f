package common;

/**
 * The main screen's tab pages, one per media category.
 */
public enum PageType {
    SONG, ALBUM, ARTIST, GENRE, FOLDER, PLAYLIST
}
