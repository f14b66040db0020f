/*
 * Searches the library as the user types or submits in the toolbar SearchView, or when a search
 * intent arrives, and lets the user select results for batch actions. handleIntent stores the
 * query from ACTION_SEARCH or media play-from-search intents and submits it if the SearchView
 * exists. Because onCreate calls handleIntent before the options menu is built,
 * onCreateOptionsMenu applies the stored query field again. Every text change and every submit
 * goes to search, which passes the query to the adapter and adjusts the bottom padding; submits
 * are also saved as recent suggestions. A custom choose-one-song action switches the adapter to
 * song-only mode and hides the bottom sheet.
 */
package com.bellatia.music.ui.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import androidx.appcompat.widget.SearchView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.bellatia.music.R;
import com.bellatia.music.ui.activity.base.FullPlayerBaseActivity;
import com.bellatia.music.ui.adapter.MyHeaderRecyclerViewAdapter;
import com.bellatia.music.ui.adapter.MyLinearLayoutManager;
import com.bellatia.music.ui.adapter.SearchListAdapter;
import com.bellatia.music.utils.AlbumArtUris;

import util.FeatureFlags;

import common.Logger;

import helper.ShareHelper;

import analytics.Analytics;

public class SearchActivity extends FullPlayerBaseActivity {
    private static final String TAG = "SearchActivity";

    private SearchListAdapter adapter;
    private ActionMode actionMode;
    private SearchActionModeCallback actionModeCallback;

    private SearchView searchView;
    private String query;

    /**
     * Starts the action mode only when none is active, then toggles the row through the adapter.
     */
    private void enableActionMode(int position, int itemPos) {
        Logger.d(TAG, "enableActionMode: " + position + ", itemPos: " + itemPos);
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        toggleItemSelection(position, itemPos);
    }

    /**
     * Both search actions store the query, and setQuery(query, true) submits it, which goes
     * through onQueryTextSubmit to search. When searchView is still null, the query stays in the
     * field for onCreateOptionsMenu. Any other action is ignored.
     */
    private void handleIntent(final Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            Logger.d(TAG, "handleIntent, ACTION_SEARCH");
            query = intent.getStringExtra(SearchManager.QUERY);
            if (query != null && searchView != null) {
                searchView.setQuery(query, true);
            }
        } else if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(action)) {
            query = intent.getStringExtra(SearchManager.QUERY);
            Logger.d(TAG, "handleIntent, INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, query: " + query);

            Logger.d(TAG, "EXTRA_MEDIA_FOCUS: " + intent.getStringExtra(MediaStore.EXTRA_MEDIA_FOCUS));
            if (query != null && searchView != null) {
                searchView.setQuery(query, true);
            }
        } else if ("com.bellatia.music.ACTION_CHOOSE_ONE_SONG".equals(action)) {
            // Needs the adapter to exist, which holds for both callers: onCreate calls this after
            // creating the adapter, and onNewIntent runs later.
            adapter.setSongOnly(true);
            super.forceHideBottomSheet();
        }
    }

    /**
     * The bottom padding is recomputed from the current sheet state on every search, so results
     * are not hidden behind a visible sheet.
     */
    private void search(String query) {
        Logger.d(TAG, "search: " + query);
        adapter.setQuery(query);
        recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(),
                getBottomSheetState() == BottomSheetBehavior.STATE_HIDDEN ? AlbumArtUris.BOTTOM_PADDING_HIDDEN : AlbumArtUris.BOTTOM_PADDING_VISIBLE);
    }

    /**
     * When unselecting the last item brings the count to 0, the mode is finished; otherwise the
     * title shows the count and invalidate asks the callback to prepare the menu again.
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
    }

    @Override
    public void onRefreshTick() {
        super.onRefreshTick();
        if (adapter.getSelectedItemCount() > 0) {
            actionMode.finish();
        }
        adapter.updateList();
    }

    @Override
    public void onPlaybackPaused() {
        super.onPlaybackPaused();
        adapter.updateList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already false when the base class's onCreate
        // runs.
        adsEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        super.initBottomSheet();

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

        adapter = new SearchListAdapter(this, new MyHeaderRecyclerViewAdapter.SelectAdapterListener() {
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

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(this));

        actionModeCallback = new SearchActionModeCallback();

        // Runs after the adapter is created, because the choose-one-song branch uses it.
        // searchView is null at this point, so search queries are only stored.
        handleIntent(getIntent());

        listFrame = findViewById(R.id.list_frame);
        controlContainer = findViewById(R.id.control_container);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_activity_search, menu);

        // Builds the SearchView from the menu item, keeps it expanded and focused, hides its
        // magnifier icon, and attaches the suggestion and text listeners.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem item = menu.findItem(R.id.menu_search);
        searchView = (SearchView) item.getActionView();

        // Associate searchable configuration with the SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint(getString(R.string.menu_search));

        ImageView searchIconView = searchView.findViewById(R.id.search_mag_icon);
        if (searchIconView != null)  {
            searchIconView.setVisibility(View.GONE);
            searchIconView.setImageDrawable(null);
        }

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // Reads the column at index 2 of the suggestions cursor as the query and sets it
                // without submitting; the text-change listener still runs search. Returning true
                // marks the click as handled by this listener.
                Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
                if (cursor.moveToPosition(position)) {
                    String query = cursor.getString(2);
                    searchView.setQuery(query, false);
                    FeatureFlags.hideKeyboard(searchView);
                }
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Logger.d(TAG, "onQueryTextSubmit");

                // Records the submitted query with the suggestion provider of the given authority
                // in queries mode, with no second display line.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(SearchActivity.this,
                        "com.bellatia.music.core.MySuggestionProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
                suggestions.saveRecentQuery(query, null);

                search(query);
                searchView.clearFocus();
                FeatureFlags.hideKeyboard(searchView);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Logger.d(TAG, "onQueryTextChange");
                // Searching on every change keeps the results current while the user types,
                // including when the text is cleared.
                search(newText);
                return true;
            }
        });

        // Applies a query that handleIntent stored before the menu existed. Passing true submits
        // it through onQueryTextSubmit.
        if (query != null)
            searchView.setQuery(query, true);

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.putValue("last_activity", getClass().getSimpleName());
    }

    private class SearchActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_title_search, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_play_next:
                    adapter.playNextSelectedItems();
                    mode.finish();
                    return true;
                case R.id.menu_add_to_queue:
                    adapter.addToQueueSelectedItems();
                    mode.finish();
                    return true;
                case R.id.menu_delete:
                    adapter.deleteSelectedItems(new MyHeaderRecyclerViewAdapter.OnSelectedItemRemoveListener() {
                        @Override
                        public void onDeleted() {
                            mode.finish();
                            onPlaybackPaused();
                        }
                    });
                    return true;
                case R.id.menu_select_all:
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
                    ShareHelper.shareSongs(SearchActivity.this, adapter.getSelectedSongs());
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
