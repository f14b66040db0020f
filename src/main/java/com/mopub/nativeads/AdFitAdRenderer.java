/*
 * Renders AdFit native ads using the view ids of an ADXViewBinder. createAdView wraps the inflated
 * layout in a marked FrameLayout. renderAdView builds or reuses a cached view holder, creates a
 * new AdFitNativeAdView, fills it through updateAdView and the ad's AdFitNativeAdBinder, moves the
 * inflated layout inside that view within the wrapping frame and reports an impression. Any
 * exception during rendering is caught and only logged, so it never reaches the caller.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talralin.util.ADXLogUtil;
import com.kakao.adfit.ads.na.AdFitMediaView;
import com.kakao.adfit.ads.na.AdFitNativeAdBinder;
import com.kakao.adfit.ads.na.AdFitNativeAdLayout;
import com.kakao.adfit.ads.na.AdFitNativeAdView;
import com.mopub.common.logging.MoPubLog;

import java.util.WeakHashMap;

public class AdFitAdRenderer implements MoPubAdRenderer<AdFitNative.AdFitNativeAd> {
    private static String TAG = "AdFitAdRenderer";
    private final ADXViewBinder mViewBinder;
    private final WeakHashMap<View, AdFitNativeViewHolder> mViewHolderMap;

    /**
     * Marks the frame made in createAdView, so renderAdView can tell its own wrapper apart from
     * any other FrameLayout it is given.
     */
    private static final int ID_WRAPPING_FRAME = 1001;

    public AdFitAdRenderer(ADXViewBinder viewBinder) {
        mViewBinder = viewBinder;
        mViewHolderMap = new WeakHashMap<View, AdFitNativeViewHolder>();
    }

    /**
     * Builds the AdFit layout for one render. New media and icon views replace whatever the
     * holder's containers held, the holder's title and body views are passed through as they are,
     * and the binder then fills them all.
     */
    private void updateAdView(final AdFitNative.AdFitNativeAd adFitNativeAd, final AdFitNativeViewHolder viewHolder, final AdFitNativeAdView adView, final AdFitNativeAdBinder adFitNativeAdBinder) {
        FrameLayout mediaViewContainer = viewHolder.mMediaViewContainer;

        AdFitMediaView mediaView = null;

        if ( mediaViewContainer != null )
        {
            mediaView = new AdFitMediaView(adView.getContext());
            mediaViewContainer.removeAllViews();
            mediaViewContainer.addView(mediaView);
        }

        ImageView profileIconView = null;

        FrameLayout adIconViewContainer = viewHolder.mAdIconViewContainer;

        if ( adIconViewContainer != null )
        {
            profileIconView = new ImageView(adView.getContext());
            adIconViewContainer.removeAllViews();
            adIconViewContainer.addView(profileIconView);
        }

        // The call-to-action button is never added to the layout; it only receives text from the
        // binder, which is then copied into the holder's own call-to-action TextView below.
        Button callToActionButton = new Button(adView.getContext());

        AdFitNativeAdLayout.Builder nativeAdBuilder = new AdFitNativeAdLayout.Builder(adView);
        nativeAdBuilder.setTitleView(viewHolder.mTitleView);
        nativeAdBuilder.setBodyView(viewHolder.mTextView);
        nativeAdBuilder.setMediaView(mediaView);
        nativeAdBuilder.setProfileIconView(profileIconView);
        nativeAdBuilder.setCallToActionButton(callToActionButton);

        AdFitNativeAdLayout nativeAdLayout = nativeAdBuilder.build();
        adFitNativeAdBinder.bind(nativeAdLayout);

        // When the binder leaves the button text empty, the layout's call-to-action view keeps
        // whatever text it had before.
        if ( !TextUtils.isEmpty(callToActionButton.getText()) )
        {
            NativeRendererHelper.addTextView(viewHolder.mCallToActionView, callToActionButton.getText().toString());
        }
    }

    @Override
    public View createAdView(final Context context, final ViewGroup parent) {

        // The inflated layout stays the frame's first child, so renderAdView can later move it
        // into an AdFitNativeAdView.
        View view = LayoutInflater.from(context).inflate(mViewBinder.layoutId, parent, false);
        FrameLayout wrappingFrame = new FrameLayout(context);
        wrappingFrame.setId(ID_WRAPPING_FRAME);
        wrappingFrame.addView(view);

        return wrappingFrame;
    }

    @Override
    public void renderAdView(View view, AdFitNative.AdFitNativeAd adFitNativeAd) {
        // Keyed by the wrapping frame. findViewById also searches descendants, so the holder's
        // views come from the inflated layout and stay valid after that layout is moved into a new
        // AdFit view.
        AdFitNativeViewHolder viewHolder = mViewHolderMap.get(view);
        if (viewHolder == null) {
            viewHolder = AdFitNativeViewHolder.fromViewBinder(view, mViewBinder);
            mViewHolderMap.put(view, viewHolder);
        }

        try {
            AdFitNativeAdBinder adFitNativeAdBinder = adFitNativeAd.getAdFitNativeAdBinder();

            // A new listener is set on each render and passes AdFit clicks to MoPub through
            // notifyAdClicked.
            adFitNativeAdBinder.setOnAdClickListener(new AdFitNativeAdBinder.OnAdClickListener() {
                @Override
                public void onAdClicked(View view) {
                    ADXLogUtil.logEvent("AdFit", "Native", "Click");
                    if (adFitNativeAd != null )
                        adFitNativeAd.notifyAdClicked();
                }
            });

            // A new AdFit view is made on every render; the block below swaps out any view left
            // from an earlier render.
            AdFitNativeAdView adFitNativeAdView = new AdFitNativeAdView(view.getContext());

            updateAdView(adFitNativeAd, viewHolder, adFitNativeAdView, adFitNativeAdBinder);

            // Move the inflated layout from the wrapping frame into the AdFit ad view
            if ( view instanceof FrameLayout )
            {
                FrameLayout wrappingFrame = (FrameLayout) view;
                if ( wrappingFrame.getId() == ID_WRAPPING_FRAME )
                {
                    // Assumes the inflated layout is the frame's only child, as added in
                    // createAdView. A view rendered before holds it inside its old AdFit view,
                    // which is taken out so the layout is wrapped once.
                    View wrappedView = wrappingFrame.getChildAt(0);
                    if (wrappedView instanceof AdFitNativeAdView) {
                        AdFitNativeAdView oldAdView = (AdFitNativeAdView) wrappedView;
                        wrappingFrame.removeView(oldAdView);
                        wrappedView = oldAdView.getChildAt(0);
                        oldAdView.removeView(wrappedView);
                    }
                    // The AdFit view fills the wrapping frame, which then holds only this view
                    // with the inflated layout inside it.
                    adFitNativeAdView.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    wrappingFrame.removeView(wrappedView);
                    adFitNativeAdView.addView(wrappedView);
                    wrappingFrame.addView(adFitNativeAdView);
                }
            }

            if ( adFitNativeAd != null ) {
                // The impression is reported here, at render time, once every earlier step has
                // succeeded.
                adFitNativeAd.notifyAdImpressed();
            }

            ADXLogUtil.logEvent("AdFit", "Native", "Impression");
        }
        catch ( Exception e ){
            Log.e(TAG, "error : " + e);
        }

    }

    @Override
    public boolean supports(BaseNativeAd baseNativeAd) {
        return baseNativeAd instanceof AdFitNative.AdFitNativeAd;
    }

    private static class AdFitNativeViewHolder {
        View mMainView;
        TextView mTitleView;
        TextView mTextView;
        TextView mCallToActionView;
        FrameLayout mMediaViewContainer;
        FrameLayout mAdChoicesIconContainer;
        FrameLayout mAdIconViewContainer;

        /**
         * Shared holder with every field null, returned when a view id maps to a view of the wrong
         * type; renderAdView then caches it for that view, and updateAdView skips both containers.
         */
        private static final AdFitNativeViewHolder EMPTY_VIEW_HOLDER = new AdFitNativeViewHolder();

        public static AdFitNativeViewHolder fromViewBinder(final View view,
                                                        final ADXViewBinder viewBinder) {

            final AdFitNativeViewHolder adFitNativeViewHolder = new AdFitNativeViewHolder();
            adFitNativeViewHolder.mMainView = view;

            try {
                adFitNativeViewHolder.mTitleView = (TextView) view.findViewById(viewBinder.titleId);
                adFitNativeViewHolder.mTextView = (TextView) view.findViewById(viewBinder.textId);
                adFitNativeViewHolder.mCallToActionView = (TextView) view.findViewById(viewBinder.callToActionId);
                adFitNativeViewHolder.mAdChoicesIconContainer = (FrameLayout)view.findViewById(viewBinder.adChoiceContainerId);
                adFitNativeViewHolder.mAdIconViewContainer = (FrameLayout)view.findViewById(viewBinder.adIconViewContainerId);
                adFitNativeViewHolder.mMediaViewContainer = (FrameLayout)view.findViewById(viewBinder.mediaViewContainerId);

                return adFitNativeViewHolder;
            } catch (ClassCastException exception) {
                MoPubLog.w("Could not cast from id in ViewBinder to expected View type", exception);
                return EMPTY_VIEW_HOLDER;
            }
        }
    }
}
