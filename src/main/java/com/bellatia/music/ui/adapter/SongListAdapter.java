/*
 * Holds one song list at a time and binds it through MyHeaderRecyclerViewAdapter, whose rows can
 * include a "play all" header and ad slots. updateList picks the source by priority: a playlist id
 * first, then a genre id, otherwise all songs. Row holders turn their adapter position into an
 * index in mSongList with getDataPosition(mNativeAdStartPos). For stored playlists, drags reorder
 * the entries and save the new order at once. Swipes and removeSelectedItemsFromPlaylist take
 * songs out of the stored playlist or out of the play-history tables. setGenreId and setPlaylistId
 * take effect only at the next updateList.
 */
package com.bellatia.music.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bellatia.music.R;
import com.bellatia.music.core.data.Playlist;
import com.bellatia.music.core.data.Song;
import com.bellatia.music.db.MostPlayHistoryTable;
import com.bellatia.music.db.RecentPlayHistoryTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import helper.ItemTouchAdapter;
import loader.SongLoader;
import settings.AppSettings;

/**
 * A list of songs: all songs shown in the lists, or a genre's (setGenreId), or a playlist's
 * (setPlaylistId; Playlist.PLAYLIST_TYPE_RECENT_PLAYED and _MOST_PLAYED are the play-history lists
 * of the stored periods). A tap plays the list from that song; with AppSettings.hasTopItem a
 * "play all" row comes first. A stored playlist's rows show drag handles while none is selected.
 */
public class SongListAdapter extends MyHeaderRecyclerViewAdapter implements ItemTouchAdapter {

    private ArrayList<Song> mSongList = new ArrayList<>();
    /**
     * A value of -1 means none is set. updateList loads a playlist only for ids of 0 and up, and
     * loads a genre only when the playlist id is below 0.
     */
    private long mGenreId = -1;
    private long mPlaylistId = -1;

    private class SongViewHolder extends BaseSongViewHolder<Song> {
        final RowViews row;
        final ImageView handleIv;

        SongViewHolder(View itemView) {
            super(itemView);
            // Both callbacks convert the holder's position into an index in mSongList. A tap plays
            // the whole list starting from that index.
            row = new RowViews(this, () -> getDataPosition(mNativeAdStartPos),
                    () -> play(mSongList, getDataPosition(mNativeAdStartPos)));
            handleIv = itemView.findViewById(R.id.handle_iv);
            setDragHandle(this, handleIv);
        }
    }

    public SongListAdapter(Context context, SelectAdapterListener listener) {
        super(context, listener);
    }

    /** The songs of a playlist id: a stored playlist's, or the recently or most played. */
    static ArrayList<Song> loadPlaylistSongs(Context context, SongLoader musicLib, long playlistId) {
        // The history period is read from the settings on every call, so a changed setting shows
        // at the next load.
        if (playlistId == Playlist.PLAYLIST_TYPE_RECENT_PLAYED) {
            return RecentPlayHistoryTable.getInstance(context).getRecentPlayedSongList(context,
                    AppSettings.getHistoryDays(context));
        } else if (playlistId == Playlist.PLAYLIST_TYPE_MOST_PLAYED) {
            return MostPlayHistoryTable.getInstance(context).getMostPlayedSongList(context,
                    AppSettings.getMostPlayPeriod(context));
        }
        return musicLib.loadPlaylistSongs(playlistId);
    }

    public void setGenreId(long genreId) {
        mGenreId = genreId;
    }

    public void setPlaylistId(long playlistId) {
        mPlaylistId = playlistId;
    }

    public ArrayList<Song> getSongs() {
        // This returns the shown list itself, so the in-place swaps made by onItemMove are visible
        // through it.
        return mSongList;
    }

    /** A stored playlist (not the last added, recent or most played list): it can be reordered. */
    private boolean isStoredPlaylist() {
        // A stored playlist is any id above PLAYLIST_TYPE_LAST_ADDED except the two history ids.
        // This check gates the drag handles, drag moves and removal from the stored playlist.
        return mPlaylistId > Playlist.PLAYLIST_TYPE_LAST_ADDED && mPlaylistId != Playlist.PLAYLIST_TYPE_RECENT_PLAYED
                && mPlaylistId != Playlist.PLAYLIST_TYPE_MOST_PLAYED;
    }

    @Override
    protected ArrayList<Song> getSongsAt(int itemPos) {
        ArrayList<Song> songs = new ArrayList<>();
        songs.add(mSongList.get(itemPos));
        return songs;
    }

    @Override
    public void updateList(boolean notify) {
        // A playlist id of 0 or more wins over a genre id.
        if (mPlaylistId >= 0) {
            mSongList = loadPlaylistSongs(mApplContext, mMusicLib, mPlaylistId);
        } else if (mGenreId >= 0) {
            mSongList = mMusicLib.loadGenreSongs(mGenreId);
        } else {
            mSongList = mMusicLib.loadSongs();
        }
        setDataCount(mSongList.size(), notify);
    }

    @Override
    public RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType) {
        return new SongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_music, parent, false));
    }

    @Override
    public void onBindBasicItemView(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NativeAdViewHolder) {
            populateNativeAdView((NativeAdViewHolder) holder, position);
            return;
        }
        SongViewHolder vh = (SongViewHolder) holder;
        // A null from getData stops binding and leaves the row showing its previous content.
        Song song = vh.getData(mSongList, mNativeAdStartPos, position);
        if (song == null) {
            return;
        }
        vh.row.titleTv.setText(song.songName);
        vh.row.descTv.setText(song.artistName + "  •  " + song.albumName);
        // The row gets the song's index in mSongList, not its adapter position, so ad and header
        // rows are skipped.
        vh.row.bind(song.albumId, vh.getDataPosition(mNativeAdStartPos, position));
        // Handles show only on stored playlists and only while nothing is selected, so dragging
        // and selecting never happen at once.
        vh.handleIv.setVisibility(isStoredPlaylist() && getSelectedItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /** The "play all" row, shown with AppSettings.hasTopItem. */
    @Override
    public boolean useHeader() {
        // The setting is read on every call, so a change shows when the list next asks for its
        // header.
        return AppSettings.hasTopItem(mApplContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_play_all, parent, false);
        // The header always plays the list from its first song.
        view.setOnClickListener(v -> play(mSongList, 0));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindHeaderView(RecyclerView.ViewHolder holder, int position) {
    }

    // ---- playlist changes

    private void removeFromPlaylist(List<Song> songs) {
        for (Song song : songs) {
            // A history list removes each song by id from its table. A stored playlist removes all
            // the songs in one library call. For any other list, the songs are removed only if
            // isStoredPlaylist() allows it.
            if (mPlaylistId == Playlist.PLAYLIST_TYPE_RECENT_PLAYED) {
                RecentPlayHistoryTable.getInstance(mApplContext).deleteBySongId(mApplContext, song.songId);
            } else if (mPlaylistId == Playlist.PLAYLIST_TYPE_MOST_PLAYED) {
                MostPlayHistoryTable.getInstance(mApplContext).deleteBySongId(mApplContext, song.songId);
            }
        }
        if (isStoredPlaylist()) {
            mMusicLib.removeFromPlaylist(mPlaylistId, songs);
        }
    }

    /** Takes the selected songs out of the playlist (out of the play history for those lists). */
    public void removeSelectedItemsFromPlaylist(OnSelectedItemRemoveListener listener) {
        removeFromPlaylist(getSelectedSongs());
        // The list is reloaded after the removal, so the rows and the count match the store before
        // the listener is told.
        updateList();
        listener.onDeleted();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (!isStoredPlaylist()) {
            return false;
        }
        // Both positions are shifted back by the header rows. For example, with the play-all
        // header, dragging row 3 to row 2 swaps songs 2 and 1.
        Collections.swap(mSongList, fromPosition - getHeaderCount(), toPosition - getHeaderCount());
        notifyItemMoved(fromPosition, toPosition);
        // The full order is saved after every single move step.
        mMusicLib.savePlaylistOrder(mPlaylistId, mSongList);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // The header rows are subtracted before the song is looked up. After the removal, the list
        // is reloaded and any item-remove listener is notified.
        removeFromPlaylist(getSongsAt(position - getHeaderCount()));
        updateList();
        if (mItemRemoveListener != null) {
            mItemRemoveListener.onItemRemoved();
        }
    }
}
