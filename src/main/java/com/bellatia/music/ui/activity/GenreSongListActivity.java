/*
 * Shows the songs of one genre and lets the user act on all of them through the options menu or on
 * a chosen subset through a contextual action mode. onCreate resolves the genre from the launching
 * intent, either as a serialized Genre or by looking up a "genre_id" through SongLoader, and
 * finishes the screen if neither yields one. Row long-clicks and icon clicks start the action
 * mode, and the shared actionMode field stays non-null until onDestroyActionMode clears it.
 * Playback callbacks, onResume and bottom-sheet state changes refresh the adapter, adjust list
 * padding, or end the selection.
 */
package com.bellatia.music.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.bellatia.libjee.ui.DialogUtils;
import com.bellatia.music.R;
import com.bellatia.music.core.data.Genre;
import com.bellatia.music.core.data.Song;
import com.bellatia.music.ui.activity.base.FullPlayerBaseActivity;
import com.bellatia.music.ui.adapter.MyHeaderRecyclerViewAdapter;
import com.bellatia.music.ui.adapter.MyLinearLayoutManager;
import com.bellatia.music.ui.adapter.SongListAdapter;
import com.bellatia.music.utils.AlbumArtUris;
import com.bellatia.music.utils.Application;

import java.util.ArrayList;

import common.Logger;

import playlist.PlaylistManager;
import loader.SongLoader;

import helper.ShareHelper;

import analytics.Analytics;

public class GenreSongListActivity extends FullPlayerBaseActivity {

    private static final String TAG = "GenreSongListActivity";

    /**
     * Set once in onCreate; when it stays null the adapter and action-mode callback are never
     * built and the screen finishes.
     */
    private Genre genre;
    private SongListAdapter songListAdapter;
    private SongLoader songRepository;
    private ActionModeCallbackImpl actionModeCallback;
    /**
     * Non-null only while a contextual selection is showing; onDestroyActionMode resets it so the
     * next selection starts a new mode.
     */
    private ActionMode actionMode;

    /**
     * Both row callbacks arrive here, so the first click starts the mode and every click,
     * including that first one, toggles one item.
     */
    private void enableActionMode(int position, int itemPos) {
        Logger.d(TAG, "enableActionMode: " + position + ", itemPos: " + itemPos);

        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }

        toggleItemSelection(position, itemPos);
    }

    /**
     * Ending the mode at zero routes through onDestroyActionMode, which clears the selection and
     * nulls actionMode; for example, unselecting the only selected row gives count 0 and closes
     * the bar instead of titling it "0".
     */
    private void toggleItemSelection(int position, int itemPos) {
        songListAdapter.toggleSelection(position, itemPos);
        final int count = songListAdapter.getSelectedItemCount();

        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
            // Invalidating asks the mode to re-prepare its menu after the count change.
            actionMode.invalidate();
        }
    }

    @Override
    protected void onNativeAdLoaded(int position) {
        Logger.d(TAG, "onNativeAdLoaded");
        // The adapter may be absent when no genre was resolved, so ads are only handed over once
        // it exists; which ad list it gets depends on Application.isAdxEnabled.
        if (songListAdapter != null) {
            if (Application.isAdxEnabled()) {
                songListAdapter.setAdxNativeAds(adxNativeAds);
            } else {
                songListAdapter.setAdmobNativeAds(admobNativeAds);
            }
        }
        super.onNativeAdLoaded(position);
    }

    @Override
    public void onPlaybackPaused() {
        super.onPlaybackPaused();
        // Refreshes rows so the adapter can reflect the current playback state; onResume also
        // calls this to resync after returning to the screen.
        songListAdapter.updateList();
    }

    @Override
    public void onMetadataRefreshed() {
        Logger.d(TAG, "updateListExceptLoadList");
        super.onMetadataRefreshed();
        songListAdapter.updateListExceptLoadList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set while the base class's
        // onCreate runs.
        activityType = 5;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre_song_list);
        super.initBottomSheet();

        // Without storage permission the song data cannot be read, so the screen closes before
        // building any views.
        if (!hasStoragePermission()) {
            Logger.d(TAG, "external storage permission is not granted!!!");
            finish();
            return;
        }

        initializeToolbar();

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        // toolbar menu click 시 완전히 close 되도록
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

                // Only the bottom padding changes: any state other than STATE_HIDDEN reserves room
                // for the visible sheet, and hidden uses the smaller value.
                recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                        recyclerView.getPaddingRight(),
                        (newState != BottomSheetBehavior.STATE_HIDDEN ? AlbumArtUris.BOTTOM_PADDING_VISIBLE
                                : AlbumArtUris.BOTTOM_PADDING_HIDDEN));

                // An open selection is ended when the sheet starts settling or expands, so the
                // contextual bar does not stay up over the expanding player.
                if (songListAdapter.getSelectedItemCount() > 0 && (newState == BottomSheetBehavior.STATE_SETTLING
                        || newState == BottomSheetBehavior.STATE_EXPANDED)) {
                    actionMode.finish();
                }
            }
        });

        recyclerView = findViewById(R.id.recycler_view);

        songRepository = new SongLoader(getContentResolver());

        Intent intent = getIntent();
        if (intent != null) {
            // A full serialized Genre takes precedence; a bare id is resolved through the loader,
            // and the default of -1 means the extra could not be read as a long, so no lookup
            // happens.
            if (intent.hasExtra("genre")) {
                genre = (Genre) intent.getSerializableExtra("genre");
            } else if (intent.hasExtra("genre_id")) {
                long genreId = intent.getLongExtra("genre_id", -1);
                if (genreId != -1) {
                    genre = songRepository.getGenre(genreId);
                }
            }
            if (genre != null) {
                setTitle(genre.genreName);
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
                // Gives the adapter the genre id it uses when building the list.
                songListAdapter.setGenreId(genre.genreId);
                recyclerView.setAdapter(songListAdapter);
                recyclerView.setLayoutManager(new MyLinearLayoutManager(this));
                actionModeCallback = new ActionModeCallbackImpl();
            }
        }

        if (genre == null) {
            finish();
        }

        adViewLayout = findViewById(R.id.adview_full_player);
        nativeAdLayout = findViewById(R.id.native_ad_container);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_genre_song_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_playlist:
                // Collects every song id in list order; for example, three songs give a long[3]
                // holding their three ids, passed as "audio_ids".
                ArrayList<Song> songList = songListAdapter.getSongs();
                long[] ids = new long[songList.size()];
                for (int i = 0; i < songList.size(); i++) {
                    ids[i] = songList.get(i).songId;
                }

                Intent playlistIntent = new Intent(this, ChoosePlaylistActivity.class);
                playlistIntent.putExtra("audio_ids", ids);
                startActivity(playlistIntent);
                break;
            case R.id.menu_play_next:
                // playNext is only triggered when the playlist manager reports that the insert
                // succeeded; the queue case below follows the same pattern.
                if (PlaylistManager.getInstance(getApplicationContext()).insertNext(songListAdapter.getSongs())) {
                    playNext();
                }
                break;
            case R.id.menu_add_play_queue:
                if (PlaylistManager.getInstance(getApplicationContext()).addToQueue(songListAdapter.getSongs())) {
                    playNext();
                }
                break;
            case R.id.menu_delete:
                DialogUtils.showConfirmDialog(this, null,
                        getString(R.string.dialog_delete_songs_message, genre.genreName),
                        getString(R.string.action_delete),
                        getString(android.R.string.cancel), true, new DialogUtils.ConfirmDialogListener() {
                            @Override
                            public void onClickNegativeButton() {
                            }

                            @Override
                            public void onClickPositiveButton() {
                                // deleteSongs returns 1 on success, and the same songs are then
                                // removed from the playlist, with playback moving on if the
                                // manager reports it was affected; -1 shows a no-permission
                                // message. The screen finishes whatever the result, even for an
                                // empty list.
                                ArrayList<Song> songs = songListAdapter.getSongs();
                                if (songs != null && songs.size() > 0) {
                                    int ret = songRepository.deleteSongs(GenreSongListActivity.this, songs);
                                    if (ret == 1) {
                                        if (PlaylistManager.getInstance(getApplicationContext()).removeSongs(songs)) {
                                            playNext();
                                        }
                                    } else if (ret == -1) {
                                        Toast.makeText(getBaseContext(), R.string.msg_no_permission, Toast.LENGTH_LONG).show();
                                    }
                                }
                                finish();
                            }

                            @Override
                            public void onCancel() {
                            }
                        }
                );

                break;
            case R.id.menu_share:
                ShareHelper.shareSongs(this, songListAdapter.getSongs());
                break;
            case R.id.menu_search:
                Intent searchIntent = new Intent(this, SearchActivity.class);
                startActivity(searchIntent);
                break;
        }

        // Every item is still passed to the base class after it is handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.putValue("last_activity", getClass().getSimpleName());

        onPlaybackPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs the contextual bar: every action works on the adapter's selected songs, and most end
     * the mode once done.
     */
    private class ActionModeCallbackImpl implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_add_playlist:
                    songListAdapter.addToPlaylistSelectedItems();
                    mode.finish();
                    return true;
                case R.id.menu_play_next:
                    songListAdapter.playNextSelectedItems();
                    mode.finish();
                    return true;
                case R.id.menu_add_play_queue:
                    songListAdapter.addToQueueSelectedItems();
                    mode.finish();
                    return true;
                // The mode is ended only after the adapter reports the deletion through onDeleted,
                // which then refreshes the list.
                case R.id.menu_delete:
                    songListAdapter.deleteSelectedItems(new MyHeaderRecyclerViewAdapter.OnSelectedItemRemoveListener() {
                        @Override
                        public void onDeleted() {
                            mode.finish();
                            onPlaybackPaused();
                        }
                    });
                    return true;
                // Acts as a toggle: when everything is already selected the mode ends and clears
                // the selection; otherwise all rows are selected and the title shows the new
                // count.
                case R.id.menu_select_all:
                    if (songListAdapter.isAllSelected()) {
                        actionMode.finish();
                    } else {
                        songListAdapter.selectAllItems();
                        actionMode.setTitle(String.valueOf(songListAdapter.getSelectedItemCount()));
                    }
                    return true;
                // Sharing leaves the mode and the selection open.
                case R.id.menu_share:
                    ShareHelper.shareSongs(GenreSongListActivity.this, songListAdapter.getSelectedSongs());
                    return true;
            }

            // Unhandled ids return false so the click is not consumed here.
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_genre_song_list_context, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu built in onCreateActionMode was not changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Logger.d(TAG, "onDestroyActionMode tag: " + mode.getTag());
            // Clearing here covers every exit path, whether from back, a finished action, or a
            // zero count.
            songListAdapter.clearSelections();
            actionMode = null;
            // The animation index is reset later through the view's message queue instead of
            // immediately.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    songListAdapter.resetAnimationIndex();
                }
            });
        }
    }
}
