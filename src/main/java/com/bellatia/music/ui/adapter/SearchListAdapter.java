/*
 * Turns a query into one flat list of results, with songs first, then albums, then artists. Each
 * group's rows are offset by the sizes of the groups before it. updateList fills the three lists
 * and passes their total to setDataCount. Binding, getSongsAt and onRowClick all map a position
 * back to its group with the same subtractions. mSongOnly is checked on every reload, so changing
 * it takes effect at the next query.
 */
package com.bellatia.music.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bellatia.music.R;
import com.bellatia.music.core.data.Album;
import com.bellatia.music.core.data.Artist;
import com.bellatia.music.core.data.Song;

import java.util.ArrayList;

/**
 * Search results: the shown songs whose title holds the query, then, unless setSongOnly(true),
 * the albums and the artists whose names hold it; an empty query lists nothing. A tap plays the
 * song (the matched songs from there on), the album or the artist. No ad slots.
 */
public class SearchListAdapter extends MyHeaderRecyclerViewAdapter {

    /**
     * A null or blank query gives no results.
     */
    private String mQuery;
    private boolean mSongOnly;
    private ArrayList<Song> mSongs = new ArrayList<>();
    private ArrayList<Album> mAlbums = new ArrayList<>();
    private ArrayList<Artist> mArtists = new ArrayList<>();

    private class RowViewHolder extends RecyclerView.ViewHolder {
        /**
         * The row and the tap both read the holder's position at the moment they are used. A row
         * that has left the adapter reports a negative position, which onRowClick ignores.
         */
        final RowViews row = new RowViews(this, this::getBindingAdapterPosition,
                () -> onRowClick(getBindingAdapterPosition()));

        RowViewHolder(View itemView) {
            super(itemView);
        }
    }

    public SearchListAdapter(Context context, SelectAdapterListener listener) {
        super(context, listener);
        setShowNativeAd(false);
    }

    /** Lists songs only (set before the first query). */
    public void setSongOnly(boolean songOnly) {
        mSongOnly = songOnly;
    }

    public void setQuery(String query) {
        mQuery = query;
        updateList();
    }

    @Override
    public void updateList(boolean notify) {
        // The check uses trim, so a query of only spaces lists nothing and no search runs.
        boolean none = mQuery == null || mQuery.trim().isEmpty();
        mSongs = none ? new ArrayList<>() : mMusicLib.searchSongs(mQuery);
        mAlbums = none || mSongOnly ? new ArrayList<>() : mMusicLib.searchAlbums(mQuery);
        mArtists = none || mSongOnly ? new ArrayList<>() : mMusicLib.searchArtists(mQuery);
        setDataCount(mSongs.size() + mAlbums.size() + mArtists.size(), notify);
    }

    @Override
    protected ArrayList<Song> getSongsAt(int itemPos) {
        // For example, with 3 songs, 2 albums and 4 artists, row 1 is song 1, row 4 is album 1 (4
        // - 3), and row 6 is artist 1 (6 - 3 - 2).
        if (itemPos < mSongs.size()) {
            ArrayList<Song> songs = new ArrayList<>();
            songs.add(mSongs.get(itemPos));
            return songs;
        }
        itemPos -= mSongs.size();
        if (itemPos < mAlbums.size()) {
            // An album or artist row loads its full song list from the library on every call.
            return mMusicLib.loadAlbumSongs(mAlbums.get(itemPos).albumId);
        }
        return mMusicLib.loadArtistSongs(mArtists.get(itemPos - mAlbums.size()).artistId);
    }

    private void onRowClick(int itemPos) {
        // A negative position comes from a holder that is no longer bound, so the tap is dropped.
        if (itemPos < 0) {
            return;
        }
        // An album or artist row plays its own songs from the first one. A song row plays the
        // matched songs starting at the tapped one.
        if (itemPos >= mSongs.size()) {
            play(getSongsAt(itemPos), 0);
        } else {
            play(mSongs, itemPos);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType) {
        return new RowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_music, parent, false));
    }

    @Override
    public void onBindBasicItemView(RecyclerView.ViewHolder holder, int position) {
        RowViews row = ((RowViewHolder) holder).row;
        Long albumId;
        if (position < mSongs.size()) {
            Song song = mSongs.get(position);
            row.titleTv.setText(song.songName);
            row.descTv.setText(song.artistName + "  •  " + song.albumName);
            albumId = song.albumId;
        } else if (position < mSongs.size() + mAlbums.size()) {
            Album album = mAlbums.get(position - mSongs.size());
            row.titleTv.setText(album.albumName);
            row.descTv.setText(album.artistName + "  •  " + songCount(album.songCount));
            albumId = album.albumId;
        } else {
            Artist artist = mArtists.get(position - mSongs.size() - mAlbums.size());
            row.titleTv.setText(artist.artistName);
            row.descTv.setText(songCount(artist.songCount));
            // An artist row shows the artwork of the artist's head album.
            albumId = artist.headAlbumId;
        }
        row.bind(albumId, position);
    }

    private String songCount(int count) {
        // The count both selects the plural form and fills the number in the text.
        return mContext.getResources().getQuantityString(R.plurals.n_songs, count, count);
    }
}
