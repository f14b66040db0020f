/*
 * Every callback of FullPlayerBaseActivity is fanned out to the tab pages through forEachPage,
 * over the pages array that MusicSlidingTabViewAdapter fills. The pages report their selection
 * mode through onListActionModeCreated and onListActionModeDestroyed, and the page-change listener
 * closes selections only while that flag is set. Sheet changes reach each page too, which pads its
 * list whenever the sheet is not hidden.
 */
package com.bellatia.music.ui.activity;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.bellatia.music.R;
import com.bellatia.music.ui.activity.base.FullPlayerBaseActivity;
import com.bellatia.music.ui.adapter.MusicSlidingTabViewAdapter;
import com.bellatia.music.ui.view.MusicListPageView;
import com.bellatia.music.utils.Application;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import java.util.function.Consumer;

import common.PageType;

/**
 * The main screen: one tab page (MusicListPageView) per page type of AppSettings.getPageTypes, over
 * the player sheet. The pages follow playback, the sheet and the ads; a selection on one page ends
 * when another page shows.
 */
public class MainActivity extends FullPlayerBaseActivity {

    /**
     * Shared with the adapter, which puts the views in; forEachPage casts each one to
     * MusicListPageView.
     */
    private final SparseArray<View> pages = new SparseArray<>();
    private boolean listActionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must follow setContentView, since both look up views in this layout.
        initBottomSheet();
        initializeToolbar();
        onToolbarInitialized();

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new MusicSlidingTabViewAdapter(this, pages));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (listActionMode) {
                    forEachPage(MusicListPageView::finishActionMode);
                }
            }
        });

        setSheetStateListener(newState -> forEachPage(page -> {
            page.finishActionModeOnChange(newState);
            page.setPaddingForBottomSheet(newState != BottomSheetBehavior.STATE_HIDDEN);
        }));
    }

    private void forEachPage(Consumer<MusicListPageView> action) {
        // Only pages already in the array are visited; ones the adapter has not made yet miss the
        // call.
        for (int i = 0; i < pages.size(); i++) {
            action.accept((MusicListPageView) pages.valueAt(i));
        }
    }

    public void onListActionModeCreated() {
        listActionMode = true;
    }

    public void onListActionModeDestroyed() {
        listActionMode = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // what other screens changed (playlists, deleted songs) shows on return
        forEachPage(MusicListPageView::refreshList);
    }

    @Override
    public void onPlaybackPaused() {
        super.onPlaybackPaused();
        // Pause and resume both arrive here, so every page redraws on either.
        forEachPage(MusicListPageView::refreshList);
    }

    @Override
    public void onMetadataRefreshed() {
        super.onMetadataRefreshed();
        forEachPage(MusicListPageView::refreshListExceptLoad);
    }

    @Override
    public void onPlayerEvent(PageType pageType) {
        super.onPlayerEvent(pageType);
        forEachPage(page -> {
            // Only pages of the given type refresh, e.g. PageType.PLAYLIST after a play history
            // broadcast.
            if (page.getPageType() == pageType) {
                page.refreshList();
            }
        });
    }

    @Override
    protected void onNativeAdLoaded(int position) {
        super.onNativeAdLoaded(position);
        // position is unused here: each new ad hands every page the whole list again, and the adx
        // branch passes the same list as both arguments.
        forEachPage(page -> {
            if (Application.isAdxEnabled()) {
                page.setAdxNativeAds(adxNativeAds, adxNativeAds);
            } else {
                page.setAdmobNativeAds(admobNativeAds);
            }
        });
    }
}
