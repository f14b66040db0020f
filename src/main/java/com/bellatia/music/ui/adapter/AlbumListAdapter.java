/*
 * Loads albums from the media store into the shared list base. bindItem fills each row and returns
 * the album's own id, which RowViews.bind turns into the cover art. A tap and the selection
 * actions both get the album's songs from getSongs.
 */
package com.bellatia.music.ui.adapter;

import android.content.Context;

import com.bellatia.music.R;
import com.bellatia.music.core.data.Album;
import com.bellatia.music.core.data.Song;

import java.util.ArrayList;

import common.ViewMode;

/**
 * The albums page: each album with its artist and song count; a tap plays the album.
 */
public class AlbumListAdapter extends MusicItemListAdapter<Album> {

    public AlbumListAdapter(Context context, SelectAdapterListener listener, ViewMode viewMode) {
        super(context, listener, viewMode);
    }

    @Override
    protected ArrayList<Album> loadItems() {
        return mMusicLib.loadAlbums();
    }

    @Override
    protected Long bindItem(RowViews row, Album album) {
        row.titleTv.setText(album.albumName);
        // The count is passed twice: once to pick the plural form and once to fill it, so
        // songCount 1 gives the singular text and 12 the plural.
        row.descTv.setText(album.artistName + "  •  "
                + mContext.getResources().getQuantityString(R.plurals.main_n_songs, album.songCount, album.songCount));
        return album.albumId;
    }

    @Override
    protected void onItemClick(Album album) {
        play(getSongs(album), 0);
    }

    @Override
    protected ArrayList<Song> getSongs(Album album) {
        return mMusicLib.loadAlbumSongs(album.albumId);
    }
}
