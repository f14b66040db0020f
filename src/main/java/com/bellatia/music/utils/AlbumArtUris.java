package com.bellatia.music.utils;

import android.net.Uri;

/**
 * The album-art location of the media store, and the list bottom paddings (px) that keep the last
 * rows clear of the player sheet.
 */
public class AlbumArtUris {

    public static final Uri CONTENT_URI = Uri.parse("content://media/external/audio/albumart");

    /** Bottom padding while the player sheet shows. */
    public static final int BOTTOM_PADDING_VISIBLE = 200;

    /** Bottom padding while the player sheet is hidden. */
    public static final int BOTTOM_PADDING_HIDDEN = 0;
}
