/*
 * Renders AdFit native ads into the layout named by an AdxViewBinder. createAdView inflates that
 * layout inside a wrapper FrameLayout. renderAdView puts the layout inside a fresh
 * AdFitNativeAdView and tags it, so a later render on the same wrapper can find it and move it
 * into a new AdFitNativeAdView. View holders are cached per wrapper in a WeakHashMap. updateAdView
 * binds the ad's binder to the title, media, icon and call-to-action views and forwards clicks. An
 * impression is reported 500 ms after each render.
 */
package com.talralin.ads.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talralin.ads.nativeads.AdxViewBinder;
import com.talralin.ads.nativeads.BaseNativeAd;
import com.talralin.ads.nativeads.renderer.AdxAdRenderer;
import com.talralin.util.ADXLogUtil;
import com.kakao.adfit.ads.na.AdFitMediaView;
import com.kakao.adfit.ads.na.AdFitNativeAdBinder;
import com.kakao.adfit.ads.na.AdFitNativeAdLayout;
import com.kakao.adfit.ads.na.AdFitNativeAdView;

import java.util.WeakHashMap;

public class AdFitNativeAdRenderer
        implements AdxAdRenderer<AdFitNativeAd.AdFitNativeAdService> {

    private static final String TAG = AdFitNativeAdRenderer.class.getSimpleName();
    private final AdxViewBinder mViewBinder;
    /**
     * Keys are the wrapper views from createAdView; weak keys let an entry go once nothing else
     * holds its wrapper.
     */
    private final WeakHashMap<View, AdFitNativeViewHolder> mViewHolderMap;

    public AdFitNativeAdRenderer(final AdxViewBinder viewBinder) {
        mViewBinder = viewBinder;
        mViewHolderMap = new WeakHashMap<>();
    }

    /**
     * Marks the inflated layout root once it sits inside an AdFitNativeAdView; matched with equals
     * on later renders.
     */
    private String AD_ROOT_VIEW_TAG = "AD_ROOT_VIEW";

    /**
     * Every field may be null because findViewById returns null when a binder id is not in the
     * layout; those nulls go straight to the layout builder.
     */
    private static class AdFitNativeViewHolder {
        @Nullable
        View mMainView;

        @Nullable
        TextView mTitleView;

        @Nullable
        Button mCallToActionView;

        @Nullable
        ImageView mIconImageView;

        @Nullable
        FrameLayout mAdChoicesIconContainer;

        @Nullable
        FrameLayout mMediaViewContainer;

        private static final AdFitNativeViewHolder EMPTY_VIEW_HOLDER = new AdFitNativeViewHolder(
        );

        /**
         * findViewById searches the given view and all its descendants, so passing the wrapper
         * still finds views inside the inflated layout.
         */
        @NonNull
        public static AdFitNativeViewHolder fromViewBinder(@NonNull final View view, @NonNull final AdxViewBinder viewBinder) {
            final AdFitNativeViewHolder adFitNativeViewHolder = new AdFitNativeViewHolder();
            adFitNativeViewHolder.mMainView = view;
            adFitNativeViewHolder.mTitleView = view.findViewById(viewBinder.titleId);
            adFitNativeViewHolder.mCallToActionView = view.findViewById(viewBinder.callToActionId);
            adFitNativeViewHolder.mAdChoicesIconContainer = view.findViewById(viewBinder.adChoiceContainerId);
            adFitNativeViewHolder.mIconImageView = view.findViewById(viewBinder.iconImageId);
            adFitNativeViewHolder.mMediaViewContainer = view.findViewById(viewBinder.mediaViewContainerId);
            return adFitNativeViewHolder;
        }
    }

    private void updateAdView(AdFitNativeAd.AdFitNativeAdService adFitNativeAdService, AdFitNativeViewHolder viewHolder, AdFitNativeAdView adView) {
        // With no media container the media view stays null and the layout is built without one.
        FrameLayout mediaViewContainer = viewHolder.mMediaViewContainer;
        AdFitMediaView adFitMediaView = null;
        if (mediaViewContainer != null) {
            adFitMediaView = new AdFitMediaView(adView.getContext());
            // Each render makes a new AdFitMediaView; removeAllViews drops the one from the
            // previous render so the container holds exactly one.
            mediaViewContainer.removeAllViews();
            mediaViewContainer.addView(adFitMediaView);
        }
        // renderAdView has already moved the inflated layout into adView, so the views named here
        // sit inside adView.
        AdFitNativeAdLayout adFitNativeAdLayout = new AdFitNativeAdLayout.Builder(adView)
                .setTitleView(viewHolder.mTitleView)
                .setMediaView(adFitMediaView)
                .setProfileIconView(viewHolder.mIconImageView)
                .setCallToActionButton(viewHolder.mCallToActionView)
                .build();

        // A null binder here throws NullPointerException, which the catch in renderAdView logs.
        AdFitNativeAdBinder adFitNativeAdBinder = adFitNativeAdService.getAdFitNativeAdBinder();
        // The click listener is set before bind and turns each AdFit click into notifyAdClicked on
        // the service.
        adFitNativeAdBinder.setOnAdClickListener(new AdFitNativeAdBinder.OnAdClickListener() {
            @Override
            public void onAdClicked(View view) {
                ADXLogUtil.logAdapterEvent("AdFit", "Native", "Click");
                adFitNativeAdService.notifyAdClicked();
            }
        });
        adFitNativeAdBinder.bind(adFitNativeAdLayout);
    }


    @Override
    @NonNull
    public View createAdView(@NonNull final Context context, @Nullable final ViewGroup parent) {
        // The parent supplies layout params while attachToRoot false leaves the view unattached;
        // the wrapper gives renderAdView a single child it can swap.
        final View view = LayoutInflater.from(context).inflate(mViewBinder.layoutId, parent, false);
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.addView(view);
        return frameLayout;
    }

    @Override
    public void renderAdView(@NonNull final View view, @NonNull final AdFitNativeAd.AdFitNativeAdService adFitNativeAdService) {
        try {
            // The holder is built once per wrapper; later renders reuse the same child view
            // references, which stay valid as the layout is moved between parents.
            AdFitNativeViewHolder adFitNativeViewHolder = mViewHolderMap.get(view);
            if (adFitNativeViewHolder == null) {
                adFitNativeViewHolder = AdFitNativeViewHolder.fromViewBinder(view, mViewBinder);
                mViewHolderMap.put(view, adFitNativeViewHolder);
            }

            // The cast holds only for wrappers from createAdView; any other view throws
            // ClassCastException, caught below.
            FrameLayout frameLayout = (FrameLayout) view;
            // Child 0 is the inflated layout on the first render, or the AdFitNativeAdView left by
            // an earlier render.
            View oldChildView = frameLayout.getChildAt(0);
            frameLayout.removeAllViews();

            View adRootView = null;
            AdFitNativeAdView adView = new AdFitNativeAdView(view.getContext());
            adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Example: after the first render the tree is wrapper, then AdFitNativeAdView, then
            // tagged layout. The next render finds the tagged layout, detaches it, and adds it to
            // the new adView.
            if (oldChildView instanceof AdFitNativeAdView) {
                for (int i = 0; i < ((AdFitNativeAdView) oldChildView).getChildCount(); i++) {
                    View child = ((AdFitNativeAdView) oldChildView).getChildAt(i);
                    if (child.getTag().equals(AD_ROOT_VIEW_TAG)) {
                        adRootView = ((AdFitNativeAdView) oldChildView).getChildAt(i);
                        break;
                    }
                }
                ((AdFitNativeAdView) oldChildView).removeAllViews();
                adView.addView(adRootView);
            } else {
                // The first render tags the layout so later renders can find it.
                oldChildView.setTag(AD_ROOT_VIEW_TAG);
                adView.addView(oldChildView);
            }

            frameLayout.addView(adView);

            updateAdView(adFitNativeAdService, adFitNativeViewHolder, adView);

            // Posted on the main looper and fired 500 ms later whether or not the view is on
            // screen; each renderAdView call posts its own impression.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    adFitNativeAdService.notifyAdImpressed();
                    ADXLogUtil.logAdapterEvent("AdFit", "Native", "Impression");
                }
            }, 500);
        } catch (Exception e) {
            // Exceptions are only logged and no failure is reported; if one is thrown after
            // removeAllViews, the wrapper is left empty.
            Log.e(TAG, "error : " + e);
        }
    }


    @Override
    public boolean supports(@NonNull final BaseNativeAd baseNativeAd) {
        // Claims only ads built by AdFitNativeAd's service class.
        return (baseNativeAd instanceof AdFitNativeAd.AdFitNativeAdService);
    }
}
