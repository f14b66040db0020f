/*
 * Shows the recently played songs as a selectable list on the full-player screen and reloads it
 * when playback pauses, the history range changes, an item is removed, or a recent-type
 * play-history broadcast arrives. onCreate sets up the toolbar, a bottom-sheet listener, a
 * SongListAdapter tied to the recent-played playlist, a broadcast receiver and a background thread
 * that prunes old history. onStart and onStop register and unregister that receiver. Tapping a row
 * icon or long-pressing a row starts an action mode whose callback runs batch actions on the
 * selected songs; the shared actionMode field is set when the mode starts and cleared in
 * onDestroyActionMode. onPlaybackPaused is the common refresh path: it reloads the adapter, then
 * recomputes the title from the song count.
 */
package com.bellatia.music.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.bellatia.libjee.ui.DialogUtils;
import com.bellatia.music.R;
import com.bellatia.music.core.data.Playlist;
import com.bellatia.music.core.data.Song;
import com.bellatia.music.db.RecentPlayHistoryTable;
import com.bellatia.music.service.MediaPlayerService;
import com.bellatia.music.ui.activity.base.FullPlayerBaseActivity;
import com.bellatia.music.ui.adapter.MyHeaderRecyclerViewAdapter;
import com.bellatia.music.ui.adapter.MyLinearLayoutManager;
import com.bellatia.music.ui.adapter.SongListAdapter;
import com.bellatia.music.utils.AlbumArtUris;

import java.util.ArrayList;

import common.Logger;

import playlist.PlaylistManager;

import settings.AppSettings;

import helper.ShareHelper;

import analytics.Analytics;

public class RecentPlaylistSongListActivity extends FullPlayerBaseActivity {
    private static final String TAG = "RecentPlaylistSongListActivity";

    private SongListAdapter adapter;
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback;

    private BroadcastReceiver receiver;

    /**
     * Starts the action mode only when none is active, so later selections reuse the same mode. It
     * then toggles the row, passing position and itemPos to the adapter unchanged.
     */
    private void enableActionMode(int position, int itemPos) {
        Logger.d(TAG, "enableActionMode: " + position + ", itemPos: " + itemPos);
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        toggleItemSelection(position, itemPos);
    }

    /**
     * Offers five fixed ranges and maps between the stored day count and the choice index in both
     * directions. For example, a stored 90 preselects index 2 (3 months), and a stored value not
     * in the list preselects index 0. After a pick, the day count is saved and the list is
     * reloaded for the new range.
     */
    private void showHistoryRangeDialog() {
        Resources res = getResources();
        CharSequence[] choices = new CharSequence[] {
                res.getQuantityString(R.plurals.day_n, 7, 7),
                res.getQuantityString(R.plurals.month_n, 1, 1),
                res.getQuantityString(R.plurals.month_n, 3, 3),
                res.getQuantityString(R.plurals.month_n, 6, 6),
                res.getQuantityString(R.plurals.year_n, 1, 1)
        };

        int curHistoryDays = AppSettings.getHistoryDays(getApplicationContext());
        int selectedChoice = 0;
        switch (curHistoryDays) {
            case 7 :
                selectedChoice = 0;
                break;
            case 30:
                selectedChoice = 1;
                break;
            case 90:
                selectedChoice = 2;
                break;
            case 180:
                selectedChoice = 3;
                break;
            case 365:
                selectedChoice = 4;
                break;
        }

        DialogUtils.showSingleChoiceDialog(this, getString(R.string.menu_history_range),
                choices, selectedChoice, true, new DialogUtils.SingleChoiceListener() {
                    @Override
                    public void onChoiceSelected(int which) {
                        // The default of 30 is used only if the dialog reports an index outside
                        // 0..4.
                        int days = 30;
                        switch (which) {
                            case 0:
                                days = 7;
                                break;
                            case 1:
                                days = 30;
                                break;
                            case 2:
                                days = 90;
                                break;
                            case 3:
                                days = 180;
                                break;
                            case 4:
                                days = 365;
                                break;
                        }
                        AppSettings.setHistoryDays(getApplicationContext(), days);
                        // onPlaybackPaused serves as the refresh here: it reloads the adapter and
                        // updates the song count in the title.
                        onPlaybackPaused();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Expects the action mode to be running already. When unselecting the last item brings the
     * count to 0, the mode is finished, and onDestroyActionMode then clears the selections.
     * Otherwise the title shows the count, for example "3", and invalidate asks the callback to
     * prepare the menu again.
     */
    private void toggleItemSelection(int position, int itemPos) {
        adapter.toggleSelection(position, itemPos);
        int count = adapter.getSelectedItemCount();

        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }

        adapter.updateHandleIvState();
    }

    /**
     * Besides handling a pause, this is the refresh used by the range dialog, item removal, the
     * broadcast receiver, onResume and the remove action. The adapter reloads before the title is
     * set, so the title counts the reloaded list.
     */
    @Override
    public void onPlaybackPaused() {
        super.onPlaybackPaused();
        adapter.updateList();
        updateTitle();
    }

    @Override
    public void onMetadataRefreshed() {
        Logger.d(TAG, "updateListExceptLoadList");
        super.onMetadataRefreshed();
        // Unlike onPlaybackPaused, this calls updateListExceptLoadList rather than updateList and
        // leaves the title unchanged.
        adapter.updateListExceptLoadList();
    }

    /**
     * Builds the title as "<recents name> (<n songs>)" from the adapter's basic item count. With
     * 12 songs, the song_n plural is chosen for quantity 12. The adapter must already exist.
     */
    public void updateTitle() {
        int itemCount = adapter.getBasicItemCount();
        setTitle(String.format("%s (%s)",
                getString(R.string.playlist_name_recents),
                getResources().getQuantityString(R.plurals.song_n, itemCount, itemCount)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_song_list);
        // The bottom sheet is set up before the permission check, so it is initialised even when
        // the activity closes right away.
        super.initBottomSheet();

        // Without storage permission the activity finishes before the adapter, receiver and views
        // are created. onResume repeats this check.
        if (!hasStoragePermission()) {
            Logger.d(TAG, "external storage permission is not granted!!!");
            finish();
            return;
        }

        initializeToolbar();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        onToolbarInitialized();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The list's bottom padding follows whether the sheet is hidden, so the last rows stay
        // clear of it. If the sheet starts settling or expands while items are selected, the
        // action mode is ended, which clears the selection.
        setSheetStateListener(new BottomSheetStateListener() {
            @Override
            public void onStateChanged(int newState) {
                Logger.d(TAG, "onStateChanged, newState: " + newState);
                recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(),
                        newState == BottomSheetBehavior.STATE_HIDDEN ? AlbumArtUris.BOTTOM_PADDING_HIDDEN : AlbumArtUris.BOTTOM_PADDING_VISIBLE);
                if (adapter.getSelectedItemCount() > 0 &&
                        (newState == BottomSheetBehavior.STATE_SETTLING || newState == BottomSheetBehavior.STATE_EXPANDED)) {
                    actionMode.finish();
                }
            }
        });

        // Icon taps and row long-presses both enter selection through enableActionMode.
        adapter = new SongListAdapter(this, new MyHeaderRecyclerViewAdapter.SelectAdapterListener() {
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

        // After the adapter removes an item, the list and title are reloaded.
        adapter.setOnItemRemoveListener(new MyHeaderRecyclerViewAdapter.OnItemRemoveListener() {
            @Override
            public void onItemRemoved() {
                onPlaybackPaused();
            }
        });

        // recents playlist
        adapter.setPlaylistId(Playlist.PLAYLIST_TYPE_RECENT_PLAYED);
        adapter.setShowNativeAd(false);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(this));

        actionModeCallback = new ActionModeCallback();
        // Only broadcasts whose history type equals PLAY_HISTORY_RECENT trigger a reload. A
        // missing extra reads as 0.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int type = intent.getIntExtra(MediaPlayerService.EXTRA_PLAY_HISTORY_TYPE, 0);
                if (type == MediaPlayerService.PLAY_HISTORY_RECENT) {
                    onPlaybackPaused();
                }
            }
        };

        // delete old history
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs on a separate thread that nothing joins, so the list load in onResume
                // is not ordered after the pruning.
                RecentPlayHistoryTable.getInstance(getApplicationContext()).deleteOldEntries(getApplicationContext());
            }
        });
        th.start();

        listFrame = findViewById(R.id.list_frame);
        controlContainer = findViewById(R.id.control_container);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_recents, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * These menu actions apply to every song in the list (adapter.getSongs()), not to a selection.
     * Play-next and add-to-queue call playNext only when the PlaylistManager call returns true.
     * Share returns immediately, and the other cases fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case R.id.menu_search:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case R.id.menu_play_next:
                if (PlaylistManager.getInstance(getApplicationContext()).insertNext(adapter.getSongs()))
                    playNext();
                break;
            case R.id.menu_add_to_queue:
                if (PlaylistManager.getInstance(getApplicationContext()).addToQueue(adapter.getSongs()))
                    playNext();
                break;
            case R.id.menu_add_to_playlist:
                ArrayList<Song> songs = adapter.getSongs();
                // Copies the ids in list order into a long array sent as "audio_ids"; for example,
                // 3 songs give an array of length 3.
                long[] songIds = new long[songs.size()];
                for (int i = 0; i < songs.size(); ++i)
                    songIds[i] = songs.get(i).songId;
                Intent intent = new Intent(this, ChoosePlaylistActivity.class);
                intent.putExtra("audio_ids", songIds);
                startActivity(intent);
                break;
            case R.id.menu_share:
                ShareHelper.shareSongs(this, adapter.getSongs());
                return true;
            case R.id.menu_history_range:
                showHistoryRangeDialog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The permission check is repeated here because permission can be revoked while the activity
     * is in the background. Every return to the foreground reloads the list through
     * onPlaybackPaused.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Analytics.putValue("last_activity", getClass().getSimpleName());

        if (!hasStoragePermission()) {
            Logger.d(TAG, "external storage permission is not granted!!!");
            finish();
            return;
        }

        onPlaybackPaused();
    }

    @Override
    protected void onStart() {
        // The receiver is registered only between onStart and onStop, so broadcasts sent while the
        // activity is stopped are not received; the reload in onResume covers that gap.
        super.onStart();
        // register BroadcastReceiver
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter(MediaPlayerService.ACTION_PLAY_HISTORY_UPDATE));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }

    private class ActionModeCallback implements ActionMode.Callback {

        /**
         * Used by the remove action. Finishing the mode first clears the selection, and the reload
         * then shows the list without the removed rows.
         */
        private void finishActionModeAndRefresh(final ActionMode mode) {
            mode.finish();
            onPlaybackPaused();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_title_playlist_song_list, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false leaves the menu unchanged when invalidate is called.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // The play-next, queue and playlist actions finish the mode right after dispatching.
            // Remove finishes only from the adapter's completion callback, so the selection stays
            // until removal is done. Share leaves the mode open.
            switch (item.getItemId()) {
                case R.id.menu_play_next:
                    adapter.playNextSelectedItems();
                    mode.finish();
                    return true;
                case R.id.menu_add_to_queue:
                    adapter.addToQueueSelectedItems();
                    mode.finish();
                    return true;
                case R.id.menu_remove:
                    adapter.removeSelectedItemsFromPlaylist(() -> finishActionModeAndRefresh(mode));
                    return true;
                case R.id.menu_select_all:
                    // Select-all works as a toggle. When everything is already selected, finishing
                    // the mode clears all selections; otherwise the title shows the new count.
                    if (adapter.isAllSelected()) {
                        actionMode.finish();
                    } else {
                        adapter.selectAllItems();
                        actionMode.setTitle(String.valueOf(adapter.getSelectedItemCount()));
                    }
                    return true;
                case R.id.menu_add_to_playlist:
                    adapter.addToPlaylistSelectedItems();
                    mode.finish();
                    return true;
                case R.id.menu_share:
                    ShareHelper.shareSongs(RecentPlaylistSongListActivity.this, adapter.getSelectedSongs());
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Logger.d(TAG, "onDestroyActionMode tag: " + mode.getTag());
            adapter.clearSelections();
            actionMode = null;
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.resetAnimationIndex();
                }
            });
        }
    }
}
