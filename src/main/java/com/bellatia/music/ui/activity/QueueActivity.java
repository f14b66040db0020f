/*
 * Shows the play queue held by the PlaylistManager singleton in a RecyclerView backed by a
 * SongQueueAdapter, with drag reordering always on and a bottom-sheet player. Selection follows
 * one path: enableActionMode opens a support action mode on the first selection,
 * toggleItemSelection ends it at a count of zero, and onDestroyActionMode clears state. Player
 * callbacks for pause and player events, plus onResume, reload the adapter and the title.
 * onAudioStopped scrolls to the current queue position, and clearQueue empties the queue, stops
 * audio and closes the screen.
 */
package com.bellatia.music.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.bellatia.music.R;
import com.bellatia.music.core.data.Song;
import com.bellatia.music.ui.activity.base.FullPlayerBaseActivity;
import com.bellatia.music.ui.adapter.HeaderRecyclerViewAdapterV2;
import com.bellatia.music.ui.adapter.MyHeaderRecyclerViewAdapter;
import com.bellatia.music.ui.adapter.MyLinearLayoutManager;
import com.bellatia.music.ui.adapter.SongQueueAdapter;
import com.bellatia.music.utils.AlbumArtUris;

import androidx.appcompat.view.ActionMode;

import java.util.ArrayList;

import util.FeatureFlags;

import common.Logger;
import common.PageType;

import playlist.PlaylistManager;

import helper.ItemTouchCallback;
import helper.OnStartDragListener;
import helper.ShareHelper;

import analytics.Analytics;

public class QueueActivity extends FullPlayerBaseActivity {
    private static final String TAG = "QueueActivity";

    private SongQueueAdapter queueAdapter;
    /**
     * Null while no selection mode is open; enableActionMode sets it and onDestroyActionMode
     * clears it.
     */
    private ActionMode actionMode;
    private QueueActionModeCallback actionModeCallback;
    private ItemTouchHelper itemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue);

        super.initBottomSheet();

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

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Gives the full player's toolbar this screen's menu resource.
        setFullPlayerToolbarMenuId(R.menu.menu_activity_full_player);

        setSheetStateListener(new BottomSheetStateListener() {
            @Override
            public void onStateChanged(int newState) {
                Logger.d(TAG, "onStateChanged, newState: " + newState);
                recyclerView.setPadding(
                        recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(),
                        newState == BottomSheetBehavior.STATE_HIDDEN ? AlbumArtUris.BOTTOM_PADDING_HIDDEN : AlbumArtUris.BOTTOM_PADDING_VISIBLE);

                // The count is above zero only after enableActionMode has assigned actionMode, so
                // finish() is never called on null here.
                if (queueAdapter.getSelectedItemCount() > 0) {
                    if (newState == BottomSheetBehavior.STATE_SETTLING || newState == BottomSheetBehavior.STATE_EXPANDED) {
                        actionMode.finish();
                    }
                }
            }
        });

        queueAdapter = new SongQueueAdapter(this, new MyHeaderRecyclerViewAdapter.SelectAdapterListener() {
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
        queueAdapter.setOnStartDragListener(new OnStartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                itemTouchHelper.startDrag(viewHolder);
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setAdapter(queueAdapter);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(this));

        // The last flag is always true here, so every queue row can be dragged, unlike playlist id
        // 0 on the playlist screen.
        ItemTouchCallback itemTouchCallback = new ItemTouchCallback(queueAdapter, HeaderRecyclerViewAdapterV2.TYPE_BASIC, false, true);
        itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        actionModeCallback = new QueueActionModeCallback();
        // Runs after the adapter exists; calling onAudioStopped here scrolls the list to the
        // current song when the screen opens.
        updateTitle();
        onAudioStopped();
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
     * Deselecting the last row makes the count 0 and calls finish(); otherwise the count is passed to
     * setTitle().
     */
    private void toggleItemSelection(int position, int itemPos) {
        queueAdapter.toggleSelection(position, itemPos);
        int count = queueAdapter.getSelectedItemCount();
        if (count == 0) {
            // finish() triggers onDestroyActionMode, which clears selections and resets
            // actionMode.
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
            // invalidate() calls onPrepareActionMode, which returns false, so the menu stays as
            // built.
            actionMode.invalidate();
        }
        queueAdapter.updateHandleIvState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_activity_queue, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_create_playlist:
                // Collects every queued song id in order, e.g. ids 3, 9 and 5 give {3, 9, 5}, sent
                // as audio_ids to ChoosePlaylistActivity.
                final ArrayList<Song> songs = queueAdapter.getSongs();
                final long[] ids = new long[songs.size()];
                for (int i = 0; i < songs.size(); i++) {
                    ids[i] = songs.get(i).songId;
                }
                Intent intent = new Intent(this, ChoosePlaylistActivity.class);
                intent.putExtra("audio_ids", ids);
                startActivity(intent);
                break;
            case R.id.menu_clear_queue:
                clearQueue();
                break;
            case R.id.menu_share: {
                ShareHelper.shareSongs(this, queueAdapter.getSongs());
                break;
            }
        }
        // Every case breaks out to here, so the return value comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.putValue("last_activity", getClass().getSimpleName());
        // Unlike onCreate, resume does not check storage permission again; it only reloads the
        // list and title.
        onPlaybackPaused();
    }

    @Override
    public void onPlaybackPaused() {
        super.onPlaybackPaused();
        Logger.d(TAG, "updateList");
        queueAdapter.updateList();
        updateTitle();
    }

    @Override
    public void onPlayerEvent(PageType pageType) {
        // Player events are handled the same way as a pause: the adapter and the title count are
        // reloaded.
        super.onPlayerEvent(pageType);
        Logger.d(TAG, "updateList: " + pageType);
        queueAdapter.updateList();
        updateTitle();
    }

    @Override
    public void onMetadataRefreshed() {
        Logger.d(TAG, "updateListExceptLoadList");
        super.onMetadataRefreshed();
        // Metadata changes call updateListExceptLoadList, not the full updateList.
        queueAdapter.updateListExceptLoadList();
    }

    @Override
    public void onAudioStopped() {
        // Posted so the scroll runs after the current message. A position past the end is clamped,
        // e.g. position 5 in a 5-song queue becomes 4, and the row is placed 64 dp below the
        // list's top edge.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                PlaylistManager manager = PlaylistManager.getInstance(getApplicationContext());
                int currentPosition = manager.getCurrentPosition();
                int size = manager.getSongs().size();
                if (currentPosition >= size) {
                    currentPosition = size - 1;
                }
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(currentPosition, (int) FeatureFlags.dpToPx(64.0F));
            }
        });
    }

    public void clearQueue() {
        // The order is: clear the queue, stop playback, update the adapter, then close the screen.
        PlaylistManager.getInstance(getApplicationContext()).clear();
        stopAudio();

        queueAdapter.updateList(false);
        finish();
    }

    public void updateTitle() {
        // E.g. 3 queued songs give the playing_queue string followed by the quantity string for 3
        // in parentheses.
        int count = queueAdapter.getBasicItemCount();
        setTitle(String.format("%s (%s)", getString(R.string.playing_queue), getResources().getQuantityString(R.plurals.playing_queue_count, count, count)));
    }

    private class QueueActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The queue's action menu is used unchanged; no items are removed by id as on the
            // playlist screen.
            mode.getMenuInflater().inflate(R.menu.menu_activity_queue_cab, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_add_to_playlist:
                    queueAdapter.addToPlaylistSelectedItems();
                    mode.finish();
                    return true;
                case R.id.menu_play_next:
                    queueAdapter.playNextSelectedItems();
                    // Unlike add-to-playlist, this action reloads the list and title through
                    // onPlaybackPaused before the mode ends.
                    onPlaybackPaused();
                    mode.finish();
                    return true;
                case R.id.menu_remove_from_queue:
                    // Deletion reports completion through onDeleted, so the mode stays open until
                    // the adapter calls back.
                    queueAdapter.deleteSelectedItems(new MyHeaderRecyclerViewAdapter.OnSelectedItemRemoveListener() {
                        @Override
                        public void onDeleted() {
                            // the tag tells onDestroyActionMode that the mode ended by a deletion
                            mode.setTag("DELETE");
                            mode.finish();
                            onPlaybackPaused();
                        }
                    });
                    return true;
                case R.id.menu_select_all:
                    // Select-all acts as a toggle: when every row is already selected, ending the
                    // mode clears them all.
                    if (queueAdapter.isAllSelected()) {
                        actionMode.finish();
                    } else {
                        queueAdapter.selectAllItems();
                        actionMode.setTitle(String.valueOf(queueAdapter.getSelectedItemCount()));
                    }
                    return true;
                case R.id.menu_share: {
                    // Sharing keeps the mode open, so the selection survives the share.
                    ShareHelper.shareSongs(QueueActivity.this, queueAdapter.getSelectedSongs());
                    return true;
                }
            }

            // Returning false for unhandled items lets the framework process them.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Logger.d(TAG, "onDestroyActionMode tag: " + mode.getTag());
            Object tag = mode.getTag();
            // false is passed only when the tag equals "DELETE", meaning the mode ended through a
            // deletion; a null or any other tag passes true.
            queueAdapter.clearSelections(tag == null || !tag.equals("DELETE"));
            actionMode = null;

            // Posted to the RecyclerView's queue so it runs after this callback has returned.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    queueAdapter.resetAnimationIndex();
                }
            });
        }
    }
}
