/*
 * Loads artists into the shared list base, and the two counts build each row's second line. A tap
 * and the selection actions both fetch songs through loadArtistSongs by artistId. The row art
 * comes from another album id that the artist carries.
 */
package com.bellatia.music.ui.adapter;

import android.content.Context;

import com.bellatia.music.R;
import com.bellatia.music.core.data.Artist;
import com.bellatia.music.core.data.Song;

import java.util.ArrayList;

import common.ViewMode;

/**
 * The artists page: each artist with album and song counts; a tap plays the artist's songs.
 */
public class ArtistListAdapter extends MusicItemListAdapter<Artist> {

    public ArtistListAdapter(Context context, SelectAdapterListener listener, ViewMode viewMode) {
        super(context, listener, viewMode);
    }

    @Override
    protected ArrayList<Artist> loadItems() {
        return mMusicLib.loadArtists();
    }

    @Override
    protected Long bindItem(RowViews row, Artist artist) {
        row.titleTv.setText(artist.artistName);
        row.descTv.setText(mContext.getResources().getQuantityString(R.plurals.main_n_albums, artist.albumCount, artist.albumCount)
                + "  •  " + mContext.getResources().getQuantityString(R.plurals.main_n_songs, artist.songCount, artist.songCount));
        // Art is looked up by album id, so an artist row shows the art of its headAlbumId album.
        return artist.headAlbumId;
    }

    @Override
    protected void onItemClick(Artist artist) {
        // Playback starts at the first song. play returns early when the list is empty, so an
        // artist with no songs does nothing.
        play(getSongs(artist), 0);
    }

    @Override
    protected ArrayList<Song> getSongs(Artist artist) {
        return mMusicLib.loadArtistSongs(artist.artistId);
    }
}
