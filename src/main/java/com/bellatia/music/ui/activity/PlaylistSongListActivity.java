/*
 * Shows the songs of one playlist in a RecyclerView backed by a SongListAdapter, with drag handles
 * and a bottom-sheet player. The playlist comes either from a serialized Playlist extra or from a
 * playlist id looked up in a PlaylistStore. Tapping a row icon or long-pressing a row goes through
 * enableActionMode, which opens a support action mode on the first selection; later taps go
 * through toggleItemSelection, which ends the mode when the count drops to zero.
 * onDestroyActionMode clears the selection and nulls actionMode so the next selection opens a new
 * mode. onPlaybackPaused also works as the list refresh: onResume, item removal and the
 * remove-from-playlist action all call it to reload the adapter and the title.
 */
package com.bellatia.music.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.bellatia.libjee.ui.DialogUtils;
import com.bellatia.music.R;
import com.bellatia.music.core.data.Playlist;
import com.bellatia.music.core.data.Song;
import com.bellatia.music.ui.activity.base.FullPlayerBaseActivity;
import com.bellatia.music.ui.adapter.HeaderRecyclerViewAdapterV2;
import com.bellatia.music.ui.adapter.MyHeaderRecyclerViewAdapter;
import com.bellatia.music.ui.adapter.MyLinearLayoutManager;
import com.bellatia.music.ui.adapter.SongListAdapter;
import com.bellatia.music.utils.AlbumArtUris;

import java.util.ArrayList;

import common.Logger;

import androidx.appcompat.view.ActionMode;

import playlist.PlaylistStore;
import playlist.PlaylistManager;

import helper.ItemTouchCallback;
import helper.OnStartDragListener;
import helper.ShareHelper;

import analytics.Analytics;

public class PlaylistSongListActivity extends FullPlayerBaseActivity {
    private static final String TAG = "PlaylistSongListActivity";

    /**
     * Null while no selection mode is open; enableActionMode sets it and onDestroyActionMode
     * clears it.
     */
    private ActionMode actionMode;
    /**
     * Built with the no-argument constructor during activity construction, so it posts to the main
     * thread's looper; used to reopen the rename dialog.
     */
    private Handler handler = new Handler();

    private SongListAdapter songListAdapter;
    private ItemTouchHelper itemTouchHelper;
    private PlaylistStore playlistDb;
    private Playlist playlist;
    private PlaylistActionModeCallback actionModeCallback;

    @Override
    public void onMetadataRefreshed() {
        Logger.d(TAG, "updateListExceptLoadList");
        super.onMetadataRefreshed();
        // Metadata changes call updateListExceptLoadList, not the full updateList that
        // onPlaybackPaused uses.
        songListAdapter.updateListExceptLoadList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_list);

        // The bottom sheet is set up before the permission check, so it runs even when the
        // activity closes at once.
        super.initBottomSheet();

        // Without storage permission the activity closes before the toolbar, adapter or list
        // exist.
        if (!hasStoragePermission()) {
            Logger.d(TAG, "external storage permission is not granted!!!");
            finish();
            return;
        }

        initializeToolbar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initSlidingPanel();

        // The up arrow closes this screen instead of navigating to a parent activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setSheetStateListener(new BottomSheetStateListener() {
            @Override
            public void onStateChanged(int newState) {
                Logger.d(TAG, "onStateChanged, newState: " + newState);
                // Bottom padding follows the sheet state: STATE_HIDDEN gets BOTTOM_PADDING_HIDDEN,
                // every other state gets BOTTOM_PADDING_VISIBLE.
                recyclerView.setPadding(
                        recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(),
                        newState == BottomSheetBehavior.STATE_HIDDEN ? AlbumArtUris.BOTTOM_PADDING_HIDDEN : AlbumArtUris.BOTTOM_PADDING_VISIBLE);

                // A nonzero selection count means enableActionMode has already assigned
                // actionMode, so actionMode.finish() is only reached with a mode present.
                if (songListAdapter.getSelectedItemCount() > 0) {
                    // Settling or expanding the player sheet ends selection mode, and
                    // onDestroyActionMode then clears the selection.
                    if (newState == BottomSheetBehavior.STATE_SETTLING || newState == BottomSheetBehavior.STATE_EXPANDED) {
                        actionMode.finish();
                    }
                }
            }
        });

        // The same PlaylistStore serves the id lookup below and the delete and rename dialogs.
        playlistDb = new PlaylistStore(getContentResolver());

        final Intent intent = getIntent();
        if (intent != null) {
            // A full Playlist extra takes priority over playlist_id, so the store lookup only runs
            // when no object was passed.
            if (intent.hasExtra("playlist")) {
                playlist = (Playlist) intent.getSerializableExtra("playlist");
                Logger.d(TAG, "EXTRA_PLAYLIST, mPlaylist: " + playlist);

            } else if (intent.hasExtra("playlist_id")) {
                long playlistId = intent.getLongExtra("playlist_id", -1);
                Logger.d(TAG, "EXTRA_PLAYLIST_ID: " + playlistId);
                // -1 is both the getLongExtra default and the skip value, so an id of -1 never
                // reaches getPlaylist.
                if (playlistId != -1) {
                    playlist = playlistDb.getPlaylist(playlistId);
                }
            }
        }

        // Every later member reads playlist, so the screen closes when it is still null: no extra,
        // an id of -1, or a store lookup that returned null.
        if (playlist == null) {
            finish();
            return;
        }

        songListAdapter = new SongListAdapter(this, new MyHeaderRecyclerViewAdapter.SelectAdapterListener() {
            @Override
            public void onIconClicked(int position, int itemPos) {
                Logger.d(TAG, "onIconClicked: " + position + ", itemPos: " + itemPos);
                enableActionMode(position, itemPos);
            }

            @Override
            public void onRowLongClicked(int position, int itemPos) {
                Logger.d(TAG, "onRowLongClicked: " + position + ", itemPos: " + itemPos);
                enableActionMode(position, itemPos);
            }
        });
        songListAdapter.setOnItemRemoveListener(new MyHeaderRecyclerViewAdapter.OnItemRemoveListener() {
            @Override
            public void onItemRemoved() {
                // A removed row changes both the list and the count in the title, so both are
                // reloaded through onPlaybackPaused.
                onPlaybackPaused();
            }
        });
        songListAdapter.setPlaylistId(playlist.playlistId);
        songListAdapter.setShowNativeAd(false);
        songListAdapter.setOnStartDragListener(new OnStartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                // itemTouchHelper is assigned further down in onCreate; this listener only reads
                // it when a drag starts, after onCreate has finished.
                itemTouchHelper.startDrag(viewHolder);
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setAdapter(songListAdapter);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(this));

        // the playlist with id 0 cannot be reordered by dragging
        boolean isOrderDraggable = playlist.playlistId != 0L;
        ItemTouchCallback itemTouchCallback = new ItemTouchCallback(songListAdapter, HeaderRecyclerViewAdapterV2.TYPE_BASIC, false, isOrderDraggable);
        itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // updateTitle reads the adapter's item count, so it must run after the adapter is created.
        updateTitle();
        actionModeCallback = new PlaylistActionModeCallback();
        bottomSheetContainer = findViewById(R.id.bottom_sheet_container);
        miniPlayerContainer = findViewById(R.id.mini_player_container);
    }

    private void enableActionMode(int position, int itemPos) {
        Logger.d(TAG, "enableActionMode: " + position + ", itemPos: " + itemPos);
        // Only the first selection starts a mode; later taps reuse the open one.
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }

        toggleItemSelection(position, itemPos);
    }

    /**
     * Deselecting the last row makes the count 0 and calls finish(). Otherwise the count, for example
     * "3", is passed to setTitle().
     */
    private void toggleItemSelection(int position, int itemPos) {
        songListAdapter.toggleSelection(position, itemPos);
        int count = songListAdapter.getSelectedItemCount();
        if (count == 0) {
            // finish() triggers onDestroyActionMode, which clears selections and resets actionMode
            // to null.
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
            // invalidate() calls onPrepareActionMode again, which returns false, so the menu built
            // in onCreateActionMode stays as it is.
            actionMode.invalidate();
        }
        // Runs after both branches, including the one that ended the mode.
        songListAdapter.updateHandleIvState();
    }

    @Override
    public void onPlaybackPaused() {
        super.onPlaybackPaused();
        // The list is reloaded before updateTitle because the title count is read from the
        // adapter.
        songListAdapter.updateList();
        updateTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_activity_playlist_song_list, menu);
        // playlists with id 0 and 1 cannot be renamed or deleted
        if (playlist.playlistId == 0L || playlist.playlistId == 1L) {
            menu.removeItem(R.id.menu_rename);
            menu.removeItem(R.id.menu_delete);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Collects every song id in list order, e.g. songs with ids 7, 12 and 40 give {7, 12,
            // 40}; an empty list sends an empty array as audio_ids.
            case R.id.menu_add_to_playlist: {
                final ArrayList<Song> songs = songListAdapter.getSongs();
                final long[] ids = new long[songs.size()];
                for (int i = 0; i < songs.size(); i++) {
                    ids[i] = songs.get(i).songId;
                }
                Intent intent = new Intent(this, ChoosePlaylistActivity.class);
                intent.putExtra("audio_ids", ids);
                startActivity(intent);
                break;
            }
            case R.id.menu_add_to_queue:
                // playNext() runs only when addToQueue reports true; the same rule applies to
                // insertNext below.
                if (PlaylistManager.getInstance(getApplicationContext()).addToQueue(songListAdapter.getSongs())) {
                    playNext();
                }
                break;
            case R.id.menu_delete: {
                showDeletePlaylistDialog();
                break;
            }
            case R.id.menu_play_next:
                if (PlaylistManager.getInstance(getApplicationContext()).insertNext(songListAdapter.getSongs())) {
                    playNext();
                }
                break;
            case R.id.menu_rename: {
                showRenamePlaylistDialog();
                break;
            }
            case R.id.menu_search: {
                startActivity(new Intent(this, SearchActivity.class));
                break;
            }
            case R.id.menu_share: {
                ShareHelper.shareSongs(this, songListAdapter.getSongs());
                break;
            }
        }
        // Every case breaks out to here, so the return value always comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this activity's simple class name as last_activity.
        Analytics.putValue("last_activity", getClass().getSimpleName());
        if (!hasStoragePermission()) {
            Logger.d(TAG, "external storage permission is not granted!!!");
            finish();
            return;
        }
        // The list and title are reloaded on every resume, so changes made while the screen was in
        // the background appear.
        onPlaybackPaused();
    }

    private void showDeletePlaylistDialog() {
        DialogUtils.showConfirmDialog(
                this, null,
                getString(R.string.playlist_delete_msg, playlist.playlistName),
                getString(R.string.delete), getString(android.R.string.cancel), true,
                new DialogUtils.ConfirmDialogListener() {

                    @Override
                    public void onClickPositiveButton() {
                        // After the playlist is deleted there is nothing left to show, so the
                        // screen closes.
                        playlistDb.deletePlaylist(playlist.playlistId);
                        finish();
                    }

                    @Override
                    public void onClickNegativeButton() {
                    }

                    @Override
                    public void onCancel() {
                    }
                }
        );
    }

    private void showRenamePlaylistDialog() {
        // The input dialog is prefilled with the current playlist name.
        DialogUtils.showInputDialog(
                this,
                getString(R.string.rename), null, playlist.playlistName,
                getString(R.string.playlist_name), 50, InputType.TYPE_CLASS_TEXT, true,
                getString(android.R.string.ok), getString(android.R.string.cancel),
                false,
                new DialogUtils.InputDialogListener() {
                    @Override
                    public void onInput(String input) {
                        // rename
                        if (playlistDb.renamePlaylist(playlist.playlistId, input) == -1) {
                            Toast.makeText(PlaylistSongListActivity.this, R.string.playlist_error_already_exists, Toast.LENGTH_LONG).show();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showRenamePlaylistDialog();
                                }
                            });
                        } else {
                            // The local name changes only after the store accepts the rename, so
                            // the title never shows a name that was rejected.
                            playlist.playlistName = input;
                            updateTitle();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                }
        );
    }

    public void updateTitle() {
        int count = songListAdapter.getBasicItemCount();
        // E.g. a playlist named "Road" with 3 items gives "Road (" plus the quantity string for 3
        // plus ")".
        setTitle(String.format("%s (%s)", playlist.playlistName, getResources().getQuantityString(R.plurals.playing_queue_count, count, count)));
    }

    /**
     * Menu callbacks for the selection mode. onCreateActionMode builds the menu,
     * onActionItemClicked handles clicks and onDestroyActionMode clears the state.
     */
    private class PlaylistActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_activity_song_list_cab, menu);
            // Delete is removed here for ids 0 and 1, but remove-from-playlist stays available.
            if (playlist.playlistId == 0L || playlist.playlistId == 1L) {
                menu.removeItem(R.id.menu_delete);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_add_to_playlist:
                    songListAdapter.addToPlaylistSelectedItems();
                    // After the adapter receives the selection, finishing the mode clears it
                    // through onDestroyActionMode; the next two cases work the same way.
                    mode.finish();
                    return true;
                case R.id.menu_add_to_queue:
                    songListAdapter.addToQueueSelectedItems();
                    mode.finish();
                    return true;
                case R.id.menu_play_next:
                    songListAdapter.playNextSelectedItems();
                    mode.finish();
                    return true;
                case R.id.menu_remove_from_playlist:
                    // The mode stays open until the adapter calls this callback; finishAndRefresh
                    // then ends the mode and reloads the list.
                    songListAdapter.removeSelectedItemsFromPlaylist(() -> {
                        finishAndRefresh(mode);
                    });
                    return true;
                case R.id.menu_select_all:
                    // Select-all acts as a toggle: when every row is already selected, ending the
                    // mode clears them all. It uses the actionMode field, which holds the same
                    // mode while it is open.
                    if (songListAdapter.isAllSelected()) {
                        actionMode.finish();
                    } else {
                        songListAdapter.selectAllItems();
                        actionMode.setTitle(String.valueOf(songListAdapter.getSelectedItemCount()));
                    }
                    return true;
                case R.id.menu_share: {
                    // Sharing keeps the mode open, so the selection survives the share.
                    ShareHelper.shareSongs(PlaylistSongListActivity.this, songListAdapter.getSelectedSongs());
                    return true;
                }
            }

            // Returning false for unhandled items lets the framework process them.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Logger.d(TAG, "onDestroyActionMode tag: " + mode.getTag());
            songListAdapter.clearSelections();
            // Resetting to null lets enableActionMode start a fresh mode on the next selection.
            actionMode = null;

            // Posted to the RecyclerView's queue so it runs after this callback has returned.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    songListAdapter.resetAnimationIndex();
                }
            });
        }

        private void finishAndRefresh(ActionMode mode) {
            // The mode is ended first, then the list and title are reloaded.
            mode.finish();
            onPlaybackPaused();
        }
    }
}
