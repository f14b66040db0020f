/*
 * Holds the layout resource id and the view ids a native ad renderer needs, built through a fluent
 * Builder. The fields are package-private finals that the renderers in this package read directly.
 */
package com.mopub.nativeads;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ADXViewBinder
{
    final int layoutId;
    final int titleId;          // TextView
    final int textId;           // TextView
    final int callToActionId;   // TextView

    final int mediaViewContainerId;     // FrameLayout
    final int adIconViewContainerId;    // FrameLayout
    final int adChoiceContainerId;      // FrameLayout

    final int advertiserNameId;         // TextView

    /**
     * Maps extra asset keys to view resource ids; ADXMediaViewAdRenderer applies them after the
     * standard fields.
     */
    final Map<String, Integer> extras;

    private ADXViewBinder(final Builder builder)
    {
        layoutId = builder.layoutId;
        titleId = builder.titleId;
        textId = builder.textId;
        callToActionId = builder.callToActionId;
        mediaViewContainerId = builder.mediaViewContainerId;
        adIconViewContainerId = builder.adIconViewContainerId;
        adChoiceContainerId = builder.adChoiceContainerId;
        advertiserNameId = builder.advertiserNameId;
        // The builder's map is not copied, so addExtra calls on the builder after build also
        // change this binder's extras.
        extras = builder.extras;
    }

    public static final class Builder
    {
        private final int layoutId;
        /**
         * The constructor replaces this with a mutable HashMap, so addExtra can put entries
         * instead of failing on the immutable empty map.
         */
        private Map<String, Integer> extras = Collections.emptyMap();

        /**
         * Any id left unset stays 0.
         */
        private int titleId;
        private int textId;
        private int callToActionId;
        private int mediaViewContainerId;
        private int adIconViewContainerId;
        private int adChoiceContainerId;
        private int advertiserNameId;

        public Builder(final int layoutId)
        {
            this.layoutId = layoutId;
            this.extras = new HashMap<String, Integer>();
        }

        public final Builder addExtras(final Map<String, Integer> resourceIds) {
            // Replaces the whole map with a copy of the argument, dropping entries added before; a
            // later addExtra goes into this copy, not into the caller's map.
            extras = new HashMap<String, Integer>(resourceIds);
            return this;
        }

        public final Builder addExtra(final String key, final int resourceId) {
            extras.put(key, resourceId);
            return this;
        }

        public final Builder titleId( int resourceId ){
            titleId = resourceId;
            return this;
        }

        public final Builder textId( int resourceId ){
            textId = resourceId;
            return this;
        }

        public final Builder callToActionId( int resourceId ){
            callToActionId = resourceId;
            return this;
        }

        public final Builder mediaViewContainerId( int resourceId ){
            mediaViewContainerId = resourceId;
            return this;
        }

        public final Builder adIconViewContainerId( int resourceId ){
            adIconViewContainerId = resourceId;
            return this;
        }

        public final Builder adChoiceContainerId( int resourceId ){
            adChoiceContainerId = resourceId;
            return this;
        }

        public final Builder advertiserNameId( int resourceId ){
            advertiserNameId = resourceId;
            return this;
        }

        public final ADXViewBinder build() {
            return new ADXViewBinder(this);
        }
    }
}
