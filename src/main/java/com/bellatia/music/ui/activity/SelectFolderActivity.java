/*
 * Lists folders through SelectFolderListAdapter, with the bottom sheet hidden, above a container
 * whose button refreshes it and opens the folder chooser through AppSettings. Whether the
 * container is visible is read from settings when the screen is created. A playback pause reloads
 * the list, and a metadata refresh calls updateListExceptLoadList instead. Both callbacks check
 * the adapter for null, since it is unset before onCreate creates it and after an early exit for
 * missing permission.
 */
package com.bellatia.music.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;

import com.bellatia.music.R;
import com.bellatia.music.ui.activity.base.FullPlayerBaseActivity;
import com.bellatia.music.ui.adapter.MyLinearLayoutManager;
import com.bellatia.music.ui.adapter.SelectFolderListAdapter;

import helper.FolderHelper;

import common.Logger;

import settings.AppSettings;

public class SelectFolderActivity extends FullPlayerBaseActivity {
    private static final String TAG = "SelectFolderActivity";

    private ViewGroup folderContainer;

    private SelectFolderListAdapter adapter;

    /**
     * Refreshes the folder container through FolderHelper, then opens the folder chooser; the
     * clicked view is not used.
     */
    private void onChooseFolderClicked(View button) {
        FolderHelper.refresh(folderContainer);
        AppSettings.openFolderChooser(this);
    }

    @Override
    public void onPlaybackPaused() {
        super.onPlaybackPaused();
        if (adapter != null)
            adapter.updateList();
    }

    @Override
    public void onMetadataRefreshed() {
        super.onMetadataRefreshed();
        if (adapter != null)
            adapter.updateListExceptLoadList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_folder);
        super.initBottomSheet();
        // The bottom sheet is initialised and then hidden at once, before the permission check.
        super.forceHideBottomSheet();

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

        folderContainer = findViewById(R.id.folder_container);
        folderContainer.setVisibility(AppSettings.isFolderContainerVisible(this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.folder_choose_btn).setOnClickListener(view ->
                onChooseFolderClicked(view) );

        adapter = new SelectFolderListAdapter(this);
        adapter.setShowNativeAd(false);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(this));

        listFrame = findViewById(R.id.list_frame);
        controlContainer = findViewById(R.id.control_container);
    }
}
