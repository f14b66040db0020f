/*
 * Renders one player page: song title and artist, album art as a rounded thumbnail and a
 * background, play/pause and skip buttons, a progress bar and a lyrics panel. Button clicks go to
 * a PlayerPagerAdapter.OnButtonClickListener, while tapping the background shows lyrics and
 * tapping the lyrics text hides them. loadLyrics hands a LyricsLoader to a new thread, which
 * stores the text in lyrics and posts a LyricsUpdater through handler; that updater builds the
 * panel on first use. releaseLyricsViews detaches the panel, and the next update attaches it
 * again.
 */
package com.bellatia.music.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.bellatia.music.R;
import com.bellatia.music.core.data.Song;
import com.bellatia.music.service.MediaPlayerService;
import com.bellatia.music.ui.activity.base.FullPlayerBaseActivity;
import com.bellatia.music.ui.adapter.PlayerPagerAdapter;
import com.bellatia.music.utils.AlbumArtUris;
import com.bellatia.music.utils.Application;

import common.Logger;
import helper.RoundedCornersTransform;

public class PlayerPagerItemView extends FrameLayout implements View.OnClickListener {

    private ImageView bgImageView;
    private ImageView thumbImageView;
    private View header;
    private ImageButton playPauseButton;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView artistView;
	/**
	 * These fields are package-private because LyricsUpdater writes and reads them; lyricsText and
	 * lyricsScrollView stay null until its first run.
	 */
	ViewGroup container;
    TextView lyricsText;
    NestedScrollView lyricsScrollView;
    TextView lyricsButton;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this view; lyrics
     * updates are posted through it.
     */
    Handler handler = new Handler();
    /**
     * Written by the loader thread; null when there are no lyrics or the text was empty.
     */
    String lyrics = null;

    /**
     * Album art URI of the last setData call, compared so the images load again only when the
     * album changes.
     */
    private String artUri;

    private PlayerPagerAdapter.OnButtonClickListener buttonClickListener;

    public PlayerPagerItemView(Context context) {
        super(context);
        initViews();
    }

    public PlayerPagerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PlayerPagerItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflating with this view as root makes the layout its children; each constructor calls this.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        View view = inflater.inflate(R.layout.view_player_pager_item, this);

        container = view.findViewById(R.id.view_player_pager_item_container);

        header = view.findViewById(R.id.view_player_pager_item_header_view);

        titleView = view.findViewById(R.id.view_player_pager_item_header_title_view);
        artistView = view.findViewById(R.id.view_player_pager_item_header_artist_view);

        thumbImageView = view.findViewById(R.id.view_player_pager_item_thumb_image_view);
        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page must live directly in a FullPlayerBaseActivity context, otherwise this
                // cast throws ClassCastException.
                FullPlayerBaseActivity activity = (FullPlayerBaseActivity) getContext();
                if (activity.getBottomSheetState() == BottomSheetBehavior.STATE_EXPANDED) {
                    activity.collapseBottomSheet();
                } else {
                    activity.expandBottomSheet();
                }
            }
        });

        playPauseButton = view.findViewById(R.id.view_player_pager_item_play_pause_button);
        playPauseButton.setEnabled(true);
        playPauseButton.setOnClickListener(this);
        view.findViewById(R.id.view_player_pager_item_skip_prev_button).setOnClickListener(this);
        view.findViewById(R.id.view_player_pager_item_skip_next_button).setOnClickListener(this);

        bgImageView = view.findViewById(R.id.view_player_pager_item_bg_image_view);

        lyricsButton = view.findViewById(R.id.view_player_pager_item_lyrics_btn);
        // Stays hidden until LyricsUpdater finds non-null lyrics.
        lyricsButton.setVisibility(GONE);

        progressBar = view.findViewById(R.id.view_player_pager_item_progress_bar);

        bgImageView.setOnClickListener(this);
    }
	
	/**
	 * Runs only when the panel exists, is not already visible and the lyrics button is visible,
	 * which means lyrics were loaded; it fades the panel in, fades the button toward GONE and
	 * reports true to the listener.
	 */
	final void showLyrics() {
		if (lyricsScrollView == null || lyricsButton == null) {
			return;
		}
        
        if (lyricsScrollView.getVisibility() == VISIBLE) {
            return;
        }
        
        if (lyricsButton.getVisibility() != VISIBLE) {
            return;
        }
        
        lyricsScrollView.setAlpha(0.0f);
        lyricsScrollView.setVisibility(VISIBLE);
        // A ViewPropertyAnimator listener persists across animations, so each show and hide sets
        // its own; the end listener sets VISIBLE again so the panel ends visible even if an
        // earlier hide listener ran.
        lyricsScrollView.animate().cancel();
        lyricsScrollView.animate()
                .alpha(1.0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        lyricsScrollView.setVisibility(VISIBLE);
                    }
                });

        lyricsButton.setVisibility(VISIBLE);
        lyricsButton.animate().cancel();
        // Slides the button to 200px right while dimming it; hideLyrics slides it back to 0, so
        // quick toggles that cut a slide short build up no offset.
        lyricsButton.animate().alpha(0.5f).translationX(200).setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        lyricsButton.setVisibility(GONE);
                    }
                });
		
		if (buttonClickListener != null) {
            buttonClickListener.onShowLyrics(true);
        }
	}
	
	/**
	 * Runs only while the panel is visible; it fades the button back in at offset 0, fades the
	 * panel out to GONE and reports false to the listener.
	 */
	final void hideLyrics() {
		if (lyricsScrollView == null || lyricsButton == null) {
			return;
		}
        
        if (lyricsScrollView.getVisibility() != VISIBLE) {
            return;
        }
        
        // Starting from alpha 0 makes the button fade in from transparent even if a show animation
        // left it half dimmed.
        lyricsButton.setAlpha(0.0f);
        lyricsButton.setVisibility(VISIBLE);
        lyricsButton.animate().cancel();
        lyricsButton.animate().alpha(1.0f).translationX(0).setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        lyricsButton.setVisibility(VISIBLE);
                    }
                });
        
        lyricsScrollView.animate().cancel();
        lyricsScrollView.animate()
                .alpha(0.0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        lyricsScrollView.setVisibility(GONE);
                    }
                });

		if (buttonClickListener != null) {
            buttonClickListener.onShowLyrics(false);
        }
	}

    /**
     * Dispatches by view id; the lyrics text view reaches this method because LyricsUpdater
     * registers this view as its click listener.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.view_player_pager_item_play_pause_button:
                Logger.d("PlayerPagerItemView", "onClick, play_pause_button, mButtonClickListener: "
                        + buttonClickListener);
                if (buttonClickListener != null) {
                    buttonClickListener.onClickPlayPauseButton();
                }
                break;
            case R.id.view_player_pager_item_skip_prev_button:
                if (buttonClickListener != null) {
                    buttonClickListener.onClickSkipPrevButton();
                }
                break;
            case R.id.view_player_pager_item_skip_next_button:
                if (buttonClickListener != null) {
                    buttonClickListener.onClickSkipNextButton();
                }
                break;
            case R.id.view_player_pager_item_bg_image_view:
                // Tapping the background shows lyrics only if lyrics were loaded; showLyrics
                // checks this through the button's visibility.
                showLyrics();
                break;
			case R.id.widget_lyrics_text_view:
                hideLyrics();
				break;
        }
    }

    /**
     * Fills the page for a song; it can be called again for a new song, and only the art depends
     * on the previous call.
     */
    public void setData(Song data) {
        Logger.d("PlayerPagerItemView", "setData: " + data);
        Context context = getContext();
        titleView.setText(data.songName);
        artistView.setText(data.artistName);

        // Album Art 를 설정한다.
		Uri albumArtUri = ContentUris.withAppendedId(AlbumArtUris.CONTENT_URI, data.albumId);
        final String artUri = albumArtUri.toString();
        Logger.d("PlayerPagerItemView", "setData, artUri: " + artUri);
        // Songs from the same album skip both Glide requests, keeping the images already shown.
        if (artUri.equals(this.artUri) == false) {
            this.artUri = artUri;
            RequestManager requestManager = Glide.with(context);
            requestManager.load(artUri)
                    .transform(new RoundedCornersTransform(context, 15, 5))
                    .placeholder(R.drawable.chupa_default_image)
                    .error(R.drawable.gallery_placeholder)
                    .into(thumbImageView);
            requestManager.load(artUri)
                    .placeholder(R.drawable.chupa_default_image)
                    .error(R.drawable.gallery_placeholder2)
                    .into(bgImageView);
        }
        // The bar's range is the song duration, so progress values set on it must use the same
        // unit as data.duration.
        progressBar.setMax(data.duration);

        // The icon follows the service's static playback state at the moment of this call; it is
        // not updated here afterward.
        Drawable drawable = ContextCompat.getDrawable(context,
                MediaPlayerService.playerState.playbackState == Application.PlaybackState.PLAYING ?
                        R.drawable.exo_controls_pause : R.drawable.exo_controls_play);
        playPauseButton.setImageDrawable(drawable);
    }

    public ImageView getBgImageView() {
        return bgImageView;
    }

    public View getHeaderView() {
        return header;
    }

    public ImageButton getPlayPauseButton() {
        return playPauseButton;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    /**
     * A null song is ignored; each call starts its own thread, and the updates are applied in the
     * order those threads post them.
     */
    public void loadLyrics(Song song, boolean show) {
		Logger.d("PlayerPagerItemView", "loadLyrics");
        if (song == null) {
            return;
        }
        Thread loader = new Thread(new LyricsLoader(this, song, show));
		loader.start();
	}

    /**
     * Only the panel is detached; the references are kept, so the next LyricsUpdater run sees zero
     * children and attaches the same views again.
     */
    public void releaseLyricsViews() {
        Logger.d("PlayerPagerItemView", "releaseLyricsViews: " + titleView.getText().toString());
        if (lyricsScrollView != null) {
            lyricsScrollView.removeAllViews();
            container.removeView(lyricsScrollView);
        }
    }

    /**
     * May be null; every use in this class checks for null first.
     */
    public void setOnButtonClickListener(PlayerPagerAdapter.OnButtonClickListener listener) {
        buttonClickListener = listener;
    }
}
