/*
 * Shows one Google Mobile Ads native ad in the full player from an inflated layout whose subviews
 * are registered as asset views of a NativeAdView. Each constructor runs initViews, which bindAd
 * relies on because it casts and fills those registered views. bindAd fills the texts, loads the
 * icon with Glide or shows a bundled icon, hides the rating and advertiser views when the ad has
 * none, and then attaches the ad.
 */
package com.bellatia.music.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.bellatia.music.R;

import common.Logger;

import helper.RoundedCornersTransform;

public class FullPlayerNativeAdView extends FrameLayout {
    /**
     * Root NativeAdView of the inflated layout, found in initViews.
     */
    private NativeAdView adView;

    public FullPlayerNativeAdView(Context context) {
        super(context);
        initViews();
    }

    public FullPlayerNativeAdView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FullPlayerNativeAdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The casts require the registered views to be TextView, Button, ImageView and RatingBar. The
     * call-to-action view is shown for every ad.
     */
    public void bindAd(NativeAd ad) {
        ((TextView)adView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView)adView.getBodyView()).setText(ad.getBody());
        ((Button)adView.getCallToActionView()).setText(ad.getCallToAction());
        adView.getCallToActionView().setVisibility(View.VISIBLE);

        NativeAd.Image icon = ad.getIcon();
        // Without an icon asset the fallback drawable is set directly and Glide is not used.
        if (icon == null) {
            ((ImageView) adView.getIconView()).setImageResource(R.drawable.ic_music_note_white_48dp);
        } else {
            // Rounds the icon corners, shows a placeholder while loading and the fallback drawable
            // on failure. The listener only logs; returning false lets Glide still set the loaded
            // or error drawable.
            Glide.with(getContext())
                    .load(icon.getUri())
                    .transform(new RoundedCornersTransform(getContext(), 15, 0))
                    .placeholder(R.drawable.ic_play_grey600_48dp) // temp icon
                    .error(R.drawable.ic_music_note_white_48dp)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            Logger.d("FullPlayerNativeAdView", "onLoadFailed: " + e.getMessage());
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            Logger.d("FullPlayerNativeAdView", "onResourceReady");
                            return false;
                        }
                    })
                    .into((ImageView) adView.getIconView());
        }

        // A missing rating hides the bar, and a present one shows it again, so a recycled view
        // does not keep an earlier ad's state.
        if (ad.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(ad.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (ad.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(ad.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Called after all asset views are filled, so the ad is attached to views that already
        // show its content.
        adView.setNativeAd(ad);
    }

    /**
     * Inflates into this FrameLayout and registers each asset view with the NativeAdView, so the
     * SDK knows which view shows headline, body, action, icon, rating and advertiser.
     */
    private void initViews() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.fragment_player_admobadview, this);
        adView = findViewById(R.id.admob_ad_layout);

        adView.setHeadlineView(adView.findViewById(R.id.admob_tv_headline));
        adView.setBodyView(adView.findViewById(R.id.admob_tv_subtitle));
        adView.setCallToActionView(adView.findViewById(R.id.admob_tv_action));
        adView.setIconView(adView.findViewById(R.id.admob_iv_thumbnail));

        adView.setStarRatingView(adView.findViewById(R.id.admob_ratingbar));
        adView.setAdvertiserView(adView.findViewById(R.id.admob_tv_ad));
    }
}
