/*
 * Loads genres into the shared list base. Unlike the other item pages, a tap opens a screen
 * instead of playing. The selection actions still gather the genre's songs through loadGenreSongs
 * by genreId.
 */
package com.bellatia.music.ui.adapter;

import android.content.Context;
import android.content.Intent;

import com.bellatia.music.R;
import com.bellatia.music.core.data.Genre;
import com.bellatia.music.core.data.Song;
import com.bellatia.music.ui.activity.GenreSongListActivity;

import java.util.ArrayList;

import common.ViewMode;

/**
 * The genres page: each genre with its song count; a tap opens GenreSongListActivity.
 */
public class GenreListAdapter extends MusicItemListAdapter<Genre> {

    public GenreListAdapter(Context context, SelectAdapterListener listener, ViewMode viewMode) {
        super(context, listener, viewMode);
    }

    @Override
    protected ArrayList<Genre> loadItems() {
        return mMusicLib.loadGenres();
    }

    @Override
    protected Long bindItem(RowViews row, Genre genre) {
        row.titleTv.setText(genre.genreName);
        row.descTv.setText(mContext.getResources().getQuantityString(R.plurals.main_n_songs, genre.songCount, genre.songCount));
        return genre.headAlbumId;
    }

    @Override
    protected void onItemClick(Genre genre) {
        Intent intent = new Intent(mContext, GenreSongListActivity.class);
        // Putting the Genre object itself into the extra compiles only if Genre is Serializable or
        // Parcelable.
        intent.putExtra("genre", genre);
        mContext.startActivity(intent);
    }

    @Override
    protected ArrayList<Song> getSongs(Genre genre) {
        return mMusicLib.loadGenreSongs(genre.genreId);
    }
}
