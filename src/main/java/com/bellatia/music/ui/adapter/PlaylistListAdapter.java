/*
 * Shows the device's playlists through MusicItemListAdapter, which asks this class for its items
 * (loadItems), row text (bindItem), taps (onItemClick) and songs (getSongs). In MODE_PAGE the
 * first two items are not stored playlists but are built in memory from the play history on each
 * load. Tap handling and deletion tell these items apart only by their position below
 * specialCount(). Every song list, including those of the two history items, comes from
 * SongListAdapter.loadPlaylistSongs.
 */
package com.bellatia.music.ui.adapter;

import android.content.Context;
import android.content.Intent;

import com.bellatia.libjee.ui.DialogUtils;
import com.bellatia.music.R;
import com.bellatia.music.core.data.Playlist;
import com.bellatia.music.core.data.Song;
import com.bellatia.music.ui.activity.MostPlaylistSongListActivity;
import com.bellatia.music.ui.activity.PlaylistSongListActivity;
import com.bellatia.music.ui.activity.RecentPlaylistSongListActivity;

import java.util.ArrayList;

import common.ViewMode;
import playlist.PlaylistStore;

/**
 * Playlists with their song counts. On the playlists page (MODE_PAGE) the recently and the most
 * played lists come first and a tap opens the playlist's screen; in MODE_CHOOSE only the stored
 * playlists show and a tap goes to the OnPlaylistClickListener.
 */
public class PlaylistListAdapter extends MusicItemListAdapter<Playlist> {

    /**
     * Any mode value other than MODE_PAGE gets no history items, because specialCount() checks
     * only for MODE_PAGE.
     */
    public static final int MODE_PAGE = 0;
    public static final int MODE_CHOOSE = 1;

    public interface OnPlaylistClickListener {
        void onPlaylistClick(Playlist playlist);
    }

    private final int mMode;
    private OnPlaylistClickListener mPlaylistClickListener;

    public PlaylistListAdapter(Context context, SelectAdapterListener listener, int mode) {
        super(context, listener, ViewMode.LIST);
        mMode = mode;
    }

    public void setOnPlaylistClickListener(OnPlaylistClickListener listener) {
        mPlaylistClickListener = listener;
    }

    /**
     * This is the number of leading rows that are history lists. In MODE_PAGE, rows 0 and 1 are
     * the recent and most played lists and row 2 is the first stored playlist.
     */
    private int specialCount() {
        return mMode == MODE_PAGE ? 2 : 0;
    }

    /**
     * Loads the whole song list only to take its size and the first song's album for the artwork.
     * An empty history gives a count of 0 and a null album id.
     */
    private Playlist special(long id, int nameId) {
        Playlist playlist = new Playlist(id, mContext.getString(nameId));
        ArrayList<Song> songs = getSongs(playlist);
        playlist.songCount = songs.size();
        playlist.headAlbumId = songs.isEmpty() ? null : songs.get(0).albumId;
        return playlist;
    }

    @Override
    protected ArrayList<Playlist> loadItems() {
        ArrayList<Playlist> playlists = new ArrayList<>();
        // The recent list must come before the most played list, and both must come before the
        // stored playlists, so that the positions used in onItemClick and deleteSelectedItems
        // match.
        if (specialCount() > 0) {
            playlists.add(special(Playlist.PLAYLIST_TYPE_RECENT_PLAYED, R.string.playlist_name_recents));
            playlists.add(special(Playlist.PLAYLIST_TYPE_MOST_PLAYED, R.string.title_most_playlist));
        }
        playlists.addAll(mMusicLib.loadPlaylists());
        return playlists;
    }

    @Override
    protected Long bindItem(RowViews row, Playlist playlist) {
        row.titleTv.setText(playlist.playlistName);
        // The song count both picks the plural form and fills the number in the text.
        row.descTv.setText(mContext.getResources().getQuantityString(R.plurals.main_n_songs, playlist.songCount, playlist.songCount));
        return playlist.headAlbumId;
    }

    @Override
    protected void onItemClick(Playlist playlist) {
        // A set listener takes every tap, so no screen opens while one is set.
        if (mPlaylistClickListener != null) {
            mPlaylistClickListener.onPlaylistClick(playlist);
            return;
        }
        Class<?> screen = PlaylistSongListActivity.class;
        // The row position decides whether the item is a history list, and only then does the id
        // pick which history screen to open.
        if (mItems.indexOf(playlist) < specialCount()) {
            screen = playlist.playlistId == Playlist.PLAYLIST_TYPE_RECENT_PLAYED
                    ? RecentPlaylistSongListActivity.class : MostPlaylistSongListActivity.class;
        }
        Intent intent = new Intent(mContext, screen);
        intent.putExtra("playlist", playlist);
        mContext.startActivity(intent);
    }

    @Override
    protected ArrayList<Song> getSongs(Playlist playlist) {
        // The history ids resolve to the play-history tables, and every other id resolves to the
        // stored playlist in the library.
        return SongListAdapter.loadPlaylistSongs(mApplContext, mMusicLib, playlist.playlistId);
    }

    /** Asks, then deletes the selected stored playlists (the recent and most played lists stay). */
    @Override
    public void deleteSelectedItems(OnSelectedItemRemoveListener listener) {
        final ArrayList<Playlist> playlists = new ArrayList<>();
        // Selected history rows are skipped. For example, selecting rows 0, 3 and 4 in MODE_PAGE
        // deletes only the playlists at rows 3 and 4, and the dialog text counts 2.
        for (int itemPos : getSelectedItems()) {
            if (itemPos >= specialCount()) playlists.add(mItems.get(itemPos));
        }
        DialogUtils.showConfirmDialog(mContext, null,
                mContext.getResources().getQuantityString(R.plurals.main_delete_playlists, playlists.size(), playlists.size()),
                mContext.getString(R.string.action_delete), mContext.getString(android.R.string.cancel), true,
                new DialogUtils.ConfirmDialogListener() {
                    @Override
                    public void onClickPositiveButton() {
                        // Deletion happens only on confirmation. Cancelling or pressing the
                        // negative button leaves everything as it was and never calls the
                        // listener.
                        PlaylistStore playlistDb = new PlaylistStore(mContext.getContentResolver());
                        for (Playlist playlist : playlists) {
                            playlistDb.deletePlaylist(playlist.playlistId);
                        }
                        // The list is reloaded before the listener hears of the deletion, so the
                        // listener sees the updated rows.
                        updateList();
                        listener.onDeleted();
                    }

                    @Override
                    public void onClickNegativeButton() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }
}
