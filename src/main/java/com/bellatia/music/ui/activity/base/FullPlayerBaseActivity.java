package com.bellatia.music.ui.activity.base;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bellatia.music.R;
import com.bellatia.music.service.MediaPlayerService;
import com.bellatia.music.ui.adapter.PlayerPagerAdapter;
import com.bellatia.music.ui.view.FullPlayerNativeAdView;
import com.bellatia.music.ui.view.PlayerPagerItemView;
import com.bellatia.music.utils.Application;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

import common.Logger;
import common.PageType;
import playlist.PlaylistManager;
import util.FeatureFlags;

/**
 * Base of the list screens: the toolbar, and the player in a bottom sheet (layout
 * layout_full_player_sheet, included by each screen's layout inside a CoordinatorLayout). The
 * sheet is hidden while the queue is empty, collapsed it shows the mini player (each page's
 * header), expanded the whole page. Playback runs in MediaPlayerService; this class starts it with
 * intents and hears it through LocalBroadcastManager, calling onMetadataRefreshed and
 * onRefreshTick when a song starts, onPlaybackPaused on pause and resume, onAudioStopped on stop
 * and onPlayerEvent(PageType.PLAYLIST) when the play history changed.
 */
public abstract class FullPlayerBaseActivity extends AppCompatActivity implements PlayerPagerAdapter.OnButtonClickListener {

    private static final String TAG = "FullPlayerBaseActivity";

    /** Google's published test unit for native ads. */
    private static final String NATIVE_AD_UNIT_ID = "ca-app-pub-3940256099942544/2247696110";

    public interface BottomSheetStateListener {
        void onStateChanged(int newState);
    }

    /** Which screen this is, set by a subclass before super.onCreate; tells the ad requests apart. */
    protected int activityType;
    /** A subclass clears it before super.onCreate to load no ads. */
    protected boolean adsEnabled = true;
    protected List<NativeAd> admobNativeAds = new ArrayList<>();
    protected List<com.talralin.ads.nativeads.NativeAd> adxNativeAds = new ArrayList<>();
    protected ViewGroup adViewLayout;
    protected ViewGroup nativeAdLayout;
    protected ViewGroup mAdContainerLayout;
    protected ViewGroup mAdBottomContainerLayout;

    protected Toolbar toolbar;
    protected RecyclerView recyclerView;
    protected View listFrame;
    protected View controlContainer;
    protected ViewGroup bottomSheetContainer;
    protected ViewGroup miniPlayerContainer;

    private BottomSheetBehavior<ViewGroup> bottomSheetBehavior;
    private BottomSheetStateListener sheetStateListener;
    private boolean sheetForceHidden;
    private ViewPager playerPager;
    private PlayerPagerAdapter pagerAdapter;
    private PlayerPagerItemView boundPage;
    private int boundPosition = -1;
    /** Set while the pager follows the queue, so its page changes are no swipes. */
    private boolean updatingPager;
    private Toolbar fullPlayerToolbar;
    private int fullPlayerToolbarMenuId;
    private final Handler progressHandler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MediaPlayerService.ACTION_PLAY_HISTORY_UPDATE.equals(intent.getAction())) {
                onPlayerEvent(PageType.PLAYLIST);
                return;
            }
            int event = intent.getIntExtra(MediaPlayerService.EXTRA_EVENT, 0);
            Logger.d(TAG, "player event: " + event);
            if (event == MediaPlayerService.EVENT_STARTED) {
                refreshFullPlayer();
                onMetadataRefreshed();
                onRefreshTick();
            } else if (event == MediaPlayerService.EVENT_STOPPED) {
                refreshFullPlayer();
                onAudioStopped();
            } else {
                onPlaybackPaused();
            }
        }
    };

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            PlayerPagerItemView page = pagerAdapter != null ? pagerAdapter.getCurrentPagerItemView() : null;
            if (page != null) {
                page.getProgressBar().setProgress(MediaPlayerService.getPlayPosition());
            }
            if (MediaPlayerService.playerState.playbackState == Application.PlaybackState.PLAYING) {
                progressHandler.postDelayed(this, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (adsEnabled && Application.adsEnabled && !Application.isPremiumUser) {
            loadNativeAds();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(MediaPlayerService.ACTION_PLAYER_EVENT);
        filter.addAction(MediaPlayerService.ACTION_PLAY_HISTORY_UPDATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, filter);
        refreshFullPlayer();
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        progressHandler.removeCallbacks(progressUpdater);
        super.onStop();
    }

    // ---- toolbar

    public void initializeToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /** Called by a subclass once its toolbar and action bar are set up. */
    protected void onToolbarInitialized() {
        setupToolbarStyle();
    }

    protected void setupToolbarStyle() {
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        toolbar.setTitleTextColor(Color.WHITE);
    }

    public boolean hasStoragePermission() {
        return FeatureFlags.skipPermissionCheck || ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    // ---- the bottom sheet

    /** Sets up the player sheet the subclass's layout includes; call after setContentView. */
    protected void initBottomSheet() {
        bottomSheetContainer = findViewById(R.id.bottom_sheet_container);
        miniPlayerContainer = findViewById(R.id.mini_player_container);
        adViewLayout = findViewById(R.id.adview_full_player);
        nativeAdLayout = findViewById(R.id.native_ad_container);
        fullPlayerToolbar = findViewById(R.id.full_player_toolbar);
        playerPager = findViewById(R.id.full_player_pager);

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetContainer);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (sheetStateListener != null) {
                    sheetStateListener.onStateChanged(newState);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        pagerAdapter = new PlayerPagerAdapter(this);
        playerPager.setAdapter(pagerAdapter);
        playerPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                PlaylistManager queue = PlaylistManager.getInstance(getApplicationContext());
                // A swipe to another page plays its song.
                if (!updatingPager && position != queue.getCurrentPosition()) {
                    queue.setCurrentPosition(position);
                    MediaPlayerService.play(FullPlayerBaseActivity.this);
                }
                bindCurrentPage();
            }
        });
        // Pages are made when the pager lays out; the current one is then given the listener.
        playerPager.getViewTreeObserver().addOnGlobalLayoutListener(this::bindCurrentPage);
        bottomSheetBehavior.setState(PlaylistManager.getInstance(this).getSongs().isEmpty()
                ? BottomSheetBehavior.STATE_HIDDEN : BottomSheetBehavior.STATE_COLLAPSED);
    }

    /** Sets up the expanded player's own toolbar: its navigation collapses the sheet. */
    protected void initSlidingPanel() {
        fullPlayerToolbar.setNavigationIcon(R.drawable.ic_expand_more_white_24dp);
        fullPlayerToolbar.setNavigationOnClickListener(v -> collapseBottomSheet());
        if (fullPlayerToolbarMenuId != 0) {
            setFullPlayerToolbarMenuId(fullPlayerToolbarMenuId);
        }
    }

    protected void setFullPlayerToolbarMenuId(int menuId) {
        fullPlayerToolbarMenuId = menuId;
        if (fullPlayerToolbar != null) {
            fullPlayerToolbar.getMenu().clear();
            fullPlayerToolbar.inflateMenu(menuId);
        }
    }

    protected void setSheetStateListener(BottomSheetStateListener listener) {
        sheetStateListener = listener;
    }

    /** Hides the sheet for good on this screen. */
    protected void forceHideBottomSheet() {
        sheetForceHidden = true;
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    public void expandBottomSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public void collapseBottomSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /** The sheet's BottomSheetBehavior state; STATE_HIDDEN when this screen has no sheet. */
    public int getBottomSheetState() {
        return bottomSheetBehavior != null ? bottomSheetBehavior.getState() : BottomSheetBehavior.STATE_HIDDEN;
    }

    /** Shows the queue in the pager at its current song, and the sheet only while the queue has songs. */
    private void refreshFullPlayer() {
        if (bottomSheetBehavior == null) {
            return;
        }
        PlaylistManager queue = PlaylistManager.getInstance(this);
        int count = queue.getSongs().size();
        if (count == 0 || sheetForceHidden) {
            if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        boundPage = null;
        boundPosition = -1;
        updatingPager = true;
        pagerAdapter.refreshSongArray(this);
        playerPager.setCurrentItem(Math.max(0, Math.min(queue.getCurrentPosition(), count - 1)), false);
        updatingPager = false;
        bindCurrentPage();
        progressHandler.removeCallbacks(progressUpdater);
        progressUpdater.run();
    }

    /** Gives the shown page the button listener and its lyrics, once per page. */
    private void bindCurrentPage() {
        int position = playerPager.getCurrentItem();
        if (position == boundPosition && boundPage != null && pagerAdapter.getCurrentPagerItemView() == boundPage) {
            return;
        }
        pagerAdapter.setCurrentItem(position);
        boundPosition = position;
        boundPage = pagerAdapter.getCurrentPagerItemView();
        if (boundPage != null) {
            pagerAdapter.setOnButtonClickListener(position, this);
        }
    }

    private void updatePlayPauseIcon() {
        PlayerPagerItemView page = pagerAdapter != null ? pagerAdapter.getCurrentPagerItemView() : null;
        if (page != null) {
            page.getPlayPauseButton().setImageResource(
                    MediaPlayerService.playerState.playbackState == Application.PlaybackState.PLAYING
                            ? R.drawable.exo_controls_pause : R.drawable.exo_controls_play);
        }
        progressHandler.removeCallbacks(progressUpdater);
        progressUpdater.run();
    }

    // ---- playback

    /** Plays the queue's next song. */
    public void playNext() {
        MediaPlayerService.next(this);
    }

    public void stopAudio() {
        MediaPlayerService.stop(this);
    }

    @Override
    public void onClickPlayPauseButton() {
        MediaPlayerService.playPause(this);
    }

    @Override
    public void onClickSkipPrevButton() {
        MediaPlayerService.prev(this);
    }

    @Override
    public void onClickSkipNextButton() {
        MediaPlayerService.next(this);
    }

    @Override
    public void onShowLyrics(boolean shown) {
        pagerAdapter.setLyricsOn(shown);
    }

    // ---- what subclasses hear

    /** Playback paused or resumed; subclasses also call it to refresh their lists. */
    public void onPlaybackPaused() {
        updatePlayPauseIcon();
    }

    /** Another song started. */
    public void onMetadataRefreshed() {
    }

    public void onAudioStopped() {
    }

    /** The player changed what a page of this type shows. */
    public void onPlayerEvent(PageType pageType) {
    }

    /** Another song started. */
    public void onRefreshTick() {
    }

    // ---- native ads

    private void loadNativeAds() {
        Logger.d(TAG, "loadNativeAds, activityType: " + activityType);
        AdLoader adLoader = new AdLoader.Builder(this, NATIVE_AD_UNIT_ID)
                .forNativeAd(ad -> {
                    if (isDestroyed()) {
                        ad.destroy();
                        return;
                    }
                    admobNativeAds.add(ad);
                    onNativeAdLoaded(admobNativeAds.size() - 1);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        Logger.d(TAG, "native ad failed to load: " + error);
                    }
                })
                .build();
        adLoader.loadAds(new AdRequest.Builder().build(), 3);
    }

    /** Shows the first native ad in the player's ad frame. */
    protected void onNativeAdLoaded(int position) {
        if (nativeAdLayout == null || position != 0) {
            return;
        }
        FullPlayerNativeAdView adView = new FullPlayerNativeAdView(this);
        adView.bindAd(admobNativeAds.get(0));
        nativeAdLayout.removeAllViews();
        nativeAdLayout.addView(adView);
        if (adViewLayout != null) {
            adViewLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        for (NativeAd ad : admobNativeAds) {
            ad.destroy();
        }
        super.onDestroy();
    }
}
