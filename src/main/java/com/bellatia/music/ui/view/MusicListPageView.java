/*
 * Hosts one music library page as a RecyclerView, with an empty-state text and a prompt to grant
 * audio permission. setPageType builds the adapter for the page, picks a list or grid layout from
 * the saved view mode, and passes the adapter a listener through which icon clicks and long
 * presses start a contextual action mode. refreshList and refreshListExceptLoad ask the adapter to
 * reload, then set which of list, empty text and permission prompt are shown. The action mode
 * shows the selected count as its title, runs menu actions on the adapter's selection, and clears
 * the selection and the stored mode when it ends.
 */
package com.bellatia.music.ui.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.bellatia.music.R;
import com.bellatia.music.ui.activity.MainActivity;
import com.bellatia.music.ui.adapter.AlbumListAdapter;
import com.bellatia.music.ui.adapter.ArtistListAdapter;
import com.bellatia.music.ui.adapter.FolderListAdapter;
import com.bellatia.music.ui.adapter.GenreListAdapter;
import com.bellatia.music.ui.adapter.MyGridLayoutManager;
import com.bellatia.music.ui.adapter.MyHeaderRecyclerViewAdapter;
import com.bellatia.music.ui.adapter.MyLinearLayoutManager;
import com.bellatia.music.ui.adapter.PlaylistListAdapter;
import com.bellatia.music.ui.adapter.SongListAdapter;
import com.bellatia.music.utils.AlbumArtUris;

import java.util.List;

import util.FeatureFlags;

import common.Logger;
import common.PageType;
import common.ViewMode;

import settings.AppSettings;

import helper.GridSpacingItemDecoration;
import helper.ShareHelper;

public class MusicListPageView extends FrameLayout {
    /**
     * Set by setPageType; picks the adapter and decides whether the delete and hide menu rules
     * apply.
     */
    private PageType pageType;

    private RecyclerView recyclerView;
    private TextView emptyView;
    private ViewGroup permissionView;

    private MyHeaderRecyclerViewAdapter adapter;
    /**
     * Built once in initView and added only in grid mode.
     */
    private RecyclerView.ItemDecoration itemDecoration;

    private ActionModeCallback actionModeCallback;
    /**
     * Null while no contextual mode runs; the first selection sets it and onDestroyActionMode
     * clears it.
     */
    private ActionMode actionMode;

    public MusicListPageView(Context context) {
        super(context);

        initView();
    }

    public MusicListPageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public MusicListPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    /**
     * Starts the mode only if none is running, then toggles the row; the context must be an
     * AppCompatActivity for the cast.
     */
    private void enableActionMode(int position, int itemPos) {
        Logger.d("MusicListPageView", "enableActionMode: " + position + ", itemPos: " + itemPos);
        if (actionMode == null) {
            actionMode = ((AppCompatActivity)getContext()).startSupportActionMode(actionModeCallback);
        }
        toggleItemSelection(position, itemPos);
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.fragment_music_list, this);

        recyclerView = findViewById(R.id.recycler_view);
        // The RecyclerView's size does not depend on its adapter's contents, so data changes need
        // no new layout of the view itself.
        recyclerView.setHasFixedSize(true);

        emptyView = findViewById(R.id.empty_view);

        permissionView = findViewById(R.id.permission_layout);
        // The grant button opens this app's details screen in system settings.
        findViewById(R.id.grant_permission_btn).setOnClickListener(v -> openAppSettings(v));

        actionModeCallback = new ActionModeCallback();

        // Columns: 2, or 3 on large screens, plus one in landscape, so a large landscape screen
        // gets 4. setPageType uses the same rule for the grid layout, which keeps the spacing in
        // step with the columns.
        int spacing = getResources().getDimensionPixelSize(R.dimen.grid_spacing);
        int spanCount;

        if (FeatureFlags.isLargeScreen()) {
            spanCount = 3;
        } else {
            spanCount = 2;
        }
        if (!FeatureFlags.isPortrait()) {
            spanCount += 1;
        }

        itemDecoration = new GridSpacingItemDecoration(spacing, spanCount);
    }

    /**
     * READ_MEDIA_AUDIO exists from API 33; the flag answers true when the permission is not
     * required.
     */
    @TargetApi(33)
    private boolean hasAudioPermission() {
        if (FeatureFlags.audioPermissionNotRequired) {
            return true;
        }
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Targets the app through a package: URI; if the screen cannot be opened, the error is only
     * printed.
     */
    private void openAppSettings(View v) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);

        try {
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads through the adapter, then takes its row count. When settings report no songs and the
     * adapter has exactly one row, the count counts as zero. For example, no songs and a count of
     * 1 shows the empty text and hides the list. The permission prompt depends only on the
     * permission, so it can show together with the empty text.
     */
    public void refreshList() {
        int cnt = 0;
        if (adapter != null) {
            adapter.updateList();
            cnt = adapter.getBasicItemCount();
        }

        if (!AppSettings.hasSongs(getContext()) && cnt == 1) {
            cnt = 0;
        }

        emptyView.setVisibility(cnt == 0 ? View.VISIBLE : View.GONE);

        permissionView.setVisibility(hasAudioPermission() ? View.GONE : View.VISIBLE);

        recyclerView.setVisibility(cnt == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Same steps as refreshList, but the adapter reloads through updateListExceptLoadList.
     */
    public void refreshListExceptLoad() {
        int cnt = 0;
        if (adapter != null) {
            adapter.updateListExceptLoadList();
            cnt = adapter.getBasicItemCount();
        }

        if (!AppSettings.hasSongs(getContext()) && cnt == 1) {
            cnt = 0;
        }

        emptyView.setVisibility(cnt == 0 ? View.VISIBLE : View.GONE);

        permissionView.setVisibility(hasAudioPermission() ? View.GONE : View.VISIBLE);

        recyclerView.setVisibility(cnt == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Changes only the list's bottom padding, choosing between two fixed values; the other sides
     * stay as they are.
     */
    public void setPaddingForBottomSheet(boolean setBottomPadding) {
        Logger.d("MusicListPageView", "setPaddingForBottomSheet, set bottom padding? " + setBottomPadding);
        recyclerView.setPadding(
                recyclerView.getPaddingLeft(),
                recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight(),
                setBottomPadding ? AlbumArtUris.BOTTOM_PADDING_VISIBLE : AlbumArtUris.BOTTOM_PADDING_HIDDEN);
    }

    /**
     * A page type outside the six cases leaves the previous adapter in place.
     */
    public void setPageType(PageType pageType) {
        this.pageType = pageType;

        ViewMode viewMode = AppSettings.getViewMode(getContext(), this.pageType);

        switch (this.pageType) {
            case PLAYLIST:
                adapter = new PlaylistListAdapter(getContext(), adapterListener, PlaylistListAdapter.MODE_PAGE);
                break;
            case SONG:
                adapter = new SongListAdapter(getContext(), adapterListener);
                break;
            case ARTIST:
                adapter = new ArtistListAdapter(getContext(), adapterListener, viewMode);
                break;
            case ALBUM:
                adapter = new AlbumListAdapter(getContext(), adapterListener, viewMode);
                break;
            case GENRE:
                adapter = new GenreListAdapter(getContext(), adapterListener, viewMode);
                break;
            case FOLDER:
                adapter = new FolderListAdapter(getContext(), adapterListener, viewMode);
                break;
        }
        // Removed before every setup, so grid mode adds it only once and list mode has none.
        recyclerView.removeItemDecoration(itemDecoration);

        if (viewMode == ViewMode.LIST) {
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new MyLinearLayoutManager(getContext()));
            // List mode clears this view's own padding.
            setPadding(0, 0, 0, 0);

        } else { // grid
            recyclerView.addItemDecoration(itemDecoration);
            recyclerView.setAdapter(adapter);
            int spanCount;
            if (FeatureFlags.isLargeScreen()) {
                spanCount = 3;
            } else {
                spanCount = 2;
            }
            if (!FeatureFlags.isPortrait()) {
                spanCount += 1;
            }
            recyclerView.setLayoutManager(new MyGridLayoutManager(getContext(), spanCount));
            // Grid mode puts 16dp of horizontal padding on this view, not on the RecyclerView.
            setPadding((int) FeatureFlags.dpToPx(16f), 0, (int) FeatureFlags.dpToPx(16f), 0);
        }
    }

    public PageType getPageType() {
        return pageType;
    }

    /**
     * Both ad setters only pass the ads on to the current adapter.
     */
    public void setAdmobNativeAds(List<com.google.android.gms.ads.nativead.NativeAd> nativeAds) {
        adapter.setAdmobNativeAds(nativeAds);
    }

    public void setAdxNativeAds(List<com.talralin.ads.nativeads.NativeAd> listNativeAds,
            List<com.talralin.ads.nativeads.NativeAd> gridNativeAds) {
        adapter.setAdxNativeAds(listNativeAds, gridNativeAds);
    }

    /**
     * An icon click repeats the steps of enableActionMode; a long press calls it.
     */
    MyHeaderRecyclerViewAdapter.SelectAdapterListener adapterListener = new MyHeaderRecyclerViewAdapter.SelectAdapterListener() {
        @Override
        public void onIconClicked(int position, int itemPos) {
            Logger.d("MusicListPageView", "onIconClicked: " + position + ", itemPos: " + itemPos);
            if (actionMode == null) {
                actionMode = ((AppCompatActivity)getContext()).startSupportActionMode(actionModeCallback);
            }
            toggleItemSelection(position, itemPos);
        }

        @Override
        public void onRowLongClicked(int position, int itemPos) {
            Logger.d("MusicListPageView", "onRowLongClicked: " + position + ", itemPos: " + itemPos);
            enableActionMode(position, itemPos);
        }
    };

    /**
     * Ends the mode only when the adapter has a selection; with none it does nothing.
     */
    public void finishActionMode() {
        if (adapter == null) {
            return;
        }

        if (adapter.getSelectedItemCount() > 0) {
            actionMode.finish();
        }
    }

    public void finishActionModeOnChange(int sheetState) {
        if (adapter == null) {
            return;
        }

        if (adapter.getSelectedItemCount() > 0) {
            // Only a settling or expanded bottom sheet ends the mode. Other states keep the selection.
            if (sheetState == BottomSheetBehavior.STATE_SETTLING || sheetState == BottomSheetBehavior.STATE_EXPANDED) {
                actionMode.finish();
            }
        }
    }

    /**
     * Toggles the row, then updates the mode: an empty selection ends it, otherwise the title
     * shows the count. On the playlist page, delete is hidden while row 0 is selected. For
     * example, selecting rows 0 and 3 hides it, and deselecting 0 shows it again.
     */
    private void toggleItemSelection(int position, int itemPos) {
        adapter.toggleSelection(position, itemPos);

        int count = adapter.getSelectedItemCount();
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();

            // disable action mode delete at first row.
            if (pageType == PageType.PLAYLIST) {
                if (adapter.getSelectedItems().contains(0)) {
                    actionMode.getMenu().findItem(R.id.menu_delete).setVisible(false);
                } else {
                    actionMode.getMenu().findItem(R.id.menu_delete).setVisible(true);
                }
            }
        }
    }

    /**
     * Builds the contextual menu, carries out its actions on the adapter's selection and resets
     * state when the mode ends.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Logger.d("MusicListPageView", "onCreateActionMode");
            // Hide stays only on the folder page, and only while its feature flag is off. The host
            // is then told the mode started, so the context must be a MainActivity.
            mode.getMenuInflater().inflate(R.menu.menu_context_music_list, menu);

            // remove hide action item except folder page
            if (getPageType() != PageType.FOLDER || FeatureFlags.hideMenuDisabled) {
                menu.removeItem(R.id.menu_hide);
            }

            ((MainActivity)getContext()).onListActionModeCreated();

            return true;
        }

        /**
         * Returns false because the menu is not changed here; visibility changes are made directly
         * on the menu elsewhere.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Play next, queue and playlist actions end the mode at once. Delete passes
            // mode::finish to the adapter, so the mode ends when the adapter calls it. Hide can
            // cast to FolderListAdapter because the item exists only on the folder page. Share
            // keeps the mode open. Select all works as a toggle: if every row is already selected,
            // it ends the mode.
            switch (item.getItemId()) {
                case R.id.menu_play_next:
                    adapter.playNextSelectedItems();
                    mode.finish();
                    return true;
                case R.id.menu_add_queue:
                    adapter.addToQueueSelectedItems();
                    mode.finish();
                    return true;
                case R.id.menu_add_playlist:
                    adapter.addToPlaylistSelectedItems();
                    mode.finish();
                    return true;
                case R.id.menu_delete:
                    adapter.deleteSelectedItems(mode::finish);
                    return true;
                case R.id.menu_hide:
                    ((FolderListAdapter)adapter).hideSelectedItems();
                    mode.finish();
                    refreshList();

                    return true;
                case R.id.menu_share:
                    ShareHelper.shareSongs(getContext(), adapter.getSelectedSongs());
                    return true;
                case R.id.menu_select_all:
                    if (adapter.isAllSelected()) {
                        mode.finish();
                    } else {
                        adapter.selectAllItems();
                        mode.setTitle(String.valueOf(adapter.getSelectedItemCount()));
                        // The first playlist row is now selected too, so delete is hidden.
                        if (pageType == PageType.PLAYLIST) {
                            mode.getMenu().findItem(R.id.menu_delete).setVisible(false);
                        }
                    }
                    return true;
            }
            return false;
        }

        /**
         * Clears the selection and the stored mode, so the next selection starts a new mode. The
         * animation reset is posted so it runs after the current frame work. The host activity is
         * then told the mode ended.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.clearSelections();
            actionMode = null;

            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.resetAnimationIndex();
                }
            });

            ((MainActivity)getContext()).onListActionModeDestroyed();
        }
    }
}
