/*
 * Shows the songs played most within a chosen period, grouped under headers by play count, and
 * lets the user act on the whole list or on a selection of it. loadData reads the list from
 * MostPlayHistoryTable for the period stored in AppSettings. It adds a header wherever playedCount
 * changes and installs a fresh SimpleSectionedRecyclerViewAdapter that wraps the one long-lived
 * songAdapter. onPlaybackPaused serves as the general refresh of list and title, so it follows
 * every loadData. Icon taps and long-presses open an ActionMode that SelectionActionModeCallback
 * drives. A local receiver, live between onStart and onStop, reloads when the service reports a
 * most-played history change.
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.bellatia.libjee.ui.DialogUtils;
import com.bellatia.music.R;
import com.bellatia.music.core.data.Playlist;
import com.bellatia.music.core.data.Song;
import com.bellatia.music.db.MostPlayHistoryTable;
import com.bellatia.music.service.MediaPlayerService;
import com.bellatia.music.ui.activity.base.FullPlayerBaseActivity;
import com.bellatia.music.ui.adapter.MyHeaderRecyclerViewAdapter;
import com.bellatia.music.ui.adapter.MyLinearLayoutManager;
import com.bellatia.music.ui.adapter.SimpleSectionedRecyclerViewAdapter;
import com.bellatia.music.ui.adapter.SongListAdapter;
import com.bellatia.music.utils.AlbumArtUris;

import analytics.Analytics;

import androidx.appcompat.view.ActionMode;

import playlist.PlaylistManager;

import java.util.ArrayList;
import java.util.List;

import common.Logger;

import settings.AppSettings;

import helper.ShareHelper;

public class MostPlaylistSongListActivity extends FullPlayerBaseActivity {

    /**
     * Rebuilt on every loadData call; toggleSelection reads it to map adapter positions, so it
     * must exist before any selection starts.
     */
    private SimpleSectionedRecyclerViewAdapter sectionedAdapter;
    /**
     * Created once in onCreate and reused by every sectioned adapter, so selection and list state
     * survive reloads.
     */
    private SongListAdapter songAdapter;

    /**
     * Null whenever no selection mode is running; onDestroyActionMode resets it so the next tap
     * starts a new mode.
     */
    private ActionMode actionMode;
    private SelectionActionModeCallback actionModeCallback;

    private BroadcastReceiver broadcastReceiver;

    /**
     * Starts the mode only if none is running, so further taps join the same mode. The mode must
     * exist before toggleSelection runs, because toggleSelection calls finish or setTitle on it.
     */
    private void enableActionMode(int position, int itemPos) {
        Logger.d("MostPlaylistSongListActivity", "enableActionMode: " + position + ", itemPos: " + itemPos);

        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        toggleSelection(position, itemPos);
    }

    // Run on UI thread
    private void loadData() {
        Logger.d("MostPlaylistSongListActivity", "loadData");
        Context context = getApplicationContext();

        // The query runs synchronously on the calling thread, with the period in days taken from
        // settings.
        ArrayList<Song> items = MostPlayHistoryTable.getInstance(context)
                .getMostPlayedSongList(context, AppSettings.getMostPlayPeriod(context));

        List<SimpleSectionedRecyclerViewAdapter.Section> sections = new ArrayList<>();
        // Starting at 0 gives the first song a header unless its count is 0. A header is added at
        // each change, so counts 5,5,3,3,3,1 give headers at positions 0, 2 and 5; equal counts
        // are grouped only when they sit next to each other.
        int prevPlayedCount = 0;
        for (int i = 0; i < items.size(); i++) {
            Song song = items.get(i);
            if (prevPlayedCount != song.playedCount) {
                sections.add(new SimpleSectionedRecyclerViewAdapter.Section(i,
                        getString(R.string.most_play_playedcount_fmt, song.playedCount)));
                prevPlayedCount = song.playedCount;
            }
        }

        //Add your adapter to the sectionAdapter
        SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
        // The new sectioned adapter replaces whatever adapter the RecyclerView had, including the
        // plain songAdapter set in onCreate.
        sectionedAdapter = new SimpleSectionedRecyclerViewAdapter(this,
                R.layout.row_list_section, R.id.section_text_tv, songAdapter, AppSettings.getListStyle(context));
        sectionedAdapter.setSections(sections.toArray(dummy));

        //Apply this adapter to the RecyclerView
        recyclerView.setAdapter(sectionedAdapter);
    }

    private void showPeriodDialog() {
        Resources r = getResources();
        // The order of these five labels must match the index mapping in both switches below.
        CharSequence[] items = new CharSequence[]{
                r.getQuantityString(R.plurals.most_play_period_duration, 7, 7),
                r.getQuantityString(R.plurals.most_play_period_duration_month, 1, 1),
                r.getQuantityString(R.plurals.most_play_period_duration_month, 3, 3),
                r.getQuantityString(R.plurals.most_play_period_duration_month, 6, 6),
                r.getQuantityString(R.plurals.most_play_period_duration_year, 1, 1)
        };
        int period = AppSettings.getMostPlayPeriod(getApplicationContext());
        int selected = 0;
        // Maps the stored period in days to a list index; any value other than the five listed
        // leaves index 0, the 7-day entry, preselected.
        switch (period) {
            case 7:
                selected = 0;
                break;
            case 30:
                selected = 1;
                break;
            case 90:
                selected = 2;
                break;
            case 180:
                selected = 3;
                break;
            case 365:
                selected = 4;
                break;
        }
        DialogUtils.showSingleChoiceDialog(this,
                getString(R.string.most_play_set_period_dialog_title),
                items,
                selected,
                true,
                new DialogUtils.SingleChoiceListener() {
                    @Override
                    public void onChoiceSelected(int item) {
                        // An index outside 0–4 falls back to 30 days.
                        int period = 30;
                        switch (item) {
                            case 0:
                                period = 7;
                                break;
                            case 1:
                                period = 30;
                                break;
                            case 2:
                                period = 90;
                                break;
                            case 3:
                                period = 180;
                                break;
                            case 4:
                                period = 365;
                                break;
                        }
                        // The new period is saved before loadData, because loadData reads it back
                        // from settings.
                        AppSettings.setMostPlayPeriod(getApplicationContext(), period);

                        loadData();
                        onPlaybackPaused();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    private void toggleSelection(int position, int itemPos) {
        // Converts the adapter position with the header offsets before handing it to songAdapter.
        int sectionedPosition = sectionedAdapter.positionToSectionedPosition(position);
        Logger.d("MostPlaylistSongListActivity", "toggleSelection, position: " + sectionedPosition + ", itemPos: " + itemPos + " (after positionToSectionedPosition)");
        songAdapter.toggleSelection(sectionedPosition, itemPos);
        int count = songAdapter.getSelectedItemCount();

        // Zero selected items means the last selection was just cleared. The mode is handed to
        // actionMode.finish() instead of showing a count of 0.
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }
        // Runs after the count check in both branches, including after the mode has been finished.
        songAdapter.updateHandleIvState();
    }

    /**
     * Besides the playback pause itself, this serves as the refresh that reloads songAdapter and
     * recounts the title.
     */
    @Override
    public void onPlaybackPaused() {
        super.onPlaybackPaused();
        songAdapter.updateList();
        updateTitle();
    }

    @Override
    public void onMetadataRefreshed() {
        Logger.d("MostPlaylistSongListActivity", "updateListExceptLoadList");
        super.onMetadataRefreshed();
        // Refreshes item details without reloading the list itself.
        songAdapter.updateListExceptLoadList();
    }

    public void updateTitle() {
        // The title is the most-played title string followed by the plural song-count text in
        // parentheses, built from getBasicItemCount.
        int count = songAdapter.getBasicItemCount();
        setTitle(String.format("%s (%s)", getString(R.string.title_most_playlist), getResources().getQuantityString(R.plurals.number_of_songs_plural, count, count)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_most_playlist_song_list);
        // The bottom sheet is set up before the permission check, so it exists even when the
        // activity closes straight away.
        super.initBottomSheet();

        // Without storage permission the activity finishes before any adapter is built; onResume
        // repeats the same check.
        if (!hasStoragePermission()) {
            Logger.d("MostPlaylistSongListActivity", "external storage permission is not granted!!!");
            finish();
            return;
        }

        initializeToolbar();
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        setupToolbarStyle();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setSheetStateListener(new BottomSheetStateListener() {
            @Override
            public void onStateChanged(int newState) {
                Logger.d("MostPlaylistSongListActivity", "onStateChanged, newState: " + newState);
                // Bottom padding switches between two constants depending on whether the sheet is
                // hidden.
                int bottomPadding = newState == BottomSheetBehavior.STATE_HIDDEN ?
                        AlbumArtUris.BOTTOM_PADDING_HIDDEN :
                        AlbumArtUris.BOTTOM_PADDING_VISIBLE;

                recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                        recyclerView.getPaddingRight(), bottomPadding);

                // If items are selected while the sheet expands or is settling, actionMode.finish() is
                // called so selection does not continue under the full player.
                if (songAdapter.getSelectedItemCount() > 0 &&
                        (newState == BottomSheetBehavior.STATE_EXPANDED
                                || newState == BottomSheetBehavior.STATE_SETTLING)) {
                    actionMode.finish();
                }
            }
        });

        // Both the icon click and the row long-click enter selection mode through
        // enableActionMode.
        songAdapter = new SongListAdapter(this, new MyHeaderRecyclerViewAdapter.SelectAdapterListener() {
            @Override
            public void onIconClicked(int position, int itemPos) {
                Logger.d("MostPlaylistSongListActivity", "onIconClicked: " + position + ", itemPos: " + itemPos);
                enableActionMode(position, itemPos);
            }

            @Override
            public void onRowLongClicked(int position, int itemPos) {
                Logger.d("MostPlaylistSongListActivity", "onRowLongClicked: " + position + ", itemPos: " + itemPos);
                enableActionMode(position, itemPos);
            }
        });
        // A removal reloads the adapter list and the title count through onPlaybackPaused.
        songAdapter.setOnItemRemoveListener(new MyHeaderRecyclerViewAdapter.OnItemRemoveListener() {
            @Override
            public void onItemRemoved() {
                onPlaybackPaused();
            }
        });
        songAdapter.setPlaylistId(Playlist.PLAYLIST_TYPE_MOST_PLAYED);
        songAdapter.setShowNativeAd(false);
        // Assigned here rather than earlier, so the sheet listener above must not fire before this
        // point.
        recyclerView = findViewById(R.id.vertical_recycler_view);
        recyclerView.setAdapter(songAdapter);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(this));

        // The callback must exist before any tap can call enableActionMode.
        actionModeCallback = new SelectionActionModeCallback();

        // Needs songAdapter and recyclerView from the steps above.
        loadData();

        // Created here but registered only in onStart; intents without the extra read as type 0
        // and are ignored.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int intentPlayHistoryType = intent.getIntExtra(MediaPlayerService.EXTRA_PLAY_HISTORY_TYPE, 0);
                if (intentPlayHistoryType == MediaPlayerService.PLAY_HISTORY_MOST) {
                    loadData();
                    onPlaybackPaused();
                }
            }
        };

        // Cleanup runs on a background thread and nothing waits for it; the loadData above has
        // already run before it starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MostPlayHistoryTable table = MostPlayHistoryTable.getInstance(getApplicationContext());
                table.cleanUp(getApplicationContext());
            }
        }).start();

        // Both ad containers are fields of the base class.
        mAdContainerLayout = findViewById(R.id.admob_container);
        mAdBottomContainerLayout = findViewById(R.id.admob_bottom_container);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_most_playlist_song_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // These menu actions work on every song in the adapter, while the action-mode menu works
        // on the selection only.
        switch (item.getItemId()) {
	        case R.id.menu_set_period:
	        	showPeriodDialog();
	        	break;
            case R.id.menu_search:
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_share:
                ShareHelper.shareSongs(this, songAdapter.getSongs());
                break;
            case R.id.menu_add_to_playlist_items: {
                ArrayList<Song> songs = songAdapter.getSongs();
                // Song ids go to the playlist chooser as a long array under the "audio_ids" extra.
                long[] songIds = new long[songs.size()];
                for (int i = 0; i < songs.size(); i++) {
                    Song song = songs.get(i);
                    songIds[i] = song.songId;
                }
                intent = new Intent(MostPlaylistSongListActivity.this, ChoosePlaylistActivity.class);
                intent.putExtra("audio_ids", songIds);
                startActivity(intent);
                break;
            }
            case R.id.menu_add_to_queue_items: {
                PlaylistManager plm = PlaylistManager.getInstance(getApplicationContext());
                // playNext runs only when addToQueue reports success; insertNext below works the
                // same way.
                if (plm.addToQueue(songAdapter.getSongs()))
                    playNext();
                break;
            }
            case R.id.menu_play_next_items: {
                PlaylistManager plm = PlaylistManager.getInstance(getApplicationContext());
                if (plm.insertNext(songAdapter.getSongs()))
                    playNext();
                break;
            }
        }
        // Every branch falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.putValue("last_activity", getClass().getSimpleName());
        Logger.d("MostPlaylistSongListActivity", "call updateList in onResume");
        if (!hasStoragePermission()) {
            Logger.d("MostPlaylistSongListActivity", "external storage permission is not granted!!!");
            finish();
            return;
        }
        // Reloading on every resume picks up plays recorded while the screen was away.
        loadData();
        onPlaybackPaused();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so broadcasts arrive only while the activity is
        // visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(MediaPlayerService.ACTION_PLAY_HISTORY_UPDATE));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onStop();
    }

    /**
     * Selection-mode callback. onCreateActionMode inflates the action menu, onActionItemClicked handles its items, and onDestroyActionMode tears down
     * the selection.
     */
    private class SelectionActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_most_playlist_song_list_action, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Finishing the mode after an action triggers onDestroyActionMode, which clears
                // the selection.
                case R.id.menu_add_to_queue_items:
                    songAdapter.addToQueueSelectedItems();
                    mode.finish();
                    return true;
                case R.id.menu_play_next_items:
                    songAdapter.playNextSelectedItems();
                    mode.finish();
                    return true;
                case R.id.menu_add_to_playlist_items:
                    songAdapter.addToPlaylistSelectedItems();
                    mode.finish();
                    return true;
                case R.id.menu_delete_items:
                    // The mode finishes and the list reloads only through the callback the adapter
                    // runs after removal.
                    songAdapter.removeSelectedItemsFromPlaylist(() -> finishAndRefresh(mode));
                    return true;
                case R.id.menu_share:
                    // Sharing leaves the mode open with the selection intact.
                    ShareHelper.shareSongs(MostPlaylistSongListActivity.this, songAdapter.getSelectedSongs());
                    return true;
                case R.id.menu_select_all:
                    // Select-all works as a toggle: when everything is already selected, it ends
                    // the mode, and onDestroyActionMode then clears the selection.
                    if (songAdapter.isAllSelected()) {
                        actionMode.finish();
                    } else {
                        songAdapter.selectAllItems();
                        // The title shows the new count, which is now the full list.
                        actionMode.setTitle(String.valueOf(songAdapter.getSelectedItemCount()));
                    }
                    return true;
                default:
                    break;
            }
            // Ids not handled here return false so they are not consumed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Logger.d("MostPlaylistSongListActivity", "onDestroyActionMode tag: " + mode.getTag());
            // Clearing selections and nulling actionMode lets the next tap start a fresh mode.
            songAdapter.clearSelections();
            actionMode = null;
            // The animation reset is posted, so it runs after the current UI-thread work instead
            // of during teardown.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    songAdapter.resetAnimationIndex();
                }
            });
        }

        /**
         * The mode finishes before the reload, so the selection is already cleared when the new
         * adapter is built.
         */
        private void finishAndRefresh(ActionMode mode) {
            mode.finish();
            loadData();
            onPlaybackPaused();
        }
    }

}
