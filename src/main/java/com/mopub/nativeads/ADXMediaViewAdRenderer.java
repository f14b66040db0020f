/*
 * Renders ADXMediaViewNativeAd objects into a layout described by an ADXViewBinder. createAdView
 * inflates the binder's layout. renderAdView looks up or builds a view holder for that view, fills
 * the text views, moves the ad's icon, media and ad-choices views into their containers, registers
 * the main view for interaction and then applies the binder's extra resource ids. Holders are
 * cached per rendered view, so later renders of a recycled view skip the findViewById lookups.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mopub.common.Preconditions;
import com.mopub.common.util.Views;

import java.util.WeakHashMap;

public class ADXMediaViewAdRenderer implements MoPubAdRenderer<ADXMediaViewNativeAd> {

    private final ADXViewBinder mViewBinder;
    /**
     * Weak keys let a holder be dropped once its view is no longer referenced elsewhere, so the
     * cache does not keep old ad views alive.
     */
    private final WeakHashMap<View, ADXMediaViewNativeViewHolder> mViewHolderMap;

    public ADXMediaViewAdRenderer(final ADXViewBinder viewBinder) {
        mViewBinder = viewBinder;
        mViewHolderMap = new WeakHashMap<>();
    }

    @Override
    public View createAdView(final Context context, final ViewGroup parent) {
        // Inflates with attachToRoot false, so parent only supplies layout params and the caller
        // decides where the view is added.
        return LayoutInflater.from(context).inflate(mViewBinder.layoutId, parent, false);
    }

    @Override
    public void renderAdView(final View view, final ADXMediaViewNativeAd nativeAd) {
        // The holder is built once per view and reused on later renders of the same view.
        ADXMediaViewNativeViewHolder viewHolder = mViewHolderMap.get(view);
        if (viewHolder == null) {
            viewHolder = ADXMediaViewNativeViewHolder.fromViewBinder(view, mViewBinder);
            mViewHolderMap.put(view, viewHolder);
        }
        update(viewHolder, nativeAd);
        // Extras are applied after the standard fields, on the same main view the holder was built
        // from.
        NativeRendererHelper.updateExtras(viewHolder.getMainView(), mViewBinder.extras, nativeAd.getExtras());
    }

    @Override
    public boolean supports(final BaseNativeAd nativeAd) {
        Preconditions.checkNotNull(nativeAd);
        // A null ad fails the precondition check instead of returning false.
        return nativeAd instanceof ADXMediaViewNativeAd;
    }

    private void update(final ADXMediaViewNativeViewHolder viewHolder, final ADXMediaViewNativeAd nativeAd) {
        NativeRendererHelper.addTextView(viewHolder.getTitleView(), nativeAd.getTitle());
        NativeRendererHelper.addTextView(viewHolder.getTextView(), nativeAd.getText());
        NativeRendererHelper.addTextView(viewHolder.getCallToActionView(), nativeAd.getCallToAction());
        NativeRendererHelper.addTextView(viewHolder.getAdvertiserNameView(), nativeAd.getAdvertiserName());

        FrameLayout iconViewContainer = viewHolder.getAdIconViewContainer();
        if ( iconViewContainer != null )
        {
            // Each container is emptied on every render, so a recycled view never shows the
            // previous ad's view; a container missing from the layout is skipped.
            iconViewContainer.removeAllViews();
            if ( nativeAd.getAdIconView() != null )
            {
                // A View can have only one parent, so the ad's view is detached from any container
                // it sat in before being added here; otherwise addView would throw.
                Views.removeFromParent(nativeAd.getAdIconView());
                iconViewContainer.addView(nativeAd.getAdIconView());
            }
        }

        FrameLayout mediaContainer = viewHolder.getMediaViewContainer();
        if ( mediaContainer != null )
        {
            mediaContainer.removeAllViews();
            if ( nativeAd.getMediaView() != null )
            {
                Views.removeFromParent(nativeAd.getMediaView());
                mediaContainer.addView(nativeAd.getMediaView());
            }
        }

        FrameLayout adChoiceContainer = viewHolder.getAdChoicesContainer();
        if ( adChoiceContainer != null )
        {
            adChoiceContainer.removeAllViews();
            if ( nativeAd.getAdChoiceView() != null )
            {
                Views.removeFromParent(nativeAd.getAdChoiceView());
                adChoiceContainer.addView(nativeAd.getAdChoiceView());
            }
        }

        // Registration comes last, once all child views are in place.
        nativeAd.registerViewForInteraction( viewHolder.getMainView() );
    }

    static class ADXMediaViewNativeViewHolder {
        private View mainView;
        private TextView titleView;
        private TextView textView;
        private TextView callToActionView;
        private FrameLayout adIconViewContainer;
        private FrameLayout mediaViewContainer;
        private FrameLayout adChoicesContainer;
        private TextView advertiserNameView;


        private ADXMediaViewNativeViewHolder() {
        }

        /**
         * With a null view or binder this returns a holder whose fields are all null, so the
         * container steps in update are skipped.
         */
        static ADXMediaViewNativeViewHolder fromViewBinder(final View view,
                                                           final ADXViewBinder viewBinder) {
            if (view == null || viewBinder == null) {
                return new ADXMediaViewNativeViewHolder();
            }

            final ADXMediaViewNativeViewHolder viewHolder = new ADXMediaViewNativeViewHolder();

            viewHolder.mainView = view;
            // findViewById returns null for an id not found in the layout; a view of the wrong
            // type makes these casts throw ClassCastException, which is not caught here.
            viewHolder.titleView = (TextView) view.findViewById(viewBinder.titleId);
            viewHolder.textView = (TextView) view.findViewById(viewBinder.textId);
            viewHolder.callToActionView = (TextView) view.findViewById(viewBinder.callToActionId);
            viewHolder.adChoicesContainer = (FrameLayout)view.findViewById(viewBinder.adChoiceContainerId);
            viewHolder.mediaViewContainer = (FrameLayout)view.findViewById(viewBinder.mediaViewContainerId);
            viewHolder.adIconViewContainer = (FrameLayout)view.findViewById(viewBinder.adIconViewContainerId);
            viewHolder.advertiserNameView = (TextView)view.findViewById(viewBinder.advertiserNameId);

            return viewHolder;
        }

        public FrameLayout getAdChoicesContainer() {
            return adChoicesContainer;
        }

        public FrameLayout getAdIconViewContainer() { return adIconViewContainer; }

        public TextView getAdvertiserNameView() {
            return advertiserNameView;
        }

        public TextView getCallToActionView() {
            return callToActionView;
        }

        public View getMainView() {
            return mainView;
        }

        public FrameLayout getMediaViewContainer() {
            return mediaViewContainer;
        }

        public TextView getTextView() {
            return textView;
        }

        public TextView getTitleView() {
            return titleView;
        }
    }
}
